package pub.soapbox.tenna;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Logs a nearby computer into this phone's account over Bluetooth LE.
 *
 * <p>The phone scans for a computer advertising the login service, reads its session key, commits
 * to a fresh key and nonce, exchanges nonces, and shows a six-digit code derived from all of them.
 * Once the person confirms the code matches the computer's, the account key is sent NIP-44
 * encrypted to a conversation key between the phone's fresh key and the computer's.
 */
final class NearbyLogin {

  /**
   * Failures raised inside start run on the caller's thread; every other callback runs from a post
   * to the main handler.
   */
  interface Listener {
    /** {@code code} is the six-digit code to compare with the one shown on {@code computer}. */
    void onCode(String code, String computer);

    void onSent(String computer);

    void onFailed(String reason);

    /** Coarse progress for the UI. */
    void onStatus(String status);
  }

  /**
   * Only the scan gets 30 seconds. Each later step gets STEP_MS, restarted on every connect
   * attempt, read and write.
   */
  private static final long SCAN_MS = 30_000L;

  /** How long a single step may take before the login is given up. */
  private static final long STEP_MS = 15_000L;

  /** How many times connecting to the computer is attempted before giving up. */
  private static final int CONNECT_TRIES = 4;

  /** The ATT MTU requested once connected. */
  private static final int MTU = 247;

  /**
   * DONE is final: every later callback then finds no matching step and does nothing.
   */
  private enum Step { SCAN, CONNECT, DISCOVER, SESSION, HELLO, NONCE, REVEAL, CONFIRM, SEND, DONE }

  static final UUID SERVICE = UUID.fromString("52687ca1-3eb0-4325-a3dc-cd3738f77499");
  private static final UUID SESSION = UUID.fromString("52687ca2-3eb0-4325-a3dc-cd3738f77499");
  private static final UUID HELLO = UUID.fromString("52687ca3-3eb0-4325-a3dc-cd3738f77499");
  private static final UUID NONCE = UUID.fromString("52687ca4-3eb0-4325-a3dc-cd3738f77499");
  private static final UUID REVEAL = UUID.fromString("52687ca5-3eb0-4325-a3dc-cd3738f77499");
  private static final UUID KEY = UUID.fromString("52687ca6-3eb0-4325-a3dc-cd3738f77499");

  /**
   * Hashed first into the code, so the same keys and nonces used for anything else give a
   * different hash.
   */
  private static final byte[] CODE_CONTEXT = "din-login-v1".getBytes(StandardCharsets.UTF_8);

  private static final SecureRandom RANDOM = new SecureRandom();

  private final Context context;
  private final String pubkey;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());

  private Step step = Step.SCAN;
  private BluetoothLeScanner scanner;
  private BluetoothGatt gatt;
  private BluetoothDevice device;
  private int tries;
  /**
   * Shown until the computer sends a name with its session key.
   */
  private String computer = "your computer";

  // Per-session keys and nonces of both sides.
  private byte[] phoneSk;
  private byte[] phonePk;
  private byte[] phoneNonce;
  /**
   * The computer's 32-byte session key and, later, its 32-byte nonce.
   */
  private byte[] din;
  private byte[] dinNonce;

  /**
   * Fails the login when the scan or a step takes too long.
   */
  private final Runnable timeout = () -> {
    String reason;
    if (step == Step.SCAN) {
      reason = "No computer nearby is waiting for a login. Choose Log in with your phone on it first.";
    } else {
      reason = "The computer stopped answering.";
    }
    fail(reason);
  };

  NearbyLogin(Context context, String pubkey, Listener listener) {
    // The application context, so no activity is held for the whole login.
    this.context = context.getApplicationContext();
    this.pubkey = pubkey;
    this.listener = listener;
  }

  void start() {
    BluetoothManager manager = context.getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();

    if (adapter == null) {
      fail("This phone has no Bluetooth.");
      return;
    }
    if (!adapter.isEnabled()) {
      fail("Turn on Bluetooth and try again.");
      return;
    }

    scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      fail("Turn on Bluetooth and try again.");
      return;
    }

    // Only computers advertising the login service are found.
    ScanFilter filter = new ScanFilter.Builder()
        .setServiceUuid(new ParcelUuid(SERVICE))
        .build();
    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

    listener.onStatus("scanning");
    scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
    // The scan timeout; connect replaces it with a step timeout through rearm.
    main.postDelayed(timeout, SCAN_MS);
  }

  /**
   * The person has confirmed that the two codes are the same; sends the account key, encrypted to
   * the computer.
   */
  void approve() {
    // Ignores a late or repeated approval, so the key is sent at most once per login.
    if (step != Step.CONFIRM) {
      return;
    }

    step = Step.SEND;
    listener.onStatus("sending");

    byte[] keyBytes = TennaKeys.get(context, pubkey);
    // Derived from this session's fresh secret key and the computer's session key, so it pairs
    // only with that computer's key.
    byte[] ck = NostrCrypto.conversationKey(phoneSk, NostrCrypto.bytesToHex(din));
    byte[] nonce = new byte[32];
    RANDOM.nextBytes(nonce);

    byte[] payload = null;
    if (keyBytes != null && ck != null) {
      payload = NostrCipher.encrypt44Bytes(ck, NostrCrypto.bytesToHex(keyBytes), nonce);
    }

    if (payload == null) {
      fail("Couldn't read this account's key.");
      return;
    }

    // A two-byte big-endian length, followed by the encrypted key.
    byte[] framed = new byte[payload.length + 2];
    framed[0] = (byte) (payload.length >> 8);
    framed[1] = (byte) payload.length;
    System.arraycopy(payload, 0, framed, 2, payload.length);
    write(KEY, framed);
  }

  /** Abandons the login. */
  void cancel() {
    finish();
  }

  // --- Finding the computer ------------------------------------------------

  private void connect(BluetoothDevice found) {
    if (step != Step.SCAN) {
      return;
    }

    step = Step.CONNECT;
    // The scan stops here, so finish only has to stop it while still in SCAN.
    scanner.stopScan(scanCallback);
    listener.onStatus("connecting");
    device = found;
    dial();
  }

  private void dial() {
    // Counts every attempt, the first included; CONNECT_TRIES of 4 allows three retries.
    tries++;
    rearm();
    // With autoConnect false this is a direct connection attempt.
    gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
  }

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      // Handled on the main thread; connect() ignores every result after the first.
      main.post(() -> connect(result.getDevice()));
    }

    @Override
    public void onScanFailed(int errorCode) {
      main.post(() -> fail("Couldn't look for computers (error " + errorCode + ")."));
    }
  };

  // --- Talking to the computer ---------------------------------------------

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      main.post(() -> onConnection(status, newState));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      // Service discovery goes ahead whatever the outcome of the MTU request.
      main.post(() -> discover());
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      main.post(() -> onDiscovered(status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
      main.post(() -> onRead(characteristic.getUuid(), value, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
      // The pre-API-33 callback takes the value from the characteristic on the callback thread,
      // before posting.
      final byte[] value = characteristic.getValue();
      main.post(() -> onRead(characteristic.getUuid(), value, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
      main.post(() -> onWritten(characteristic.getUuid(), status));
    }
  };

  private void onConnection(int status, int newState) {
    if (step == Step.DONE) {
      return;
    }
    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
      step = Step.DISCOVER;
      rearm();
      // If the MTU request cannot be sent, discovery starts at once; otherwise onMtuChanged starts
      // it. The step check in discover keeps it from running twice.
      if (!gatt.requestMtu(MTU)) {
        discover();
      }
      return;
    }

    if (newState != BluetoothProfile.STATE_DISCONNECTED) {
      return;
    }

    // A disconnect while still connecting is retried, up to CONNECT_TRIES attempts in all.
    if (step == Step.CONNECT && tries < CONNECT_TRIES) {
      // The old connection is closed before dialling again. The delayed task re-checks the step,
      // so a cancel during the 300 ms stops the retry.
      gatt.close();
      gatt = null;
      main.postDelayed(() -> {
        if (step == Step.CONNECT) {
          dial();
        }
      }, 300);
      return;
    }

    String reason = step == Step.CONNECT ? "Couldn't connect to the computer. Try again." : "The computer disconnected.";
    fail(reason);
  }

  private void discover() {
    if (step != Step.DISCOVER) {
      return;
    }
    if (!gatt.discoverServices()) {
      fail("Couldn't talk to the computer.");
    }
  }

  private void onDiscovered(int status) {
    if (step != Step.DISCOVER) {
      return;
    }
    BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE) : null;

    if (service == null) {
      fail("That computer isn't waiting for a login any more.");
      return;
    }

    step = Step.SESSION;
    read(SESSION);
  }

  private void onRead(UUID uuid, byte[] value, int status) {
    if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
      // A refused read means the computer has turned this phone away.
      fail("The computer turned this phone away. If another phone is logging in, wait for it.");
      return;
    }

    if (step == Step.SESSION && uuid.equals(SESSION)) {
      // At least 32 bytes: the key, then an optional UTF-8 name.
      if (value.length < 32) {
        fail("The computer said something this phone doesn't understand.");
        return;
      }
      // The computer's 32-byte key, optionally followed by its name.
      din = Arrays.copyOfRange(value, 0, 32);
      String hint = new String(value, 32, value.length - 32, StandardCharsets.UTF_8).trim();
      if (!hint.isEmpty()) {
        computer = hint;
      }

      // A fresh key and nonce, every time, and kept nowhere.
      phoneSk = NostrCrypto.generateSecretKey();
      phonePk = NostrCipher.hexToBytes(NostrCrypto.pubkeyOf(phoneSk));
      phoneNonce = new byte[32];
      RANDOM.nextBytes(phoneNonce);

      // The phone's public key, then a hash committing to its nonce.
      byte[] commitment = new byte[64];
      System.arraycopy(phonePk, 0, commitment, 0, 32);
      // The nonce itself is held back until the computer's nonce has been read, so the phone's
      // nonce is fixed before it sees the computer's.
      System.arraycopy(sha256(phoneNonce), 0, commitment, 32, 32);
      step = Step.HELLO;
      write(HELLO, commitment);
      return;
    }

    if (step == Step.NONCE && uuid.equals(NONCE)) {
      // The computer's nonce must be exactly 32 bytes.
      if (value.length != 32) {
        fail("The computer said something this phone doesn't understand.");
        return;
      }
      dinNonce = value.clone();
      step = Step.REVEAL;
      write(REVEAL, phoneNonce);
    }
  }

  /**
   * Advances to the next step once a write has been accepted.
   */
  private void onWritten(UUID uuid, int status) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      String reason = step == Step.SEND ? "The computer didn't take the key." : "The computer turned this phone away. If another phone is logging in, wait for it.";
      fail(reason);
      return;
    }

    if (step == Step.HELLO && uuid.equals(HELLO)) {
      step = Step.NONCE;
      read(NONCE);
    } else if (step == Step.REVEAL && uuid.equals(REVEAL)) {
      step = Step.CONFIRM;
      // No timeout while the person compares codes; only approve or cancel ends this step.
      main.removeCallbacks(timeout);
      listener.onCode(comparisonCode(), computer);
    } else if (step == Step.SEND && uuid.equals(KEY)) {
      String name = computer;
      // finish runs before onSent, so the connection is closed and the secret key wiped before the
      // listener hears.
      finish();
      listener.onSent(name);
    }
  }

  // ── the comparison code ─────────

  private String comparisonCode() {
    // Order matters: context, computer key, phone key, computer nonce, phone nonce. The computer
    // must hash the same sequence to show the same code.
    byte[] hash = sha256(CODE_CONTEXT, din, phonePk, dinNonce, phoneNonce);
    long code =
        ((hash[0] & 0xFFL) << 24) |
        ((hash[1] & 0xFFL) << 16) |
        ((hash[2] & 0xFFL) << 8) |
        ((hash[3] & 0xFFL));
    // The first four hash bytes are read as an unsigned big-endian number. For example, 00 0F 42
    // 41 gives 1000001, which is shown as "000001".
    return String.format(Locale.ROOT, "%06d", code % 1_000_000L);
  }

  private static byte[] sha256(byte[]... parts) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      for (byte[] part : parts) {
        digest.update(part);
      }
      return digest.digest();
    } catch (Exception error) {
      // SHA-256 is a required algorithm on the Java platform, so this is not expected to throw.
      throw new IllegalStateException(error);
    }
  }

  // ── GATT ──────────────────────

  private BluetoothGattCharacteristic characteristic(UUID uuid) {
    BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
    return service == null ? null : service.getCharacteristic(uuid);
  }

  private void read(UUID uuid) {
    rearm();
    BluetoothGattCharacteristic characteristic = characteristic(uuid);
    // A false return means the read was not started, which fails the login.
    if (characteristic == null || !gatt.readCharacteristic(characteristic)) {
      fail("Couldn't talk to the computer.");
    }
  }

  private void write(UUID uuid, byte[] value) {
    rearm();
    BluetoothGattCharacteristic characteristic = characteristic(uuid);
    boolean ok = false;

    if (characteristic != null) {
      // From API 33 the value is passed directly and a status code comes back; earlier versions
      // set the value on the characteristic first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ok = gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            == BluetoothGatt.GATT_SUCCESS;
      } else {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(value);
        ok = gatt.writeCharacteristic(characteristic);
      }
    }

    if (!ok) {
      fail("Couldn't talk to the computer.");
    }
  }

  /** Restarts the step timeout. */
  private void rearm() {
    main.removeCallbacks(timeout);
    main.postDelayed(timeout, STEP_MS);
  }

  // ── finishing ──────────────────

  private void fail(String reason) {
    if (step == Step.DONE) {
      return;
    }
    // finish runs first, so the listener sees a closed session, and any later failure is dropped
    // once DONE.
    finish();
    listener.onFailed(reason);
  }

  private void finish() {
    if (step == Step.DONE) {
      return;
    }
    if (step == Step.SCAN && scanner != null) {
      // The scan only still runs in SCAN; a failure to stop it is ignored.
      try {
        scanner.stopScan(scanCallback);
      } catch (IllegalStateException ignored) {
      }
    }
    // Set before the connection is closed, so callbacks posted by the disconnect are ignored.
    step = Step.DONE;
    main.removeCallbacks(timeout);
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
      gatt = null;
    }
    // Wipe the per-session secret key.
    if (phoneSk != null) {
      // Only the secret key is zeroed.
      Arrays.fill(phoneSk, (byte) 0);
    }
  }
}

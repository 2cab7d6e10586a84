package pub.soapbox.tenna.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import fr.acinq.secp256k1.Secp256k1;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the computer a phone logs in to over Bluetooth LE. Robolectric's Bluetooth shadows
 * carry the radio (running scans, the connection, GATT reads and writes); this is the computer
 * behind them: it advertises the login service, hands its session key and name to one phone, takes
 * that phone's commitment, gives its nonce only after it, checks the revealed nonce against the
 * commitment, shows the six-digit code from the same hash, and opens the NIP-44 message carrying
 * the account key with the conversation key of its session key and the phone's key.
 */
public final class NearbyComputer {

    private static final UUID SERVICE = UUID.fromString("52687ca1-3eb0-4325-a3dc-cd3738f77499");
    private static final UUID SESSION = UUID.fromString("52687ca2-3eb0-4325-a3dc-cd3738f77499");
    private static final UUID HELLO = UUID.fromString("52687ca3-3eb0-4325-a3dc-cd3738f77499");
    private static final UUID NONCE = UUID.fromString("52687ca4-3eb0-4325-a3dc-cd3738f77499");
    private static final UUID REVEAL = UUID.fromString("52687ca5-3eb0-4325-a3dc-cd3738f77499");
    private static final UUID KEY = UUID.fromString("52687ca6-3eb0-4325-a3dc-cd3738f77499");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Secp256k1 CURVE = Secp256k1.get();

    private final BluetoothAdapter adapter;
    public final String name;
    public final BluetoothDevice device;
    private final byte[] secretKey = new byte[32];
    private final byte[] publicKey;
    private final byte[] nonce = new byte[32];

    /** The connection of the phone this session was handed to; every other one is turned away. */
    private BluetoothGatt phone;
    private byte[] phoneKey;
    private byte[] commitment;

    /** The code this computer shows, once the phone has revealed a nonce that fits its commitment. */
    public volatile String code;
    /** The account key (hex) opened from the phone's message, once it came. */
    public volatile String accountKey;

    /** A computer waiting for a login, at {@code address} within reach of the phone's adapter. */
    public NearbyComputer(BluetoothAdapter adapter, String name, String address) {
        this.adapter = adapter;
        this.name = name;
        do {
            RANDOM.nextBytes(secretKey);
        } while (!CURVE.secKeyVerify(secretKey));
        publicKey = Arrays.copyOfRange(CURVE.pubkeyCreate(secretKey), 1, 33);
        RANDOM.nextBytes(nonce);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises the login service once: every scan running now whose filters match finds it. */
    public void advertise() {
        // Advertising data: one AD structure, the complete list of 128-bit service UUIDs (0x07).
        ByteBuffer ad = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 17).put((byte) 0x07);
        ad.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -40, 0);
        for (ShadowBluetoothLeScanner.ScanParams scan :
                shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The computer drops the phone's connection. */
    public void hangUp() {
        shadowOf(phone).notifyDisconnection(device.getAddress());
    }

    /** A phone connected: it finds the login service and talks to this computer. */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        byte[] title = name.getBytes(StandardCharsets.UTF_8);
        byte[] session = Arrays.copyOf(publicKey, 32 + title.length);
        System.arraycopy(title, 0, session, 32, title.length);
        service.addCharacteristic(characteristic(SESSION, read, session));
        service.addCharacteristic(characteristic(HELLO, write, null));
        service.addCharacteristic(characteristic(NONCE, read, nonce));
        service.addCharacteristic(characteristic(REVEAL, write, null));
        service.addCharacteristic(characteristic(KEY, write, null));

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback toPhone = shadow.getGattCallback();
        // The shadow answers every request with success; the computer decides what it answers.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                toPhone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                toPhone.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                toPhone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(
                    BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                boolean given = read(g, c.getUuid());
                toPhone.onCharacteristicRead(g, c, given ? value : null,
                        given ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                boolean taken = written(g, c.getUuid(), c.getValue());
                toPhone.onCharacteristicWrite(g, c,
                        taken ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if (value != null) c.setValue(value);
        return c;
    }

    /** Whether the computer gives this connection what it asked to read. */
    private synchronized boolean read(BluetoothGatt gatt, UUID uuid) {
        if (uuid.equals(SESSION)) {
            // The session goes to the first phone that asks, and to no other.
            if (phone == null) phone = gatt;
            return phone == gatt;
        }
        // The nonce only once the phone has committed to its own.
        return uuid.equals(NONCE) && phone == gatt && commitment != null;
    }

    /** Takes a write from a connection; false turns it down. */
    private synchronized boolean written(BluetoothGatt gatt, UUID uuid, byte[] value) {
        if (phone != gatt || value == null) return false;
        if (uuid.equals(HELLO) && value.length == 64 && commitment == null) {
            phoneKey = Arrays.copyOfRange(value, 0, 32);
            commitment = Arrays.copyOfRange(value, 32, 64);
            return true;
        }
        if (uuid.equals(REVEAL) && commitment != null && code == null
                && Arrays.equals(sha256(value), commitment)) {
            byte[] hash = sha256("din-login-v1".getBytes(StandardCharsets.UTF_8), publicKey, phoneKey,
                    nonce, value);
            long number = ByteBuffer.wrap(hash, 0, 4).getInt() & 0xFFFFFFFFL;
            code = String.format(Locale.ROOT, "%06d", number % 1_000_000L);
            return true;
        }
        if (uuid.equals(KEY) && code != null && value.length > 2) {
            int length = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
            if (value.length != length + 2) return false;
            accountKey = open(Arrays.copyOfRange(value, 2, value.length));
            return accountKey != null;
        }
        return false;
    }

    /** NIP-44 v2 decryption with the conversation key of this session's key and the phone's key. */
    private String open(byte[] payload) {
        try {
            if (payload.length < 99 || payload[0] != 2) return null;
            byte[] even = new byte[33];
            even[0] = 2;
            System.arraycopy(phoneKey, 0, even, 1, 32);
            byte[] shared = Arrays.copyOfRange(CURVE.pubKeyTweakMul(even, secretKey), 1, 33);
            byte[] conversationKey = hmac("nip44-v2".getBytes(StandardCharsets.UTF_8), shared);

            byte[] salt = Arrays.copyOfRange(payload, 1, 33);
            byte[] ciphertext = Arrays.copyOfRange(payload, 33, payload.length - 32);
            byte[] mac = Arrays.copyOfRange(payload, payload.length - 32, payload.length);
            // HKDF-expand to 76 bytes: ChaCha20 key, ChaCha20 nonce, HMAC key.
            byte[] keys = new byte[96];
            byte[] block = new byte[0];
            for (int i = 0; i < 3; i++) {
                block = hmac(conversationKey, block, salt, new byte[] {(byte) (i + 1)});
                System.arraycopy(block, 0, keys, i * 32, 32);
            }
            if (!MessageDigest.isEqual(hmac(Arrays.copyOfRange(keys, 44, 76), salt, ciphertext), mac)) {
                return null;
            }
            Cipher chacha = Cipher.getInstance("ChaCha20", "SunJCE");
            chacha.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, 0, 32, "ChaCha20"),
                    new ChaCha20ParameterSpec(Arrays.copyOfRange(keys, 32, 44), 0));
            byte[] padded = chacha.doFinal(ciphertext);
            int length = ((padded[0] & 0xFF) << 8) | (padded[1] & 0xFF);
            return new String(padded, 2, length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) digest.update(part);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

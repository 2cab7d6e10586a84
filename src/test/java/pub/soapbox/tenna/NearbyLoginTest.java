/*
 * Exercises the NearbyLogin plugin over the Capacitor bridge with Bluetooth shadowed and a
 * NearbyComputer that advertises, shows a code and receives the key. Long-running calls are posted
 * with send(), which returns at once with a callback id; their answers and listener events are
 * then found in the recorded page messages, which await() polls while idling the main looper. The
 * first test walks the whole login: permission request, grant, scan, advertise, a "comparing"
 * status carrying the code, confirming the dialog, and a start that resolves with the computer's
 * name. The second test checks each rejection message in turn, including cancel, a computer that
 * turns the phone away and one that hangs up.
 */
package pub.soapbox.tenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import com.getcapacitor.Bridge;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.NearbyComputer;
import pub.soapbox.tenna.stubs.TennaHost;
import pub.soapbox.tenna.stubs.WebViewHost;

/** The NearbyLogin plugin as the front end calls it, with a computer nearby waiting for a login. */
@RunWith(RobolectricTestRunner.class)
public class NearbyLoginTest {

    private MainActivity activity;
    private Bridge bridge;
    /**
     * The reply recorder returned by the most recent send(); answer() and event() read its
     * messages.
     */
    private WebViewHost.Reply page;
    /**
     * Counts send() calls, giving each posted call a distinct callback id such as "nearby-1".
     */
    private int calls;

    @Before
    public void start() {
        TennaHost.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    @After
    public void stop() {
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void startSendsTheKeyToTheComputerShowingTheSameCode() throws Exception {
        byte[] key = NostrCrypto.generateSecretKey();
        // The returned pubkey is the account that start names; the secret bytes are kept to
        // compare with what the computer receives.
        String pubkey = TennaKeys.importKey(activity, key);
        BluetoothAdapter adapter = bluetoothOn();
        NearbyComputer computer =
                new NearbyComputer(adapter, "Office desktop", "00:11:22:33:44:55");
        // The listener's callback id is the one that later "status" events are matched against.
        String status = send("addListener", "{\"eventName\":\"status\"}");
        String start = send("start", "{\"pubkey\":\"" + pubkey + "\"}");

        // start asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT at least; the request appears only
        // after Capacitor's thread runs, hence the wait.
        ShadowActivity.PermissionsRequest asked =
                await(() -> shadowOf(activity).getLastRequestedPermission());
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)));
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // The shadow grant alone does not answer the request, so the result is delivered by hand;
        // an int array defaults to 0, which is PERMISSION_GRANTED, for every permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        await(() -> scanning(adapter));
        // The computer advertises only once a scan is running, so the plugin sees it while
        // scanning.
        computer.advertise();

        JSONObject comparing = await(() -> event(status, "comparing"));
        // The code shown on the phone must equal the one the computer shows, which is what the
        // user compares.
        assertEquals(computer.code, comparing.getString("code"));
        assertEquals("Office desktop", comparing.getString("computer"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the dialog's positive button confirms that the codes match and lets the key be
        // sent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JSONObject answer = await(() -> answer(start));
        assertEquals("Office desktop", answer.getJSONObject("data").getString("computer"));
        // The computer must hold the account's secret key, hex-encoded.
        assertEquals(NostrCrypto.bytesToHex(key), computer.accountKey);
    }

    @Test
    public void startRejectsWithTheReasonWhenTheLoginCannotGoOn() throws Exception {
        String pubkey = TennaKeys.importKey(activity, NostrCrypto.generateSecretKey());
        String options = "{\"pubkey\":\"" + pubkey + "\"}";
        // A 64-character pubkey that was never imported is rejected with the key message even
        // though no Bluetooth permission is granted yet.
        assertEquals("This account's key isn't on this phone.",
                error(call("start", "{\"pubkey\":\"" + "ab".repeat(32) + "\"}")));
        // Granting up front keeps the later starts from stopping at a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("This phone has no Bluetooth.", error(call("start", options)));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Bluetooth is supported again but still off, so a different message comes back.
        assertEquals("Turn on Bluetooth and try again.", error(call("start", options)));

        BluetoothAdapter adapter = bluetoothOn();
        NearbyComputer laptop = new NearbyComputer(adapter, "Laptop", "00:11:22:33:44:66");
        // Canceled while the codes are compared.
        String first = untilCode(laptop, options);
        // The cancel call resolves right away, while the pending start rejects with the code
        // CANCELED.
        assertTrue(call("cancel", "{}").getBoolean("success"));
        assertEquals("CANCELED", answer(first).getJSONObject("error").getString("code"));
        // The laptop handed its session to that phone, so it turns the next one away.
        String second = send("start", options);
        await(() -> scanning(adapter));
        laptop.advertise();
        assertEquals("The computer turned this phone away. If another phone is logging in, "
                + "wait for it.", error(await(() -> answer(second))));
        // Another computer drops the phone while the codes are compared.
        NearbyComputer desktop = new NearbyComputer(adapter, "Desktop", "00:11:22:33:44:77");
        String third = untilCode(desktop, options);
        // The hang-up happens once the code is shown, that is, during the comparison.
        desktop.hangUp();
        assertEquals("The computer disconnected.", error(await(() -> answer(third))));
    }

    private static BluetoothAdapter bluetoothOn() {
        // The default adapter is the one the plugin scans with; the shadow only has to be switched
        // on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static Boolean scanning(BluetoothAdapter adapter) {
        // Gives null rather than false while idle, because await() treats any non-null value,
        // false included, as found.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty() ? null : true;
    }

    /** Starts a login that finds {@code computer} and waits until the code is shown. */
    private String untilCode(NearbyComputer computer, String options) throws Exception {
        // Posted without waiting, since start answers only once the login ends.
        String start = send("start", options);
        await(() -> scanning(BluetoothAdapter.getDefaultAdapter()));
        computer.advertise();
        // Returns once the computer has a code, which it has only after the phone reached it.
        await(() -> computer.code);
        return start;
    }

    private JSONObject call(String method, String options) throws Exception {
        return TennaHost.call(bridge, "NearbyLogin", method, new JSONObject(options));
    }

    /** Posts a call as the page does, without waiting; returns its callback id. */
    private String send(String method, String options) throws Exception {
        String id = "nearby-" + (++calls);
        // The same fields the page's bridge sends: callback id, plugin, method and options.
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "NearbyLogin")
                .put("methodName", method).put("options", new JSONObject(options));
        // Posted to the "androidBridge" interface from the bridge's local URL, the origin the
        // bridge serves its page from.
        page = WebViewHost.post(bridge.getWebView(), "androidBridge", bridge.getLocalUrl(),
                message.toString());
        return id;
    }

    /** The first answer to the call {@code id}, or null while there is none. */
    private JSONObject answer(String id) throws Exception {
        // Only the first matching message counts, which suits one-shot calls; a listener gets many
        // answers under one id.
        for (Object message : page.messages) {
            JSONObject json = new JSONObject((String) message);
            if (id.equals(json.optString("callbackId"))) return json;
        }
        return null;
    }

    /** The event data with this state among the answers to the listener call {@code id}. */
    private JSONObject event(String id, String state) throws Exception {
        // Filtering by "state" picks the one status event wanted among the several the listener
        // receives.
        for (Object message : page.messages) {
            JSONObject json = new JSONObject((String) message);
            JSONObject data = json.optJSONObject("data");
            if (id.equals(json.optString("callbackId")) && data != null
                    && state.equals(data.optString("state"))) return data;
        }
        return null;
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    /** Idles the main looper while Capacitor's thread works, until {@code what} gives something. */
    private static <T> T await(Callable<T> what) throws Exception {
        // Polls for at most 15 seconds, every 5 ms; idling runs the main-thread work, such as
        // dialogs and callbacks, that Capacitor's thread posts.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = what.call();
            if (found != null) return found;
            Thread.sleep(5);
        }
        throw new AssertionError("nothing came");
    }
}

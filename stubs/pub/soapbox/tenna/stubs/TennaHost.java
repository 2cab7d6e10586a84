package pub.soapbox.tenna.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.Bridge;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a run under Robolectric: what a device gives the app before it starts (a
 * current WebView package, the keystore, the WebView provider's message features), and the web
 * front end's side of a Capacitor call.
 */
public final class TennaHost {

    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

    private TennaHost() {}

    /** Call before an activity of the app starts. */
    public static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        WebViewHost.reset();
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Calls a plugin method as the page does (a message to the "androidBridge" listener) and returns
     * Capacitor's answer: {"success":true,"data":{…}} or {"success":false,"error":{"message":…}}.
     */
    public static JSONObject call(Bridge bridge, String pluginId, String method, JSONObject options) {
        String id = String.valueOf(CALLBACK_IDS.incrementAndGet());
        JSONObject message = new JSONObject();
        try {
            message.put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
                    .put("options", options != null ? options : new JSONObject());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        String origin = bridge.getLocalUrl();
        if (!WebViewHost.of(bridge.getWebView()).listeners.get("androidBridge").replies.containsKey(origin)) {
            // Capacitor keeps the page's reply proxy only after passing its first message on, so a
            // quick first answer would miss it: the page reports a script error first, as pages do.
            WebViewHost.post(bridge.getWebView(), "androidBridge", origin, "{\"type\":\"js.error\"}");
        }
        WebViewHost.Reply reply = WebViewHost.post(bridge.getWebView(), "androidBridge", origin,
                message.toString());
        long wallDeadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < wallDeadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object answer : reply.messages) {
                try {
                    JSONObject json = new JSONObject((String) answer);
                    if (id.equals(json.optString("callbackId"))) return json;
                } catch (JSONException | ClassCastException ignored) {
                    // Not an answer to a call.
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError(pluginId + "." + method + " did not answer");
    }
}

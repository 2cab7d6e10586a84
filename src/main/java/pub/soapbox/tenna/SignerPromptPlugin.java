package pub.soapbox.tenna;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page of {@link SignerActivity}'s sheet: reads the question at the front of its queue and
 * answers it. Both run on the main thread, where the sheet keeps its queue.
 */
@CapacitorPlugin(name = "SignerPrompt")
public class SignerPromptPlugin extends Plugin {

    /** Fired when a new question arrives while the sheet is open. */
    private static final String REQUEST_EVENT = "request";

    /**
     * The front question: id, appName, appKind, icon, adaptive, method, kind (sign_event only),
     * description and account, under {@code request}, which is absent when nothing waits.
     */
    @PluginMethod
    public void current(PluginCall call) {
        SignerActivity sheet = (SignerActivity) getActivity();
        sheet.runOnUiThread(() -> {
            SignerActivity.Pending item = sheet.peek();
            JSObject ret = new JSObject();
            if (item == null) {
                call.resolve(ret);
                return;
            }
            JSObject request = new JSObject();
            request.put("id", item.id);
            request.put("appName", item.appName);
            request.put("appKind", item.appKind);
            request.put("icon", item.icon);
            request.put("adaptive", item.adaptive);
            request.put("method", item.request.method.wire);
            request.put("kind", item.request.eventKind());
            request.put("description", TennaSigning.describe(item.request));
            request.put("account", item.accountPubkey);
            ret.put("request", request);
            call.resolve(ret);
        });
    }

    /** Approves or rejects the question {@code id}, remembering the choice when {@code remember}. */
    @PluginMethod
    public void resolve(PluginCall call) {
        String id = call.getString("id");
        if (id == null) {
            call.reject("id is required");
            return;
        }
        boolean approved = call.getBoolean("approved", false);
        boolean remember = call.getBoolean("remember", false);
        SignerActivity sheet = (SignerActivity) getActivity();
        sheet.runOnUiThread(() -> {
            sheet.resolve(id, approved, remember);
            call.resolve();
        });
    }

    /** Tells the page that a new question arrived. */
    static void announce(Bridge bridge) {
        if (bridge == null) return;
        PluginHandle handle = bridge.getPlugin("SignerPrompt");
        // The plugin is not registered on a sheet that opened with nothing to ask.
        if (handle == null || !(handle.getInstance() instanceof SignerPromptPlugin)) return;
        ((SignerPromptPlugin) handle.getInstance()).notifyListeners(REQUEST_EVENT, new JSObject());
    }
}

/*
 * Bridges the NativeApps helpers to JavaScript as a Capacitor plugin. Each method reads its string
 * arguments from the call, delegates to NativeApps with the plugin's context, and resolves a
 * JSObject. A missing required argument rejects the call; all other outcomes, including an
 * unlisted app, resolve.
 */
package pub.soapbox.tenna;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.util.List;

/**
 * Method surface for the native apps plugin (see {@link NativeApps}): listing launchable apps,
 * their icons, launching them, opening their settings page, and opening a URI.
 *
 * <p>{@code launch}, {@code settings} and {@code openUri} resolve with whether anything was
 * started rather than rejecting when nothing was.
 */
@CapacitorPlugin(name = "NativeApps")
public class NativeAppsPlugin extends Plugin {

  @PluginMethod
  public void isSupported(PluginCall call) {
    // Always reports true; no Bluetooth, SDK or package-manager check is made here.
    JSObject out = new JSObject();
    out.put("supported", true);
    call.resolve(out);
  }

  @PluginMethod
  public void list(PluginCall call) {
    // Already excludes the host app, falls back to the package name for blank labels, and is
    // sorted by label, so the array keeps that order.
    List<NativeApps.Entry> apps = NativeApps.list(getContext());
    JSArray arr = new JSArray();

    for (NativeApps.Entry app : apps) {
      JSObject obj = new JSObject();
      obj.put("id", app.id());
      obj.put("packageName", app.packageName);
      obj.put("activityName", app.activityName);
      obj.put("label", app.label);
      arr.put(obj);
    }

    JSObject out = new JSObject();
    out.put("apps", arr);
    call.resolve(out);
  }

  @PluginMethod
  public void icon(PluginCall call) {
    String packageName = call.getString("packageName");

    if (packageName == null) {
      call.reject("packageName is required");
      return;
    }

    // A null activityName makes NativeApps.find match the first listed activity of the package, in
    // label order.
    NativeApps.Art art = NativeApps.icon(getContext(), packageName, call.getString("activityName"));

    JSObject out = new JSObject();
    // An unlisted app or missing icon resolves with icon null and adaptive false, so adaptive is
    // only true alongside a real PNG.
    out.put("icon", art == null ? JSONObject.NULL : art.png);
    out.put("adaptive", art != null && art.adaptive);
    call.resolve(out);
  }

  @PluginMethod
  public void launch(PluginCall call) {
    String packageName = call.getString("packageName");

    if (packageName == null) {
      call.reject("packageName is required");
      return;
    }

    JSObject out = new JSObject();
    // Reports false when the app is neither listed nor has a launch intent, or when starting it
    // throws.
    out.put("launched", NativeApps.launch(getContext(), packageName, call.getString("activityName")));
    call.resolve(out);
  }

  @PluginMethod
  public void settings(PluginCall call) {
    String packageName = call.getString("packageName");

    if (packageName == null) {
      call.reject("packageName is required");
      return;
    }

    JSObject out = new JSObject();
    out.put("opened", NativeApps.settings(getContext(), packageName));
    call.resolve(out);
  }

  @PluginMethod
  public void openUri(PluginCall call) {
    String uri = call.getString("uri");

    if (uri == null) {
      call.reject("uri is required");
      return;
    }

    JSObject out = new JSObject();
    // The URI is parsed as given, with no scheme check; false means no activity handled it or
    // starting it was refused.
    out.put("opened", NativeApps.openUri(getContext(), uri));
    call.resolve(out);
  }
}

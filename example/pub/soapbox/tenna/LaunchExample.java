/*
 * Starts the app under Robolectric the way a launcher would, then prints what came up. It finds
 * the package's MAIN/LAUNCHER activity in the manifest and builds it through an ActivityController
 * with that intent. After draining the main looper, it reads the Capacitor bridge: the plugin map,
 * the activity title, the web view's last loaded URL, and the service-worker stub's client.
 */
package pub.soapbox.tenna;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;
import org.robolectric.RuntimeEnvironment;
import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import pub.soapbox.tenna.stubs.ShadowServiceWorkerController;
import pub.soapbox.tenna.stubs.TennaHost;

/**
 * The start example: Robolectric plays the device, the launcher starts the app's launcher activity
 * from the manifest, and this prints what the bridge registered and what the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        TennaHost.prepare();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // If the manifest declares no launcher activity, found is null and the next line throws.
        ResolveInfo found = context.getPackageManager().resolveActivity(launcher, 0);
        String name = found.activityInfo.name;
        launcher.setClassName(context, name);
        // setup() takes the activity through create, start, resume and visible, so the bridge
        // exists afterwards.
        ActivityController<? extends com.getcapacitor.BridgeActivity> controller = Robolectric
                .buildActivity((Class<? extends com.getcapacitor.BridgeActivity>) Class.forName(name), launcher)
                .setup();
        // Runs the tasks that creation posted to the main looper, such as the web view's first
        // load, before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bridge bridge = controller.get().getBridge();
        System.out.println(controller.get().getClass().getSimpleName() + " created");
        // The plugins map is private on Bridge, so it is read by reflection; its keys are the
        // registered plugin names.
        Field field = Bridge.class.getDeclaredField("plugins");
        field.setAccessible(true);
        Map<String, PluginHandle> plugins = (Map<String, PluginHandle>) field.get(bridge);
        System.out.println("plugins registered (" + plugins.size() + "): " + String.join(", ", plugins.keySet()));
        WebView webView = bridge.getWebView();
        System.out.println("title: " + controller.get().getTitle());
        System.out.println("web view shows: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("service-worker host installed: " + (ShadowServiceWorkerController.client != null));
    }
}

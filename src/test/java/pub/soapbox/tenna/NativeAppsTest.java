/*
 * Drives the NativeApps plugin through the Capacitor bridge of a Robolectric MainActivity, as the
 * front end would, after three launcher activities are registered in the shadow package manager.
 * Each test calls a plugin method by name with JSON options through TennaHost.call and reads the
 * "data" or "error" part of the reply. The tests cover the order and fields of the app list, the
 * PNG icon and its adaptive flag, and whether launch, settings and openUri actually start an
 * activity. start() must finish its steps in order, since the installs need the activity's package
 * manager.
 */
package pub.soapbox.tenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.util.Base64;
import com.getcapacitor.Bridge;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.TennaHost;

/** The NativeApps plugin as the front end calls it, with three other apps on the device. */
@RunWith(RobolectricTestRunner.class)
public class NativeAppsTest {

    private MainActivity activity;
    private Bridge bridge;
    /**
     * Shadow of the activity's package manager, so tests can add activities, intent filters and
     * icons that the plugin then finds through the normal PackageManager queries.
     */
    private ShadowPackageManager packages;

    @Before
    public void start() {
        TennaHost.prepare();
        // setup() takes the activity through create, start and resume, so the bridge exists by the
        // time getBridge is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        packages = shadowOf(activity.getPackageManager());
        // A blank label and a lowercase label are installed on purpose: the list test expects the
        // blank one to fall back to its package name and the lowercase one to sort first.
        install("org.example.notes", "Notes");
        install("org.example.blank", " ");
        install("org.example.atlas", "atlas");
        // With this on, starting an intent that no activity resolves throws, as it does on a
        // device, so "launched" and "opened" can come back false.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @After
    public void stop() {
        AndroidKeyStoreStandIn.uninstall();
    }

    /**
     * Registers one activity with a label and a MAIN plus LAUNCHER filter, the pair a launcher
     * query matches; its class is always the package name plus ".Main", which is what the list
     * test expects in "id" and "activityName".
     */
    private void install(String packageName, String label) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = main.getClassName();
        info.nonLocalizedLabel = label;
        packages.addOrUpdateActivity(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Returns the whole reply, so tests can read "error" as well as "data".
     */
    private JSONObject call(String method, String options) throws JSONException {
        return TennaHost.call(bridge, "NativeApps", method, new JSONObject(options));
    }

    private JSONObject data(String method, String options) throws JSONException {
        // Assumes success: a rejected call has no "data" and getJSONObject throws.
        return call(method, options).getJSONObject("data");
    }

    @Test
    public void listGivesOtherLaunchableAppsByLabel() throws Exception {
        JSONArray apps = data("list", "{}").getJSONArray("apps");
        String[] labels = new String[apps.length()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.getJSONObject(i).getString("label");
        }
        // Not in plain code-point order, where the capital N of "Notes" would come before "atlas";
        // the label " " is replaced by "org.example.blank".
        assertEquals(Arrays.asList("atlas", "Notes", "org.example.blank"), Arrays.asList(labels));
        JSONObject notes = apps.getJSONObject(1);
        // The id is the flattened component name, package then "/" then class.
        assertEquals("org.example.notes/org.example.notes.Main", notes.getString("id"));
        assertEquals("org.example.notes.Main", notes.getString("activityName"));
    }

    @Test
    public void iconIsAPngAndSaysWhetherItIsAdaptive() throws Exception {
        packages.addActivityIcon(new ComponentName("org.example.atlas", "org.example.atlas.Main"),
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(0)));
        packages.addActivityIcon(new ComponentName("org.example.notes", "org.example.notes.Main"),
                new ColorDrawable(Color.RED));
        JSONObject atlas = data("icon", app("atlas"));
        byte[] png = Base64.decode(atlas.getString("icon"), Base64.DEFAULT);
        // A PNG file opens with one non-text byte followed by the letters "PNG", so bytes 1 to 3
        // are compared.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertTrue(atlas.getBoolean("adaptive"));
        JSONObject notes = data("icon", app("notes"));
        assertFalse(notes.getBoolean("adaptive"));

        // "org.example.gone" was never installed: the reply keeps the "icon" key but with a JSON
        // null.
        JSONObject gone = data("icon", app("gone"));
        assertTrue(gone.has("icon") && gone.isNull("icon"));
        JSONObject missing = call("icon", "{}");
        assertEquals("packageName is required",
                missing.getJSONObject("error").getString("message"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBitmapIconOfIconSizeGivesTheSamePngTwice() throws Exception {
        int[] red = new int[192 * 192];
        Arrays.fill(red, Color.RED);
        // Immutable, as a decoded launcher icon is: Android scales only a copy of a mutable one.
        Bitmap square = Bitmap.createBitmap(red, 192, 192, Bitmap.Config.ARGB_8888);
        packages.addActivityIcon(new ComponentName("org.example.notes", "org.example.notes.Main"),
                new BitmapDrawable(activity.getResources(), square));
        String first = data("icon", app("notes")).getString("icon");
        // The second call must give the very same string, so the first read leaves nothing that
        // changes how the icon encodes.
        assertEquals(first, data("icon", app("notes")).getString("icon"));
    }

    @Test
    public void launchSettingsAndOpenUriSayWhetherSomethingStarted() throws Exception {
        assertTrue(data("launch", app("notes")).getBoolean("launched"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("org.example.notes.Main", started.getComponent().getClassName());
        // Nothing launchable exists for this package, so the start fails and "launched" is false.
        assertFalse(data("launch", app("gone")).getBoolean("launched"));

        // Until an activity answers the details-settings action with the "package" scheme, the
        // start fails and "opened" is false.
        assertFalse(data("settings", app("notes")).getBoolean("opened"));
        ComponentName details = new ComponentName("com.android.settings", "Details");
        packages.addActivityIfNotPresent(details);
        packages.addIntentFilterForActivity(details,
                withDefault(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package"));
        assertTrue(data("settings", app("notes")).getBoolean("opened"));

        ComponentName viewer = new ComponentName("org.example.notes", "org.example.notes.View");
        packages.addActivityIfNotPresent(viewer);
        packages.addIntentFilterForActivity(viewer, withDefault(Intent.ACTION_VIEW, "notes"));
        assertTrue(data("openUri", "{\"uri\":\"notes:today\"}").getBoolean("opened"));
        // The "nobody" scheme has no activity, while "notes" is served by the viewer registered
        // just above.
        assertFalse(data("openUri", "{\"uri\":\"nobody:here\"}").getBoolean("opened"));
    }

    private static String app(String name) {
        return "{\"packageName\":\"org.example." + name + "\"}";
    }

    private static IntentFilter withDefault(String action, String scheme) {
        // CATEGORY_DEFAULT is needed because Android resolves an implicit intent passed to
        // startActivity only to filters that list that category.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }
}

/*
 * Drives the NsiteShortcuts plugin from MainActivity and from NsiteAppActivity windows built from
 * the intents the plugin starts. Results are checked on three sides: launcher shortcuts through
 * the shadowed ShortcutManager, the stored site records through NsiteSites, and running tasks
 * through the shadowed ActivityManager. Site options are assembled by site() as JSON fragments
 * carrying EVENT as a string, plus icon() PNGs whose solid colour can be read back. The tests
 * cover opening in a new task or bringing back a running one, pinning and the launched window
 * reading the saved site, refreshing a record and its shortcut, when finish and setWall forget a
 * record, setWall's input checks and publishing share targets.
 */
package pub.soapbox.tenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.util.Base64;
import com.getcapacitor.BridgeActivity;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.util.ReflectionHelpers;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.TennaHost;

/** The NsiteShortcuts plugin as the front end calls it, and the site window it starts. */
@RunWith(RobolectricTestRunner.class)
public class NsiteShortcutsTest {

    /**
     * A single-tag event text that is passed as a string and must come back unchanged from
     * getLaunchSite.
     */
    private static final String EVENT = "{\"id\":\"e1\",\"tags\":[[\"path\",\"/index.html\",\""
            + "0000000000000000000000000000000000000000000000000000000000000000\"]]}";

    private MainActivity main;
    /**
     * Records the shortcut uses reported and lets tests switch pin support on.
     */
    private ShadowShortcutManager launcher;

    @Before
    public void start() {
        TennaHost.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher = shadowOf(main.getSystemService(ShortcutManager.class));
    }

    @After
    public void stop() {
        AndroidKeyStoreStandIn.uninstall();
    }

    /**
     * Takes any BridgeActivity, so a site window's own bridge can be called as well as
     * MainActivity's.
     */
    private static JSONObject call(BridgeActivity in, String method, String options) throws JSONException {
        return TennaHost.call(in.getBridge(), "NsiteShortcuts", method, new JSONObject(options));
    }

    /** The site window as Android starts it. */
    private static NsiteAppActivity window(Intent intent) {
        return Robolectric.buildActivity(NsiteAppActivity.class, intent).setup().get();
    }

    private static String site(String siteId, String label) {
        // Returns the inside of a JSON object without braces, so callers can add fields and wrap
        // it; the event is quoted so it travels as a string rather than as a nested object.
        return "\"siteId\":\"" + siteId + "\",\"label\":\"" + label + "\",\"event\":" + JSONObject.quote(EVENT);
    }

    private static String icon(int color) {
        // An 8 by 8 bitmap of one colour, so the colour the plugin extracts must equal the one
        // given.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A task whose base intent carries the site id extra, which is how open tells that a window
     * for the site is already running.
     */
    private static ActivityManager.AppTask task(String siteId) {
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent().putExtra(NsiteAppActivity.EXTRA_SITE_ID, siteId);
        shadowOf(task).setTaskInfo(info);
        return task;
    }

    @Test
    public void openStartsTheSiteInItsOwnTaskWithItsLabelIconAndColour() throws Exception {
        String blog = site("blog", "Blog") + ",\"icon\":\"" + icon(0xFFFF0000) + "\"";
        assertTrue(call(main, "open", "{" + blog + ",\"shareToken\":\"tok\",\"path\":\"/a\"}").getBoolean("success"));
        // A share token starts a window whose intent carries the token but no path, although "/a"
        // was passed.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("tok", share.getStringExtra(NsiteAppActivity.EXTRA_SHARE_TOKEN));
        assertNull(share.getStringExtra(NsiteAppActivity.EXTRA_PATH));
        assertEquals("tenna-nsite:" + NsiteSites.key("blog"), share.getData().toString());
        // NEW_DOCUMENT gives each site its own entry in the recents list.
        assertTrue((share.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);

        call(main, "open", "{" + blog + ",\"path\":\"/a\"}");
        assertEquals("/a", shadowOf(main).getNextStartedActivity().getStringExtra(NsiteAppActivity.EXTRA_PATH));

        ActivityManager.AppTask running = task("blog");
        ActivityManager manager = main.getSystemService(ActivityManager.class);
        shadowOf(manager).setAppTasks(Collections.singletonList(running));
        // With a running task for the site, open starts nothing, brings that task to the front and
        // reports the shortcut as used.
        call(main, "open", "{" + blog + "}");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shadowOf(running).hasMovedToFront());
        assertEquals(Collections.singletonList(NsiteSites.key("blog")), launcher.getReportedShortcutsUsed());

        shadowOf(manager).setAppTasks(Collections.emptyList());
        // Without a running task the window starts cold, marked as coming from the wall.
        call(main, "open", "{" + blog + "}");
        Intent cold = shadowOf(main).getNextStartedActivity();
        assertTrue(cold.getBooleanExtra(NsiteAppActivity.EXTRA_FROM_WALL, false));

        NsiteAppActivity window = window(cold);
        // Activity keeps its task description in a private field, read here by reflection.
        ActivityManager.TaskDescription recents = ReflectionHelpers.getField(window, "mTaskDescription");
        assertEquals("Blog", recents.getLabel());
        // The recents colour is the red of the icon given to open.
        assertEquals(0xFFFF0000, recents.getPrimaryColor());
        // One more use is reported by the time the cold window is up, two in all.
        assertEquals(2, launcher.getReportedShortcutsUsed().size());
    }

    @Test
    public void pinSavesTheSiteFirstAndTheLaunchedWindowReadsIt() throws Exception {
        launcher.setIsRequestPinShortcutSupported(true);
        // With pin support on, the request goes through; the site is saved before it.
        JSONObject pin = call(main, "pin", "{" + site("blog", "Blog") + ",\"shareTarget\":\"{}\"}");
        assertTrue(pin.getJSONObject("data").getBoolean("requested"));
        assertTrue(call(main, "isPinned", "{\"siteId\":\"blog\"}").getJSONObject("data").getBoolean("pinned"));
        assertFalse(call(main, "isPinned", "{\"siteId\":\"other\"}").getJSONObject("data").getBoolean("pinned"));

        Intent launch = NsiteAppActivity.pathIntentFor(main, "blog", "/notes/1");
        // The channel is added after building the intent; the window must hand it back unchanged.
        launch.putExtra(NsiteAppActivity.EXTRA_CHANNEL, 3);
        NsiteAppActivity window = window(launch);
        JSONObject site = call(window, "getLaunchSite", "{}").getJSONObject("data");
        assertEquals("blog", site.getString("siteId"));
        assertEquals("/notes/1", site.getString("path"));
        assertEquals(3, site.getInt("channel"));
        // An intent from pathIntentFor also counts as coming from the wall.
        assertTrue(site.getBoolean("fromWall"));
        assertEquals("Blog", site.getString("label"));
        assertEquals(EVENT, site.getString("event"));
        // The share target saved by pin is what the window reads back, even though the window was
        // started without it.
        assertEquals("{}", site.getString("shareTarget"));
    }

    @Test
    public void refreshAndRefreshIconUpdateTheRecordAndTheShortcut() throws Exception {
        // Nothing has been saved for "blog" yet, so refresh updates nothing.
        assertFalse(call(main, "refresh", "{" + site("blog", "Blog") + "}").getJSONObject("data").getBoolean("updated"));
        call(main, "pin", "{" + site("blog", "Blog") + ",\"icon\":\"" + icon(0xFFFF0000) + "\"}");
        String event = "{\"id\":\"e2\",\"tags\":[]}";
        JSONObject refresh = call(main, "refresh", "{\"siteId\":\"blog\",\"label\":\"Blog 2\",\"event\":"
                + JSONObject.quote(event) + "}");
        assertTrue(refresh.getJSONObject("data").getBoolean("updated"));
        assertEquals(event, NsiteSites.load(main, "blog").event);
        // A refresh without an icon keeps the task colour taken from the pinned icon.
        assertEquals(0xFFFF0000, NsiteSites.taskIcon(main, "blog").color);

        JSONObject refreshIcon = call(main, "refreshIcon", "{\"siteId\":\"blog\",\"icon\":\"" + icon(0xFF0000FF) + "\"}");
        assertTrue(refreshIcon.getJSONObject("data").getBoolean("updated"));
        assertEquals(0xFF0000FF, NsiteSites.taskIcon(main, "blog").color);
        ShortcutInfo pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Blog 2", pinned.getShortLabel().toString());
        // The new label reaches both the pinned shortcut and the record.
        assertEquals("Blog 2", NsiteSites.load(main, "blog").label);
    }

    @Test
    public void finishAndSetWallForgetOnlySitesWithNoReasonToStay() throws Exception {
        launcher.setIsRequestPinShortcutSupported(true);
        // Only "kept" is on the wall; "pinned" gets a pinned shortcut and "held" a subscription,
        // three different reasons to stay.
        call(main, "setWall", "{\"siteIds\":[\"kept\"]}");
        for (String id : new String[] {"kept", "gone", "pinned", "held"}) {
            call(main, "open", "{" + site(id, id) + "}");
        }
        call(main, "pin", "{" + site("pinned", "pinned") + "}");
        NappSubscriptions.set(main, "held", "held", new JSONArray("[{\"filters\":[{\"kinds\":[1]}],"
                + "\"relays\":[\"wss://relay.example\"]}]"));

        NsiteAppActivity gone = window(NsiteAppActivity.intentFor(main, "gone"));
        assertTrue(call(gone, "finish", "{}").getBoolean("success"));
        assertTrue(gone.isFinishing());
        // Finishing a window for a site with no reason to stay also forgets its record.
        assertNull(NsiteSites.load(main, "gone"));
        NsiteAppActivity kept = window(NsiteAppActivity.intentFor(main, "kept"));
        call(kept, "finish", "{}");
        // A site still on the wall survives its window finishing.
        assertNotNull(NsiteSites.load(main, "kept"));

        // Replacing the wall drops "kept"; the empty id and "other" add nothing that was opened.
        call(main, "setWall", "{\"siteIds\":[\"\",\"other\"]}");
        assertNull(NsiteSites.load(main, "kept"));
        assertNotNull(NsiteSites.load(main, "pinned"));
        // Pinned and subscribed sites stay even though they are off the wall.
        assertNotNull(NsiteSites.load(main, "held"));
    }

    @Test
    public void setWallDropsANullIdAndRejectsANumber() throws Exception {
        // A null entry is skipped and the call still succeeds.
        assertTrue(call(main, "setWall", "{\"siteIds\":[\"garden\",null]}").getBoolean("success"));
        assertTrue(NsiteWall.has(main, "garden"));
        JSONObject number = call(main, "setWall", "{\"siteIds\":[\"garden\",7]}");
        // A number anywhere in the array rejects the whole call.
        assertEquals("siteIds must be an array of strings", number.getJSONObject("error").getString("message"));
    }

    @Test
    public void syncSitePublishesShareTargetsThatListShareTargetsLists() throws Exception {
        // One real category and one unknown; only the real one may appear on the published
        // shortcut.
        String categories = ",\"shareCategories\":[\"pub.soapbox.tenna.category.SHARE_TEXT\",\"nope\"]";
        call(main, "setWall", "{\"siteIds\":[\"blog\"]}");
        JSONObject sync = call(main, "syncSite", "{" + site("blog", "Blog") + ",\"enabled\":true,"
                + "\"shareTarget\":\"{\\\"action\\\":\\\"/share\\\"}\",\"icon\":\"" + icon(0xFF00FF00) + "\"" + categories + "}");
        assertTrue(sync.getBoolean("success"));
        ShortcutInfo target = main.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        // The dynamic share shortcut uses the same id as the site's other shortcuts.
        assertEquals(NsiteSites.key("blog"), target.getId());
        assertEquals(Collections.singleton("pub.soapbox.tenna.category.SHARE_TEXT"), target.getCategories());

        JSONObject bare = call(main, "syncSite", "{" + site("bare", "Bare") + ",\"enabled\":true,\"shareTarget\":\"{}\"}");
        // A share target with no category is refused, yet the site record was already saved before
        // the refusal.
        assertEquals("A share target needs at least one category", bare.getJSONObject("error").getString("message"));
        assertNotNull(NsiteSites.load(main, "bare"));

        JSONArray sites = call(main, "listShareTargets", "{}").getJSONObject("data").getJSONArray("sites");
        // Only "blog" is listed, since "bare" never got a share target published.
        assertEquals(1, sites.length());
        assertEquals("blog", sites.getJSONObject(0).getString("siteId"));
        assertEquals("{\"action\":\"/share\"}", sites.getJSONObject(0).getString("shareTarget"));
        assertTrue(sites.getJSONObject(0).has("icon"));

        // Disabling the site removes its dynamic share shortcut.
        call(main, "syncSite", "{\"siteId\":\"blog\",\"enabled\":false}");
        assertTrue(main.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }
}

/*
 * Tests site notifications and periodic sync from three sides. The front end calls the NappPush
 * plugin on a MainActivity bridge through call. The test reads notifications back from the
 * NotificationManager and fires their PendingIntents as the shade would. NappPushService
 * deliveries are run by wake. wake builds the service from the last started service intent,
 * reaches its per-site waker WebView by reflection and posts "ready" from the site's origin as the
 * wake page would. The worker's side is a WebViewHost.Port: hello with the site's token must come
 * first, then numbered calls whose answers answer() matches by id. The service and waker fields
 * are shared by wake, nextPort and the tests, and stop destroys the service.
 */
package pub.soapbox.tenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.webkit.WebMessageCompat;
import com.getcapacitor.Bridge;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.TennaHost;
import pub.soapbox.tenna.stubs.WebViewHost;

/**
 * Site notifications and periodic sync: NappPush as the front end calls it, the
 * notification's intents as the shade fires them, NappPushService's waker as the wake page and
 * worker answer it, and NappPort as the worker calls it.
 */
@RunWith(RobolectricTestRunner.class)
// NappPeriodicSync reads the clock the run moves, so its alarm can come due.
@Config(instrumentedPackages = {"androidx.webkit", "pub.soapbox.tenna.NappPeriodicSync"})
public class SiteNotificationsTest {

    private static final String SITE = "blog";
    // The origin the blog site's page posts from; done messages must come from it.
    private static final String ORIGIN = "https://blog.nsite.localhost";
    // A tiny image in a data: URL, used as the notification's picture.
    private static final String PIXEL = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private Context app;
    private Bridge bridge;
    private ServiceController<NappPushService> service;
    // The WebView of the last delivery that wake ran, reused when later deliveries reach the same
    // service.
    private WebView waker;

    @Before
    public void start() {
        TennaHost.prepare();
        // A missing image file decodes to nothing, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        app = RuntimeEnvironment.getApplication();
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @After
    public void stop() {
        // Only tests that ran a delivery built the service.
        if (service != null) service.destroy();
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void showPostsTheSitesConversation() throws Exception {
        // A one-colour icon makes the notification colour predictable: every pixel is 0xFF3366CC.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xFF3366CC);
        NsiteSites.save(app, SITE, "Blog", "{}", icon, null, null);
        // The protocol-relative url tries to leave the site. One action is a plain button and one
        // takes text.
        assertTrue(show(SITE, "Ann", "{body:'Hello',tag:'chat',url:'//evil.example/x',image:'" + PIXEL + "',actions:["
                + "{action:'like',title:'Like'},{action:'answer',title:'Reply',type:'text',placeholder:'Say'}]}")
                .getBoolean("shown"));
        // Each site has one conversation notification, found by its tag.
        Notification shown = conversation(SITE);
        MessagingStyle style = MessagingStyle.extractMessagingStyleFromNotification(shown);
        // The conversation is titled with the site's saved label.
        assertEquals("Blog", style.getConversationTitle());
        // The picture goes first, in a file the shade reads through the FileProvider.
        MessagingStyle.Message picture = style.getMessages().get(0);
        assertEquals("image/png", picture.getDataMimeType());
        assertTrue(picture.getDataUri().toString().startsWith("content://pub.soapbox.tenna.fileprovider/napp-pictures/"));
        // The stored picture can be read back through the content URI.
        assertTrue(app.getContentResolver().openInputStream(picture.getDataUri()).read() >= 0);
        MessagingStyle.Message message = style.getMessages().get(1);
        assertEquals("Hello", message.getText());
        assertEquals("Ann", message.getPerson().getName());
        assertEquals(R.drawable.ic_stat_napp, shown.getSmallIcon().getResId());
        // The accent colour is taken from the site icon, here its single colour.
        assertEquals(0xFF3366CC, shown.color);
        // The first post alerts, so FLAG_ONLY_ALERT_ONCE is clear.
        assertTrue(alerted(shown));
        // Stored entries are keyed by the site's key, a slash and the tag.
        String key = NsiteSites.key(SITE) + "/chat";
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NsiteAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(key, open.getStringExtra(NsiteAppActivity.EXTRA_NOTIFICATION));
        // The url is kept on the site as the path "/evil.example/x", not as another host.
        assertEquals("/evil.example/x", open.getStringExtra(NsiteAppActivity.EXTRA_PATH));
        assertEquals(NappNotificationReceiver.ACTION_DISMISSED,
                shadowOf(shown.deleteIntent).getSavedIntent().getAction());
        assertEquals("Like", shown.actions[0].title.toString());
        // A plain action has no RemoteInput; a text action gets one under "napp.reply", labelled
        // with its placeholder.
        assertNull(shown.actions[0].getRemoteInputs());
        RemoteInput reply = shown.actions[1].getRemoteInputs()[0];
        assertEquals("napp.reply", reply.getResultKey());
        assertEquals("Say", reply.getLabel().toString());

        // A tagged repeat replaces the entry, quietly unless it asks to renotify; silent never alerts.
        show(SITE, "Ann", "{body:'Again',tag:'chat'}");
        assertFalse(alerted(conversation(SITE)));
        show(SITE, "Ann", "{body:'Once more',tag:'chat',renotify:true}");
        assertTrue(alerted(conversation(SITE)));
        show(SITE, "Bob", "{body:'Psst',silent:true}");
        assertFalse(alerted(conversation(SITE)));
        JSONArray chat = list(SITE, "chat");
        // The three posts tagged chat left one entry, the latest, so its body is "Once more".
        assertEquals(1, chat.length());
        assertEquals("Once more", chat.getJSONObject(0).getJSONObject("options").getString("body"));
        // Two entries remain: the chat one and Bob's untagged one.
        assertEquals(2, list(SITE, null).length());

        // close takes down one entry, and refuses a key of another site.
        assertEquals("That notification is not this site's", error(call("close",
                "{siteId:'blog',key:'" + NsiteSites.key("news") + "/chat'}")));
        call("close", "{siteId:'blog',key:'" + key + "'}");
        assertEquals(0, list(SITE, "chat").length());
        assertEquals(1, list(SITE, null).length());
    }

    @Test
    public void showRecordsNewSitesDropsMutedOnesAndKeepsTheLast25() throws Exception {
        // Reflection reaches the static counter that gives untagged notifications their keys, so
        // the test can rewind it.
        Field counter = NappNotifications.class.getDeclaredField("UNTAGGED");
        counter.setAccessible(true);
        AtomicInteger untagged = (AtomicInteger) counter.get(null);
        int first = untagged.get();
        // A site unseen before is recorded, with the label that show passes, "News".
        assertTrue(show("news", "Hi", "{}").getBoolean("shown"));
        assertEquals("News", NsiteSites.load(app, "news").label);
        // Together with "Hi" this posts 30 messages to one conversation.
        for (int i = 2; i <= 30; i++) show("news", "Item " + i, "{}");
        List<MessagingStyle.Message> messages =
                MessagingStyle.extractMessagingStyleFromNotification(conversation("news")).getMessages();
        // The conversation keeps the last 25 of 30, so "Hi" and Items 2 to 5 drop out and Item 6
        // comes first.
        assertEquals(25, messages.size());
        assertEquals("Item 6", messages.get(0).getText());
        // The counter starts over with the process; an untagged one after that overwrites no stored entry.
        untagged.set(first);
        show("news", "After a restart", "{}");
        // The stored list keeps all 30 plus the new one, 31 entries, though the shade shows only
        // 25.
        assertEquals(31, list("news", null).length());

        call("setMuted", "{siteId:'news',muted:true}");
        // A muted site's notification is not shown, and the site is left with no stored entries.
        assertFalse(show("news", "Muted", "{}").getBoolean("shown"));
        assertEquals(0, list("news", null).length());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications off for the app nothing is shown or stored, even for an unmuted site.
        assertFalse(show(SITE, "Off", "{}").getBoolean("shown"));
        assertEquals(0, list(SITE, null).length());
    }

    @Test
    public void actionsRepliesAndDismissalsReachTheWorker() throws Exception {
        show(SITE, "Ann", "{body:'Hi',tag:'chat',actions:[{action:'answer',title:'Reply',type:'text'}]}");
        Notification shown = conversation(SITE);
        // Builds the fill-in intent the shade would send, with the typed reply under the
        // RemoteInput's key.
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("napp.reply", "Thanks");
        RemoteInput.addResultsToIntent(shown.actions[0].getRemoteInputs(), typed, text);
        shown.actions[0].actionIntent.send(app, 0, typed);
        // Idling runs the receiver, which starts NappPushService for the click that wake picks up.
        shadowOf(Looper.getMainLooper()).idle();
        waker = wake();
        JSONObject click = delivered(waker, 0);
        assertEquals("notificationclick", click.getString("kind"));
        // The click's data names the action, the typed reply and the notification key.
        JSONObject data = new JSONObject(click.getString("data"));
        assertEquals("answer", data.getString("action"));
        assertEquals("Thanks", data.getString("reply"));
        assertEquals(NsiteSites.key(SITE) + "/chat", data.getString("key"));

        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The dismissal starts the same service again, here with start id 2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // The page reports delivery 1 done; only then does the waker post the queued close.
        WebViewHost.post(waker, "nappHost", ORIGIN, "{\"type\":\"done\",\"id\":1}");
        assertEquals("notificationclose", delivered(waker, 1).getString("kind"));
        // Dismissing from the shade also removes the stored entry.
        assertEquals(0, list(SITE, null).length());

        // A click on the notification opens the site, which raises the click once, with the nonce.
        show(SITE, "Ann", "{body:'Hi again',tag:'chat'}");
        Intent opened = shadowOf(conversation(SITE).contentIntent).getSavedIntent();
        // Opening the site from the notification starts the service with a notificationclick.
        ActivityController<NsiteAppActivity> activity = Robolectric.buildActivity(NsiteAppActivity.class, opened).setup();
        Intent raised = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("notificationclick", raised.getStringExtra("pub.soapbox.tenna.napp.KIND"));
        // An intent with a nonce the app did not issue must raise no click.
        Intent forged = NsiteAppActivity.notificationIntentFor(app, SITE, null, NsiteSites.key(SITE) + "/chat")
                .putExtra(NsiteAppActivity.EXTRA_NONCE, "not-ours");
        Robolectric.buildActivity(NsiteAppActivity.class, forged).setup();
        // Delivering the original intent again raises no second click.
        activity.newIntent(activity.get().getIntent());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void muteUnreadGrantsPermissionAndStatus() throws Exception {
        show(SITE, "Ann", "{body:'Hi',tag:'chat'}");
        call("setMuted", "{siteId:'news',muted:true}");
        assertTrue(call("getMuted", "{siteId:'news'}").getBoolean("muted"));
        assertFalse(call("getMuted", "{siteId:'blog'}").getBoolean("muted"));
        // Only blog has a stored notification, so news is left out of unread.
        assertEquals("[\"blog\"]", call("unread", "{siteIds:['blog','news']}").getJSONArray("siteIds").toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call("requestPermission", "{}").getBoolean("granted"));
        JSONObject status = call("status", "{}");
        assertTrue(status.getBoolean("granted"));
        // No delivery has run yet, so the service is reported as not running.
        assertFalse(status.getBoolean("running"));

        // Only a granted site's worker may notify through its port.
        WebViewHost.Port port = port(SITE);
        hello(port, SITE);
        ask(port, 1, "notification", "{title:'From the worker',options:{}}");
        // Without a notify grant for the site, the worker's notification is refused.
        assertEquals("Notification refused", answer(port, 1).getString("err"));
        call("setNotifyGrants", "{siteIds:['blog']}");
        ask(port, 2, "notification", "{title:'From the worker',options:{tag:'w'}}");
        assertTrue(answer(port, 2).has("ok"));
        assertEquals(1, list(SITE, "w").length());
    }

    @Test
    public void periodicSyncTagsFireAtTheWorkerNoMoreOftenThanTheirInterval() throws Exception {
        ShadowAlarmManager.setAutoSchedule(true);
        // feed is due every hour; often asks for 1 millisecond.
        call("periodicSyncRegister", "{siteId:'news',tag:'feed',minInterval:3600000,label:'News',event:'{}'}");
        call("periodicSyncRegister", "{siteId:'news',tag:'often',minInterval:1}");
        assertEquals("[\"feed\",\"often\"]", call("periodicSyncTags", "{siteId:'news'}").getJSONArray("tags").toString());
        // "often" fires at the 15-minute floor, "feed" not before its hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // After 15 minutes only often has fired, starting the service with its tag in the DATA
        // extra.
        assertEquals("often", new JSONObject(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra("pub.soapbox.tenna.napp.DATA")).getString("tag"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        call("periodicSyncUnregister", "{siteId:'news',tag:'often'}");
        assertEquals("[\"feed\"]", call("periodicSyncTags", "{siteId:'news'}").getJSONArray("tags").toString());
        // 15 plus 44 is 59 minutes, still short of feed's hour, so nothing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(44));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // At 61 minutes feed is due, and its delivery reaches the worker as periodicsync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waker = wake();
        JSONObject sync = delivered(waker, 0);
        assertEquals("periodicsync", sync.getString("kind"));
        assertEquals("feed", new JSONObject(sync.getString("data")).getString("tag"));

        call("periodicSyncClear", "{siteId:'news'}");
        assertEquals(0, call("periodicSyncTags", "{siteId:'news'}").getJSONArray("tags").length());
        // Once the site's tags are cleared, no alarm fires in two more hours.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void portAnswersTheWorkerOnlyAfterHello() throws Exception {
        show(SITE, "Ann", "{body:'Hi',tag:'chat'}");
        WebViewHost.Port port = port(SITE);
        // Sent before hello, this call must never be answered.
        ask(port, 1, "notifications", "{}");
        // A hello with another site's token closes the port.
        hello(port, "news");
        // The close happens on another thread, so the test polls for up to about ten seconds.
        for (int wait = 0; wait < 2000 && !port.peer.closed; wait++) Thread.sleep(5);
        assertTrue(port.peer.closed);
        port = nextPort();
        ask(port, 2, "notifications", "{}");
        hello(port, SITE);
        ask(port, 3, "notifications", "{tag:'chat'}");
        assertEquals("Ann", answer(port, 3).getJSONArray("ok").getJSONObject(0).getString("title"));
        // Only call 3 was answered: calls 1 and 2 came before a valid hello and got nothing back.
        for (WebMessageCompat each : port.inbox) assertEquals(3, new JSONObject(each.getData()).getInt("id"));

        ask(port, 4, "close", "{key:'" + NsiteSites.key("news") + "/chat'}");
        // A key of another site is reported as unknown to this site's worker.
        assertEquals("No such notification", answer(port, 4).getString("err"));
        ask(port, 5, "close", "{key:'" + NsiteSites.key(SITE) + "/chat'}");
        answer(port, 5);
        assertEquals(0, list(SITE, null).length());

        ask(port, 6, "push", "{op:'subscribed'}");
        // With no stored subscription, subscribed reports false.
        assertFalse(answer(port, 6).getBoolean("ok"));
        NappSubscriptions.set(app, SITE, "Blog", new JSONArray("[{filters:[{kinds:[1]}],relays:['wss://relay.example']}]"));
        ask(port, 7, "push", "{op:'unsubscribe'}");
        assertTrue(answer(port, 7).getBoolean("ok"));
        // Unsubscribing from the worker removes the site's stored subscriptions.
        assertFalse(NappSubscriptions.has(app, SITE));

        // The worker registers a periodic sync only once the front end has registered for the site.
        ask(port, 8, "periodicsync", "{op:'register',tag:'feed'}");
        // Until the front end has registered a sync for the site, the worker's register is
        // refused.
        assertEquals("Permission denied", answer(port, 8).getString("err"));
        call("periodicSyncRegister", "{siteId:'blog',tag:'front'}");
        ask(port, 9, "periodicsync", "{op:'register',tag:'feed',minInterval:60000}");
        answer(port, 9);
        ask(port, 10, "periodicsync", "{op:'tags'}");
        // Tags are listed in registration order: the front end's before the worker's.
        assertEquals("[\"front\",\"feed\"]", answer(port, 10).getJSONArray("ok").toString());

        // The click the worker was woken for lets it open a window, on its own site only.
        ask(port, 11, "open", "{url:'//evil.example/x'}");
        // The open is allowed because this worker was woken for a click.
        answer(port, 11);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The window opens on the worker's own site, with the foreign host reduced to a path.
        assertEquals(SITE, opened.getStringExtra(NsiteAppActivity.EXTRA_SITE_ID));
        assertEquals("/evil.example/x", opened.getStringExtra(NsiteAppActivity.EXTRA_PATH));
    }

    // === The front end, the shade and the worker ===

    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = TennaHost.call(bridge, "NappPush", method, new JSONObject(options));
        // Returns the plugin's data on success. On failure it returns the whole answer, whose
        // error object error() reads.
        return answer.optBoolean("success") ? answer.optJSONObject("data") : answer;
    }

    private static String error(JSONObject answer) {
        return answer.optJSONObject("error").optString("message");
    }

    private JSONObject show(String siteId, String title, String options) throws Exception {
        JSONObject payload = new JSONObject().put("title", title).put("options", new JSONObject(options));
        // The payload goes over as a JSON string; the label is the site id with a capital first
        // letter, such as "News" for "news".
        return call("show", new JSONObject().put("siteId", siteId).put("payload", payload.toString())
                .put("label", siteId.substring(0, 1).toUpperCase() + siteId.substring(1))
                .put("event", "{}").toString());
    }

    private JSONArray list(String siteId, String tag) throws Exception {
        // putOpt leaves tag out when it is null, so list returns every entry for the site.
        JSONObject options = new JSONObject().put("siteId", siteId).putOpt("tag", tag);
        return new JSONArray(call("list", options.toString()).getString("notifications"));
    }

    private Notification conversation(String siteId) {
        for (StatusBarNotification each : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // The conversation's tag is the site key followed by "!conversation".
            if (each.getTag().equals(NsiteSites.key(siteId) + "!conversation")) return each.getNotification();
        }
        return null;
    }

    private static boolean alerted(Notification notification) {
        // An update that may alert has FLAG_ONLY_ALERT_ONCE clear; a quiet one has it set.
        return (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0;
    }

    /** Runs the delivery the app last started NappPushService for; returns the waker's WebView after its page is ready. */
    @SuppressWarnings("unchecked")
    private WebView wake() throws Exception {
        // Takes and consumes the last started service intent, so each delivery is run once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(NappPushService.class, started).create().startCommand(0, 1);
        String siteId = started.getStringExtra("pub.soapbox.tenna.napp.SITE_ID");
        Field wakers = NappPushService.class.getDeclaredField("wakers");
        wakers.setAccessible(true);
        // The service keeps one waker per site id; its WebView is read by reflection to post as
        // the page.
        Object waker = ((Map<String, Object>) wakers.get(service.get())).get(siteId);
        Field view = NappWakeWebView.class.getDeclaredField("webView");
        view.setAccessible(true);
        WebView webView = (WebView) view.get(waker);
        // The page's "ready", posted from the site's origin, lets the waker post the delivery that
        // wake's tests read at index 0.
        WebViewHost.post(webView, "nappHost", NsiteOrigins.originFor(siteId), "{\"type\":\"ready\"}");
        return webView;
    }

    private static JSONObject delivered(WebView waker, int index) throws Exception {
        // Posted messages are kept in order, so index 0 is the first delivery and index 1 the
        // next.
        return new JSONObject(WebViewHost.of(waker).posted.get(index).message.getData());
    }

    /** Hands the site's worker a click on its "chat" notification; returns the page's end of the port that came with it. */
    private WebViewHost.Port port(String siteId) throws Exception {
        // A click on the site's chat key wakes the worker; the port for worker calls comes with
        // that first delivery.
        NappPushService.dispatchNotificationEvent(app, siteId, "notificationclick", NsiteSites.key(siteId) + "/chat", "", null);
        waker = wake();
        return WebViewHost.of(waker).posted.get(0).port(0);
    }

    /** The worker finishes its delivery and is handed another, with a fresh port. */
    private WebViewHost.Port nextPort() throws Exception {
        NappPushService.dispatchNotificationEvent(app, SITE, "notificationclose", NsiteSites.key(SITE) + "/chat", null, null);
        // The close reaches the running service as start 2, on the waker that is already ready.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // The first delivery must be reported done before the second is posted, with its own port.
        WebViewHost.post(waker, "nappHost", ORIGIN, "{\"type\":\"done\",\"id\":1}");
        return WebViewHost.of(waker).posted.get(1).port(0);
    }

    private void hello(WebViewHost.Port port, String siteId) throws Exception {
        // hello carries the site's token under p.a; the port answers nothing before a hello that
        // matches its site.
        port.postMessage(new WebMessageCompat(new JSONObject().put("m", "hello")
                .put("p", new JSONObject().put("a", NappTokens.forSite(app, siteId))).toString()));
    }

    private static void ask(WebViewHost.Port port, int id, String method, String params) throws Exception {
        // Worker calls carry the method as m, a numeric id and parameters as p.
        port.postMessage(new WebMessageCompat(new JSONObject().put("m", method).put("id", id)
                .put("p", new JSONObject(params)).toString()));
    }

    /** The port's answer to call {@code id}, waiting for the port's threads. */
    private static JSONObject answer(WebViewHost.Port port, int id) throws Exception {
        // Polls for about ten seconds, idling the main looper each round because answers may be
        // posted there, and scans the whole inbox for the id.
        for (int wait = 0; wait < 2000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (WebMessageCompat each : port.inbox) {
                JSONObject answer = new JSONObject(each.getData());
                if (answer.getInt("id") == id) return answer;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + id);
    }
}

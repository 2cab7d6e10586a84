package pub.soapbox.tenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.RelayStandIn;
import pub.soapbox.tenna.stubs.TennaHost;
import pub.soapbox.tenna.stubs.WebViewHost;

/** A site's relay subscriptions: NappPushService listens on the relay stand-ins and wakes the site. */
@RunWith(RobolectricTestRunner.class)
public class RelaySubscriptionsTest {
    private static final String SITE = "wakeme";
    private static final String ORIGIN = "https://wakeme.nsite.localhost";

    /**
     * Application context; NsiteSites and NappSubscriptions read and write their records through
     * it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Runs NappPushService's starts and stops in the test and is polled by await until each
     * condition holds.
     */
    private final PushServiceRun service = new PushServiceRun();
    private RelayStandIn a;
    private RelayStandIn b;

    @After
    public void tearDown() throws Exception {
        service.stop();
        a.stop();
        b.stop();
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void siteSubscriptionWakesTheSite() throws Exception {
        TennaHost.prepare();
        a = RelayStandIn.start(false);
        b = RelayStandIn.start(false);
        NsiteSites.save(ctx, SITE, "Wake me", "{}", null, null, null);
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        byte[] author = NostrCrypto.generateSecretKey();
        // One subscription of kind 1 notes by the author's pubkey on both relays, passed to the
        // plugin as JSON text rather than as an array.
        String subscriptions = new JSONArray().put(new JSONObject()
                .put("filters", new JSONArray().put(new JSONObject().put("kinds", new JSONArray().put(1))
                        .put("authors", new JSONArray().put(NostrCrypto.pubkeyOf(author)))))
                .put("relays", new JSONArray().put(a.url()).put(b.url()))).toString();
        JSONObject set = new JSONObject().put("siteId", SITE).put("label", "Wake me");
        TennaHost.call(bridge, "NappPush", "set", set.put("subscriptions", subscriptions));
        // The service starts on its own from the set call; await pumps it until both relays hold
        // an open REQ.
        service.await("REQs on both relays", () -> !a.openReqs().isEmpty() && !b.openReqs().isEmpty());

        JSONObject event = NostrCrypto.finalizeEvent(1, "hello", new JSONArray(), 1700000000, author);
        // The same event reaches both relays, yet only one delivery is awaited below.
        a.publish(event);
        b.publish(event);
        service.await("a wake page", () -> wakeView() != null);
        WebView view = wakeView();
        // The wake page is the site's /.napp/wake path.
        assertEquals(ORIGIN + "/.napp/wake", shadowOf(view).getLastLoadedUrl());
        List<WebViewHost.Posted> posted = WebViewHost.of(view).posted;
        // The page reports ready, and only then is the event posted to it, with one message port.
        WebViewHost.post(view, "nappHost", ORIGIN, "{\"type\":\"ready\"}");
        service.await("the delivery", () -> posted.size() == 1);
        assertEquals(event.getString("id"), deliveredId(posted.get(0)));
        assertEquals(1, posted.get(0).message.getPorts().length);
        // The subscription at index 0 records the delivered event's created_at as its seen time.
        assertEquals(1700000000, NappSubscriptions.get(ctx, SITE).seenAt(0));
        WebViewHost.post(view, "nappHost", ORIGIN, "{\"type\":\"done\",\"id\":1}");

        // After the copy from the second relay, a forgery, then a new event: only the new one follows.
        b.publish(NostrCrypto.finalizeEvent(1, "forged", new JSONArray(), 1700000002, author)
                .put("sig", event.getString("sig")));
        // Its created_at of 1700000001 is older than the forgery's 1700000002, yet it is the one
        // delivered, so the forged signature, not the timestamp, kept the forgery out.
        JSONObject next = NostrCrypto.finalizeEvent(1, "again", new JSONArray(), 1700000001, author);
        b.publish(next);
        service.await("the next delivery", () -> posted.size() == 2);
        assertEquals(next.getString("id"), deliveredId(posted.get(1)));

        // Muting, and then clearing the subscriptions, stops the listening and the service.
        TennaHost.call(bridge, "NappPush", "setMuted", new JSONObject().put("siteId", SITE).put("muted", true));
        // Muting stops the service entirely and closes the relay's REQs.
        service.await("muted: nothing open", () -> service.service() == null && a.openReqs().isEmpty());
        TennaHost.call(bridge, "NappPush", "setMuted", new JSONObject().put("siteId", SITE).put("muted", false));
        service.await("unmuted: REQs again", () -> !a.openReqs().isEmpty());
        // An empty subscription list stops the service and deletes the site's subscription record.
        TennaHost.call(bridge, "NappPush", "set", set.put("subscriptions", "[]"));
        service.await("cleared: nothing open", () -> service.service() == null && b.openReqs().isEmpty());
        assertNull(NappSubscriptions.get(ctx, SITE));
    }

    /**
     * The message's data field is itself JSON text, so it is parsed a second time to reach the
     * event id.
     */
    private static String deliveredId(WebViewHost.Posted posted) throws Exception {
        JSONObject message = new JSONObject(posted.message.getData());
        assertEquals("deliver", message.getString("type"));
        return new JSONObject(message.getString("data")).getJSONObject("event").getString("id");
    }

    /** The WebView of the site's waker, or null (the host records WebViews only by the view). */
    @SuppressWarnings("unchecked")
    private WebView wakeView() {
        // Returns null while the service is not running or has no waker for SITE, so await keeps
        // polling.
        try {
            if (service.service() == null) return null;
            Field wakers = NappPushService.class.getDeclaredField("wakers");
            wakers.setAccessible(true);
            NappWakeWebView waker = ((Map<String, NappWakeWebView>) wakers.get(service.service())).get(SITE);
            if (waker == null) return null;
            Field view = NappWakeWebView.class.getDeclaredField("webView");
            view.setAccessible(true);
            return (WebView) view.get(waker);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test rather than reading as a missing waker.
            throw new AssertionError(e);
        }
    }
}

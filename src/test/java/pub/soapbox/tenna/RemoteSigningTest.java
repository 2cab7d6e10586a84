package pub.soapbox.tenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.getcapacitor.Bridge;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.RelayStandIn;
import pub.soapbox.tenna.stubs.TennaHost;

/**
 * Remote signing (NIP-46): the remote app is played here with its own key over the relay
 * stand-in, and the app answers through NappPushService.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSigningTest {
    /**
     * A template without id, pubkey or sig; its kind 1 is what the "sign_event:1" permission and
     * the "kind 1" prompt description refer to.
     */
    private static final String UNSIGNED = "{\"kind\":1,\"content\":\"hi\",\"tags\":[],\"created_at\":1700000000}";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Polled through await by every helper that waits on the app, and stopped in tearDown; its
     * service() is null once the push service has stopped.
     */
    private final PushServiceRun service = new PushServiceRun();
    /**
     * The remote app's secret key; every request is signed with it and every answer is decrypted
     * with it.
     */
    private byte[] client;
    private String account;
    /**
     * The connection's local pubkey, null until createConnection or acceptConnection sets it.
     */
    private String bunker;
    private RelayStandIn relay;
    /**
     * Answers addressed to the current client; answer() polls it in arrival order.
     */
    private BlockingQueue<JSONObject> heard;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        TennaHost.prepare();
        account = TennaKeys.importKey(ctx, NostrCrypto.generateSecretKey());
        // The imported key becomes the only account, so the connection is bound to it.
        TennaAccounts.replace(ctx, new JSONArray().put(new JSONObject().put("pubkey", account)
                .put("type", TennaAccounts.TYPE_NATIVE_KEY)).toString());
        client = NostrCrypto.generateSecretKey();
        relay = RelayStandIn.start(true);
        // Only kind 24133 events p-tagged to this client are queued, so heard holds the app's
        // answers and not the test's own requests.
        heard = relay.subscribe(new JSONObject().put("kinds", new JSONArray().put(24133))
                .put("#p", new JSONArray().put(NostrCrypto.pubkeyOf(client))));
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        relay.stop();
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void bunkerConnectionAnswersItsApp() throws Exception {
        String secret = createConnection();
        // A wrong secret is answered with an error and does not bind the app, as the next connect
        // with the right secret still succeeds.
        assertEquals("invalid secret", ask(false, "connect", bunker, "wrong").getString("error"));
        // The result echoes the secret, and the fourth parameter grants every method asked below,
        // so none of them waits for a prompt.
        assertEquals(secret, ask(false, "connect", bunker, secret,
                "sign_event:1,nip44_encrypt,nip44_decrypt,nip04_encrypt,nip04_decrypt").getString("result"));
        assertEquals(account, ask(false, "get_public_key").getString("result"));
        JSONObject signed = new JSONObject(ask(false, "sign_event", UNSIGNED).getString("result"));
        assertTrue(NostrCrypto.verifyEvent(signed));
        assertEquals(account, signed.getString("pubkey"));
        String me = NostrCrypto.pubkeyOf(client);
        // ECDH is symmetric, so keys the test derives from its own secret and the account pubkey
        // match what the app derives from the account secret and the client pubkey.
        byte[] k44 = NostrCrypto.conversationKey(client, account);
        byte[] k04 = NostrCrypto.sharedSecret(client, account);
        // With peer "me", the app encrypts to the client, so the ciphertext opens with k44.
        assertEquals("one", NostrCipher.decrypt44(k44, ask(false, "nip44_encrypt", me, "one").getString("result")));
        assertEquals("two", ask(false, "nip44_decrypt", me, NostrCipher.encrypt44(k44, "two")).getString("result"));
        // Wrapped in NIP-04, answered in NIP-04 (ask reads the answer in the request's envelope).
        assertEquals("three", NostrCipher.decrypt04(k04, ask(true, "nip04_encrypt", me, "three").getString("result")));
        assertEquals("four", ask(true, "nip04_decrypt", me, NostrCipher.encrypt04(k04, "four")).getString("result"));
        // ping needs no grant and answers "pong", here through the NIP-04 envelope.
        assertEquals("pong", ask(true, "ping").getString("result"));
        assertEquals("Unrecognized method: frobnicate", ask(false, "frobnicate").getString("error"));
        // A logout signed by anyone but the bound app is refused, and the connection stays.
        byte[] app = client;
        BlockingQueue<JSONObject> appHeard = heard;
        // A fresh key stands in for a different app, with its own subscription so its answers
        // reach heard.
        client = NostrCrypto.generateSecretKey();
        heard = relay.subscribe(new JSONObject().put("kinds", new JSONArray().put(24133))
                .put("#p", new JSONArray().put(NostrCrypto.pubkeyOf(client))));
        assertEquals("no permission", ask(false, "logout").getString("error"));
        // Restores the bound app and its queue; any answer still queued there would break the id
        // check in answer().
        client = app;
        heard = appHeard;
        assertEquals(account, ask(false, "get_public_key").getString("result"));
        assertEquals("ack", ask(false, "logout").getString("result"));
        // A logout from the bound app removes the connection as well as acknowledging it.
        assertNull(BunkerConnections.byLocalPubkey(ctx, bunker));
    }

    @Test
    public void ungrantedRequestWaitsForThePerson() throws Exception {
        String secret = createConnection();
        // Connecting without a permission list leaves sign_event ungranted, so each request below
        // must wait for a decision.
        assertEquals(secret, ask(false, "connect", bunker, secret).getString("result"));
        // Runs the same request twice, approving the first and rejecting the second.
        for (boolean approve : new boolean[] {true, false}) {
            String id = send(false, "sign_event", UNSIGNED);
            // Waiting for both the notification and exactly one waiting request makes sure the
            // sheet opens on the request just sent.
            service.await("the request's notification", () -> signerNotification() != null
                    && NappBunker.waitingCount() == 1);
            // Opening SignerActivity with the notification's intent plays the tap on it.
            Bridge sheet = Robolectric.buildActivity(SignerActivity.class, signerNotification()).setup().get().getBridge();
            JSONObject asked = TennaHost.call(sheet, "SignerPrompt", "current", null)
                    .getJSONObject("data").getJSONObject("request");
            assertEquals("wants to sign a kind 1 event", asked.getString("description"));
            TennaHost.call(sheet, "SignerPrompt", "resolve",
                    new JSONObject().put("id", asked.getString("id")).put("approved", approve));
            // The answer is read only after resolve, so it carries the decision just made.
            JSONObject answer = answer(false, id);
            if (approve) assertTrue(NostrCrypto.verifyEvent(new JSONObject(answer.getString("result"))));
            else assertEquals("user rejected", answer.getString("error"));
        }
        // With notifications off no one can be asked, so the request is refused at once with the
        // error instead of waiting.
        notifications().setNotificationsEnabled(false);
        assertEquals("cannot ask the user: notifications are turned off for Tenna",
                ask(false, "sign_event", UNSIGNED).getString("error"));
    }

    @Test
    public void nostrconnectUriIsAnsweredAtOnce() throws Exception {
        // The client's pubkey is the URI host; the relay is URL-encoded because it is itself a URL
        // with its own separators.
        String uri = "nostrconnect://" + NostrCrypto.pubkeyOf(client) + "?relay=" + Uri.encode(relay.url())
                + "&secret=s3cret&perms=sign_event:1&name=Remote";
        // Accepting the URI creates the connection; its localPubkey is the key the app answers
        // from.
        bunker = TennaHost.call(bridge, "SignerApps", "acceptConnection",
                new JSONObject().put("account", account).put("uri", uri))
                .getJSONObject("data").getJSONObject("connection").getString("localPubkey");
        // The app greets the remote side unasked: the greeting's id and result are both the URI's
        // secret.
        JSONObject greeting = answer(false, "s3cret");
        assertEquals("s3cret", greeting.getString("result"));
        // The sign_event:1 permission from the URI lets this kind 1 request through without a
        // prompt.
        assertTrue(NostrCrypto.verifyEvent(new JSONObject(ask(false, "sign_event", UNSIGNED).getString("result"))));
        JSONObject listed = TennaHost.call(bridge, "SignerApps", "listConnections", null)
                .getJSONObject("data").getJSONArray("connections").getJSONObject(0);
        assertEquals("Remote", listed.getString("name"));
        TennaHost.call(bridge, "SignerApps", "forgetConnection", new JSONObject().put("localPubkey", bunker));
        // Forgetting the test's only connection stops the service, and no connection is left
        // afterwards.
        service.await("the service to stop", () -> service.service() == null);
        assertFalse(BunkerConnections.any(ctx));
    }

    @Test
    public void relayAuthIsAnsweredWithTheConnectionsKey() throws Exception {
        createConnection();
        service.await("an AUTH event", () -> !relay.authEvents.isEmpty());
        JSONObject auth = relay.authEvents.get(0);
        assertTrue(NostrCrypto.verifyEvent(auth));
        // Kind 22242 is the NIP-42 relay authentication kind.
        assertEquals(22242, auth.getInt("kind"));
        // The AUTH is signed with the connection's local key, not the account key.
        assertEquals(bunker, auth.getString("pubkey"));
    }

    /** Makes a bunker:// connection through the plugin; returns its secret once the service listens. */
    private String createConnection() throws Exception {
        Uri uri = Uri.parse(TennaHost.call(bridge, "SignerApps", "createConnection",
                new JSONObject().put("account", account).put("relays", new JSONArray().put(relay.url())))
                .getJSONObject("data").getString("uri"));
        assertEquals(relay.url(), uri.getQueryParameter("relay"));
        bunker = uri.getHost();
        // Waiting for the service's REQ makes sure it is subscribed before the test publishes any
        // request.
        service.await("the connection's REQ", () -> !relay.openReqs().isEmpty());
        return uri.getQueryParameter("secret");
    }

    /**
     * Sends a request and waits for its answer, read in the same envelope the request used.
     */
    private JSONObject ask(boolean nip04, String method, String... params) throws Exception {
        return answer(nip04, send(nip04, method, params));
    }

    /** Publishes a request as the remote app; returns its id. */
    private String send(boolean nip04, String method, String... params) throws Exception {
        // nanoTime gives each request a distinct id within the run, so answer() can match the
        // reply to it.
        String id = Long.toString(System.nanoTime());
        String plain = new JSONObject().put("id", id).put("method", method)
                .put("params", new JSONArray(Arrays.asList(params))).toString();
        // The NIP-04 path uses the raw shared secret, the NIP-44 path the derived conversation
        // key; both pair the client secret with the bunker pubkey.
        String content = nip04 ? NostrCipher.encrypt04(NostrCrypto.sharedSecret(client, bunker), plain)
                : NostrCipher.encrypt44(NostrCrypto.conversationKey(client, bunker), plain);
        // The kind 24133 request is p-tagged to the bunker, dated in seconds and signed by the
        // client key.
        relay.publish(NostrCrypto.finalizeEvent(24133, content,
                new JSONArray().put(new JSONArray().put("p").put(bunker)), System.currentTimeMillis() / 1000, client));
        return id;
    }

    /** The next answer the remote app hears, opened in the given envelope; it must answer {@code id}. */
    private JSONObject answer(boolean nip04, String id) throws Exception {
        service.await("an answer", () -> !heard.isEmpty());
        // Answers are taken oldest first, so each ask must consume its answer before the next one
        // is sent.
        JSONObject event = heard.poll();
        assertTrue(NostrCrypto.verifyEvent(event));
        // The answer must come from the connection's key, not from the account.
        assertEquals(bunker, event.getString("pubkey"));
        String content = event.getString("content");
        JSONObject answer = new JSONObject(nip04
                ? NostrCipher.decrypt04(NostrCrypto.sharedSecret(client, bunker), content)
                : NostrCipher.decrypt44(NostrCrypto.conversationKey(client, bunker), content));
        assertEquals(id, answer.getString("id"));
        return answer;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class));
    }

    /** What the signing-request notification opens, or null when none is up. */
    private Intent signerNotification() {
        for (Notification n : notifications().getAllNotifications()) {
            // A notification without a content intent is skipped, not dereferenced.
            Intent open = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (open != null && SignerActivity.class.getName().equals(open.getComponent().getClassName())) return open;
        }
        return null;
    }
}

/*
 * Tests signing for other apps on the device through three entry points: nostrsigner: VIEW intents
 * to SignerActivity, query calls to SignerProvider, and the SignerApps and SignerPrompt plugins.
 * setUp generates a key and makes it the only native account. SignerApps.grant stores decisions
 * that the sheet and the provider look up before asking. When a request needs a decision, the
 * sheet stays open. The test then reads the request through SignerPrompt "current", answers it
 * with "resolve", and reads the reply from the activity's result intent. start() fakes the calling
 * package, with null meaning a web page. That value decides appKind and under which caller grants
 * are stored.
 */
package pub.soapbox.tenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentProvider;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.SignerAppStandIn;
import pub.soapbox.tenna.stubs.TennaHost;

/** Signing for other apps: the nostrsigner: sheet, the provider, an x-android-signer account and the SignerApps plugin. */
@RunWith(RobolectricTestRunner.class)
public class SignerAppsTest {

    /**
     * A kind 1 note with one tag; its kind matches grants scoped to signEvent kind 1.
     */
    private static final String NOTE = "{\"kind\":1,\"content\":\"hi\",\"tags\":[[\"t\",\"x\"]],\"created_at\":1700000000}";

    private Context context;
    private String account;

    @Before
    public void setUp() throws Exception {
        TennaHost.prepare();
        context = RuntimeEnvironment.getApplication();
        // generate returns the new secret key, and pubkeyOf turns it into the account's pubkey.
        account = NostrCrypto.pubkeyOf(TennaKeys.generate(context));
        // A native key account needs no signer package, hence the empty packageName.
        accounts(account, TennaAccounts.TYPE_NATIVE_KEY, "");
    }

    @After
    public void tearDown() {
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void rememberedDecisionsAreAnsweredWithoutThePage() throws Exception {
        String caller = "com.example.known";
        // A second key plays the peer for the encryption methods; the test derives the same shared
        // keys from its side to check the app's output.
        byte[] peerKey = NostrCrypto.generateSecretKey();
        String peer = NostrCrypto.pubkeyOf(peerKey);
        byte[] conversation = NostrCrypto.conversationKey(peerKey, account);
        byte[] shared = NostrCrypto.sharedSecret(peerKey, account);
        // A zap event whose content is NIP-04 encrypted from the peer to the account;
        // decrypt_zap_event finds the peer in its pubkey field.
        String zap = new JSONObject().put("pubkey", peer).put("content", NostrCipher.encrypt04(shared, "zapped")).toString();
        // Each row is method, payload and peer; rows with a null peer carry no pubkey extra.
        String[][] cases = {
            {"get_public_key", "", null}, {"sign_event", NOTE, null},
            {"nip44_encrypt", "hello", peer}, {"nip44_decrypt", NostrCipher.encrypt44(conversation, "hello"), peer},
            {"nip04_encrypt", "hello", peer}, {"nip04_decrypt", NostrCipher.encrypt04(shared, "hello"), peer},
            {"decrypt_zap_event", zap, null},
        };
        Intent[] answers = new Intent[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // The grant for each method's permission is made before its request, so every request
            // is answered from the remembered decision.
            SignerApps.grant(context, account, caller, "package", "Known", SignerTypes.fromWire(cases[i][0]).permission, null, true);
            SignerActivity sheet = start(request(cases[i][0], cases[i][1], cases[i][2], "r" + i), caller).get();
            assertTrue(sheet.isFinishing());
            // No URL was loaded into the sheet's WebView, so the page never came up for a
            // remembered decision.
            assertNull(shadowOf((WebView) sheet.findViewById(com.getcapacitor.android.R.id.webview)).getLastLoadedUrl());
            assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
            answers[i] = shadowOf(sheet).getResultIntent();
            assertEquals("r" + i, answers[i].getStringExtra("id"));
            // Every reply carries the same value under both result and signature.
            assertEquals(answers[i].getStringExtra("result"), answers[i].getStringExtra("signature"));
        }
        assertEquals(account, answers[0].getStringExtra("result"));
        // get_public_key also reports this app's package name.
        assertEquals(context.getPackageName(), answers[0].getStringExtra("package"));
        // A sign_event reply carries the whole signed event, and its signature extra is the
        // event's sig.
        JSONObject event = new JSONObject(answers[1].getStringExtra("event"));
        assertTrue(NostrCrypto.verifyEvent(event));
        assertEquals(event.getString("sig"), answers[1].getStringExtra("signature"));
        assertEquals("hello", NostrCipher.decrypt44(conversation, answers[2].getStringExtra("result")));
        assertEquals("hello", answers[3].getStringExtra("result"));
        assertEquals("hello", NostrCipher.decrypt04(shared, answers[4].getStringExtra("result")));
        assertEquals("hello", answers[5].getStringExtra("result"));
        assertEquals("zapped", answers[6].getStringExtra("result"));

        // With a remembered denial for kind 1, the next kind 1 request is rejected at once. This
        // holds even though an allow with no kind was stored earlier.
        SignerApps.grant(context, account, caller, "package", "Known", "signEvent", 1, false);
        SignerActivity denied = start(request("sign_event", NOTE, null, "d"), caller).get();
        assertTrue(denied.isFinishing());
        // A rejection is signalled by the rejected extra, still tagged with the request id.
        assertTrue(shadowOf(denied).getResultIntent().getBooleanExtra("rejected", false));
        assertEquals("d", shadowOf(denied).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void askedRequestWaitsForThePromptAndIsRemembered() throws Exception {
        String caller = "com.example.asker";
        // No grant exists for this caller, so the sheet must stay open and wait.
        ActivityController<SignerActivity> sheet = start(request("sign_event", NOTE, null, "q1"), caller);
        assertFalse(sheet.get().isFinishing());
        JSONObject front = prompt(sheet.get(), "current", new JSONObject()).getJSONObject("request");
        assertEquals("q1", front.getString("id"));
        assertEquals("sign_event", front.getString("method"));
        assertEquals(1, front.getInt("kind"));
        assertEquals("wants to sign a kind 1 event", front.getString("description"));
        // A caller known by package is shown as kind "package"; a web page shows "web".
        assertEquals("package", front.getString("appKind"));
        assertEquals(account, front.getString("account"));

        // A second request reaches the open sheet; approving the first with remember covers both.
        sheet.newIntent(request("sign_event", NOTE, null, "q2"));
        prompt(sheet.get(), "resolve", new JSONObject().put("id", "q1").put("approved", true).put("remember", true));
        assertTrue(sheet.get().isFinishing());
        Intent answer = shadowOf(sheet.get()).getResultIntent();
        assertTrue(NostrCrypto.verifyEvent(new JSONObject(answer.getStringExtra("event"))));
        // Both answered requests come back in one results array, in arrival order, with q2 second.
        JSONArray results = new JSONArray(answer.getStringExtra("results"));
        assertEquals(2, results.length());
        assertEquals("q2", results.getJSONObject(1).getString("id"));
        // 128 hex characters are the 64 bytes of a Schnorr signature.
        assertEquals(128, results.getJSONObject(1).getString("signature").length());

        // A fresh sheet for the same caller is answered at once from the remembered approval.
        SignerActivity again = start(request("sign_event", NOTE, null, "q3"), caller).get();
        assertTrue(again.isFinishing());
        assertEquals(128, shadowOf(again).getResultIntent().getStringExtra("signature").length());

        // A rejection not remembered: the caller is refused and the next one is asked again.
        ActivityController<SignerActivity> asked = start(request("get_public_key", "", null, "k1"), caller);
        prompt(asked.get(), "resolve", new JSONObject().put("id", "k1").put("approved", false));
        assertTrue(shadowOf(asked.get()).getResultIntent().getBooleanExtra("rejected", false));
        // The unremembered rejection left the stored decision at "ask".
        assertEquals("ask", SignerApps.decide(context, account, caller, "getPublicKey", null));
    }

    @Test
    public void tooManyPromptsFromOneCallerAreRefused() {
        String caller = "com.example.pushy";
        // Five requests from one caller each keep a sheet open waiting.
        for (int i = 0; i < 5; i++) {
            assertFalse(start(request("get_public_key", "", null, "p" + i), caller).get().isFinishing());
        }
        // The sixth pending request from the same caller is refused with RESULT_CANCELED, without
        // a prompt.
        SignerActivity refused = start(request("get_public_key", "", null, "p5"), caller).get();
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }

    @Test
    public void webPageIsAnsweredAtItsCallbackUrl() throws Exception {
        // The payload is the URI body and the options are query parameters. callbackUrl is encoded
        // because it carries its own query. It ends in "event=" so the result is added as that
        // parameter's value.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:" + Uri.encode(NOTE)
                + "?type=sign_event&returnType=event&appName=Client&callbackUrl=" + Uri.encode("https://client.example/cb?event=")))
                .putExtra("com.android.browser.application_id", "com.android.chrome");
        // A null calling package plays a request from a browser page.
        ActivityController<SignerActivity> sheet = start(intent, null);
        JSONObject front = prompt(sheet.get(), "current", new JSONObject()).getJSONObject("request");
        assertEquals("web", front.getString("appKind"));
        assertEquals("Client", front.getString("appName"));
        prompt(sheet.get(), "resolve", new JSONObject().put("id", front.getString("id")).put("approved", true));
        // Approval answers a web page by starting an activity on the callback URL rather than by
        // setting a result.
        Uri opened = shadowOf(sheet.get()).getNextStartedActivity().getData();
        assertEquals("client.example", opened.getHost());
        JSONObject event = new JSONObject(opened.getQueryParameter("event"));
        assertTrue(NostrCrypto.verifyEvent(event));
        assertEquals(account, event.getString("pubkey"));
    }

    @Test
    public void providerAnswersGrantedAppsOnly() throws Exception {
        SignerProvider provider = Robolectric.buildContentProvider(SignerProvider.class).create().get();
        ShadowContentProvider shadow = Shadow.extract(provider);
        SignerApps.grant(context, account, "com.example.granted", "package", "Granted", "signEvent", 1, true);
        SignerApps.grant(context, account, "com.example.denied", "package", "Denied", "signEvent", null, false);
        Uri uri = Uri.parse("content://pub.soapbox.tenna.SIGN_EVENT");
        // The provider reads its arguments from the projection array: payload, peer (empty here)
        // and account.
        String[] projection = {NOTE, "", account};

        shadow.setCallingPackage("com.example.granted");
        // A caller granted signEvent kind 1 gets one row holding the event, with its sig under
        // both signature and result.
        try (Cursor row = provider.query(uri, projection, null, null, null)) {
            assertTrue(row.moveToFirst());
            JSONObject event = new JSONObject(row.getString(row.getColumnIndexOrThrow("event")));
            assertTrue(NostrCrypto.verifyEvent(event));
            assertEquals(event.getString("sig"), row.getString(row.getColumnIndexOrThrow("signature")));
            assertEquals(event.getString("sig"), row.getString(row.getColumnIndexOrThrow("result")));
        }
        shadow.setCallingPackage("com.example.denied");
        try (Cursor row = provider.query(uri, projection, null, null, null)) {
            assertTrue(row.moveToFirst());
            // A remembered denial also yields a row, with rejected set to "true".
            assertEquals("true", row.getString(row.getColumnIndexOrThrow("rejected")));
        }
        shadow.setCallingPackage("com.example.unknown");
        // An unknown caller gets a null cursor, since a provider has no way to ask the person.
        assertNull(provider.query(uri, projection, null, null, null));
    }

    @Test
    public void androidSignerAccountSignsThroughTheOtherApp() throws Exception {
        ComponentName screen = new ComponentName(SignerAppStandIn.PACKAGE, SignerAppStandIn.Screen.class.getName());
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("nostrsigner");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(screen, filter);
        ProviderInfo info = new ProviderInfo();
        info.authority = SignerAppStandIn.PACKAGE + ".SIGN_EVENT";
        Robolectric.buildContentProvider(SignerAppStandIn.Provider.class).create(info);
        SignerAppStandIn.reset();
        String signer = SignerAppStandIn.pubkey();
        accounts(signer, TennaAccounts.TYPE_ANDROID_SIGNER, SignerAppStandIn.PACKAGE);
        TennaSigning.Request note = new TennaSigning.Request(SignerTypes.Method.SIGN_EVENT, NOTE, null);
        // The first signing through the other app needs its screen, so run reports NEEDS_ACTIVITY
        // instead of a result.
        assertEquals(TennaSigning.Outcome.Status.NEEDS_ACTIVITY, TennaSigning.run(context, signer, note, true).status);

        // The other app wants its screen: the sheet opens it and answers with its result.
        String caller = "com.example.forwarded";
        SignerApps.grant(context, signer, caller, "package", "Forwarded", "signEvent", null, true);
        ActivityController<SignerActivity> sheet = start(request("sign_event", NOTE, null, "f1"), caller);
        ShadowActivity.IntentForResult asked = null;
        // Forwarding happens off the main looper, so the loop idles it and polls for up to five
        // seconds for the forwarded startActivityForResult.
        for (long end = System.currentTimeMillis() + 5000; asked == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            asked = shadowOf(sheet.get()).getNextStartedActivityForResult();
        }
        assertEquals(SignerAppStandIn.PACKAGE, asked.intent.getPackage());
        // A question that reaches the sheet while it only forwards brings up the page and its prompt.
        sheet.newIntent(request("get_public_key", "", null, "f2"));
        assertEquals("f2", prompt(sheet.get(), "current", new JSONObject()).getJSONObject("request").getString("id"));
        SignerAppStandIn.Screen app = Robolectric.buildActivity(SignerAppStandIn.Screen.class, new Intent(asked.intent)).setup().get();
        shadowOf(sheet.get()).receiveResult(asked.intent, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
        // The sheet stays open after the forwarded result because f2 still waits for its decision.
        assertFalse(sheet.get().isFinishing());
        prompt(sheet.get(), "resolve", new JSONObject().put("id", "f2").put("approved", false));
        assertTrue(sheet.get().isFinishing());
        // The reply carries the event signed by the other app, under the account's pubkey.
        JSONObject event = new JSONObject(shadowOf(sheet.get()).getResultIntent().getStringExtra("event"));
        assertTrue(NostrCrypto.verifyEvent(event));
        assertEquals(signer, event.getString("pubkey"));

        // Now its provider answers without the screen.
        TennaSigning.Outcome outcome = TennaSigning.run(context, signer, note, true);
        JSONObject signed = new JSONObject(outcome.eventJson);
        assertTrue(NostrCrypto.verifyEvent(signed));
        assertEquals(signed.getString("sig"), outcome.value);
        assertEquals(signer, signed.getString("pubkey"));
    }

    @Test
    public void signerAppsListsAnsweredAppsAndRevokes() throws Exception {
        String caller = "com.example.listed";
        // Installing the caller with a label and an icon gives the list a name and an icon to
        // report.
        PackageInfo installed = new PackageInfo();
        installed.packageName = caller;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = caller;
        installed.applicationInfo.nonLocalizedLabel = "Listed";
        shadowOf(context.getPackageManager()).installPackage(installed);
        shadowOf(context.getPackageManager()).setApplicationIcon(caller, new ColorDrawable(Color.RED));
        SignerActivity sheet = start(request("sign_event", NOTE, null, "l1"), caller).get();
        // Approving with remember stores a signEvent kind 1 grant for this caller.
        prompt(sheet, "resolve", new JSONObject().put("id", "l1").put("approved", true).put("remember", true));
        assertTrue(sheet.isFinishing());

        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        JSONObject list = data(TennaHost.call(bridge, "SignerApps", "list", new JSONObject().put("account", account)));
        JSONObject app = list.getJSONArray("apps").getJSONObject(0);
        assertEquals(caller, app.getString("id"));
        assertEquals("Listed", app.getString("name"));
        assertEquals("package", app.getString("kind"));
        // Grants are keyed by permission and kind, as "signEvent:1".
        assertTrue(app.getJSONObject("grants").getBoolean("signEvent:1"));
        // The app icon is rendered to a PNG data URL.
        assertTrue(app.getString("icon").startsWith("data:image/png;base64,"));
        assertTrue(app.getLong("lastUsed") > 0);

        data(TennaHost.call(bridge, "SignerApps", "revoke", new JSONObject().put("account", account).put("id", caller)));
        // After revoke, the list holds no apps.
        assertEquals(0, data(TennaHost.call(bridge, "SignerApps", "list", new JSONObject())).getJSONArray("apps").length());
        // Revoking drops the remembered grant, so the next request prompts again.
        assertFalse(start(request("sign_event", NOTE, null, "l2"), caller).get().isFinishing());
    }

    private void accounts(String pubkey, String type, String packageName) throws Exception {
        TennaAccounts.replace(context, new JSONArray().put(new JSONObject()
                .put("pubkey", pubkey).put("type", type).put("packageName", packageName)).toString());
    }

    /** A nostrsigner: request with its fields in the extras. */
    private static Intent request(String type, String payload, String peer, String id) {
        // The payload is the URI's scheme-specific part; type, id and pubkey ride as extras, with
        // a null peer stored as a null extra.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:" + payload))
                .putExtra("type", type).putExtra("id", id).putExtra("pubkey", peer);
    }

    /** Starts the sheet as an app that called startActivityForResult (a null caller: a web page). */
    private static ActivityController<SignerActivity> start(Intent intent, String caller) {
        ActivityController<SignerActivity> sheet = Robolectric.buildActivity(SignerActivity.class, intent);
        // The calling package must be set before setup, since the sheet reads its caller while
        // starting.
        shadowOf(sheet.get()).setCallingPackage(caller);
        return sheet.setup();
    }

    private static JSONObject prompt(SignerActivity sheet, String method, JSONObject options) throws Exception {
        return data(TennaHost.call(sheet.getBridge(), "SignerPrompt", method, options));
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // Fails with the whole plugin answer as the message when the call did not succeed.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // Calls that resolve with no data give an empty object, so callers can still read from it.
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }
}

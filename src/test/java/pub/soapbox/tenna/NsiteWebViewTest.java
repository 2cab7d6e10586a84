package pub.soapbox.tenna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewFeature;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.BlossomStandIn;
import pub.soapbox.tenna.stubs.ShadowProfileStoreImpl;
import pub.soapbox.tenna.stubs.ShadowServiceWorkerController;
import pub.soapbox.tenna.stubs.TennaHost;
import pub.soapbox.tenna.stubs.WebStorageStandIn;
import pub.soapbox.tenna.stubs.WebViewHost;

/**
 * The NsiteWebView plugin as the front end calls it, its WebView's clients as the WebView calls
 * them, files from Blossom stand-ins, and the in-app browser it hands links to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebStorageStandIn.class)
public class NsiteWebViewTest {

    private static final String SITE = "https://blog.nsite.localhost";
    /**
     * The blog's index document; its white theme-color is what the first test expects painted
     * behind the page, with dark status bar icons to match.
     */
    private static final byte[] INDEX = ("<html><head><meta name=\"theme-color\" content=\"#ffffff\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>Blog</body></html>")
            .getBytes(StandardCharsets.UTF_8);

    /**
     * Activity whose bridge receives every plugin call; each opened site's window is added under
     * its content view.
     */
    private MainActivity main;
    private BlossomStandIn blossom;
    /**
     * Hash that blossom.put returned for INDEX, used as the /index.html entry in the files maps
     * passed to open.
     */
    private String index;

    /**
     * Runs TennaHost.prepare before the activity is built, then starts Blossom and stores INDEX,
     * so every test can refer to index without a put of its own.
     */
    @Before
    public void start() throws IOException {
        TennaHost.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        blossom = BlossomStandIn.start();
        index = blossom.put(INDEX);
    }

    @After
    public void stop() throws IOException {
        blossom.close();
        AndroidKeyStoreStandIn.uninstall();
    }

    /**
     * Parses the options text into JSON and sends one NsiteWebView call, returning the whole
     * reply, from which tests read success, data or error.
     */
    private JSONObject call(String method, String options) throws JSONException {
        return TennaHost.call(main.getBridge(), "NsiteWebView", method, new JSONObject(options));
    }

    /** Opens blog with these files on these servers and returns its WebView. */
    private WebView open(String files, String... servers) throws JSONException {
        return openSite("blog", files, servers);
    }

    /**
     * Concatenates the open options by hand, so files must already be JSON object text, while
     * servers becomes a JSON array in the order given, which is the order the first test relies on
     * for falling back.
     */
    private WebView openSite(String siteId, String files, String... servers) throws JSONException {
        JSONObject opened = call("open", "{\"siteId\":\"" + siteId + "\",\"name\":\"Blog\",\"files\":" + files
                + ",\"servers\":" + new JSONArray(servers) + "}");
        // The whole reply is the failure message, so an error from open shows in the test output.
        assertTrue(opened.toString(), opened.getBoolean("success"));
        ViewGroup content = main.findViewById(android.R.id.content);
        // The window just opened is the last child of the content view and its WebView is that
        // window's first child; an open that replaced an earlier window still ends up here.
        return (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    /** Registers for a plugin event as the page does; its firings come back under the name. */
    private void listen(String event) throws JSONException {
        // Posts a raw addListener message as the page would, using the event name as the
        // callbackId so that fired() can pick out this event's firings by that id.
        WebViewHost.post(main.getBridge().getWebView(), "androidBridge", main.getBridge().getLocalUrl(),
                "{\"callbackId\":\"" + event + "\",\"pluginId\":\"NsiteWebView\",\"methodName\":\"addListener\","
                        + "\"options\":{\"eventName\":\"" + event + "\"}}");
        call("goBack", "{}"); // queued behind addListener on the plugin thread
    }

    /**
     * Collects the data of every message the bridge posted back to its local URL whose callbackId
     * is the event name, in the order posted; callers make a plugin call first so that queued
     * firings have been posted.
     */
    private List<JSONObject> fired(String event) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        Map<String, WebViewHost.Reply> replies = WebViewHost.of(main.getBridge().getWebView())
                .listeners.get("androidBridge").replies;
        for (Object message : replies.get(main.getBridge().getLocalUrl()).messages) {
            JSONObject json = new JSONObject((String) message);
            if (event.equals(json.optString("callbackId"))) out.add(json.getJSONObject("data"));
        }
        return out;
    }

    /**
     * Builds a main-frame GET with no redirect and no headers; only gesture varies, and the link
     * tests use it to tell a reader's tap from a script's navigation.
     */
    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the response stream one byte at a time until -1, and try-with-resources closes it
     * afterwards.
     */
    private static byte[] body(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            for (int b; (b = in.read()) != -1; ) out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void openServesTheSiteFromBlossomVerifiedAndCached() throws Exception {
        // A second server whose copy of INDEX is corrupted, listed first, so the site has to fall
        // back to blossom after the broken copy fails.
        BlossomStandIn broken = BlossomStandIn.start();
        try {
            broken.put(INDEX);
            // The bytes stored under index no longer match that hash.
            broken.corrupt(index);
            String script = blossom.put("console.log(1)".getBytes(StandardCharsets.UTF_8));
            WebView view = open("{\"/index.html\":\"" + index + "\",\"/app.js\":\"" + script + "\"}",
                    broken.url(), blossom.url());
            // Opening loads the site root rather than the index path.
            assertEquals(SITE + "/", shadowOf(view).getLastLoadedUrl());
            WebViewClient client = shadowOf(view).getWebViewClient();

            WebResourceResponse document = client.shouldInterceptRequest(view, request(SITE + "/", false));
            assertEquals(200, document.getStatusCode());
            assertEquals("text/html", document.getMimeType());
            assertArrayEquals(INDEX, body(document));
            // A path with no file of its own, such as /posts/7, is answered with index.html as
            // text/html.
            WebResourceResponse route = client.shouldInterceptRequest(view, request(SITE + "/posts/7", false));
            assertEquals("text/html", route.getMimeType());
            assertArrayEquals(INDEX, body(route));
            WebResourceResponse js = client.shouldInterceptRequest(view, request(SITE + "/app.js", false));
            assertEquals("text/javascript", js.getMimeType());
            assertEquals("console.log(1)", new String(body(js), StandardCharsets.UTF_8));
            // A service worker's request reaches the site through the default profile's client.
            WebResourceResponse worker = ShadowServiceWorkerController.client
                    .shouldInterceptRequest(request(SITE + "/app.js", false));
            assertEquals("text/javascript", worker.getMimeType());
            // Each server is fetched exactly once across the document, route and worker requests,
            // so the later requests come from the cache file checked next.
            assertEquals(1, broken.fetches(index));
            assertEquals(1, blossom.fetches(index));
            assertTrue(new File(NsiteFileServer.cacheDir(main), index).isFile());

            // The document's theme colour, drawn around a page that is not edge to edge, so inset.
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup holder = (ViewGroup) view.getParent();
            // System bars of 96 at the top and 48 at the bottom; the WebView is expected to take
            // the 96 as its top margin, with the holder's white background showing around it.
            ViewCompat.dispatchApplyWindowInsets(holder, new WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48)).build());
            assertEquals(96, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin);
            assertEquals(0xFFFFFFFF, ((ColorDrawable) holder.getBackground()).getColor());
            assertTrue(WindowCompat.getInsetsController(main.getWindow(), main.getWindow().getDecorView())
                    .isAppearanceLightStatusBars());

            // A second site with no /index.html, so an unknown path has nothing to fall back to
            // and is answered with 404.
            WebView bare = open("{\"/app.js\":\"" + script + "\"}", blossom.url());
            WebResourceResponse missing = shadowOf(bare).getWebViewClient()
                    .shouldInterceptRequest(bare, request(SITE + "/nope", false));
            assertEquals(404, missing.getStatusCode());
        } finally {
            // Closes the broken server even when an assertion above fails.
            broken.close();
        }
    }

    @Test
    public void navigateGoBackConcealStorageAndCloseAnswer() throws Exception {
        WebViewHost.features.remove(WebViewFeature.MULTI_PROFILE); // an older WebView: one shared store
        WebView view = open("{\"/index.html\":\"" + index + "\"}", blossom.url());
        // Closes the options object, so it is appended straight after a siteId; a get share
        // carries the path to load.
        String share = ",\"share\":{\"kind\":\"get\",\"path\":\"/inbox\"}}";
        assertTrue(call("navigate", "{\"siteId\":\"blog\"" + share).getBoolean("success"));
        assertEquals(SITE + "/inbox", shadowOf(view).getLastLoadedUrl());
        // Only blog has a window, so a navigate for another site id fails with this message.
        JSONObject elsewhere = call("navigate", "{\"siteId\":\"other\"" + share);
        assertEquals("That site has no window here", elsewhere.getJSONObject("error").getString("message"));

        // goBack reports moved false while the WebView cannot go back, then true with a single
        // goBack call once it can.
        assertFalse(call("goBack", "{}").getJSONObject("data").getBoolean("moved"));
        shadowOf(view).setCanGoBack(true);
        assertTrue(call("goBack", "{}").getJSONObject("data").getBoolean("moved"));
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        ViewGroup holder = (ViewGroup) view.getParent();
        // With still set, the reply carries a JPEG data URL snapshot, and the holder is made
        // INVISIBLE rather than removed.
        JSONObject concealed = call("setConcealed", "{\"concealed\":true,\"still\":true}");
        assertTrue(concealed.getJSONObject("data").getString("still").startsWith("data:image/jpeg;base64,"));
        assertEquals(View.INVISIBLE, holder.getVisibility());
        call("setConcealed", "{\"concealed\":false}");
        assertEquals(View.VISIBLE, holder.getVisibility());

        WebStorageStandIn.store(SITE, 2048);
        String blog = "{\"siteId\":\"blog\"}";
        assertEquals(2048, call("getStorageUsage", blog).getJSONObject("data").getLong("bytes"));
        // A site id containing path characters is refused before any storage is looked up.
        assertEquals("Not a site id", call("getStorageUsage", "{\"siteId\":\"../x\"}")
                .getJSONObject("error").getString("message"));
        assertTrue(call("clearStorage", blog).getBoolean("success"));
        assertEquals(0, call("getStorageUsage", blog).getJSONObject("data").getLong("bytes"));

        assertTrue(call("close", "{}").getBoolean("success"));
        // The holder's removal and the WebView's destroy are run through the main looper, which is
        // advanced a second before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(holder.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    /**
     * Reads a site's reported storage bytes through getStorageUsage.
     */
    private long usage(String siteId) throws JSONException {
        return call("getStorageUsage", "{\"siteId\":\"" + siteId + "\"}").getJSONObject("data").getLong("bytes");
    }

    @Test
    public void eachSiteKeepsItsStorageInAProfileOfItsOwn() throws Exception {
        // Unlike the previous test, MULTI_PROFILE is left available, so each site gets a WebView
        // profile of its own.
        ProfileStore store = ProfileStore.getInstance();
        // Profile names are site- followed by NsiteSites.key of the site id.
        String blogProfile = "site-" + NsiteSites.key("blog"), gazetteProfile = "site-" + NsiteSites.key("gazette");
        String files = "{\"/index.html\":\"" + index + "\"}";
        WebView gazette = openSite("gazette", files, blossom.url());
        // The site's own profile routes its service workers to the site.
        ServiceWorkerClient workers = ((ShadowServiceWorkerController.Controller) store.getProfile(gazetteProfile)
                .getServiceWorkerController()).client;
        // The gazette's index is served to its service workers through its own profile's
        // controller.
        assertArrayEquals(INDEX, body(workers.shouldInterceptRequest(request("https://gazette.nsite.localhost/", false))));
        ShadowProfileStoreImpl.store(gazette, "https://gazette.nsite.localhost", 4096);
        // Opening blog replaces the gazette's window before 2048 bytes are stored for blog.
        ShadowProfileStoreImpl.store(open(files, blossom.url()), SITE, 2048); // gazette's window is torn down
        assertEquals(2048, usage("blog"));
        assertEquals(4096, usage("gazette"));

        // With no window open the profile goes; the other site's folder stays.
        assertTrue(call("clearStorage", "{\"siteId\":\"gazette\"}").getBoolean("success"));
        // Clearing gazette while it had no window removed its profile from the store, and blog's
        // 2048 bytes are untouched.
        assertFalse(store.getAllProfileNames().contains(gazetteProfile));
        assertEquals(0, usage("gazette"));
        assertEquals(2048, usage("blog"));
        // With its window open it is emptied in place, and swept at the next start once closed.
        assertTrue(call("clearStorage", "{\"siteId\":\"blog\"}").getBoolean("success"));
        // Blog's window was open, so its storage is emptied while its profile is kept.
        assertEquals(0, usage("blog"));
        call("close", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Closing the window does not remove the profile yet.
        assertTrue(store.getAllProfileNames().contains(blogProfile));
        // Running the application's onCreate again stands for the next start, and the profile
        // cleared earlier is swept then.
        main.getApplication().onCreate();
        assertFalse(store.getAllProfileNames().contains(blogProfile));

        // A site that leaves the wall with no reason to stay loses its profile.
        NsiteSites.save(main, "gazette", "Gazette", "{}", null, null, null);
        // Gives gazette one stored byte and then closes its window.
        ShadowProfileStoreImpl.store(openSite("gazette", files, blossom.url()), "https://gazette.nsite.localhost", 1);
        call("close", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An empty wall drops gazette from it; after idling only the default profile is left in
        // the store.
        TennaHost.call(main.getBridge(), "NsiteShortcuts", "setWall", new JSONObject("{\"siteIds\":[]}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Profile.DEFAULT_PROFILE_NAME), store.getAllProfileNames());
    }

    @Test
    public void offSiteLinksGoToTheBrowserAndSiteLinksToTheFrontEnd() throws Exception {
        WebView view = open("{\"/index.html\":\"" + index + "\"}", blossom.url());
        listen("nsiteLink");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A tapped link within the site returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, request(SITE + "/about", true)));

        // An off-site load without a gesture is blocked and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/", false)));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // With a gesture, the same link opens NsiteBrowserActivity for a result.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/", true)));
        Intent browser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NsiteBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // What the browser hands back loads here when it is this site's.
        shadowOf(main).receiveResult(browser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(SITE + "/from-browser")));
        // A result URL on this site is loaded in the site's WebView.
        assertEquals(SITE + "/from-browser", shadowOf(view).getLastLoadedUrl());

        // A link to another nsite subdomain is blocked here and passed to the front end as an
        // nsite URL carrying its path and query; the goBack call flushes the event before fired
        // reads it.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.nsite.localhost/p?q=1", true)));
        call("goBack", "{}");
        assertEquals("nsite://other/p?q=1", fired("nsiteLink").get(0).getString("url"));
    }

    @Test
    public void thePageQuestionsAndDialogsReachTheReader() throws Exception {
        WebView view = open("{\"/index.html\":\"" + index + "\"}", blossom.url());
        listen("nsiteCapability");
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // With CAMERA already granted to the app, the page's camera request is put to the reader
        // as an nsiteCapability event.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> granted = new ArrayList<>();
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(SITE); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted.add(resources[0]); }
            @Override public void deny() { granted.add("denied"); }
        });
        // Starts true so that the false checked later shows the callback really ran with a
        // refusal.
        boolean[] located = {true};
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> located[0] = allow);
        call("goBack", "{}");
        List<JSONObject> asked = fired("nsiteCapability");
        // Camera and location each produce a request of their own, in the order they were asked.
        assertEquals("[\"camera\"]", asked.get(0).getJSONArray("kinds").toString());
        assertEquals("[\"location\"]", asked.get(1).getJSONArray("kinds").toString());
        // Answers are matched by id: the granted camera request grants RESOURCE_VIDEO_CAPTURE, and
        // the refused location request reaches its callback with allow false.
        call("respondCapability", "{\"id\":" + asked.get(0).getInt("id") + ",\"granted\":true}");
        call("respondCapability", "{\"id\":" + asked.get(1).getInt("id") + ",\"granted\":false}");
        assertEquals(Collections.singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
        assertFalse(located[0]);

        // Dialog titles name the site; the anonymous string fills the same slot.
        String title = main.getString(R.string.nsite_dialog_title, "Blog");
        assertEquals("This page says", main.getString(R.string.nsite_dialog_title, main.getString(R.string.nsite_dialog_anonymous)));
        // A JsResult with a no-op receiver, so only the result itself and Robolectric's record of
        // a cancel show the answer.
        JsResult alert = new JsResult(result -> { });
        // Returning true means the app shows its own dialog instead of the WebView's.
        assertTrue(chrome.onJsAlert(view, SITE + "/", "Hello", alert));
        assertEquals(title, press(AlertDialog.BUTTON_POSITIVE));
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(result -> { });
        chrome.onJsConfirm(view, SITE + "/", "Sure?", confirm);
        assertEquals(title, press(AlertDialog.BUTTON_NEGATIVE));
        // The negative button on a confirm cancels its JsResult.
        assertTrue(shadowOf(confirm).wasCancelled());
        JsPromptResult prompt = new JsPromptResult(result -> { });
        chrome.onJsPrompt(view, SITE + "/", "Name?", "Ann", prompt);
        assertEquals(title, press(AlertDialog.BUTTON_POSITIVE));
        // Pressing OK on a prompt with no edit returns the default value.
        assertEquals("Ann", prompt.getStringResult());
        // A dialog shown over another answers the first with its refusal, and waits for its own button.
        JsResult first = new JsResult(result -> { });
        chrome.onJsAlert(view, SITE + "/", "One", first);
        JsResult second = new JsResult(result -> { });
        chrome.onJsConfirm(view, SITE + "/", "Two?", second);
        // Lets the second dialog's showing run before the two results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.getResult());
        assertFalse(shadowOf(second).wasCancelled());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(second.getResult());
    }

    @Test
    public void theBrowserLoadsHttpsUnderItsToolbarAndHandsSitesBack() throws Exception {
        // Starts the browser on an https page for the blog site.
        Intent start = NsiteBrowserActivity.intentFor(main, "https://example.org/page", "blog");
        NsiteBrowserActivity browser = Robolectric.buildActivity(NsiteBrowserActivity.class, start).setup().get();
        // The browser's root column holds the toolbar at index 0 and the WebView at index 2.
        ViewGroup column = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        Toolbar toolbar = (Toolbar) column.getChildAt(0);
        WebView view = (WebView) column.getChildAt(2);
        assertEquals("https://example.org/page", shadowOf(view).getLastLoadedUrl());
        // The toolbar title is the page's host only.
        assertEquals("example.org", toolbar.getTitle().toString());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A link on the web is loaded in the browser's own WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.org/next", false)));
        // A tapped nsite link finishes the browser with RESULT_OK and the link as its data, which
        // the plugin loads as seen in the link test.
        assertTrue(client.shouldOverrideUrlLoading(view, request(SITE + "/post", true)));
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(SITE + "/post", shadowOf(browser).getResultIntent().getDataString());

        // A fresh browser, since the first has finished.
        browser = Robolectric.buildActivity(NsiteBrowserActivity.class, start).setup().get();
        toolbar = (Toolbar) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The first menu item hands the page to another app as an ACTION_VIEW intent and finishes
        // the browser.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/page", outside.getDataString());
        assertTrue(browser.isFinishing());
    }

    /** Presses a button of the dialog on show and returns its title. */
    private static String press(int button) {
        // The latest dialog shown must still be open when the button is pressed.
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.getButton(button).performClick();
        // Runs what the click posted, which answers the page's result, before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) shown.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}

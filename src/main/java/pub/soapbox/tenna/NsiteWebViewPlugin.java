package pub.soapbox.tenna;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@CapacitorPlugin(name = "NsiteWebView")
public class NsiteWebViewPlugin extends Plugin {
    private static final String TAG = "NsiteWebView";
    /** The schemes never handed off to the device, whichever host they name. */
    private static final Set<String> UNHANDLED_SCHEMES = new HashSet<>(Arrays.asList(
            "intent",
            "android-app",
            "file", "content", "javascript", "data", "about"));
    /** Length in bytes of the ticket that prefixes a binary fetch body. */
    private static final int TICKET_PREFIX_BYTES = 36;
    /** The host object a site posts its bridge messages to. */
    private static final String HOST_OBJECT = "tennaHost";
    /** `%%…%%` markers filled into the injected provider script at open time. */
    private static final String BINARY_MESSAGES_PLACEHOLDER = "%%NAPP_BINARY%%", NOTIFY_DEVICE_PLACEHOLDER = "%%NAPP_NOTIFY_DEVICE%%";
    /** The scheme site links are reported under. */
    private static final String NSITE_SCHEME = "nsite";

    private ViewGroup container;
    private WebView webView;
    private NsiteFileServer fileServer;
    private String host;
    private String siteName;
    private JavaScriptReplyProxy replyProxy;
    private boolean shuttingDown;

    private NsiteChromeClient chromeClient;
    private NsiteDownloads downloads;
    private ActivityResultLauncher<Intent> activityLauncher;
    private NsiteChromeClient.ResultHandler activityResult;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private NsiteChromeClient.Decision permissionResult;
    /** How many of the in-flight permissions must be granted. */
    private NsiteChromeClient.Grant permissionGrant = NsiteChromeClient.Grant.ALL;
    /** Site-level capability questions out to JS, keyed by the id JS answers under. */
    private final Map<Integer, NsiteChromeClient.Decision> capabilityRequests = new HashMap<>();
    private int nextCapabilityId = 1;

    /** The system bar appearance for the open site. */
    private NsiteBarAppearance barAppearance;
    /** This site's handler for [NappPort]'s hand-offs, tracked so it can be withdrawn at close. */
    private NappPort.Source portSource;

    /** The view laid over the page while the site is fullscreen, if any. */
    private View fullscreenView;
    /** The site's safe area, from the window's system bar and cutout insets. */
    private Insets safeArea = Insets.NONE;
    /** Whether the site draws under the bars. */
    private boolean edgeToEdge = true;

    @Override
    public void load() {
        activityLauncher = getBridge().registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The handler is cleared before it runs, so a handler that starts another activity
                // keeps its new registration.
                var handler = activityResult;
                activityResult = null;
                if (handler != null) handler.handle(result.getResultCode(), result.getData());
            }
        );
        permissionLauncher = getBridge().registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            grants -> {
                // The decision and its grant are taken and cleared before deciding, so a decision
                // that asks again is not wiped.
                var decision = permissionResult;
                var grant = permissionGrant;
                permissionResult = null;
                if (decision != null) decision.decided(satisfied(grants.values(), grant));
            }
        );
    }

    /** Whether a batch of individual user answers satisfies what the request needs. */
    private static boolean satisfied(Collection<Boolean> results, NsiteChromeClient.Grant grant) {
        // With no answers at all nothing is satisfied. Null answers count as no.
        if (results.isEmpty()) return false;
        for (Boolean granted : results) {
            boolean yes = Boolean.TRUE.equals(granted);
            if (grant == NsiteChromeClient.Grant.ANY) {
                if (yes) return true;
            } else if (!yes) {
                return false;
            }
        }
        // ANY reaches here only when no answer was yes. For example, [true, false] satisfies ANY
        // but not ALL.
        return grant == NsiteChromeClient.Grant.ALL;
    }

    /** Asks JS whether this site may use a set of kinds. */
    private void requestSiteCapability(String[] kinds, NsiteChromeClient.Decision decision) {
        // Ids start at 1 and are never reused while this plugin lives.
        var id = nextCapabilityId++;
        capabilityRequests.put(id, decision);
        var data = new JSObject();
        data.put("id", id);
        data.put("kinds", new JSArray(java.util.Arrays.asList(kinds)));
        notifyListeners("nsiteCapability", data);
    }

    @PluginMethod
    public void respondCapability(PluginCall call) {
        var id = call.getInt("id");
        // A missing answer counts as a refusal.
        boolean granted = Boolean.TRUE.equals(call.getBoolean("granted", false));
        getActivity().runOnUiThread(() -> {
            // The map is touched only on the UI thread, where destroyWebView also drains it.
            // Removing the entry means an id is answered at most once, and unknown ids still
            // resolve.
            var decision = id == null ? null : capabilityRequests.remove(id);
            if (decision != null) decision.decided(granted);
            call.resolve();
        });
    }

    /** Checks the app's own permissions, prompting for them when the grant is not yet satisfied. */
    private void requestAppPermissions(
        String[] permissions, NsiteChromeClient.Grant grant, NsiteChromeClient.Decision decision
    ) {
        if (permissions.length == 0) {
            decision.decided(true);
            return;
        }
        var already = new ArrayList<Boolean>(permissions.length);
        for (var permission : permissions) {
            already.add(ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED);
        }
        if (satisfied(already, grant)) {
            decision.decided(true);
            return;
        }

        var launcher = permissionLauncher;
        if (launcher == null) {
            decision.decided(false);
            return;
        }

        // Only one prompt is tracked. A prompt still outstanding is answered false so it never
        // hangs, and the new decision is installed before that so the coming result goes to it.
        var stale = permissionResult;
        permissionResult = decision;
        permissionGrant = grant;
        if (stale != null) stale.decided(false);
        launcher.launch(permissions);
    }

    /** Launches an activity for a result; false when nothing could be launched. */
    private boolean startForResult(Intent intent, NsiteChromeClient.ResultHandler result) {
        var launcher = activityLauncher;
        if (launcher == null) return false;

        // Only one result handler is kept, and a new launch replaces any earlier one.
        activityResult = result;
        try {
            launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing launched, so no result will come and the handler is dropped.
            activityResult = null;
            return false;
        }
        return true;
    }

    @PluginMethod
    public void open(PluginCall call) {
        var siteId = call.getString("siteId");
        var name = call.getString("name");
        var providerScript = call.getString("providerScript");
        var envScript = call.getString("envScript");
        var files = call.getObject("files");
        var servers = call.getArray("servers");
        // Where to land, if a share asked for somewhere specific; anything else lands on home.
        var share = call.getObject("share");

        if (siteId == null || files == null || servers == null) {
            call.reject("siteId, files and servers are required");
            return;
        }
        if (!NsiteOrigins.isSiteId(siteId)) {
            call.reject("Not a site id: " + siteId);
            return;
        }

        // Keeps only well-formed path-to-blob entries.
        var paths = new HashMap<String, String>();
        var keys = files.keys();
        while (keys.hasNext()) {
            var path = keys.next();
            var blob = files.optString(path, null);
            if (NsiteBlobs.isPath(path) && NsiteBlobs.isName(blob)) paths.put(path, blob);
        }

        // Keeps only valid server entries.
        var validServers = new ArrayList<String>();
        try {
            for (var entry : servers.toList()) {
                if (entry instanceof String server && NsiteManifest.isServer(server)) validServers.add(server);
            }
        } catch (JSONException e) {
            call.reject("Malformed servers list", e);
            return;
        }

        var host = NsiteOrigins.hostFor(siteId);
        var origin = NsiteOrigins.originFor(siteId);
        var landing = landingPath(getContext(), siteId, share);

        getActivity().runOnUiThread(() -> {
            // Tearing down any previous site first keeps at most one site window, file server and
            // bridge alive at a time.
            destroyWebView();
            // host and siteName must be set before configure and installBridge. The chrome client
            // is built with siteName, and notificationsPossible and the navigation filter read
            // host.
            this.host = host;
            this.siteName = name;
            this.edgeToEdge = true;

            fileServer = new NsiteFileServer(
                paths, validServers, NsiteFileServer.cacheDir(getContext()),
                decl -> getActivity().runOnUiThread(() -> applySiteChrome(decl)));
            NsiteFileServers.register(host, fileServer);

            var webView = new WebView(getContext());
            NsiteProfiles.attach(webView, siteId);
            configure(webView);
            installEnv(webView, origin, envScript);
            installBridge(webView, origin, providerScript);

            NappPort.source(siteId, portSource = this::handPort);
            installDownloads(webView, host, origin);

            var holder = new FrameLayout(getContext());
            holder.setBackgroundColor(Color.BLACK);
            // The holder stays black and transparent until onPageFinished fades it in over 600 ms.
            holder.setAlpha(0f);
            holder.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            var content = (ViewGroup) getActivity().findViewById(android.R.id.content);
            content.addView(
                holder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container = holder;
            // The view is assigned before observeInsets, so the first insets pass can set its
            // margins. Its FrameLayout params are what layoutForSafeArea casts to.
            this.webView = webView;

            barAppearance = new NsiteBarAppearance(getActivity(), holder);
            observeInsets(holder);

            webView.loadUrl(origin + landing);
            call.resolve();
        });
    }

    /** Loads a share's landing page in the window of a site that is already open. */
    @PluginMethod
    public void navigate(PluginCall call) {
        var siteId = call.getString("siteId");
        var share = call.getObject("share");
        if (siteId == null || share == null) {
            call.reject("siteId and share are required");
            return;
        }
        if (!NsiteOrigins.isSiteId(siteId)) {
            call.reject("Not a site id: " + siteId);
            return;
        }

        var host = NsiteOrigins.hostFor(siteId);
        var url = NsiteOrigins.originFor(siteId) + landingPath(getContext(), siteId, share);

        getActivity().runOnUiThread(() -> {
            var webView = this.webView;
            // The share loads only into a window already showing the same site, compared
            // case-insensitively.
            if (webView == null || host == null || !host.equalsIgnoreCase(this.host)) {
                call.reject("That site has no window here");
                return;
            }
            webView.loadUrl(url);
            call.resolve();
        });
    }

    /**
     * The same-origin path a landing loads: a `get` share's own absolute path, or for a `post`
     * share the claimed token as a `t` parameter on `/.tenna/share`. Anything else lands on home.
     */
    private static String landingPath(Context context, String siteId, JSObject share) {
        if (share == null) return "/";
        var kind = share.getString("kind");
        if ("get".equals(kind)) {
            var path = share.getString("path");
            // Only a path with exactly one leading slash is kept. For example, "/a" is kept, while
            // "//a" or "a" lands on "/".
            return path != null && path.startsWith("/") && !path.startsWith("//") ? path : "/";
        }
        if ("post".equals(kind)) {
            var token = share.getString("token");
            var plan = share.getString("plan");
            if (token == null || plan == null) return "/";
            NsiteShares.claim(context, token, siteId, plan);
            // For example, token "abc" lands on "/.tenna/share?t=abc". The claim is made before
            // any page loads.
            return "/.tenna/share?t=" + token;
        }
        return "/";
    }

    /** Tracks the window's safe area and relays it to the layout and the bar appearance. */
    private void observeInsets(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            var bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            safeArea = bars;
            layoutForSafeArea();
            var appearance = barAppearance;
            if (appearance != null) appearance.setSafeArea(bars);
            // Insets are passed on unconsumed.
            return insets;
        });
        // Requesting a pass up front delivers the current insets without waiting for a change.
        ViewCompat.requestApplyInsets(root);
    }

    /** A page that draws under the bars fills the window; one that does not starts below them. */
    private void layoutForSafeArea() {
        var view = webView;
        if (view == null) return;
        var params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // For example, a 96 px status bar gives a 96 px top margin when the site is not
        // edge-to-edge, and 0 when it is.
        params.setMargins(
            edgeToEdge ? 0 : safeArea.left,
            edgeToEdge ? 0 : safeArea.top,
            edgeToEdge ? 0 : safeArea.right,
            edgeToEdge ? 0 : safeArea.bottom);
        view.setLayoutParams(params);
    }

    /** Puts a site's fullscreen view over the page, or takes it back off when given null. */
    private void presentFullscreen(View view) {
        var holder = container;
        var stale = fullscreenView;
        // An earlier fullscreen view is removed before the new one is added, so only one covers
        // the page.
        if (stale != null && holder != null) holder.removeView(stale);
        fullscreenView = view;
        if (view != null && holder != null) {
            holder.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // The page is made invisible, not removed, while the fullscreen view covers it.
        if (webView != null) webView.setVisibility(view != null ? View.INVISIBLE : View.VISIBLE);
        if (barAppearance != null) {
            if (view != null) {
                barAppearance.suspend();
            } else {
                barAppearance.resume();
            }
        }
        setSystemBarsHidden(view != null);
    }

    private void setSystemBarsHidden(boolean hidden) {
        var window = getActivity().getWindow();
        var controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (hidden) {
            // Hidden bars can be swiped back in briefly without leaving fullscreen.
            controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /** Applies what this site declared: its extent, its backdrop and the bars' colour. */
    private void applySiteChrome(NsiteSiteChrome decl) {
        edgeToEdge = decl.edgeToEdge;
        Integer themed = decl.themeColor(prefersDark());
        var holder = container;
        // The colour is painted only when the page is inset, because only then does the holder
        // show around its margins.
        if (holder != null && !decl.edgeToEdge && themed != null) holder.setBackgroundColor(themed);
        if (barAppearance != null) barAppearance.declared(themed);
        layoutForSafeArea();
    }

    /** Light or dark is the app theme's word first, the device's only as a fallback. */
    private boolean prefersDark() {
        var typed = new TypedValue();
        boolean resolved = getActivity().getTheme()
            .resolveAttribute(android.R.attr.isLightTheme, typed, true);
        // A light-theme flag of 0 means the theme is dark.
        if (resolved && typed.type == TypedValue.TYPE_INT_BOOLEAN) return typed.data == 0;
        // A theme that declares no boolean falls back to the device's night mode.
        int mode = getContext().getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    @PluginMethod
    public void close(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            var holder = container;
            // Nothing open, or already closing: nothing more to do.
            if (holder == null || shuttingDown) {
                call.resolve();
                return;
            }
            shuttingDown = true;
            if (barAppearance != null) barAppearance.suspend();
            // Collapse to a line, then to nothing, and tear down once the animation ends.
            holder.animate().scaleY(0.004f).setDuration(300).withEndAction(
                () -> holder.animate().scaleX(0.002f).alpha(0f).setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            destroyWebView();
                        }
                    }).start()
            ).start();
            // The call resolves at once, before the animation ends and teardown runs.
            call.resolve();
        });
    }

    /** The bytes the site's profile holds on disk; zero when none is reported. */
    @PluginMethod
    public void getStorageUsage(PluginCall call) {
        var siteId = call.getString("siteId");
        if (!NsiteOrigins.isSiteId(siteId)) {
            call.reject("Not a site id");
            return;
        }
        NsiteProfiles.usage(getContext(), siteId, bytes -> {
            var result = new JSObject();
            result.put("bytes", bytes == null ? 0L : bytes);
            call.resolve(result);
        });
    }

    /** Closes any task window of the site, then clears the site's profile. */
    @PluginMethod
    public void clearStorage(PluginCall call) {
        var siteId = call.getString("siteId");
        if (!NsiteOrigins.isSiteId(siteId)) {
            call.reject("Not a site id");
            return;
        }
        // Task windows of the site are closed before its profile is cleared.
        closeWindow(siteId);
        getActivity().runOnUiThread(() -> NsiteProfiles.clear(getActivity(), siteId, call::resolve));
    }

    /** Finishes and removes every app task whose root intent names this site. */
    private void closeWindow(String siteId) {
        var manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        try {
            for (var task : manager.getAppTasks()) {
                var root = task.getTaskInfo().baseIntent;
                if (root == null || !siteId.equals(
                        root.getStringExtra(NsiteAppActivity.EXTRA_SITE_ID))) continue;
                task.finishAndRemoveTask();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not close " + siteId + " before clearing it", e);
        }
    }

    /**
     * Spends a back press: leaves fullscreen if the site is in it, otherwise steps the page back
     * when it can. Reports whether anything moved.
     */
    @PluginMethod
    public void goBack(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            var result = new JSObject();
            var client = chromeClient;
            // Leaving fullscreen takes priority over history, and one press does only one of the
            // two.
            if (fullscreenView != null && client != null) {
                client.onHideCustomView();
                result.put("moved", true);
                call.resolve(result);
                return;
            }
            var view = webView;
            var moved = view != null && view.canGoBack();
            if (moved) view.goBack();
            result.put("moved", moved);
            call.resolve(result);
        });
    }

    /**
     * Hides or shows the site's window. When concealing with `still`, a snapshot of the site is
     * captured first and returned.
     */
    @PluginMethod
    public void setConcealed(PluginCall call) {
        boolean concealed = Boolean.TRUE.equals(call.getBoolean("concealed", false));
        boolean still = Boolean.TRUE.equals(call.getBoolean("still", false));
        getActivity().runOnUiThread(() -> {
            var result = new JSObject();
            var holder = container;
            if (holder != null) {
                if (concealed && still) {
                    // The snapshot is taken before the holder is hidden.
                    var encoded = captureStill(holder);
                    if (encoded != null) result.put("still", encoded);
                }
                holder.setVisibility(concealed ? View.INVISIBLE : View.VISIBLE);
            }
            var appearance = barAppearance;
            if (appearance != null) {
                if (concealed) {
                    appearance.suspend();
                } else {
                    appearance.resume();
                }
            }
            call.resolve(result);
        });
    }

    /** The view's drawing at half size as a JPEG data URL, or null. */
    private String captureStill(android.view.View view) {
        int width = view.getWidth(), height = view.getHeight();
        if (width <= 0 || height <= 0) return null;
        android.graphics.Bitmap bitmap = null;
        try {
            // For example, a 1080×2340 view gives a 540×1170 bitmap, never less than 1×1. RGB_565
            // drops alpha, which JPEG cannot hold anyway.
            bitmap = android.graphics.Bitmap.createBitmap(
                    Math.max(1, width / 2), Math.max(1, height / 2),
                    android.graphics.Bitmap.Config.RGB_565);
            var canvas = new android.graphics.Canvas(bitmap);
            canvas.scale(0.5f, 0.5f);
            view.draw(canvas);
            var bytes = new java.io.ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, bytes);
            return "data:image/jpeg;base64,"
                    + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable throwable) {
            Log.w(TAG, "could not capture the site", throwable);
            return null;
        } finally {
            // The bitmap is recycled on every path, since only the encoded text leaves here.
            if (bitmap != null) bitmap.recycle();
        }
    }

    @Override
    protected void handleOnDestroy() {
        getActivity().runOnUiThread(this::destroyWebView);
    }

    /** Runs on the UI thread. Releases the site's helpers, nulls the view references, then tears down. */
    private void destroyWebView() {
        var client = chromeClient;
        var dl = downloads;
        chromeClient = null;
        downloads = null;
        // Pending capability questions are answered false so no caller waits forever. The
        // app-permission decision is dropped without an answer.
        for (var decision : capabilityRequests.values()) decision.decided(false);
        capabilityRequests.clear();
        permissionResult = null;
        if (client != null) client.release();
        if (dl != null) dl.release();
        // Forget the site's fetch tickets and withdraw its port source.
        var site = NsiteOrigins.siteIdFor(host);
        if (site != null) NappFetch.forget(site);
        if (site != null && portSource != null) NappPort.unsource(site, portSource);
        portSource = null;

        // The site id is read from host above before host is nulled here. Fields are cleared
        // before teardown so late callbacks find nothing open.
        var view = webView;
        var holder = container;
        var server = fileServer;
        var host = this.host;
        var appearance = barAppearance;
        webView = null;
        container = null;
        fileServer = null;
        replyProxy = null;
        this.host = null;
        siteName = null;
        barAppearance = null;
        fullscreenView = null;
        shuttingDown = false;
        if (appearance != null) appearance.release();

        if (server != null && host != null) NsiteFileServers.unregister(host, server);
        if (holder != null) {
            // Dropping the listener first keeps cancel() from running the close animation's end action.
            holder.animate().setListener(null).cancel();
            ViewCompat.setOnApplyWindowInsetsListener(holder, null);
            var parent = (ViewGroup) holder.getParent();
            if (parent != null) parent.removeView(holder);
            holder.removeAllViews();
        }
        // destroy comes last, after the view has left the view hierarchy, as WebView requires.
        if (view != null) view.destroy();
    }

    private void configure(WebView view) {
        var settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(true);
        settings.setUseWideViewPort(true);
        // The page cannot reach file: or content: URLs, or load http parts into an https page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setFitsSystemWindows(false);

        // Debug builds only, so devtools can attach from Chrome.
        int flags = getContext().getApplicationInfo().flags;
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // This switch is process-wide, not per view.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        view.setWebChromeClient(chromeClient = new NsiteChromeClient(
            getActivity(), siteName, this::startForResult,
            new NsiteChromeClient.Consent() {
                @Override
                public void forSite(String[] kinds, NsiteChromeClient.Decision decision) {
                    requestSiteCapability(kinds, decision);
                }

                @Override
                public void forApp(
                    String[] permissions, NsiteChromeClient.Grant grant, NsiteChromeClient.Decision decision
                ) {
                    requestAppPermissions(permissions, grant, decision);
                }
            },
            NsiteWebViewPlugin.this::presentFullscreen));
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return NsiteRequests.serve(getContext(), request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                var url = request.getUrl();
                // The site's own host stays in the view; everything else is blocked here.
                if (host != null && host.equalsIgnoreCase(url.getHost())) return false;
                // Only main-frame navigations are handed off to the device.
                if (request.isForMainFrame()) handOff(request);
                // Off-host navigations never load in the view. Sub-frame ones are simply dropped.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                Log.w(TAG, "Site failed to load " + request.getUrl() + ": "
                    + error.getErrorCode() + " " + error.getDescription());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                notifyListeners("nsiteLoad", new JSObject());
                var holder = container;
                if (holder != null) {
                    holder.animate().alpha(1f).setDuration(600).start();
                }
                if (barAppearance != null) barAppearance.watch();
            }
        });
    }

    /**
     * Passes a main-frame navigation off this origin out: site links go to JS, anything else to
     * the in-app browser or whatever on the device answers for it.
     */
    private void handOff(WebResourceRequest request) {
        var url = request.getUrl();
        var scheme = url.getScheme();
        // The scheme is checked first, so a blocked scheme is refused even with a user gesture.
        if (scheme == null || isUnhandledScheme(scheme)) {
            Log.i(TAG, "Refused to hand the device a " + scheme + ": link");
            return;
        }
        // Only after a user gesture or a redirect.
        if (!request.hasGesture() && !request.isRedirect()) {
            Log.i(TAG, "Refused an unasked-for navigation to " + url);
            return;
        }
        // Site links go to JS, whether they use the nsite: scheme or a site's own https host.
        if (NSITE_SCHEME.equalsIgnoreCase(scheme) || NsiteOrigins.siteIdFor(url.getHost()) != null) {
            openSite(url);
            return;
        }
        // The in-app browser is tried first, and the device only if it declines or cannot launch.
        if (NsiteBrowserActivity.opens(url) && browse(url)) return;
        if (!NativeApps.openUri(getContext(), url.toString())) {
            Log.i(TAG, "Nothing on the device answers for " + url);
        }
    }

    /**
     * Opens a URL in the in-app browser for this site. An https address it returns is loaded here
     * when it is this site's, otherwise passed on as a site link.
     */
    private boolean browse(Uri url) {
        var site = NsiteOrigins.siteIdFor(host);
        if (site == null) return false;
        var intent = NsiteBrowserActivity.intentFor(getContext(), url.toString(), site);
        return startForResult(intent, (result, data) -> {
            var out = data == null ? null : data.getData();
            // Only a successful https result is acted on. A URL on another host goes to openSite,
            // which drops it unless it names a site.
            if (result != Activity.RESULT_OK || out == null || !"https".equalsIgnoreCase(out.getScheme())) return;
            var activeHost = host;
            var view = webView;
            if (view == null || activeHost == null || !activeHost.equalsIgnoreCase(out.getHost())) {
                openSite(out);
                return;
            }
            view.loadUrl(out.toString());
        });
    }

    /** Reports a site link to JS under its `nsite:` form; other URLs are dropped. */
    private void openSite(Uri url) {
        var other = NsiteOrigins.siteIdFor(url.getHost());
        url = other != null
            ? url.buildUpon().scheme(NSITE_SCHEME).encodedAuthority(other).build()
            : url;
        if (!NSITE_SCHEME.equalsIgnoreCase(url.getScheme())) return;
        var event = new JSObject();
        event.put("url", url.toString());
        notifyListeners("nsiteLink", event);
    }

    /** Every scheme never handed off, whatever host it names (see [UNHANDLED_SCHEMES]). */
    static boolean isUnhandledScheme(String scheme) {
        // Locale.ROOT keeps case folding fixed, so "FILE" matches "file" whatever the device
        // locale.
        return UNHANDLED_SCHEMES.contains(scheme.toLowerCase(java.util.Locale.ROOT));
    }

    private void installDownloads(WebView view, String host, String origin) {
        view.setDownloadListener(downloads = new NsiteDownloads(
            getActivity(), view, host, origin, this::startForResult,
            url -> {
                // Only http and https downloads are handed to the device.
                var scheme = Uri.parse(url).getScheme();
                // A URL with no scheme is refused and logged as an empty scheme.
                var s = scheme == null ? "" : scheme.toLowerCase(java.util.Locale.ROOT);
                if (!"https".equals(s) && !"http".equals(s)) {
                    Log.i(TAG, "Refused to hand the device a " + s + ": download");
                    return;
                }
                if (!NativeApps.openUri(getContext(), url)) {
                    Log.i(TAG, "Nothing on the device answers for " + url);
                }
            }));
    }

    /** Injects the environment script before the site's own scripts run, on this origin only. */
    private void installEnv(WebView view, String origin, String script) {
        if (script == null) return;
        // On WebViews without document-start scripts, the environment script is silently skipped.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        WebViewCompat.addDocumentStartJavaScript(view, script, java.util.Collections.singleton(origin));
    }

    /** Installs the JS bridge before the page's own scripts run, on this origin only. */
    private void installBridge(WebView view, String origin, String script) {
        var allowed = Collections.singleton(origin);

        // Without both features no bridge, port script or provider script is installed at all.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
            || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;

        WebViewCompat.addWebMessageListener(
            view, HOST_OBJECT, allowed,
            (webView, message, sourceOrigin, isMainFrame, proxy) -> {
                // Only the main frame is heard; its latest reply proxy answers.
                if (!isMainFrame) return;
                // Replies always go to the proxy of the most recent main-frame message, so a
                // reload redirects answers to the new page.
                replyProxy = proxy;
                onMessage(message);
            });

        var port = NsiteRequests.portScript(getContext(), HOST_OBJECT);
        if (port != null) WebViewCompat.addDocumentStartJavaScript(view, port, allowed);

        // The placeholders become literal true or false once, at open time. A later change to
        // notification or mute state is seen only when the site is reopened.
        if (script != null) WebViewCompat.addDocumentStartJavaScript(
            view,
            script.replace(BINARY_MESSAGES_PLACEHOLDER, supportsBinaryMessages() ? "true" : "false")
                .replace(NOTIFY_DEVICE_PLACEHOLDER, notificationsPossible() ? "true" : "false"),
            allowed);
    }

    /** Whether notifications are enabled for the app and this site is not muted. */
    private boolean notificationsPossible() {
        var siteId = NsiteOrigins.siteIdFor(host);
        if (siteId == null) return false;
        return NappNotifications.isEnabled(getContext())
            && !NappMuted.isMuted(getContext(), siteId);
    }

    /** Whether the WebView can post ArrayBuffer messages. */
    static boolean supportsBinaryMessages() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER);
    }

    private void onMessage(WebMessageCompat message) {
        // A request body arrives as a <ticket><body> array buffer.
        if (supportsBinaryMessages()
            && message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER) {
            stageFetchBody(message.getArrayBuffer());
            return;
        }
        forwardRpc(message);
    }

    private void stageFetchBody(byte[] payload) {
        // A payload too short to hold a ticket is dropped without any reply.
        if (payload.length < TICKET_PREFIX_BYTES) return;
        // The first 36 bytes are the ticket, read as ASCII, and the rest is the body. For example,
        // a 100-byte payload gives a 36-character ticket and a 64-byte body, and a payload of
        // exactly 36 bytes gives an empty body.
        var ticket = new String(payload, 0, TICKET_PREFIX_BYTES, StandardCharsets.US_ASCII);
        NappFetch.body(ticket, Arrays.copyOfRange(payload, TICKET_PREFIX_BYTES, payload.length));
    }

    /** Answers port and fetch requests here and forwards every other JSON-RPC call to JS. */
    private void forwardRpc(WebMessageCompat message) {
        var data = message.getData();
        if (data == null) return;

        JSONObject rpc;
        try {
            rpc = new JSONObject(data);
        } catch (JSONException ignored) {
            // Not JSON; dropped.
            return;
        }
        // A message without an id is answered under -1, and one without a method is forwarded with
        // an empty method.
        int id = rpc.optInt("id", -1);
        var method = rpc.optString("method");
        var params = rpc.opt("params");

        // Port and fetch methods are answered natively and never reach JS.
        if (method.equals("napp.port")) {
            handPort();
            return;
        }
        if (method.startsWith("napp.fetch.")) {
            answerFetch(id, method, params instanceof JSONObject o ? o : new JSONObject());
            return;
        }

        var event = new JSObject();
        event.put("id", id);
        event.put("method", method);
        // params go to JS as JSON text. An absent params becomes "{}".
        event.put("params", params == null ? "{}" : params.toString());
        notifyListeners("nsiteRpc", event);
    }

    /** Hands the open site's page a port, if a site is open. */
    private void handPort() {
        // Runs on the UI thread, because it is reached both from the bridge and from NappPort's
        // hand-offs.
        getActivity().runOnUiThread(() -> {
            var view = webView;
            var site = NsiteOrigins.siteIdFor(host);
            if (view == null || site == null) return;
            var envelope = new JSONObject();
            try {
                envelope.put("type", "napp.port");
            } catch (JSONException ignored) {
                return;
            }
            NappPort.hand(getContext(), view, site, NsiteOrigins.originFor(site), envelope);
        });
    }

    /** Answers one of the page's fetch methods and sends the result back. */
    private void answerFetch(int id, String method, JSONObject params) {
        var site = NsiteOrigins.siteIdFor(host);
        if (site == null) {
            sendRpcResponse(id, null, "No site");
            return;
        }
        switch (method) {
            case "napp.fetch.begin" -> {
                try {
                    // The ticket is quoted into a JSON string literal because sendRpcResponse
                    // parses its result as JSON text.
                    sendRpcResponse(id, JSONObject.quote(NappFetch.stage(site, params)), null);
                } catch (NappFetch.Refused refused) {
                    sendRpcResponse(id, null, refused.getMessage());
                }
            }
            case "napp.fetch.body" -> {
                var ticket = params.optString("ticket", null);
                var encoded = params.optString("body", "");
                byte[] body;
                try {
                    // The body is unpadded, URL-safe Base64. An absent body decodes to zero bytes.
                    body = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                } catch (IllegalArgumentException ignored) {
                    sendRpcResponse(id, null, "Malformed body");
                    return;
                }
                NappFetch.body(ticket, body);
                // The literal "null" parses to JSONObject.NULL, so the page sees a null result.
                sendRpcResponse(id, "null", null);
            }
            case "napp.fetch.abort" -> {
                NappFetch.abort(params.optString("ticket", null));
                sendRpcResponse(id, "null", null);
            }
            default -> sendRpcResponse(id, null, "Method not found: " + method);
        }
    }

    /** Posts a JSON-RPC response to the page through the last reply proxy; false if it cannot. */
    private boolean sendRpcResponse(int id, String resultJson, String error) {
        var proxy = replyProxy;
        if (proxy == null) return false;
        String response;
        try {
            var payload = new JSONObject();
            payload.put("jsonrpc", "2.0");
            payload.put("id", id);
            if (error != null) {
                var err = new JSONObject();
                err.put("code", -1);
                err.put("message", error);
                payload.put("error", err);
            } else {
                // resultJson is parsed as JSON text, so a plain string result must arrive already
                // quoted. Text that does not parse makes this return false and nothing is posted.
                // An error, when given, wins over any result.
                payload.put("result", resultJson == null ? JSONObject.NULL : new JSONTokener(resultJson).nextValue());
            }
            response = payload.toString();
        } catch (JSONException ignored) {
            return false;
        }
        getActivity().runOnUiThread(() -> proxy.postMessage(response));
        return true;
    }

    /** JS's answer to a forwarded RPC call, sent on to the page. */
    @PluginMethod
    public void respond(PluginCall call) {
        var id = call.getInt("id");
        var result = call.getString("result");
        var error = call.getString("error");
        // Without an id there is no request to answer, so the call just resolves.
        if (id == null) {
            call.resolve();
            return;
        }
        sendRpcResponse(id, result, error);
        call.resolve();
    }
}

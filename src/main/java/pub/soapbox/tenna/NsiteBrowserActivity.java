package pub.soapbox.tenna;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Locale;

/**
 * Shows an http(s) link inside the application, under a toolbar with a close
 * control and a control to open the page externally.
 *
 * <p>A navigation to an nsite origin is not loaded here: it is handed back to the
 * caller as this activity's result. Other http(s) addresses load in place; other
 * schemes are handed to the device only when a gesture or redirect led to them.
 */
public class NsiteBrowserActivity extends AppCompatActivity {

    /** The extra naming the address to load. */
    private static final String EXTRA_URL = "pub.soapbox.tenna.BROWSER_URL";

    /** The extra naming the site whose profile the page is loaded with. */
    private static final String EXTRA_SITE_ID = "pub.soapbox.tenna.BROWSER_SITE_ID";

    private static final String TAG = "NsiteBrowser";

    /** This activity, addressed by what it starts from. */
    static Intent intentFor(Context context, String url, String siteId) {
        return new Intent(context, NsiteBrowserActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_SITE_ID, siteId);
    }

    /** Whether the address is an http or https one, and so opened here. */
    static boolean opens(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        return "https".equals(scheme) || "http".equals(scheme);
    }

    private Toolbar toolbar;
    private ProgressBar progress;
    private WebView webView;
    /** Whether a result has already been handed back. */
    private boolean returned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String siteId = getIntent().getStringExtra(EXTRA_SITE_ID);
        // Without a readable http(s) starting address the activity closes at once and shows
        // nothing.
        if (url == null || !opens(Uri.parse(url))) {
            finish();
            return;
        }

        int window = ContextCompat.getColor(this, R.color.nsiteWindow);

        // The content is drawn under the system bars, and the insets listener below pads it back
        // clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // False asks for light bar icons, which match the white title text on the window color.
        insets.setAppearanceLightStatusBars(false);
        insets.setAppearanceLightNavigationBars(false);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(window);

        Toolbar bar = new Toolbar(this);
        bar.setBackgroundColor(window);
        bar.setTitleTextColor(0xFFFFFFFF);
        bar.setSubtitleTextColor(0xB3FFFFFF);
        bar.setNavigationIcon(R.drawable.ic_browser_close);
        bar.setNavigationContentDescription(R.string.nsite_browser_close);
        bar.setNavigationOnClickListener(clicked -> finish());
        MenuItem open = bar.getMenu().add(R.string.nsite_browser_open_externally);
        open.setIcon(R.drawable.ic_browser_open_externally);
        open.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        open.setOnMenuItemClickListener(chosen -> { openExternally(); return true; });
        column.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ProgressBar progressBar =
                new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(window));
        column.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (2 * getResources().getDisplayMetrics().density)));

        WebView view = new WebView(this);
        // A profile is attached only for a well-formed site id, and before the page settings are
        // made and the first load begins.
        if (siteId != null && NsiteOrigins.isSiteId(siteId)) {
            NsiteProfiles.attach(view, siteId);
        }
        configure(view);
        column.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Pads the column clear of the system bars and cutouts, and of the
        // keyboard when it reaches higher than the bottom bar.
        ViewCompat.setOnApplyWindowInsetsListener(column, (shared, inset) -> {
            Insets bars = inset.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
            Insets keys = inset.getInsets(WindowInsetsCompat.Type.ime());
            shared.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, keys.bottom));
            // The insets are consumed here, so views inside the column do not pad for the same
            // bars again.
            return WindowInsetsCompat.CONSUMED;
        });

        setContentView(column);

        // These are set before the first load, so the first progress and title callbacks find
        // them.
        toolbar = bar;
        progress = progressBar;
        webView = view;

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView shown = webView;
                // Back steps through the page's own history first, and closes the activity only
                // when there is none left or the web view is gone.
                if (shown != null && shown.canGoBack()) shown.goBack();
                else finish();
            }
        });

        // The host is shown right away rather than waiting for the page to report a title.
        showAddress(url, null);
        view.loadUrl(url);
    }

    private void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // No extra windows for the page.
        settings.setSupportMultipleWindows(false);
        // A loaded page gets the web, not the device's files or content providers.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // A secure page never loads insecure content.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView shown, int percent) {
                ProgressBar bar = progress;
                if (bar == null) return;
                bar.setProgress(percent);
                // INVISIBLE keeps the bar's space, so the web view does not shift when loading
                // ends.
                bar.setVisibility(percent < 100 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView shown, String title) {
                showAddress(shown.getUrl(), title);
            }
        });

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView shown, WebResourceRequest request) {
                // Subframe navigations are never routed and load inside their frame.
                if (!request.isForMainFrame()) return false;
                return route(request.getUrl(), request.hasGesture() || request.isRedirect());
            }

            @Override
            public void onPageStarted(WebView shown, String url, Bitmap icon) {
                // A load of an nsite origin that got past the override is stopped
                // and handed back instead.
                Uri uri = Uri.parse(url);
                if (NsiteOrigins.siteIdFor(uri.getHost()) != null) {
                    shown.stopLoading();
                    // A navigation seen both by the override and here still yields a single
                    // result, because giveBack acts only once.
                    giveBack(uri);
                    return;
                }
                showAddress(url, null);
            }

            @Override
            public void doUpdateVisitedHistory(WebView shown, String url, boolean reload) {
                // An in-page history step changes the address without a new page load.
                showAddress(url, shown.getTitle());
            }
        });

        view.setDownloadListener((url, agent, disposition, type, length) -> {
            Uri uri = Uri.parse(url);
            // Only http(s) downloads are passed on; any other scheme is dropped without a word.
            if (!opens(uri)) return;
            if (!NativeApps.openUri(this, url)) {
                Log.i(TAG, "Nothing on the device answers for " + url);
            }
        });
    }

    /**
     * Routes a main-frame navigation the page began.
     *
     * <p>An nsite origin is handed back as the result; http(s) loads in place.
     * A scheme that is missing or unhandled is refused. Any other is handed to the
     * device, but only when a gesture or redirect led to it.
     *
     * @return whether the web view should not load the address itself
     */
    private boolean route(Uri uri, boolean gestureOrRedirect) {
        // The nsite check comes before the http(s) check, so an nsite address reached over http(s)
        // is handed back rather than loaded.
        if (NsiteOrigins.siteIdFor(uri.getHost()) != null) {
            giveBack(uri);
            return true;
        }
        if (opens(uri)) return false;

        String scheme = uri.getScheme();
        // A link with no scheme, or with one the plugin leaves unhandled, never goes to the
        // device.
        if (scheme == null || NsiteWebViewPlugin.isUnhandledScheme(scheme)) {
            Log.i(TAG, "Refused to hand the device a " + scheme + ": link");
            return true;
        }

        // Without a gesture or redirect the page cannot open other applications on its own.
        if (!gestureOrRedirect) {
            Log.i(TAG, "Refused an unasked-for navigation to " + uri);
            return true;
        }

        if (!NativeApps.openUri(this, uri.toString())) {
            Log.i(TAG, "Nothing on the device answers for " + uri);
        }
        // The web view never loads a non-http(s) scheme itself, even when nothing on the device
        // could open it.
        return true;
    }

    /** Hands the address back as this activity's result, once, and closes. */
    private void giveBack(Uri uri) {
        // Later calls do nothing, so the result is set and the activity finished only once.
        if (returned) return;
        returned = true;
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    /** Opens the current page, or else the starting address, outside the application. */
    private void openExternally() {
        WebView shown = webView;
        String current = shown == null ? null : shown.getUrl();
        // A current page that is not http(s), such as about:blank, falls back to the starting
        // address.
        String url = current != null && opens(Uri.parse(current))
                ? current
                : getIntent().getStringExtra(EXTRA_URL);
        if (url == null) return;

        // The activity stays open when no application could take the address.
        if (NativeApps.openUri(this, url)) finish();
        else Log.i(TAG, "Nothing on the device answers for " + url);
    }

    /**
     * Sets the bar to where it is: the page's title with its host under it when
     * the page has a title of its own, the host alone when it does not.
     */
    private void showAddress(String url, String title) {
        Toolbar bar = toolbar;
        if (bar == null || url == null) return;

        String host = Uri.parse(url).getHost();
        // An address without a host, such as about:blank, is shown whole.
        if (host == null) host = url;

        // A blank title, or one that only repeats the address, counts as no title.
        if (title == null || title.trim().isEmpty() || title.equals(url)) {
            bar.setTitle(host);
            bar.setSubtitle(null);
        } else {
            bar.setTitle(title);
            bar.setSubtitle(host);
        }
    }

    @Override
    protected void onDestroy() {
        WebView shown = webView;
        // The field is cleared first, so the back callback and openExternally see no web view
        // after this point.
        webView = null;
        if (shown != null) {
            // The web view is taken out of the layout before it is destroyed.
            ViewGroup parent = (ViewGroup) shown.getParent();
            if (parent != null) parent.removeView(shown);
            shown.destroy();
        }
        super.onDestroy();
    }
}

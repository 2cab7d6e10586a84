package pub.soapbox.tenna;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hidden WebView that wakes one site's worker to hand it deliveries.
 *
 * Each wake builds a WebView for its site, loads the site's wake page, and
 * reports itself idle once nothing has been delivered for a while.
 */
final class NappWakeWebView {

    private static final String TAG = "NappWakeWebView";
    /** How long a worker has to answer one delivery. */
    private static final long DELIVERY_TIMEOUT_MS = 300_000;
    /** How long the wake page has to report ready. */
    private static final long READY_TIMEOUT_MS = 15_000;
    /** No delivery for this long: the window reports itself idle. */
    private static final long IDLE_MS = 60_000;

    private static final String HOST_OBJECT = "nappHost";

    interface OnIdle {
        void onIdle(NappWakeWebView wake);
    }

    private static final class Delivery {
        final String kind;
        final String payload;
        final Runnable onDone;

        Delivery(String kind, String payload, Runnable onDone) {
            this.kind = kind;
            this.payload = payload;
            this.onDone = onDone;
        }
    }

    private final Context context;
    private final String siteId;
    private final OnIdle onIdle;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Deque<Delivery> queue = new ArrayDeque<>();

    private WebView webView;
    private JavaScriptReplyProxy proxy;
    private boolean ready;
    private Delivery inFlight;
    private int nextId = 1;
    private boolean destroyed;
    private boolean retried;
    /** Whether this window holds its own worker; only then can a miss be answered by a shared one. */
    private boolean isolated;

    NappWakeWebView(Context context, String siteId, OnIdle onIdle) {
        // The application context is kept, so this window holds no reference to an activity.
        this.context = context.getApplicationContext();
        this.siteId = siteId;
        this.onIdle = onIdle;
        this.webView = build(true);
    }

    String siteId() {
        return siteId;
    }

    /**
     * Hands one event to the page and runs {@code onDone} when this
     * delivery is over, successful or not. Deliveries queue: each goes to
     * the worker only once the previous one is answered.
     */
    void deliver(String kind, String data, Runnable onDone) {
        // After destroy, a delivery completes at once, so callers are never left waiting.
        if (destroyed) {
            onDone.run();
            return;
        }
        // A new delivery cancels any pending idle report.
        main.removeCallbacks(idle);
        queue.add(new Delivery(kind, data, onDone));
        pump();
    }

    void destroy() {
        if (destroyed) return;
        destroyed = true;
        main.removeCallbacks(idle);
        main.removeCallbacks(timeout);
        // inFlight is cleared before onDone runs, so each delivery finishes exactly once, whether
        // in flight or queued.
        Delivery flying = inFlight;
        inFlight = null;
        if (flying != null) flying.onDone.run();
        while (!queue.isEmpty()) queue.poll().onDone.run();
        WebView old = webView;
        webView = null;
        proxy = null;
        if (old != null) old.destroy();
    }

    private void pump() {
        // At most one delivery is in flight, and nothing is sent before the page reports ready and
        // a reply proxy is known.
        if (destroyed || inFlight != null || !ready || proxy == null) return;
        Delivery next = queue.poll();
        if (next == null) {
            // An empty queue starts the idle countdown; deliver() cancels it.
            main.postDelayed(idle, IDLE_MS);
            return;
        }
        WebView view = webView;
        if (view == null) {
            // The view was never built: there is nothing to ask.
            finish();
            return;
        }
        inFlight = next;
        int id = nextId++;
        try {
            JSONObject message = new JSONObject();
            message.put("type", "deliver");
            message.put("kind", next.kind);
            message.put("id", id);
            message.put("data", next.payload);
            String origin = NsiteOrigins.originFor(siteId);
            if (!NappPort.hand(context, view, siteId, origin, message)) {
                Log.w(TAG, "No port for " + siteId + "; its worker has no host to ask");
                finish();
                return;
            }
            // The same timeout Runnable serves the ready wait and the delivery wait; timedOut
            // tells them apart by ready.
            main.postDelayed(timeout, DELIVERY_TIMEOUT_MS);
        } catch (JSONException e) {
            finish();
        }
    }

    private void finish() {
        // The timeout is cancelled before onDone runs, and the next delivery is started after it.
        main.removeCallbacks(timeout);
        Delivery done = inFlight;
        inFlight = null;
        if (done != null) done.onDone.run();
        pump();
    }

    private void timedOut() {
        // With ready still false, it is the READY_TIMEOUT_MS wait that expired.
        if (!ready) {
            // The page never came up: report idle so the owner drops this
            // window along with whatever it had not delivered.
            Log.w(TAG, "The wake page for " + siteId + " never came up; dropping what it held");
            onIdle.onIdle(this);
            return;
        }
        Log.w(TAG, "Worker for " + siteId + " did not answer; moving on");
        finish();
    }

    private void idle() {
        if (destroyed || inFlight != null || !queue.isEmpty()) return;
        onIdle.onIdle(this);
    }

    private void onMessage(String raw) {
        try {
            JSONObject message = new JSONObject(raw);
            switch (message.optString("type", "")) {
                case "ready":
                    ready = true;
                    // Cancels the ready timeout that build posted.
                    main.removeCallbacks(timeout);
                    pump();
                    break;
                case "done":
                    // A late answer to an earlier delivery, which timed out, is not this one's.
                    if (message.optInt("id", -1) != nextId - 1) break;
                    // A "done" without "delivered" counts as delivered.
                    if (message.optBoolean("delivered", true)) {
                        Log.i(TAG, "Worker for " + siteId + " handled an event");
                        finish();
                    } else if (!fellBack()) {
                        Log.i(TAG, "No active worker for " + siteId + "; event dropped");
                        finish();
                    }
                    // Otherwise the event was put back in line for the shared window.
                    break;
                default:
                    break;
            }
        } catch (JSONException ignored) {
            // Pages message whatever they like; only the protocol matters.
        }
    }

    /**
     * This site's isolated window has no worker: retry the delivery, once,
     * in a window that uses the shared profile.
     */
    private boolean fellBack() {
        // Falls back at most once, and only from a window that holds its own worker.
        if (!isolated || retried || destroyed) return false;
        Delivery flying = inFlight;
        if (flying == null) return false;
        Log.i(TAG, "No worker in the store for " + siteId + "; trying the one sites shared");
        retried = true;
        main.removeCallbacks(timeout);
        inFlight = null;
        // addFirst keeps the event ahead of deliveries queued after it.
        queue.addFirst(flying);
        // Cleared so that pump waits for the new page to report ready and send a fresh proxy.
        ready = false;
        proxy = null;
        WebView old = webView;
        webView = null;
        if (old != null) old.destroy();
        webView = build(false);
        // If no window can be built, report idle so the owner drops this one.
        if (webView == null) onIdle.onIdle(this);
        return true;
    }

    private WebView build(boolean isolate) {
        boolean supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (!supported) {
            Log.w(TAG, "No web message listener; cannot wake workers");
            return null;
        }
        String origin = NsiteOrigins.originFor(siteId);
        WebView view = new WebView(context);
        // Only the first window tries a profile of its own; the retry uses the shared one.
        isolated = isolate && NsiteProfiles.attach(view, siteId);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        Context app = context;
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                return NsiteRequests.serve(app, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // Returning true blocks every navigation away from the loaded page.
                return true;
            }
        });
        WebViewCompat.WebMessageListener listener = new WebViewCompat.WebMessageListener() {
            @Override
            public void onPostMessage(WebView v, WebMessageCompat message,
                Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy reply) {
                // Subframe messages are ignored. The proxy is replaced by the one from each
                // main-frame message.
                if (!isMainFrame) return;
                proxy = reply;
                String data = message.getData();
                if (data != null) onMessage(data);
            }
        };
        // The listener is limited to the site's own origin.
        WebViewCompat.addWebMessageListener(view, HOST_OBJECT, Collections.singleton(origin), listener);
        view.loadUrl(origin + NsiteRequests.WAKE_PATH);
        // The ready wait starts with the load; a "ready" message cancels it.
        main.postDelayed(timeout, READY_TIMEOUT_MS);
        return view;
    }

    /**
     * Field initializers run before the constructor body, so build() in the constructor can
     * already post timeout. The single instances also let removeCallbacks match them.
     */
    private final Runnable idle = this::idle;
    private final Runnable timeout = this::timedOut;
}

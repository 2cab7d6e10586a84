package pub.soapbox.tenna.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebView provider's web-message features, which Robolectric's WebView lacks.
 * {@link ShadowWebViewFeature} and {@link ShadowWebViewCompat} route androidx.webkit's calls here:
 * listeners, document-start scripts and posted messages are recorded per WebView, and message
 * channels are pairs of linked {@link Port}s. A run plays the page: {@link #post} sends what the
 * page's script would send to a named listener, and the answers land on the listener's {@link Reply}.
 */
public final class WebViewHost {

    /**
     * The features this WebView answers as supported, from the moment this class loads, as a
     * device's WebView answers before the app's process starts. A run may remove one (an older
     * WebView without {@link WebViewFeature#MULTI_PROFILE}, say) after {@link #reset}.
     */
    public static final Set<String> features = Collections.synchronizedSet(new HashSet<>());

    private static final Map<WebView, WebViewHost> HOSTS = new WeakHashMap<>();

    static {
        reset();
    }

    /** Listeners by name, as addWebMessageListener registered them. */
    public final Map<String, Listener> listeners = new LinkedHashMap<>();
    /** Document-start scripts in the order they were added (removed ones dropped). */
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    /** Messages posted to the page's main frame with postWebMessage. */
    public final List<Posted> posted = new CopyOnWriteArrayList<>();

    private WebViewHost() {}

    /** Forgets every WebView and sets the features a current WebView has. */
    public static synchronized void reset() {
        HOSTS.clear();
        features.clear();
        features.addAll(Arrays.asList(WebViewFeature.WEB_MESSAGE_LISTENER,
                WebViewFeature.DOCUMENT_START_SCRIPT, WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL,
                WebViewFeature.POST_WEB_MESSAGE, WebViewFeature.WEB_MESSAGE_PORT_POST_MESSAGE,
                WebViewFeature.WEB_MESSAGE_PORT_CLOSE, WebViewFeature.WEB_MESSAGE_CALLBACK_ON_MESSAGE,
                WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER, WebViewFeature.SERVICE_WORKER_BASIC_USAGE,
                WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST, WebViewFeature.MULTI_PROCESS,
                WebViewFeature.MULTI_PROFILE));
    }

    /** What the provider recorded for this WebView. */
    public static synchronized WebViewHost of(WebView view) {
        WebViewHost host = HOSTS.get(view);
        if (host == null) {
            host = new WebViewHost();
            HOSTS.put(view, host);
        }
        return host;
    }

    /**
     * Sends a page's message to the listener {@code name}, as the page at {@code origin} would
     * (main frame; a String or a byte[] payload, with ports transferred), and returns the reply
     * proxy its answers land on. Fails as the WebView would refuse: no such listener, or an origin
     * its rules do not allow.
     */
    public static Reply post(WebView view, String name, String origin, Object data, Port... ports) {
        Listener listener = of(view).listeners.get(name);
        if (listener == null) throw new IllegalStateException("no listener " + name);
        if (!listener.allows(origin)) throw new IllegalStateException(origin + " not allowed for " + name);
        Reply reply = listener.replies.computeIfAbsent(origin, o -> new Reply());
        WebMessageCompat message = data instanceof byte[]
                ? new WebMessageCompat((byte[]) data, ports.length == 0 ? null : ports)
                : new WebMessageCompat((String) data, ports.length == 0 ? null : ports);
        listener.listener.onPostMessage(view, message, Uri.parse(origin), true, reply);
        return reply;
    }

    /** A registered listener and the origins its rules allow. */
    public static final class Listener {
        public final String name;
        public final Set<String> rules;
        public final WebViewCompat.WebMessageListener listener;
        /** One reply proxy per page origin that posted. */
        public final Map<String, Reply> replies = Collections.synchronizedMap(new LinkedHashMap<>());

        Listener(String name, Set<String> rules, WebViewCompat.WebMessageListener listener) {
            this.name = name;
            this.rules = rules;
            this.listener = listener;
        }

        boolean allows(String origin) {
            for (String rule : rules) {
                if (rule.equals("*") || rule.equals(origin)) return true;
                int star = rule.indexOf("://*.");
                if (star > 0 && origin.startsWith(rule.substring(0, star + 3))
                        && origin.endsWith(rule.substring(star + 4))) return true;
            }
            return false;
        }
    }

    /** The reply proxy: what the native side answered, Strings and byte[]s in order. */
    public static final class Reply extends JavaScriptReplyProxy {
        public final List<Object> messages = new CopyOnWriteArrayList<>();
        @Override public void postMessage(String message) { messages.add(message); }
        @Override public void postMessage(byte[] message) { messages.add(message); }
    }

    /** A message posted to the page with postWebMessage. */
    public static final class Posted {
        public final WebMessageCompat message;
        public final Uri targetOrigin;

        Posted(WebMessageCompat message, Uri targetOrigin) {
            this.message = message;
            this.targetOrigin = targetOrigin;
        }

        /** The ports the message transferred (the page's ends). */
        public Port port(int index) {
            return (Port) message.getPorts()[index];
        }
    }

    /**
     * One end of a message channel. What one end posts reaches the other end's callback on the main
     * looper (or the callback's handler); with no callback it waits in that end's {@link #inbox}.
     */
    public static final class Port extends WebMessagePortCompat {
        public Port peer;
        public volatile boolean closed;
        /** Messages that reached this end while it had no callback (the page's end, usually). */
        public final List<WebMessageCompat> inbox = new CopyOnWriteArrayList<>();
        private WebMessageCallbackCompat callback;
        private Handler handler;

        static Port[] channel() {
            Port a = new Port(), b = new Port();
            a.peer = b;
            b.peer = a;
            return new Port[] {a, b};
        }

        @Override public void postMessage(WebMessageCompat message) {
            if (closed || peer.closed) return;
            peer.receive(message);
        }

        private void receive(WebMessageCompat message) {
            WebMessageCallbackCompat target = callback;
            if (target == null) {
                inbox.add(message);
                return;
            }
            Handler on = handler != null ? handler : new Handler(Looper.getMainLooper());
            on.post(() -> {
                if (!closed) target.onMessage(this, message);
            });
        }

        @Override public void close() { closed = true; }

        @Override public void setWebMessageCallback(WebMessageCallbackCompat callback) {
            setWebMessageCallback(null, callback);
        }

        @Override public void setWebMessageCallback(Handler handler, WebMessageCallbackCompat callback) {
            this.handler = handler;
            this.callback = callback;
            List<WebMessageCompat> waiting = new ArrayList<>(inbox);
            inbox.clear();
            for (WebMessageCompat message : waiting) receive(message);
        }

        @Override public android.webkit.WebMessagePort getFrameworkPort() {
            throw new UnsupportedOperationException("stand-in port");
        }

        @Override public InvocationHandler getInvocationHandler() {
            throw new UnsupportedOperationException("stand-in port");
        }
    }

    static void addListener(WebView view, String name, Set<String> rules, WebViewCompat.WebMessageListener l) {
        of(view).listeners.put(name, new Listener(name, rules, l));
    }

    static void removeListener(WebView view, String name) {
        of(view).listeners.remove(name);
    }

    static Runnable addScript(WebView view, String script) {
        List<String> scripts = of(view).scripts;
        scripts.add(script);
        return () -> scripts.remove(script);
    }

    static WebMessagePortCompat[] channel(WebView view) {
        return Port.channel();
    }

    static void postToPage(WebView view, WebMessageCompat message, Uri targetOrigin) {
        of(view).posted.add(new Posted(message, targetOrigin));
    }
}

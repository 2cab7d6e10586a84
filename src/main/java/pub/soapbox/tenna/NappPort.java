package pub.soapbox.tenna;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message port handed to a site's worker.
 *
 * <p>The worker must show that it is that site's worker, with {@code hello},
 * before a port answers anything.
 *
 * <p>A port can carry several requests at once, including streamed fetches.
 * A body is arbitrary bytes, so it cannot go inside a JSON string: where the
 * WebView allows it, a body goes as a frame of the id, a sequence number and
 * the bytes.
 */
final class NappPort {

    static final String PATH = "/.napp/port";

    private static final String TAG = "NappPort";

    /**
     * Calls are answered off the port's thread, so that reading one message
     * never has to wait on another being answered.
     */
    private static final ExecutorService CALLS = Executors.newCachedThreadPool(runnable -> {
        // Daemon threads do not keep the process alive. The cached pool adds a thread for each
        // call answered at the same time.
        Thread thread = new Thread(runnable, "napp-port-call");
        thread.setDaemon(true);
        return thread;
    });

    /** Where a port's messages are read and written. */
    private static HandlerThread thread;
    private static Handler handler;

    /**
     * The ports that have been handed out, by site, so that forgetting a site
     * can reach a port that already exists.
     */
    private static final Map<String, List<NappPort>> live = new HashMap<>();

    /** How to ask for the worker behind a site. */
    private static final Map<String, Source> sources = new HashMap<>();

    interface Source {
        /** Ask for the worker behind this site. */
        void wanted();
    }

    static void source(String siteId, Source source) {
        synchronized (sources) {
            sources.put(siteId, source);
        }
    }

    static void unsource(String siteId, Source source) {
        synchronized (sources) {
            // A source only removes itself, so an older source unregistering late does not drop a
            // newer one for the same site.
            if (sources.get(siteId) == source) {
                sources.remove(siteId);
            }
        }
    }

    /** Ask the source registered for a site for its worker; false if there is none. */
    static boolean wanted(String siteId) {
        Source source;
        synchronized (sources) {
            source = sources.get(siteId);
        }
        if (source == null) {
            return false;
        }
        // Called outside the lock, so a source that registers or unregisters from here does not
        // run inside sources' lock.
        source.wanted();
        return true;
    }

    private final Context context;
    private final String siteId;
    private final WebMessagePortCompat port;

    /** Fetches in flight, by id. */
    private final Map<Integer, NappFetch.PortCall> fetches = new HashMap<>();

    /**
     * Read and written only from the port's handler thread, where onText and onFrame run, so it
     * needs no lock or volatile.
     */
    private boolean proven;
    /**
     * Volatile because close() can run on any thread, while sends test it on both the caller's
     * thread and the handler thread.
     */
    private volatile boolean closed;

    private NappPort(Context context, String siteId, WebMessagePortCompat port) {
        this.context = context.getApplicationContext();
        this.siteId = siteId;
        this.port = port;
    }

    /** Whether anything about this WebView allows a port, without creating one. */
    static boolean isSupported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL)
                && WebViewFeature.isFeatureSupported(WebViewFeature.POST_WEB_MESSAGE)
                && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_PORT_POST_MESSAGE)
                && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_CALLBACK_ON_MESSAGE);
    }

    /** Whether frames of bytes can go over a port on this system WebView. */
    static boolean isBinary() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER);
    }

    /**
     * Make a port, listen on one end of it and post the other end, with the
     * request, to the given origin.
     *
     * @return whether the port was handed over.
     */
    static boolean hand(Context context, WebView webView, String siteId, String workerPath,
                        JSONObject request) {
        // Without these features no channel can be made or posted, and the site gets no host over
        // a port.
        if (!isSupported()) {
            Log.w(TAG, "This WebView cannot give a worker a port; " + siteId + " gets no host");
            return false;
        }
        try {
            WebMessagePortCompat[] ends = WebViewCompat.createWebMessageChannel(webView);
            NappPort port = new NappPort(context, siteId, ends[0]);
            port.listen();
            // Only ends[1] is transferred to the worker; ends[0] stays here and was set listening
            // just above.
            try {
                WebViewCompat.postWebMessage(webView,
                        new WebMessageCompat(request.toString(), new WebMessagePortCompat[] { ends[1] }),
                        Uri.parse(workerPath));
            } catch (RuntimeException e) {
                // Not handed over: the registered port is retired and its other end closed.
                port.retire();
                ends[1].close();
                throw e;
            }
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not hand " + siteId + " a port", e);
            return false;
        }
    }

    private void listen() {
        // The port is registered before it listens and before its other end is posted, so a
        // forget() of the site can already reach it.
        synchronized (live) {
            List<NappPort> all = live.get(siteId);
            if (all == null) {
                all = new ArrayList<>(2);
                live.put(siteId, all);
            }
            all.add(this);
        }
        port.setWebMessageCallback(handler(), new WebMessagePortCompat.WebMessageCallbackCompat() {
            @Override
            public void onMessage(WebMessagePortCompat p, WebMessageCompat message) {
                if (message == null) {
                    return;
                }
                // Checking support first means getType is compared against an array buffer only
                // where the WebView can send one.
                if (isBinary() && message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER) {
                    onFrame(message.getArrayBuffer());
                } else {
                    onText(message.getData());
                }
            }
        });
    }

    /**
     * One thread and handler, made on first use, serve every port of every site.
     */
    private static synchronized Handler handler() {
        if (handler == null) {
            thread = new HandlerThread("napp-port");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** Forget every port a site has been given, and its source. */
    static void forget(String siteId) {
        // The source goes first, so nothing new is asked of the site's worker while its ports are
        // closed.
        synchronized (sources) {
            sources.remove(siteId);
        }
        List<NappPort> all;
        synchronized (live) {
            all = live.remove(siteId);
        }
        if (all != null) {
            for (NappPort port : all) {
                port.close();
            }
        }
    }

    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        List<NappFetch.PortCall> open;
        synchronized (fetches) {
            open = new ArrayList<>(fetches.values());
            fetches.clear();
        }
        for (NappFetch.PortCall c : open) {
            c.cancel();
        }
        final WebMessagePortCompat p = port;
        // Closing on the handler thread keeps every use of the port on the same thread as its
        // posts.
        handler().post(() -> {
            try {
                p.close();
            } catch (RuntimeException ignored) {
                // The WebView may already have gone.
            }
        });
    }

    private void retire() {
        synchronized (live) {
            List<NappPort> all = live.get(siteId);
            if (all != null) {
                all.remove(this);
                // An empty list is dropped so that live holds no site without ports.
                if (all.isEmpty()) {
                    live.remove(siteId);
                }
            }
        }
        close();
    }

    // === Reading ===

    private void onText(String data) {
        if (data == null || closed) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            // Not JSON; drop it.
            return;
        }
        String method = json.optString("m", "");
        // hello is handled before the proven check, since it is the only way to become proven. A
        // later hello replaces the result, so a second one with a wrong token retires a port that
        // was proven.
        if (method.equals("hello")) {
            // A port that cannot show the worker's token is closed.
            JSONObject params = json.optJSONObject("p");
            String token = params != null ? params.optString("a", null) : null;
            proven = NappTokens.matches(context, siteId, token);
            if (!proven) {
                Log.i(TAG, "A port for " + siteId + " could not show it was the worker's");
                retire();
            }
            return;
        }
        if (!proven) {
            // A call is answered only once the worker has shown who it is.
            Log.i(TAG, "Refused " + method + " on an unproven port for " + siteId);
            return;
        }
        // Without an id there is nowhere to send an answer, so the message is dropped.
        int id = json.optInt("id", -1);
        if (id < 0) {
            return;
        }
        // Any message carrying "b" is taken as a body chunk whatever its method. This is checked
        // before ack, abort and the calls.
        if (json.has("b")) {
            // Fallback framing for a WebView without array buffers.
            byte[] payload;
            try {
                payload = Base64.decode(json.optString("b", ""), Base64.URL_SAFE | Base64.NO_PADDING
                        | Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                return;
            }
            body(id, json.optInt("i", -1), payload);
            return;
        }
        if (method.equals("ack")) {
            NappFetch.PortCall call = fetch(id);
            if (call != null) {
                // A missing sequence reaches the call as -1.
                call.acknowledged(json.optInt("i", -1));
            }
            return;
        }
        // Removing the call before cancelling it means its later done() finds nothing to remove
        // and the id is free again.
        if (method.equals("abort")) {
            NappFetch.PortCall call;
            synchronized (fetches) {
                call = fetches.remove(id);
            }
            if (call != null) {
                call.cancel();
            }
            return;
        }
        // An unknown method still has an id and still needs an answer.
        JSONObject params = json.optJSONObject("p");
        if (params == null) {
            params = new JSONObject();
        }
        // fetch is started on the port's thread, not on CALLS, so the call is recorded in fetches
        // before any later message for its id is read.
        if (method.equals("fetch")) {
            fetch(id, params);
            return;
        }
        final JSONObject args = params;
        CALLS.execute(() -> answer(id, method, args));
    }

    private void onFrame(byte[] data) {
        // Frames are read only once the port is proven, as with text calls.
        if (closed || !proven) {
            return;
        }
        Frame frame = Frame.read(data);
        if (frame == null) {
            return;
        }
        body(frame.id, frame.sequence, frame.payload);
    }

    // === Request bodies ===

    private void body(int id, int sequence, byte[] payload) {
        // Negative ids and sequences come from missing fields and are dropped; so is a chunk for
        // an id with no call.
        if (id < 0 || sequence < 0) {
            return;
        }
        NappFetch.PortCall call = fetch(id);
        if (call != null) {
            call.chunk(sequence, payload);
        }
    }

    private NappFetch.PortCall fetch(int id) {
        synchronized (fetches) {
            return fetches.get(id);
        }
    }

    // === Calls ===

    private void answer(int id, String method, JSONObject params) {
        try {
            switch (method) {
                case "notification": notification(id, params); return;
                case "notifications": notifications(id, params); return;
                case "close": closeNotification(id, params); return;
                case "push": push(id, params); return;
                case "periodicsync": periodicSync(id, params); return;
                case "open": open(id, params); return;
                default: break;
            }
            fail(id, "Tenna does not know that call");
        } catch (RuntimeException e) {
            // However broken one call was, it must still have an answer.
            Log.w(TAG, "Could not answer " + method + " for " + siteId, e);
            fail(id, "Tenna could not answer");
        }
    }

    private void notification(int id, JSONObject options) {
        // A page cannot notify by itself: the site has to be granted, which is
        // decided and remembered on this side.
        if (!NappNotifyGrants.allowed(context, siteId)) {
            fail(id, "Notification refused");
            return;
        }
        if (NappNotifications.show(context, siteId, options)) {
            result(id, JSONObject.NULL);
        } else {
            fail(id, "Notification refused");
        }
    }

    private void periodicSync(int id, JSONObject params) {
        String op = params.optString("op", "");
        String tag = params.optString("tag", "");
        switch (op) {
            case "register":
            case "tags":
            case "unregister":
                break;
            default:
                fail(id, "Tenna does not know that call");
                return;
        }
        if (op.equals("register")) {
            if (tag.isEmpty()) {
                fail(id, "Invalid tag");
                return;
            }
            // Registering needs a non-empty answer from NappPeriodicSync.get for the site, and a
            // tag. A missing minInterval is passed as 0.
            if (NappPeriodicSync.get(context, siteId).isEmpty()) {
                fail(id, "Permission denied");
                return;
            }
            try {
                NappPeriodicSync.register(context, siteId, tag,
                        params.optLong("minInterval", 0));
            } catch (IllegalStateException e) {
                // Surfaced to the page.
                fail(id, e.getMessage());
                return;
            }
            result(id, JSONObject.NULL);
        } else if (op.equals("unregister")) {
            // Unregistering an empty tag changes nothing but still succeeds.
            if (!tag.isEmpty()) {
                NappPeriodicSync.unregister(context, siteId, tag);
            }
            result(id, JSONObject.NULL);
        } else {
            result(id, new JSONArray(NappPeriodicSync.tags(context, siteId)));
        }
    }

    private void push(int id, JSONObject params) {
        String op = params.optString("op", "");
        switch (op) {
            case "subscribed":
            case "unsubscribe":
                break;
            default:
                fail(id, "Tenna does not know that call");
                return;
        }
        // The platform's two questions about a subscription.
        if (op.equals("subscribed")) {
            result(id, NappSubscriptions.has(context, siteId));
        } else if (op.equals("unsubscribe")) {
            // Unsubscribing with no subscription answers false. Otherwise the subscription is
            // removed and the push service resynced before true is sent.
            if (!NappSubscriptions.has(context, siteId)) {
                result(id, false);
                return;
            }
            NappSubscriptions.remove(context, siteId);
            NappPushService.sync(context);
            result(id, true);
        }
    }

    private void notifications(int id, JSONObject params) {
        // A missing or null tag lists every entry. Any other string, including the empty one,
        // matches only entries with that exact tag.
        String want = params.isNull("tag") ? null : params.optString("tag", null);
        JSONArray out = new JSONArray();
        for (NappNotificationStore.Entry entry : NappNotificationStore.list(context, siteId)) {
            if (want == null || want.equals(entry.tag)) {
                try {
                    JSONObject view = new JSONObject();
                    view.put("key", entry.key);
                    view.put("tag", entry.tag);
                    view.put("title", entry.title);
                    view.put("options", new JSONObject(entry.options));
                    out.put(view);
                } catch (org.json.JSONException ignored) {
                    // One corrupt entry must not cut the list short.
                }
            }
        }
        result(id, out);
    }

    private void closeNotification(int id, JSONObject params) {
        String key = params.optString("key", "");
        // A key only ever refers to this site's own notifications.
        if (key.isEmpty() || !key.startsWith(NsiteSites.key(siteId) + "/")) {
            fail(id, "No such notification");
            return;
        }
        NappNotifications.cancel(context, siteId, key);
        result(id, JSONObject.NULL);
    }

    private void open(int id, JSONObject params) {
        String requested = params.isNull("url") ? null : params.optString("url", null);
        // A page may never choose which site opens: it can ask for a path alone.
        String path = NappOptions.path(requested);
        // The site must still exist, and there must have been a recent interaction, before any
        // window opens.
        if (NsiteSites.load(context, siteId) == null) {
            fail(id, "No such site");
            return;
        }
        // A window opens only after a recent interaction, not on a page's own
        // initiative.
        if (!NappNotifications.recentlyInteracted(siteId)) {
            fail(id, "Nothing asked for that window");
            return;
        }
        try {
            context.startActivity(NsiteAppActivity.notificationIntentFor(context, siteId, path, null));
        } catch (RuntimeException e) {
            Log.i(TAG, "Refused to open a window for " + siteId, e);
            fail(id, "Could not open the window");
            return;
        }
        result(id, JSONObject.NULL);
    }

    private void fetch(int id, JSONObject params) {
        NappFetch.PortCall call;
        try {
            call = NappFetch.PortCall.begin(siteId, params, new NappFetch.PortCall.Sink() {
                @Override
                public void head(JSONObject head) {
                    send(reply(id).put("head", head));
                }

                @Override
                public void body(byte[] payload, int length, int sequence) {
                    frame(id, sequence, payload, length);
                }

                @Override
                public void wrote(int sequence) {
                    send(reply(id).put("ack", sequence));
                }

                @Override
                public void done(String error) {
                    // The id leaves fetches before the end goes out, so a body chunk or abort that
                    // arrives late for this id is dropped.
                    synchronized (fetches) {
                        fetches.remove(id);
                    }
                    Envelope env = reply(id).put("end", true);
                    if (error != null) {
                        env.put("err", error);
                    }
                    send(env);
                }
            });
        } catch (NappFetch.Refused refused) {
            fail(id, refused.getMessage());
            return;
        }
        // Reading closed and recording the call under the same lock that close() holds while it
        // empties fetches means either this sees the port closed, or close() finds the call in its
        // copy and cancels it. A call is never left recorded on a closed port.
        boolean dead;
        synchronized (fetches) {
            dead = closed;
            if (!dead) {
                fetches.put(id, call);
            }
        }
        if (dead) {
            // The port closed before the call could be recorded.
            call.cancel();
            return;
        }
        call.run();
    }

    // === Writing ===

    private static Envelope reply(int id) {
        return new Envelope(id);
    }

    private void result(int id, Object value) {
        send(reply(id).put("ok", value));
    }

    /**
     * A null message, such as from an exception without one, still gives the page an error.
     */
    private void fail(int id, String err) {
        send(reply(id).put("err", err != null ? err : "Tenna could not answer"));
    }

    private void send(Envelope env) {
        send(env.json.toString());
    }

    private void send(final String text) {
        if (closed) {
            return;
        }
        // closed is tested again once on the handler thread, because the port may have closed
        // between posting and running.
        handler().post(() -> {
            if (closed) {
                return;
            }
            try {
                port.postMessage(new WebMessageCompat(text));
            } catch (RuntimeException e) {
                // A port the WebView has dropped is retired.
                Log.i(TAG, "The port for " + siteId + " would not take a message", e);
                retire();
            }
        });
    }

    private void frame(int id, int sequence, byte[] data, int length) {
        if (closed) {
            return;
        }
        if (!isBinary()) {
            // Only the first length bytes of data belong to the body, so they are copied out
            // before encoding. The flags match those used for decoding in onText: 3 bytes become 4
            // characters, and 1 byte becomes 2, with no padding.
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            send(reply(id).put("i", sequence)
                    .put("b", Base64.encodeToString(copy, Base64.URL_SAFE | Base64.NO_PADDING
                            | Base64.NO_WRAP)));
            return;
        }
        final byte[] payload = Frame.write(id, sequence, data, length);
        handler().post(() -> {
            if (closed) {
                return;
            }
            try {
                port.postMessage(new WebMessageCompat(payload));
            } catch (RuntimeException e) {
                Log.i(TAG, "The port for " + siteId + " would not take a frame", e);
                retire();
            }
        });
    }

    // === The shape of a port's messages ===

    /** An outbound message: a top-level id and its fields. */
    private static final class Envelope {
        final JSONObject json = new JSONObject();

        Envelope(int id) {
            put("id", id);
        }

        Envelope put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException ignored) {
                // A key and a value are always present here.
            }
            return this;
        }
    }

    /**
     * The binary framing for bodies.
     *
     * <p>Layout: a four-byte big-endian length of the header, the JSON header
     * with the id and the sequence number, then the payload.
     */
    static final class Frame {

        final int id;
        final int sequence;
        final byte[] payload;

        private Frame(int id, int sequence, byte[] payload) {
            this.id = id;
            this.sequence = sequence;
            this.payload = payload;
        }

        static byte[] write(int id, int sequence, byte[] data, int length) {
            byte[] header = ("{\"id\":" + id + ",\"i\":" + sequence + "}")
                    .getBytes(StandardCharsets.UTF_8);
            // For id 3 and sequence 0 the header is {"id":3,"i":0}, which is 14 bytes. The frame
            // is then 4 + 14 + length bytes, and it starts 0, 0, 0, 14.
            byte[] full = new byte[4 + header.length + length];
            full[0] = (byte) (header.length >>> 24);
            full[1] = (byte) (header.length >>> 16);
            full[2] = (byte) (header.length >>> 8);
            full[3] = (byte) header.length;
            System.arraycopy(header, 0, full, 4, header.length);
            System.arraycopy(data, 0, full, 4 + header.length, length);
            return full;
        }

        static Frame read(byte[] data) {
            if (data == null || data.length < 4) {
                return null;
            }
            // The masks undo Java's signed bytes. Without them a byte such as 0x80 would spread
            // ones into the higher bits.
            int headerLength = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16)
                    | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
            // A negative length means the top bit of the first byte was set. The upper bound keeps
            // the header inside the array. A frame whose payload is zero bytes long still passes.
            if (headerLength < 0 || headerLength > data.length - 4) {
                return null;
            }
            JSONObject header;
            try {
                header = new JSONObject(new String(data, 4, headerLength, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                return null;
            }
            int id = header.optInt("id", -1);
            int sequence = header.optInt("i", -1);
            if (id < 0 || sequence < 0) {
                return null;
            }
            int payloadLength = data.length - 4 - headerLength;
            byte[] payload = new byte[payloadLength];
            System.arraycopy(data, 4 + headerLength, payload, 0, payloadLength);
            return new Frame(id, sequence, payload);
        }
    }
}

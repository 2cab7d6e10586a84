package pub.soapbox.tenna;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long-lived REQs against one relay.
 * <p>
 * The socket is opened when there is something to ask for and stays open,
 * reconnecting with backoff when it drops.
 * <p>
 * Events are verified before they leave this class, so the listener is only
 * ever handed something whose signature has held up.
 */
final class NappRelay extends WebSocketListener {

    private static final String TAG = "NappRelay";

    private static final long MIN_BACKOFF_MS = 1000L;
    /**
     * Five minutes.
     */
    private static final long MAX_BACKOFF_MS = 5 * 60 * 1000L;

    /** A relay that sends more than this for one frame is not serving us. */
    private static final int MAX_FRAME_CHARS = 512 * 1024;

    interface Listener {
        /**
         * The relay asked to authenticate.
         *
         * @param wanted the subscriptions on this relay, so the one whose
         *               identity may answer can be found among them
         * @return the signed AUTH event as relay-ready JSON, or null to let it lapse
         */
        String onAuthChallenge(String relayUrl, String challenge, List<NappPlan.Subscription> wanted);

        /** A verified event, for the subscription that asked for it. Called off the main thread. */
        void onEvent(String relayUrl, NappPlan.Subscription subscription, JSONObject event);
    }

    private final OkHttpClient client;
    private final String url;
    private final Listener listener;
    private final ScheduledExecutorService scheduler;
    private final Random random = new Random();

    /** Last REQ sent per subscription id, to reconcile against the next set. */
    private final Map<String, String> sent = new HashMap<>();
    private final Map<String, NappPlan.Subscription> desired = new HashMap<>();

    private WebSocket socket;
    /**
     * These fields, together with socket, attempt and reconnect, are guarded by this object's
     * lock.
     */
    private boolean open;
    private boolean closed;
    private int attempt;
    private ScheduledFuture<?> reconnect;
    /**
     * How many events this relay has sent that could not be verified since it
     * last connected. Reported on the next connect.
     */
    private int forged;
    /** One note per relay instance, not per connection. */
    private boolean authNoted;

    NappRelay(OkHttpClient client, String url, Listener listener, ScheduledExecutorService scheduler) {
        this.client = client;
        this.url = url;
        this.listener = listener;
        this.scheduler = scheduler;
    }

    /** Replace the set of REQs. Safe to call whether or not the socket is open. */
    synchronized void setSubscriptions(List<NappPlan.Subscription> subscriptions) {
        desired.clear();
        for (NappPlan.Subscription s : subscriptions) desired.put(s.id, s);
        // Once closed, the wanted set is still recorded, but nothing is sent and no socket is
        // opened.
        if (closed) return;
        if (socket == null) {
            connect();
        } else if (open) {
            reconcile();
        }
        // While connecting, the open after this sends the new set in full.
    }

    /** Reconnect now rather than waiting out the backoff, because we know we are online. */
    synchronized void reconnectNow() {
        // A socket still connecting is left alone, because connect() returns while socket is set.
        if (closed || open) return;
        cancelReconnect();
        attempt = 0;
        connect();
    }

    synchronized void close() {
        // Set first, so callbacks and a pending reconnect that run after this do nothing.
        closed = true;
        cancelReconnect();
        WebSocket s = socket;
        // Cleared before closing, so this socket's onClosed sees a replaced socket and schedules
        // no reconnect.
        socket = null;
        open = false;
        sent.clear();
        if (s != null) s.close(1000, null);
    }

    private void connect() {
        if (closed || socket != null) return;
        // The connection is opened asynchronously. open stays false until onOpen accepts this
        // socket.
        socket = client.newWebSocket(new Request.Builder().url(url).build(), this);
    }

    private void cancelReconnect() {
        ScheduledFuture<?> f = reconnect;
        reconnect = null;
        // A reconnect task that is already running is not interrupted. It takes the lock and finds
        // closed or socket set.
        if (f != null) f.cancel(false);
    }

    private void scheduleReconnect() {
        if (closed || reconnect != null) return;
        // The delay doubles per attempt from 1 s and is capped at 300 s; the shift is capped at 12
        // so it cannot overflow. The delay is drawn from [backoff/2, backoff): attempt 3 gives
        // backoff 8000, so 4000 to 8000 ms.
        long backoff = Math.min(MAX_BACKOFF_MS, MIN_BACKOFF_MS << Math.min(attempt, 12));
        long delay = backoff / 2 + (long) (random.nextDouble() * (backoff / 2.0));
        attempt++;
        try {
            reconnect = scheduler.schedule(() -> {
                synchronized (NappRelay.this) {
                    reconnect = null;
                    connect();
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // The scheduler refuses new work once it has been shut down.
        }
    }

    private void reconcile() {
        WebSocket s = socket;
        if (s == null || !open) return;
        // Subscriptions no longer wanted are closed before new ones are sent.
        for (Iterator<Map.Entry<String, String>> it = sent.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (!desired.containsKey(entry.getKey())) {
                s.send(new JSONArray().put("CLOSE").put(entry.getKey()).toString());
                it.remove();
            }
        }
        for (NappPlan.Subscription sub : desired.values()) {
            String req = request(sub);
            // A REQ whose text changed, for example through a raised since, is sent again under
            // the same id. Under NIP-01 that replaces the relay's subscription.
            if (req == null || req.equals(sent.get(sub.id))) continue;
            s.send(req);
            sent.put(sub.id, req);
        }
    }

    private static String request(NappPlan.Subscription sub) {
        try {
            JSONArray req = new JSONArray().put("REQ").put(sub.id);
            long floor = sub.since.get();
            for (int i = 0; i < sub.filters.length(); i++) {
                JSONObject f = sub.filters.optJSONObject(i);
                if (f == null) continue;
                // Works on a copy, so the plan's own filters are never changed. Every REQ goes out
                // without a limit.
                JSONObject copy = new JSONObject(f.toString());
                copy.remove("limit");
                // Whichever is later wins: the filter's own since, or what was last seen.
                long since = Math.max(copy.optLong("since", 0), floor);
                if (since > 0) copy.put("since", since);
                req.put(copy);
            }
            return req.toString();
        } catch (JSONException e) {
            // A subscription whose REQ cannot be built is skipped by reconcile.
            return null;
        }
    }

    // --- OkHttp callbacks -----------------------------------------------------

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        int lost;
        synchronized (this) {
            if (webSocket != socket) {
                // A reconnect has already replaced this one; nothing on it is ours.
                webSocket.close(1000, null);
                return;
            }
            open = true;
            attempt = 0;
            lost = forged;
            forged = 0;
            // Everything asked for on the old socket is gone with it.
            sent.clear();
            reconcile();
        }
        if (lost > 0) {
            Log.i(TAG, "Connected to " + url + ", which last sent " + lost + " unverifiable event(s)");
        } else {
            Log.i(TAG, "Connected to " + url);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Checked before parsing, so an oversized frame is never parsed.
        if (text.length() > MAX_FRAME_CHARS) {
            Log.w(TAG, url + " sent " + text.length() + " characters; dropping the frame");
            return;
        }
        JSONArray frame;
        try {
            frame = new JSONArray(text);
        } catch (JSONException e) {
            return;
        }
        if (frame.length() < 2) return;
        switch (frame.optString(0, "")) {
            case "EVENT":
                if (frame.length() < 3) return;
                JSONObject event = frame.optJSONObject(2);
                if (event == null) return;
                NappPlan.Subscription sub;
                synchronized (this) {
                    // Events for an id no longer wanted are dropped before the cost of verifying
                    // them.
                    sub = desired.get(frame.optString(1, ""));
                }
                if (sub == null) return;
                if (!NostrCrypto.verifyEvent(event)) {
                    noteForgery();
                    return;
                }
                // Called on OkHttp's thread, outside the lock.
                listener.onEvent(url, sub, event);
                break;
            case "AUTH":
                authenticate(frame.optString(1, ""));
                break;
            case "CLOSED":
                // The relay ended the subscription itself; the reason is worth keeping.
                Log.w(TAG, url + " closed " + frame.optString(1, "") + ": "
                        + frame.optString(2, ""));
                synchronized (this) {
                    // Forgotten as sent, so the next reconcile asks for it again while it is still
                    // wanted.
                    sent.remove(frame.optString(1, ""));
                }
                break;
            case "OK":
                // The relay's verdict on an event we published.
                if (!frame.optBoolean(2, false)) {
                    Log.w(TAG, url + " refused an event: " + frame.optString(3, ""));
                }
                break;
            case "NOTICE":
                // Human text from the relay.
                Log.i(TAG, url + " says: " + frame.optString(1, ""));
                break;
            default:
                break;
        }
    }

    /**
     * Note an event that could not be verified, logging only the first since
     * the last connect.
     * <p>
     * Without libsecp256k1 on the device every event fails to verify, so that
     * case is named as what it is rather than blamed on the relay.
     */
    private void noteForgery() {
        int seen;
        synchronized (this) {
            // The post-increment returns the old count, so only the first unverified event since
            // connecting is logged.
            seen = forged++;
        }
        if (seen != 0) return;
        if (!NostrCrypto.isAvailable()) {
            Log.w(TAG, "No libsecp256k1 on this device, so nothing from " + url
                    + " can be checked; dropping it all");
        } else {
            Log.w(TAG, url + " sent an event that was not signed by who it claims; dropping it");
        }
    }

    /**
     * Answer a relay's AUTH challenge with whatever the listener signs, or note
     * once that nothing here can answer. The connection is left open either way.
     */
    private void authenticate(String challenge) {
        if (challenge.isEmpty()) return;
        WebSocket s;
        List<NappPlan.Subscription> wanted;
        synchronized (this) {
            s = socket;
            // Copied under the lock, so the listener signs without holding it.
            wanted = new ArrayList<>(desired.values());
        }
        if (s == null) return;
        String event = listener.onAuthChallenge(url, challenge, wanted);
        if (event == null) {
            if (!authNoted) {
                authNoted = true;
                Log.i(TAG, url + " wants NIP-42 auth and nothing here may answer as the user");
            }
            return;
        }
        try {
            // The listener returns ready JSON, which is spliced in unparsed.
            s.send("[\"AUTH\"," + event + "]");
        } catch (RuntimeException e) {
            Log.i(TAG, "Could not answer " + url + "'s challenge");
        }
    }

    /**
     * Queue an event for this relay. False when there is no open socket or it
     * would not take the frame.
     */
    synchronized boolean publish(String eventJson) {
        WebSocket s = socket;
        if (s == null || !open) return false;
        try {
            // OkHttp returns false when the socket is closing or its outgoing buffer would
            // overflow.
            return s.send("[\"EVENT\"," + eventJson + "]");
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answering the close completes the handshake, so onClosed follows and the drop is
        // handled.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        dropped(webSocket, "closed " + code);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // A failure without a message is logged as "null".
        dropped(webSocket, String.valueOf(t.getMessage()));
    }

    private void dropped(WebSocket webSocket, String why) {
        synchronized (this) {
            // A socket already replaced is not ours to act on; doing so would fire
            // a second reconnect behind the first.
            if (webSocket != socket) return;
            socket = null;
            open = false;
            sent.clear();
            // The socket state is reset even when closed, but only an open relay retries.
            if (closed) return;
            scheduleReconnect();
        }
        Log.i(TAG, "Lost " + url + " (" + why + "); retrying");
    }
}

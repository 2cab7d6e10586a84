// Stand-in for a nostr relay (NIP-01 over a WebSocket, with NIP-42's AUTH challenge): a server on
// this machine's loopback address, on a free port chosen at start.
package pub.soapbox.tenna.stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores what clients publish and hands it to their REQs: EVENT with OK, REQ with stored matches
 * then EOSE then live matches, CLOSE, and, when {@link #challenge} is set, an AUTH challenge to
 * every client that connects. Like a relay that does not check signatures, it passes on whatever
 * it is given, so a client's own checks are what stand between it and a forgery.
 * <p>
 * A run can also act as another client in process: {@link #publish} is that client's EVENT and
 * {@link #subscribe} its REQ.
 */
public final class RelayStandIn extends WebSocketServer {

    /** Not the server itself: stop() holds that while it waits for the selector thread. */
    private final Object lock = new Object();
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<JSONObject> events = new ArrayList<>();
    /** Open REQs per socket: subscription id to its filters. */
    private final Map<WebSocket, Map<String, JSONArray>> reqs = new HashMap<>();
    private final Map<WebSocket, String> challenges = new HashMap<>();
    private final Map<BlockingQueue<JSONObject>, JSONObject> watchers = new HashMap<>();
    /** AUTH events whose challenge matched the one their socket was sent. */
    public final List<JSONObject> authEvents = new CopyOnWriteArrayList<>();
    /** Whether every new client is sent an AUTH challenge. */
    public volatile boolean challenge;

    private RelayStandIn() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
    }

    /** A relay that is listening. */
    public static RelayStandIn start(boolean challenge) throws InterruptedException {
        RelayStandIn relay = new RelayStandIn();
        relay.challenge = challenge;
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("relay did not start");
        return relay;
    }

    /** The ws:// URL clients connect to. */
    public String url() {
        return "ws://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
    }

    /** Every REQ's filters now open on any socket, by subscription id. */
    public Map<String, JSONArray> openReqs() {
        synchronized (lock) {
            Map<String, JSONArray> out = new HashMap<>();
            for (Map<String, JSONArray> subs : reqs.values()) out.putAll(subs);
            return out;
        }
    }

    /** Stores an event as a client's EVENT would and hands it to the REQs it matches. */
    public void publish(JSONObject event) {
        synchronized (lock) {
            events.add(event);
            for (Map.Entry<WebSocket, Map<String, JSONArray>> socket : reqs.entrySet()) {
                for (Map.Entry<String, JSONArray> sub : socket.getValue().entrySet()) {
                    if (matches(sub.getValue(), event)) {
                        send(socket.getKey(), new JSONArray().put("EVENT").put(sub.getKey()).put(event));
                    }
                }
            }
            for (Map.Entry<BlockingQueue<JSONObject>, JSONObject> w : watchers.entrySet()) {
                if (matches(new JSONArray().put(w.getValue()), event)) w.getKey().add(event);
            }
        }
    }

    /** A REQ from this process: the stored events the filter matches, then every live one. */
    public BlockingQueue<JSONObject> subscribe(JSONObject filter) {
        synchronized (lock) {
            BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
            for (JSONObject event : events) {
                if (matches(new JSONArray().put(filter), event)) queue.add(event);
            }
            watchers.put(queue, filter);
            return queue;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (lock) {
            reqs.put(conn, new HashMap<>());
            if (challenge) {
                String c = UUID.randomUUID().toString();
                challenges.put(conn, c);
                send(conn, new JSONArray().put("AUTH").put(c));
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            reqs.remove(conn);
            challenges.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (lock) {
            try {
                JSONArray frame = new JSONArray(message);
                switch (frame.getString(0)) {
                    case "EVENT":
                        JSONObject event = frame.getJSONObject(1);
                        publish(event);
                        send(conn, new JSONArray().put("OK").put(event.optString("id")).put(true).put(""));
                        break;
                    case "REQ":
                        String id = frame.getString(1);
                        JSONArray filters = new JSONArray();
                        for (int i = 2; i < frame.length(); i++) filters.put(frame.getJSONObject(i));
                        Map<String, JSONArray> subs = reqs.get(conn);
                        if (subs == null) return;
                        subs.put(id, filters);
                        for (JSONObject stored : events) {
                            if (matches(filters, stored)) send(conn, new JSONArray().put("EVENT").put(id).put(stored));
                        }
                        send(conn, new JSONArray().put("EOSE").put(id));
                        break;
                    case "CLOSE":
                        Map<String, JSONArray> open = reqs.get(conn);
                        if (open != null) open.remove(frame.getString(1));
                        break;
                    case "AUTH":
                        JSONObject auth = frame.getJSONObject(1);
                        boolean ok = auth.optInt("kind") == 22242 && challenges.get(conn) != null
                                && challenges.get(conn).equals(tag(auth, "challenge"));
                        if (ok) authEvents.add(auth);
                        send(conn, new JSONArray().put("OK").put(auth.optString("id")).put(ok)
                                .put(ok ? "" : "auth-required: wrong challenge"));
                        break;
                    default:
                        send(conn, new JSONArray().put("NOTICE").put("unknown message"));
                }
            } catch (JSONException e) {
                send(conn, new JSONArray().put("NOTICE").put("could not read: " + e.getMessage()));
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
    }

    private static void send(WebSocket conn, JSONArray frame) {
        if (conn.isOpen()) conn.send(frame.toString());
    }

    private static String tag(JSONObject event, String name) {
        JSONArray tags = event.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONArray t = tags.optJSONArray(i);
            if (t != null && name.equals(t.optString(0))) return t.optString(1);
        }
        return null;
    }

    /** NIP-01: the event matches any one filter, and a filter when every condition it has holds. */
    static boolean matches(JSONArray filters, JSONObject event) {
        for (int i = 0; i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            if (f != null && matchesOne(f, event)) return true;
        }
        return false;
    }

    private static boolean matchesOne(JSONObject f, JSONObject event) {
        if (f.has("ids") && !contains(f.optJSONArray("ids"), event.optString("id"))) return false;
        if (f.has("authors") && !contains(f.optJSONArray("authors"), event.optString("pubkey"))) return false;
        if (f.has("kinds") && !contains(f.optJSONArray("kinds"), String.valueOf(event.optInt("kind")))) return false;
        long at = event.optLong("created_at");
        if (f.has("since") && at < f.optLong("since")) return false;
        if (f.has("until") && at > f.optLong("until")) return false;
        for (Iterator<String> keys = f.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("#") || key.length() != 2) continue;
            boolean found = false;
            JSONArray tags = event.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length() && !found; i++) {
                JSONArray t = tags.optJSONArray(i);
                found = t != null && key.substring(1).equals(t.optString(0))
                        && contains(f.optJSONArray(key), t.optString(1));
            }
            if (!found) return false;
        }
        return true;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (value.equals(values.optString(i))) return true;
        }
        return false;
    }
}

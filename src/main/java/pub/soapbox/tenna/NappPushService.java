package pub.soapbox.tenna;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps relay subscriptions open for napps that asked to be reachable while
 * closed and for remote signing connections, and wakes the right
 * {@link NappWakeWebView} for each event. If nothing is subscribed the service
 * stops itself rather than hold a socket open for nothing.
 */
public class NappPushService extends Service {

    private static final String TAG = "NappPushService";

    static final String ACTION_SYNC = "pub.soapbox.tenna.napp.SYNC";
    static final String ACTION_DELIVER = "pub.soapbox.tenna.napp.DELIVER";
    static final String ACTION_ANSWER = "pub.soapbox.tenna.napp.ANSWER";
    static final String ACTION_ANNOUNCE = "pub.soapbox.tenna.napp.ANNOUNCE";

    private static final String EXTRA_SITE_ID = "pub.soapbox.tenna.napp.SITE_ID";
    private static final String EXTRA_KIND = "pub.soapbox.tenna.napp.KIND";
    private static final String EXTRA_DATA = "pub.soapbox.tenna.napp.DATA";
    private static final String EXTRA_REQUEST_ID = "pub.soapbox.tenna.napp.REQUEST_ID";
    private static final String EXTRA_ALLOWED = "pub.soapbox.tenna.napp.ALLOWED";
    private static final String EXTRA_REMEMBER = "pub.soapbox.tenna.napp.REMEMBER";
    private static final String EXTRA_LOCAL_PUBKEY = "pub.soapbox.tenna.napp.LOCAL_PUBKEY";

    /** How often, and how far apart, an answer is offered to the relays before giving up. */
    private static final int PUBLISH_ATTEMPTS = 12;
    private static final long PUBLISH_RETRY_MS = 500;

    /**
     * Set in onCreate and cleared in onDestroy; sync() reads it from other threads to decide
     * whether a stop request is needed at all.
     */
    private static volatile boolean running;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread runs both the deferred post-sync work and the relays' reconnect
     * timers. onDestroy shuts it down, and the relays tolerate that.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "napp-scheduler");
        t.setDaemon(true);
        return t;
    });

    /**
     * A field of the service, so every plan rebuilt in onStartCommand is handed the same map for
     * as long as the service lives.
     */
    private final Map<String, AtomicLong> sinces = new HashMap<>();

    /** Bounds the ids remembered across reconnects. */
    private static final int SEEN_EVENTS = 4000;
    /**
     * Access order is false, so eviction drops the oldest inserted key once there are more than
     * 4000. Relay threads call onEvent concurrently, so every use locks the map.
     */
    private final Map<String, Boolean> seenEvents = new LinkedHashMap<String, Boolean>(256, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > SEEN_EVENTS;
        }
    };

    private OkHttpClient client;
    private NappRelayPool pool;
    private final Map<String, NappWakeWebView> wakers = new HashMap<>();
    private boolean subscribed;

    /** Bring the service in line with whatever is subscribed right now. */
    static void sync(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Runs if either napp subscriptions or bunker connections exist. Otherwise a stop is sent
        // only when the service is running.
        boolean any = !NappSubscriptions.all(app).isEmpty()
                || BunkerConnections.any(app);
        Intent intent = new Intent(app, NappPushService.class).setAction(ACTION_SYNC);
        if (any) {
            try {
                ContextCompat.startForegroundService(app, intent);
            } catch (RuntimeException e) {
                // Background start limits can refuse this.
                Log.w(TAG, "Could not start the push service", e);
            }
        } else if (running) {
            app.stopService(intent);
        }
    }

    static boolean isRunning() {
        return running;
    }

    /**
     * Hand a notification event to the service to deliver to a napp whose page
     * may not be alive. What the napp stored for the notification is looked up
     * by its tag.
     */
    static void dispatchNotificationEvent(Context ctx, String siteId, String kind,
                                          String tag, String action, String reply) {
        Context app = ctx.getApplicationContext();
        NappNotificationStore.Entry entry = NappNotificationStore.get(app, siteId, tag);
        // With no stored entry for the tag, there is nothing to hand the napp and the event is
        // dropped.
        if (entry == null) return;
        // A click counts as the user interacting with the napp.
        if ("notificationclick".equals(kind)) NappNotifications.interacted(siteId);
        String data;
        try {
            org.json.JSONObject d = new org.json.JSONObject();
            d.put("key", entry.key);
            d.put("tag", entry.tag);
            d.put("title", entry.title);
            d.put("options", new org.json.JSONObject(entry.options));
            // The "action" key is always present, as an empty string when there was no action.
            d.put("action", action == null ? "" : action);
            if (reply != null) d.put("reply", reply);
            data = d.toString();
        } catch (org.json.JSONException e) {
            return;
        }
        // Started as a foreground service because onStartCommand always calls startForeground,
        // whatever the action.
        Intent intent = new Intent(app, NappPushService.class)
                .setAction(ACTION_DELIVER)
                .putExtra(EXTRA_SITE_ID, siteId)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_DATA, data);
        try {
            ContextCompat.startForegroundService(app, intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not deliver a notification event", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // A read timeout of 0 disables it, so a quiet subscription is not cut off. The 30 s ping
        // is what notices a dead socket.
        client = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build();
        pool = new NappRelayPool(client, scheduler, new NappRelay.Listener() {
            @Override
            public void onEvent(String relayUrl, NappPlan.Subscription subscription, JSONObject event) {
                NappPushService.this.onEvent(relayUrl, subscription, event);
            }

            @Override
            public String onAuthChallenge(String relayUrl, String challenge,
                                          List<NappPlan.Subscription> wanted) {
                return NappPushService.this.onAuthChallenge(relayUrl, challenge, wanted);
            }
        });
        watchNetwork();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The plan is rebuilt from stored state on every start command, whichever action brought
        // it here.
        NappPlan plan = NappPlan.build(NappSubscriptions.all(this),
                BunkerConnections.all(this), sinces);
        int fgType = Build.VERSION.SDK_INT >= 34
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        // Runs first on every start, even one that stops right after. A service started with
        // startForegroundService must call startForeground promptly.
        ServiceCompat.startForeground(this, NappNotifications.SERVICE_NOTIFICATION_ID,
                NappNotifications.serviceNotification(this, plan.siteIds.size(), plan.connectionCount), fgType);
        // Recorded before any action is handled, because onWakerIdle reads it later to decide
        // whether to stop.
        subscribed = !plan.byRelay.isEmpty();
        // What has to happen once the sockets are up: answering a request needs a
        // live relay. Deferred until the pool has the plan.
        Runnable afterSync = null;
        if (intent != null && ACTION_ANSWER.equals(intent.getAction())) {
            // resolveBunker stages the answer before starting the service. A start with nothing
            // staged, or with a null intent, answers nothing.
            NappBunker.Staged staged = NappBunker.unstage(intent.getStringExtra(EXTRA_REQUEST_ID));
            if (staged != null) {
                afterSync = () -> NappBunker.resolve(this, this::publish,
                        staged.request, staged.allowed, staged.remember, staged.outcome);
            }
        }
        // A new connection is announced to the remote app, looked up by its local key.
        if (intent != null && ACTION_ANNOUNCE.equals(intent.getAction())) {
            String local = intent.getStringExtra(EXTRA_LOCAL_PUBKEY);
            BunkerConnections.Connection connection =
                    local == null ? null : BunkerConnections.byLocalPubkey(this, local);
            if (connection != null) {
                afterSync = () -> announce(connection);
            }
        }
        // Delivery needs no relay, so it happens now rather than after the sync.
        if (intent != null && ACTION_DELIVER.equals(intent.getAction())) {
            String siteId = intent.getStringExtra(EXTRA_SITE_ID);
            String kind = intent.getStringExtra(EXTRA_KIND);
            String data = intent.getStringExtra(EXTRA_DATA);
            if (siteId != null && kind != null && data != null) deliver(siteId, kind, data);
        }
        if (!subscribed) {
            // Deferred work still runs with no subscriptions. It runs on the scheduler so
            // publish's retry sleeps never block the main thread.
            if (afterSync != null) scheduler.execute(afterSync);
            // Stopping rather than idling: a listener with nothing to listen for
            // is a socket held open for no reason.
            if (wakers.isEmpty()) {
                Log.i(TAG, "Nothing to listen for; stopping");
                stopSelf();
            }
            // Not sticky, so the system does not restart a service that has nothing to do.
            // START_STICKY below restarts with a null intent, which only reapplies the plan.
            return START_NOT_STICKY;
        }
        Log.i(TAG, "Listening on " + plan.byRelay.size() + " relays for "
                + plan.siteIds.size() + " sites and " + plan.connectionCount + " connections");
        // The plan is applied before the deferred work is queued, so an answer's publish finds
        // relays already asked to connect.
        pool.apply(plan);
        if (afterSync != null) scheduler.execute(afterSync);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so deliveries posted to the main thread after this return at once.
        running = false;
        unwatchNetwork();
        if (pool != null) pool.close();
        // Interrupts a publish sleeping on this thread and drops pending reconnects. Relays
        // scheduling after this have the refusal caught.
        scheduler.shutdownNow();
        for (NappWakeWebView waker : wakers.values()) waker.destroy();
        wakers.clear();
        if (client != null) {
            // This service owns the client, so its dispatcher threads and pooled connections are
            // released here.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A verified event arrived on a subscription this service opened. Remote
     * signing requests go to the bunker; everything else is handed to the napp
     * that subscribed.
     */
    private void onEvent(String relayUrl, NappPlan.Subscription subscription, JSONObject event) {
        // An event with no id gets an empty string and is dropped. A missing created_at counts as
        // 0, which never moves the high-water mark.
        String id = event.optString("id", "");
        long createdAt = event.optLong("created_at", 0);
        if (id.isEmpty()) return;
        // The same request heard again, from another relay or after a reconnect,
        // is not answered twice.
        if (subscription.isBunker()) {
            // Keyed by the bunker's pubkey. Bunker events never advance a subscription's since.
            String eventKey = subscription.bunkerPubkey + ":" + id;
            synchronized (seenEvents) {
                if (seenEvents.containsKey(eventKey)) return;
                seenEvents.put(eventKey, Boolean.TRUE);
            }
            NappBunker.receive(this, this::publish, subscription.bunkerPubkey, event);
            return;
        }
        // Keyed by site as well as id, so one event can reach every site that asked for it.
        String eventKey = NsiteSites.key(subscription.siteId) + ":" + id;
        synchronized (seenEvents) {
            if (seenEvents.containsKey(eventKey)) return;
            seenEvents.put(eventKey, Boolean.TRUE);
        }
        // The high-water mark is for the next connection to skip what this one
        // heard, so it only ever moves forward: a relay can hand back events out
        // of order, and an out-of-order one must not drag it backwards.
        subscription.since.accumulateAndGet(createdAt, Math::max);
        NappSubscriptions.markSeen(this, subscription.siteId, subscription.index, createdAt);
        String data;
        try {
            JSONObject payload = new JSONObject();
            payload.put("$type", "napp.push.payload");
            payload.put("event_id", id);
            payload.put("event", event);
            payload.put("relays", new JSONArray().put(relayUrl));
            data = payload.toString();
        } catch (JSONException e) {
            return;
        }
        // Posted because wakers are WebViews and live on the main thread. This callback runs on a
        // relay thread.
        main.post(() -> deliver(subscription.siteId, "push", data));
    }

    /**
     * Get a signed answer to whoever asked, retrying briefly while no relay is
     * open to take it.
     */
    private void publish(String eventJson, List<String> relays) {
        // At worst 12 attempts 500 ms apart, about 6 s, blocking the calling thread. A single
        // relay taking the event counts as sent.
        if (pool == null) return;
        for (int attempt = 0; attempt < PUBLISH_ATTEMPTS; attempt++) {
            if (pool.publish(eventJson, relays) > 0) return;
            try {
                Thread.sleep(PUBLISH_RETRY_MS);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible and gives up. shutdownNow in onDestroy interrupts
                // the scheduler this way.
                Thread.currentThread().interrupt();
                return;
            }
        }
        Log.w(TAG, "Nowhere open to send an answer; the client will time out");
    }

    /** Tell the remote app a connection was made for that it is connected. */
    private void announce(BunkerConnections.Connection connection) {
        String greeting = NappBunker.connectResponse(connection);
        // With no greeting, nothing is published.
        if (greeting == null) return;
        // To the connection's own relays.
        publish(greeting, connection.relays);
        Log.i(TAG, "Told a remote app it is connected");
    }

    /**
     * Answer a relay's authentication challenge with the key of the first
     * bunker connection among the subscriptions that has one. Returns null when
     * no such key is found or signing fails.
     */
    private String onAuthChallenge(String relayUrl, String challenge,
                                   List<NappPlan.Subscription> wanted) {
        for (NappPlan.Subscription sub : wanted) {
            if (!sub.isBunker()) continue;
            // A subscription's bunkerPubkey is the connection's local key.
            BunkerConnections.Connection connection = BunkerConnections.byLocalPubkey(this, sub.bunkerPubkey);
            if (connection == null) continue;
            byte[] key = connection.key();
            if (key == null) continue;
            try {
                JSONArray tags = new JSONArray()
                        .put(new JSONArray().put("relay").put(relayUrl))
                        .put(new JSONArray().put("challenge").put(challenge));
                // Kind 22242 is the NIP-42 auth event: empty content, tagged with the relay and
                // challenge, created_at in seconds. A signing failure returns null rather than
                // trying later subscriptions.
                return NostrCrypto.finalizeEvent(
                        22242, "", tags,
                        System.currentTimeMillis() / 1000, key).toString();
            } catch (Exception e) {
                Log.i(TAG, "Could not answer a relay's challenge");
                return null;
            }
        }
        return null;
    }

    /**
     * The user answered the prompt: pass it to the service, which keeps
     * listening after the activity has finished.
     */
    static void resolveBunker(Context ctx, NappBunker.Pending pending, boolean allowed,
                              boolean remember, TennaSigning.Outcome outcome) {
        Context app = ctx.getApplicationContext();
        Intent intent = new Intent(app, NappPushService.class)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_REQUEST_ID, pending.requestId)
                .putExtra(EXTRA_ALLOWED, allowed)
                .putExtra(EXTRA_REMEMBER, remember);
        // Staged before the start, so onStartCommand can unstage it by request id. Only the
        // request id extra is read there.
        NappBunker.stage(pending, allowed, remember, outcome);
        try {
            ContextCompat.startForegroundService(app, intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not start the service to answer a remote request", e);
        }
    }

    /** Greet the remote app a new connection was just made for, through the service. */
    static void announceConnection(Context ctx, String localPubkey) {
        Context app = ctx.getApplicationContext();
        Intent intent = new Intent(app, NappPushService.class)
                .setAction(ACTION_ANNOUNCE)
                .putExtra(EXTRA_LOCAL_PUBKEY, localPubkey);
        try {
            ContextCompat.startForegroundService(app, intent);
        } catch (RuntimeException e) {
            // Greeting a remote app is best effort; never worth a crash.
            Log.w(TAG, "Could not start the service for a new connection", e);
        }
    }

    /**
     * Deliver an event to a napp whose page may be dead. One waker per napp,
     * held until it reports itself idle.
     */
    private void deliver(String siteId, String kind, String data) {
        // After onDestroy, deliveries are ignored rather than creating wakers on a dead service.
        if (!running) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> deliver(siteId, kind, data));
            return;
        }
        NappWakeWebView waker = wakers.get(siteId);
        if (waker == null) {
            // One waker per site id. Later events for that site reuse it until it reports idle.
            waker = new NappWakeWebView(this, siteId, w -> onWakerIdle(w));
            wakers.put(siteId, waker);
        }
        waker.deliver(kind, data, () -> {});
    }

    private void onWakerIdle(NappWakeWebView waker) {
        NappWakeWebView held = wakers.remove(waker.siteId());
        if (held == waker) waker.destroy();
        // This is the other half of the stop in onStartCommand. The last idle waker ends a service
        // that has no subscriptions.
        if (!subscribed && wakers.isEmpty()) stopSelf();
    }

    private ConnectivityManager.NetworkCallback networkCallback;

    private void watchNetwork() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // A new default network reconnects every relay at once instead of waiting out its
                // backoff.
                if (pool != null) pool.reconnectAll();
            }
        };
        try {
            connectivity.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            // Left null on failure, so unwatchNetwork has nothing to unregister.
            networkCallback = null;
        }
    }

    private void unwatchNetwork() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null && networkCallback != null) {
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                // Already gone.
            }
        }
        networkCallback = null;
    }
}

package pub.soapbox.tenna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;

/**
 * The pool of relay clients: one open connection per URL, however many
 * subscriptions ask for it, closed when nothing asks any more.
 */
final class NappRelayPool {

    /**
     * Relays built by this pool all share this client, scheduler and listener.
     */
    private final OkHttpClient client;
    private final ScheduledExecutorService scheduler;
    private final NappRelay.Listener listener;

    private final Map<String, NappRelay> relays = new HashMap<>();

    NappRelayPool(OkHttpClient client, ScheduledExecutorService scheduler, NappRelay.Listener listener) {
        this.client = client;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    /** Open, retarget and close relays according to the plan. */
    synchronized void apply(NappPlan plan) {
        // Collect first, then remove: removing from the map while iterating its key set would
        // throw ConcurrentModificationException.
        List<String> gone = new ArrayList<>();
        for (String url : relays.keySet()) {
            if (!plan.byRelay.containsKey(url)) gone.add(url);
        }
        for (String url : gone) {
            NappRelay relay = relays.remove(url);
            if (relay != null) relay.close();
        }
        for (Map.Entry<String, List<NappPlan.Subscription>> entry : plan.byRelay.entrySet()) {
            NappRelay relay = relays.get(entry.getKey());
            // A URL that is already open keeps its connection; only its subscriptions are
            // replaced.
            if (relay == null) {
                relay = new NappRelay(client, entry.getKey(), listener, scheduler);
                relays.put(entry.getKey(), relay);
            }
            relay.setSubscriptions(entry.getValue());
        }
    }

    /**
     * Sends one event to every named relay this pool holds right now and
     * counts the accepts. URLs without an open connection are skipped.
     */
    synchronized int publish(String eventJson, List<String> urls) {
        int accepted = 0;
        for (String url : urls) {
            NappRelay relay = relays.get(url);
            // A URL this pool does not hold adds nothing, so an empty list gives 0.
            if (relay != null && relay.publish(eventJson)) accepted++;
        }
        return accepted;
    }

    /** Asks every relay to reconnect now. */
    synchronized void reconnectAll() {
        for (NappRelay relay : relays.values()) relay.reconnectNow();
    }

    synchronized void close() {
        for (NappRelay relay : relays.values()) relay.close();
        relays.clear();
    }
}

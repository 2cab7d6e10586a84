package pub.soapbox.tenna;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the push service should be listening for: every site subscription and every remote
 * signing connection, grouped by the relay that is asked.
 */
final class NappPlan {

    /** One REQ on one relay. */
    static final class Subscription {
        /** The REQ subscription id, the same for the same ask across rebuilds. */
        final String id;
        final JSONArray filters;
        /** The high-water mark, shared through the service's map of sinces. */
        final AtomicLong since;
        /** Set for a site subscription, with the subscription's index. */
        final String siteId;
        final int index;
        /** Set for a connection's subscription: the connection's local key. */
        final String bunkerPubkey;

        Subscription(String id, JSONArray filters, AtomicLong since, String siteId, int index,
                     String bunkerPubkey) {
            this.id = id;
            this.filters = filters;
            this.since = since;
            this.siteId = siteId;
            this.index = index;
            this.bunkerPubkey = bunkerPubkey;
        }

        boolean isBunker() {
            return bunkerPubkey != null;
        }
    }

    /** The sites listened for. */
    final Set<String> siteIds = new LinkedHashSet<>();
    int connectionCount;
    final Map<String, List<Subscription>> byRelay = new LinkedHashMap<>();

    private NappPlan() {
    }

    static NappPlan build(List<NappSubscriptions.Record> records,
                          List<BunkerConnections.Connection> connections,
                          Map<String, AtomicLong> sinces) {
        NappPlan plan = new NappPlan();
        for (NappSubscriptions.Record record : records) {
            for (int i = 0; i < record.subscriptions.length(); i++) {
                JSONObject declared = record.subscriptions.optJSONObject(i);
                JSONArray filters = declared == null ? null : declared.optJSONArray("filters");
                JSONArray relays = declared == null ? null : declared.optJSONArray("relays");
                if (filters == null || relays == null) continue;
                // The id changes only when the site's ask does, and a new ask starts from its own
                // mark.
                String id = "napp-" + digest(record.siteId + "\n" + i + "\n" + filters);
                final long seenAt = record.seenAt(i);
                AtomicLong since = sinces.computeIfAbsent(id, k -> new AtomicLong(seenAt));
                Subscription subscription = new Subscription(id, filters, since, record.siteId, i, null);
                for (int j = 0; j < relays.length(); j++) {
                    plan.add(relays.optString(j), subscription);
                }
                plan.siteIds.add(record.siteId);
            }
        }
        for (BunkerConnections.Connection connection : connections) {
            String id = "bunker-" + connection.localPubkey.substring(0, 16);
            JSONArray filters;
            try {
                filters = new JSONArray().put(new JSONObject()
                        .put("kinds", new JSONArray().put(NappBunker.KIND))
                        .put("#p", new JSONArray().put(connection.localPubkey)));
            } catch (JSONException e) {
                continue;
            }
            // Requests older than this service's first listen are not fetched, so a restart does
            // not answer old ones again.
            AtomicLong since = sinces.computeIfAbsent(id,
                    k -> new AtomicLong(System.currentTimeMillis() / 1000));
            Subscription subscription = new Subscription(id, filters, since, null, -1,
                    connection.localPubkey);
            for (String relay : connection.relays) plan.add(relay, subscription);
            plan.connectionCount++;
        }
        return plan;
    }

    private void add(String relay, Subscription subscription) {
        if (relay.isEmpty()) return;
        List<Subscription> list = byRelay.get(relay);
        if (list == null) {
            list = new ArrayList<>();
            byRelay.put(relay, list);
        }
        list.add(subscription);
    }

    /** The first 16 hex characters of the SHA-256 of the text. */
    private static String digest(String text) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return NostrCrypto.bytesToHex(sha.digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

package pub.soapbox.tenna;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Limits how many requests a caller may make within a sliding window. Callers without a name get a
 * smaller budget than named ones.
 *
 * <p>Process-local and in-memory.</p>
 */
final class SignerRateLimiter {
    private static final int BUDGET_ANONYMOUS = 3;
    private static final int BUDGET_NAMED = 5;
    private static final long WINDOW_MS = 30_000L;

    /**
     * Maps user plus work key to timestamps, oldest first. It is only touched from the
     * synchronized allow.
     */
    private static final Map<String, Deque<Long>> seen = new HashMap<>();

    private SignerRateLimiter() {
    }

    /**
     * @param caller      the caller's name; null or empty counts as anonymous
     * @param workKey     the key the request is counted under
     * @return true when the request fits the budget and has been counted
     */
    static synchronized boolean allow(String caller, String workKey) {
        boolean anonymous = caller == null || caller.isEmpty();
        // All anonymous callers share the empty prefix, so they share one budget per work key.
        String key = (anonymous ? "" : caller) + "\0" + workKey;
        long now = System.currentTimeMillis();

        Deque<Long> window = seen.get(key);
        if (window == null) {
            window = new ArrayDeque<>();
            seen.put(key, window);
        }
        // An entry exactly 30000 ms old still counts; only older ones fall out.
        while (!window.isEmpty() && now - window.peekFirst() > WINDOW_MS) {
            window.pollFirst();
        }
        // A refused request is not recorded, so refusals do not push the window forward.
        if (window.size() >= (anonymous ? BUDGET_ANONYMOUS : BUDGET_NAMED)) {
            return false;
        }
        window.addLast(now);
        sweep(now);
        return true;
    }

    /** Bounds the map: without this every key ever seen is kept for the life of the process. */
    private static void sweep(long now) {
        // Below 64 keys nothing is swept. Above it, keys whose newest entry is past the window are
        // dropped.
        if (seen.size() < 64) {
            return;
        }
        seen.entrySet().removeIf(entry -> {
            Deque<Long> window = entry.getValue();
            return window.isEmpty() || now - window.peekLast() > WINDOW_MS;
        });
    }
}

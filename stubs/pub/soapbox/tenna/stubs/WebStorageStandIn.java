// Stand-in for the WebView provider's web storage (android.webkit.WebStorage): the bytes each
// origin keeps, as a Robolectric shadow that a test names in its @Config(shadows = ...).
package pub.soapbox.tenna.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps what pages stored, by origin: {@link #store} is a page writing, and the app's calls read
 * and delete it as the provider would.
 */
@Implements(WebStorage.class)
public class WebStorageStandIn {

    private static final Map<String, Long> STORED = new ConcurrentHashMap<>();
    private static WebStorage instance;

    /** A page at {@code origin} stores {@code bytes} more. */
    public static void store(String origin, long bytes) {
        STORED.merge(origin, bytes, Long::sum);
    }

    @Implementation
    protected static synchronized WebStorage getInstance() {
        if (instance == null) instance = new WebStorage();
        return instance;
    }

    @Implementation
    protected void getUsageForOrigin(String origin, ValueCallback<Long> callback) {
        callback.onReceiveValue(STORED.getOrDefault(origin, 0L));
    }

    @Implementation
    protected void deleteOrigin(String origin) {
        STORED.remove(origin);
    }

    @Resetter
    public static void reset() {
        STORED.clear();
    }
}

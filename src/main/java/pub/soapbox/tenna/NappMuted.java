package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Which napp sites have been muted, kept as a set of site ids in its own preferences file.
 */
final class NappMuted {

    private static final String PREFS = "napp-muted";
    private static final String KEY_SITES = "siteIds";

    private NappMuted() {
        // not instantiable
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether a site is muted. */
    static boolean isMuted(Context context, String siteId) {
        // No stored set means nothing is muted.
        Set<String> sites = prefs(context).getStringSet(KEY_SITES, null);
        return sites != null && sites.contains(siteId);
    }

    /** Mute or unmute a site; nothing is written when the state does not change. */
    static synchronized void set(Context context, String siteId, boolean muted) {
        // synchronized makes this read-modify-write atomic within the process, so concurrent mutes
        // do not drop each other.
        Set<String> stored = prefs(context).getStringSet(KEY_SITES, null);
        Set<String> sites = stored == null ? new HashSet<>() : new HashSet<>(stored);
        // add or remove returns false when the state already matches, and nothing is written.
        if (muted ? !sites.add(siteId) : !sites.remove(siteId)) return;
        // The set is replaced rather than edited: what getStringSet returned is not a set to mutate.
        prefs(context).edit().putStringSet(KEY_SITES, sites).apply();
    }

    /** Forget a site's mute. */
    static void forget(Context context, String siteId) {
        set(context, siteId, false);
    }
}

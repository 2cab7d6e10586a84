package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Which sites are on the front end's wall, kept as a set of site ids in its own preferences file.
 */
final class NsiteWall {

  private static final String PREFS = "nsite-wall";
  private static final String KEY_SITES = "siteIds";

  private NsiteWall() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Whether a site is on the wall. */
  static boolean has(Context context, String siteId) {
    Set<String> sites = prefs(context).getStringSet(KEY_SITES, null);
    return sites != null && sites.contains(siteId);
  }

  /** Replaces the wall with {@code siteIds}. */
  static synchronized void replace(Context context, Set<String> siteIds) {
    prefs(context).edit().putStringSet(KEY_SITES, new HashSet<>(siteIds)).apply();
  }
}

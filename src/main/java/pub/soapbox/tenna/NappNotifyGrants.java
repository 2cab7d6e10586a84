package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

// Sites allowed to notify: those granted explicitly, or with stored subscriptions.
final class NappNotifyGrants {
    private static final String PREFS = "napp-notify-grants";
    private static final String KEY_SITES = "siteIds";

    private NappNotifyGrants() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean allowed(Context context, String site) {
        // A null default means a site is treated as not granted explicitly until set() has run.
        Set<String> granted = prefs(context).getStringSet(KEY_SITES, null);
        if (granted != null && granted.contains(site)) return true;
        // A site with at least one stored subscription is allowed as well.
        NappSubscriptions.Record record = NappSubscriptions.get(context, site);
        return record != null && record.subscriptions.length() > 0;
    }

    static void set(Context context, Set<String> sites) {
        // Replaces the whole granted set; sites left out lose their explicit grant.
        prefs(context).edit().putStringSet(KEY_SITES, new HashSet<>(sites)).apply();
    }
}

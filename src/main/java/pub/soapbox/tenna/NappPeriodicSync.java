package pub.soapbox.tenna;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The periodic sync tags sites register, kept per site in their own preferences file as
 * {tag: {"every": interval ms, "at": last fired ms}}, and the alarm that hands each due tag to
 * its site's worker as a "periodicsync" event through {@link NappPushService}.
 */
public class NappPeriodicSync extends BroadcastReceiver {

    private static final String TAG = "NappPeriodicSync";
    private static final String PREFS = "napp-periodic-sync";

    /** Most tags one site may hold. */
    static final int MAX_TAGS = 10;
    /** The shortest interval a tag fires at, whatever the site asks; JobScheduler's own floor. */
    private static final long MIN_INTERVAL_MS = 15 * 60_000L;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject read(Context context, String siteId) {
        try {
            return new JSONObject(prefs(context).getString(siteId, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** What a site has registered: each tag with its interval in ms. */
    static synchronized Map<String, Long> get(Context context, String siteId) {
        Map<String, Long> registered = new LinkedHashMap<>();
        JSONObject stored = read(context, siteId);
        for (Iterator<String> tags = stored.keys(); tags.hasNext(); ) {
            String tag = tags.next();
            registered.put(tag, stored.optJSONObject(tag).optLong("every"));
        }
        return registered;
    }

    static List<String> tags(Context context, String siteId) {
        return new ArrayList<>(get(context, siteId).keySet());
    }

    /** Registers a tag, or changes the interval of one already registered. */
    static synchronized void register(Context context, String siteId, String tag, long minInterval) {
        JSONObject stored = read(context, siteId);
        JSONObject entry = stored.optJSONObject(tag);
        if (entry == null && stored.length() >= MAX_TAGS) {
            throw new IllegalStateException("At most " + MAX_TAGS + " periodic sync tags");
        }
        try {
            // A new tag first fires one interval from now; a registered one keeps its last firing.
            if (entry == null) entry = new JSONObject().put("at", System.currentTimeMillis());
            stored.put(tag, entry.put("every", Math.max(MIN_INTERVAL_MS, minInterval)));
        } catch (JSONException impossible) {
            return;
        }
        write(context, siteId, stored);
    }

    static synchronized void unregister(Context context, String siteId, String tag) {
        JSONObject stored = read(context, siteId);
        stored.remove(tag);
        write(context, siteId, stored);
    }

    /** Drops every tag of a site. */
    static synchronized void forget(Context context, String siteId) {
        write(context, siteId, new JSONObject());
    }

    private static void write(Context context, String siteId, JSONObject stored) {
        SharedPreferences.Editor edit = prefs(context).edit();
        (stored.length() == 0 ? edit.remove(siteId) : edit.putString(siteId, stored.toString())).apply();
        schedule(context);
    }

    /** The alarm went off: hand every due tag to its site's worker, then set the next alarm. */
    @Override
    public void onReceive(Context context, Intent intent) {
        fire(context);
    }

    private static synchronized void fire(Context context) {
        long now = System.currentTimeMillis();
        for (String siteId : prefs(context).getAll().keySet()) {
            JSONObject stored = read(context, siteId);
            for (Iterator<String> tags = stored.keys(); tags.hasNext(); ) {
                String tag = tags.next();
                JSONObject entry = stored.optJSONObject(tag);
                // Not yet an interval since it last fired (or was registered).
                if (now - entry.optLong("at") < entry.optLong("every")) continue;
                try {
                    entry.put("at", now);
                    deliver(context, siteId, new JSONObject().put("tag", tag).toString());
                } catch (JSONException impossible) {
                    // A string key and value always go in.
                }
            }
            prefs(context).edit().putString(siteId, stored.toString()).apply();
        }
        schedule(context);
    }

    /** Goes the way notification events go: NappPushService's ACTION_DELIVER to the site's waker. */
    private static void deliver(Context context, String siteId, String data) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, NappPushService.class)
                .setAction(NappPushService.ACTION_DELIVER)
                .putExtra("pub.soapbox.tenna.napp.SITE_ID", siteId)
                .putExtra("pub.soapbox.tenna.napp.KIND", "periodicsync")
                .putExtra("pub.soapbox.tenna.napp.DATA", data);
        try {
            ContextCompat.startForegroundService(app, intent);
        } catch (RuntimeException e) {
            // Background start limits can refuse this; the tag fires again an interval later.
            Log.w(TAG, "Could not deliver a periodic sync for " + siteId, e);
        }
    }

    /** Sets the alarm for the earliest tag due, or cancels it when no site has a tag. */
    private static void schedule(Context context) {
        long next = Long.MAX_VALUE;
        for (String siteId : prefs(context).getAll().keySet()) {
            JSONObject stored = read(context, siteId);
            for (Iterator<String> tags = stored.keys(); tags.hasNext(); ) {
                JSONObject entry = stored.optJSONObject(tags.next());
                next = Math.min(next, entry.optLong("at") + entry.optLong("every"));
            }
        }
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NappPeriodicSync.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A non-waking alarm: a sync may wait until the device is next awake, never come early.
        if (next == Long.MAX_VALUE) alarms.cancel(alarm);
        else alarms.set(AlarmManager.RTC, next, alarm);
    }
}

/*
 * Lets the webapp manage, per site, notification subscriptions, shown notifications, mute state,
 * periodic sync tags and notify grants, and ask for the notification permission, by delegating to
 * static helper classes. Each bridge method reads its arguments from the call, rejects when a
 * required one is missing, and resolves with a JSObject in which most lists travel as serialized
 * JSON strings. Methods that change subscriptions or mute state end by calling
 * NappPushService.sync so the running service picks up the new state. load starts forwarding
 * per-site change callbacks to page listeners, and handleOnDestroy stops it.
 */
package pub.soapbox.tenna;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge the webapp manages a site's notifications, mute state and periodic sync through.
 *
 * The JSON crosses the bridge as strings.
 */
@CapacitorPlugin(
    name = "NappPush",
    permissions = { @Permission(alias = NappPushPlugin.NOTIFICATIONS, strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class NappPushPlugin extends Plugin {

    // The same alias names the permission in the annotation and is passed to getPermissionState
    // and requestPermissionForAlias, so all three must agree for the POST_NOTIFICATIONS request to
    // resolve.
    static final String NOTIFICATIONS = "notifications";

    // Event name page listeners subscribe to; its payload carries only the siteId whose
    // notifications changed.
    private static final String CHANGED_EVENT = "nappNotificationsChanged";

    // Kept so the exact instance given to watch can later be given to unwatch; a fresh lambda
    // would be a different object.
    private NappNotifications.OnChanged watcher;

    @Override
    public void load() {
        // Receives the siteId of the changed site and re-emits it to the page as a
        // nappNotificationsChanged event.
        watcher = siteId -> {
            JSObject data = new JSObject();
            data.put("siteId", siteId);
            notifyListeners(CHANGED_EVENT, data);
        };
        NappNotifications.watch(watcher);
    }

    @Override
    protected void handleOnDestroy() {
        // Guards against destroy running when load never did or after cleanup already ran.
        if (watcher != null) {
            NappNotifications.unwatch(watcher);
            watcher = null;
        }
        super.handleOnDestroy();
    }

    // Rejects an empty label as well as a missing one; subscriptions arrives as a JSON array
    // string and is normalized before anything is stored.
    @PluginMethod
    public void set(PluginCall call) {
        String siteId = call.getString("siteId");
        String label = call.getString("label");
        String subscriptions = call.getString("subscriptions");
        if (siteId == null || label == null || label.isEmpty() || subscriptions == null) {
            call.reject("siteId, label and subscriptions are required");
            return;
        }

        JSONArray list;
        try {
            // normalize may throw IllegalArgumentException, whose message is passed to the page
            // unchanged as the rejection text.
            list = NappSubscriptions.normalize(new JSONArray(subscriptions));
        } catch (JSONException e) {
            call.reject("subscriptions must be a JSON array");
            return;
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage());
            return;
        }
        // Only a non-empty list needs a stored site record, because the site's worker is served
        // from that manifest; an empty list is accepted for unknown sites, so clearing always gets
        // through.
        if (list.length() > 0 && NsiteSites.load(getContext(), siteId) == null) {
            call.reject("The site has no stored manifest to serve its worker from");
            return;
        }

        try {
            // Stored before cancelling and syncing so both see the new list; on a storage failure
            // nothing else runs.
            NappSubscriptions.set(getContext(), siteId, label, list);
        } catch (IOException e) {
            call.reject("Could not store the subscriptions", e);
            return;
        }
        if (list.length() == 0) {
            // No subscriptions left: take down what the site still has up.
            NappNotifications.cancelAll(getContext(), siteId);
        }
        // Runs after every successful store, empty list or not, so the service can start or stop
        // work for the site.
        NappPushService.sync(getContext());

        JSObject result = new JSObject();
        // Returns the normalized list rather than the input, so the page sees what was actually
        // stored.
        result.put("subscriptions", list.toString());
        call.resolve(result);
    }

    @PluginMethod
    public void get(PluginCall call) {
        String siteId = call.getString("siteId");
        if (siteId == null) {
            call.reject("siteId is required");
            return;
        }
        // A site with no record answers an empty array instead of a rejection.
        NappSubscriptions.Record record = NappSubscriptions.get(getContext(), siteId);
        JSObject result = new JSObject();
        result.put("subscriptions", record == null ? "[]" : record.subscriptions.toString());
        call.resolve(result);
    }

    /**
     * Show a notification for a site, recording the site first if the device has no record of it.
     */
    @PluginMethod
    public void show(PluginCall call) {
        String siteId = call.getString("siteId");
        String payload = call.getString("payload");
        if (siteId == null || payload == null) {
            call.reject("siteId and payload are required");
            return;
        }
        final JSONObject message;
        try {
            message = new JSONObject(payload);
        } catch (JSONException e) {
            call.reject("payload must be a JSON object");
            return;
        }

        // The "event" argument is stored as the site's manifest; without a label and manifest an
        // unknown site cannot be recorded and the call is rejected.
        if (NsiteSites.load(getContext(), siteId) == null) {
            // No record yet: record the site from what the page passes along.
            String label = call.getString("label");
            String manifest = call.getString("event");
            if (label == null || label.isEmpty() || manifest == null) {
                call.reject("The site has no record to show a notification against");
                return;
            }
            try {
                NsiteSites.save(getContext(), siteId, label, manifest, null, null, null);
            } catch (IOException e) {
                call.reject("Could not record the site", e);
                return;
            }
        }

        JSObject result = new JSObject();
        // The call resolves whichever value show returns; the page reads shown to learn the
        // outcome.
        result.put("shown", NappNotifications.show(getContext(), siteId, message));
        call.resolve(result);
    }

    /**
     * The notifications stored for a site, optionally only those with the given tag.
     */
    @PluginMethod
    public void list(PluginCall call) {
        String siteId = call.getString("siteId");
        if (siteId == null) {
            call.reject("siteId is required");
            return;
        }
        String tag = call.getString("tag");
        JSONArray shown = new JSONArray();
        for (NappNotificationStore.Entry entry : NappNotificationStore.list(getContext(), siteId)) {
            // A null tag means no filter; with a tag given, entries whose tag is null never match
            // because equals(null) is false.
            if (tag != null && !tag.equals(entry.tag)) continue;
            try {
                JSONObject each = new JSONObject();
                // org.json drops a key whose value is null, so an entry without a tag comes out
                // with no "tag" field.
                each.put("key", entry.key);
                each.put("tag", entry.tag);
                each.put("title", entry.title);
                // Options are stored as a string and parsed back into an object here; a parse
                // failure skips only that entry.
                each.put("options", new JSONObject(entry.options));
                shown.put(each);
            } catch (JSONException e) {
                // Skip an entry whose stored options don't parse.
            }
        }
        JSObject result = new JSObject();
        result.put("notifications", shown.toString());
        call.resolve(result);
    }

    /**
     * Take down one of a site's notifications.
     *
     * Keys belonging to other sites are refused.
     */
    @PluginMethod
    public void close(PluginCall call) {
        String siteId = call.getString("siteId");
        String key = call.getString("key");
        if (siteId == null || key == null) {
            call.reject("siteId and key are required");
            return;
        }
        // Keys are prefixed with the site key plus "/"; the slash keeps a key such as "xy/1" from
        // passing for site key "x", since "xy/1" does not start with "x/".
        if (!key.startsWith(NsiteSites.key(siteId) + "/")) {
            call.reject("That notification is not this site's");
            return;
        }
        NappNotifications.cancel(getContext(), siteId, key);
        call.resolve();
    }

    @PluginMethod
    public void setMuted(PluginCall call) {
        String siteId = call.getString("siteId");
        // getBoolean gives null when the argument is absent, so a missing muted is rejected rather
        // than read as false.
        Boolean muted = call.getBoolean("muted");
        if (siteId == null || muted == null) {
            call.reject("siteId and muted are required");
            return;
        }
        // The mute flag is stored before the cleanup and the sync so both act on the new state.
        NappMuted.set(getContext(), siteId, muted);
        if (muted) {
            // A muted site keeps no notifications up.
            NappNotifications.cancelAll(getContext(), siteId);
        } else {
            // Resume from now rather than from when it was muted.
            NappSubscriptions.skipToNow(getContext(), siteId);
        }
        // Sync follows both branches so the service stops or resumes work for the site.
        NappPushService.sync(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getMuted(PluginCall call) {
        String siteId = call.getString("siteId");
        if (siteId == null) {
            call.reject("siteId is required");
            return;
        }
        JSObject result = new JSObject();
        result.put("muted", NappMuted.isMuted(getContext(), siteId));
        call.resolve(result);
    }

    /**
     * Which of the given sites have an unread notification.
     */
    @PluginMethod
    public void unread(PluginCall call) {
        // Non-string entries are dropped silently; duplicates are passed through to
        // NappNotifications.unread as given.
        JSArray asked = call.getArray("siteIds");
        if (asked == null) {
            call.reject("siteIds is required");
            return;
        }
        List<String> siteIds = new ArrayList<>();
        for (int i = 0; i < asked.length(); i++) {
            // Only string entries count; optString would turn anything else into a string.
            Object each = asked.opt(i);
            if (each instanceof String) siteIds.add((String) each);
        }
        JSObject result = new JSObject();
        // Unlike most results here, this list is sent as a real array rather than a JSON string.
        result.put("siteIds", new JSArray(NappNotifications.unread(getContext(), siteIds)));
        call.resolve(result);
    }

    /**
     * Register a periodic sync tag for a site, recording the site first if the device has no
     * record of it.
     */
    @PluginMethod
    public void periodicSyncRegister(PluginCall call) {
        String siteId = call.getString("siteId");
        String tag = call.getString("tag");
        // An absent minInterval becomes 0, and longValue truncates a fraction, so 1500.9 is
        // registered as 1500.
        Double minInterval = call.getDouble("minInterval");
        if (siteId == null || tag == null || tag.isEmpty()) {
            call.reject("siteId and tag are required");
            return;
        }
        // Records an unknown site from label and event the same way show does, but with a
        // rejection message about the worker's manifest.
        if (NsiteSites.load(getContext(), siteId) == null) {
            String label = call.getString("label");
            String manifest = call.getString("event");
            if (label == null || label.isEmpty() || manifest == null) {
                call.reject("The site has no stored manifest to serve its worker from");
                return;
            }
            try {
                NsiteSites.save(getContext(), siteId, label, manifest, null, null, null);
            } catch (IOException e) {
                call.reject("Could not record the site", e);
                return;
            }
        }
        try {
            NappPeriodicSync.register(getContext(), siteId, tag, minInterval == null ? 0 : minInterval.longValue());
        } catch (IllegalStateException e) {
            call.reject(e.getMessage());
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void periodicSyncUnregister(PluginCall call) {
        String siteId = call.getString("siteId");
        String tag = call.getString("tag");
        // Unlike register, an empty tag is accepted here and passed on to unregister.
        if (siteId == null || tag == null) {
            call.reject("siteId and tag are required");
            return;
        }
        NappPeriodicSync.unregister(getContext(), siteId, tag);
        call.resolve();
    }

    @PluginMethod
    public void periodicSyncTags(PluginCall call) {
        String siteId = call.getString("siteId");
        if (siteId == null) {
            call.reject("siteId is required");
            return;
        }
        JSObject result = new JSObject();
        result.put("tags", new JSArray(NappPeriodicSync.tags(getContext(), siteId)));
        call.resolve(result);
    }

    @PluginMethod
    public void periodicSyncClear(PluginCall call) {
        String siteId = call.getString("siteId");
        if (siteId == null) {
            call.reject("siteId is required");
            return;
        }
        // Drops every periodic sync tag the site has, not just one.
        NappPeriodicSync.forget(getContext(), siteId);
        call.resolve();
    }

    /**
     * Replace the set of sites that may be shown a notification.
     */
    @PluginMethod
    public void setNotifyGrants(PluginCall call) {
        JSArray asked = call.getArray("siteIds");
        if (asked == null) {
            call.reject("siteIds is required");
            return;
        }
        // The HashSet removes duplicate ids; the whole set is replaced, so an empty array revokes
        // every grant.
        Set<String> granted = new HashSet<>();
        for (int i = 0; i < asked.length(); i++) {
            Object each = asked.opt(i);
            if (each instanceof String) granted.add((String) each);
        }
        NappNotifyGrants.set(getContext(), granted);
        call.resolve();
    }

    /**
     * Ask the user whether the app may notify at all, where the platform requires asking, and
     * answer whether notifications are enabled.
     */
    @PluginMethod
    public void requestPermission(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on; older
        // versions and an already granted permission skip the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState(NOTIFICATIONS) != PermissionState.GRANTED) {
            // The callback is found by this string, so it must match the name of the
            // @PermissionCallback method.
            requestPermissionForAlias(NOTIFICATIONS, call, "onPermissionResult");
            return;
        }
        resolvePermission(call);
    }

    @PermissionCallback
    private void onPermissionResult(PluginCall call) {
        resolvePermission(call);
    }

    // Both the direct path and the callback path answer from NappNotifications.isEnabled rather
    // than from the permission state, so they report the same measure.
    private void resolvePermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", NappNotifications.isEnabled(getContext()));
        call.resolve(result);
    }

    // Reports three independent flags: whether notifications are enabled, whether the push service
    // is running, and whether site service workers are supported.
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", NappNotifications.isEnabled(getContext()));
        result.put("running", NappPushService.isRunning());
        result.put("supported", NsiteServiceWorkers.isSupported());
        call.resolve(result);
    }

}

package pub.soapbox.tenna;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pinned nsite shortcuts, share targets and launches.
 *
 * <p>Pinning uses {@link ShortcutManagerCompat#requestPinShortcut}, which shows
 * the launcher's own confirmation sheet, and each call here asks for at most one
 * shortcut.
 *
 * <p>Each shortcut opens {@link NsiteAppActivity}.
 */
@CapacitorPlugin(name = "NsiteShortcuts")
public class NsiteShortcutsPlugin extends Plugin {

    private static final String TAG = "NsiteShortcuts";

    /** The only categories an nsite share target may register. */
    private static final Set<String> SHARE_CATEGORIES = new HashSet<>(Arrays.asList(
            "pub.soapbox.tenna.category.SHARE_TEXT",
            "pub.soapbox.tenna.category.SHARE_IMAGE",
            "pub.soapbox.tenna.category.SHARE_VIDEO",
            "pub.soapbox.tenna.category.SHARE_AUDIO",
            "pub.soapbox.tenna.category.SHARE_FILE"
    ));

    /** Whether this launcher accepts pinned shortcuts at all. */
    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", ShortcutManagerCompat.isRequestPinShortcutSupported(getContext()));
        call.resolve(ret);
    }

    /**
     * Opens a site.
     *
     * <p>The site is recorded first, then opened with a pending share, with a deep link, or
     * plainly. A plain open of a site that is already running resumes its window rather than
     * starting a new one.
     */
    @PluginMethod
    public void open(PluginCall call) {
        String siteId = call.getString("siteId");
        String label = call.getString("label");
        String event = call.getString("event");
        String iconBase64 = call.getString("icon");
        String badgeBase64 = call.getString("badge");
        String shareTarget = call.getString("shareTarget");
        String shareToken = call.getString("shareToken");
        // Without a channel, 0 is used.
        int channel = call.getInt("channel", 0);
        // The path is passed through NappOptions.path before use, and a null result means no deep
        // link.
        final String path = NappOptions.path(call.getString("path"));

        // The label must be non-empty. The icon, badge, share target, share token and channel are
        // optional.
        if (siteId == null || label == null || label.isEmpty() || event == null) {
            call.reject("siteId, label and event are required");
            return;
        }

        final Context context = getContext();
        try {
            // Failing to record the site is failing to open it, so the open is not attempted.
            NsiteSites.save(context, siteId, label, event,
                    decode(iconBase64), decode(badgeBase64), shareTarget);
        } catch (IOException e) {
            call.reject("Could not save the site for launch", e);
            return;
        }

        // startActivity must be on the main thread.
        getActivity().runOnUiThread(() -> {
            // A share token wins over a path, and a path wins over resuming. A call with both a
            // token and a path opens the share and ignores the path.
            if (shareToken != null) {
                getActivity().startActivity(
                        NsiteAppActivity.shareIntentFor(context, siteId, shareToken),
                        ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle());
                // Drop the token from this activity's intent so it is not delivered again.
                Intent activityIntent = getActivity().getIntent();
                // With no intent there is nothing to clear.
                if (activityIntent != null) {
                    activityIntent.removeExtra(NsiteAppActivity.EXTRA_SHARE_TOKEN);
                }
            } else if (path != null) {
                // A deep link into the site opens through its own intent rather than resuming a
                // running window.
                getActivity().startActivity(
                        NsiteAppActivity.pathIntentFor(context, siteId, path),
                        ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle());
            } else if (resumeWindow(siteId)) {
                // The site is already running and its window was brought to the front.
            } else {
                getActivity().startActivity(
                        NsiteAppActivity.intentFor(context, siteId, channel, true),
                        ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle());
            }
            // This resolves on the UI thread once the chosen start or resume has been issued.
            call.resolve();
        });
    }

    /**
     * Records that the user used a site, so the launcher can rank its shortcut.
     * Failures are only logged.
     */
    static void reportUsed(Context context, String siteId) {
        try {
            // The shortcut is addressed by the same key that shortcutFor publishes under.
            ShortcutManagerCompat.reportShortcutUsed(context, NsiteSites.key(siteId));
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not report a site as used", e);
        }
    }

    /**
     * Resumes a site's task if it is alive.
     *
     * @return true if the site was running and was brought forward.
     */
    private boolean resumeWindow(String siteId) {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        try {
            // getAppTasks lists only this app's tasks. The first task whose base intent carries
            // this site id is brought forward.
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                Intent base = task.getTaskInfo().baseIntent;
                if (base == null) continue;
                if (!siteId.equals(base.getStringExtra(NsiteAppActivity.EXTRA_SITE_ID))) continue;
                task.moveToFront();
                // Use is reported only when a running window was actually resumed. A cold start
                // does not report it here.
                reportUsed(getContext(), siteId);
                return true;
            }
        } catch (RuntimeException e) {
            // A task that cannot be inspected falls through to a cold start.
        }
        return false;
    }

    /**
     * Records a site and asks the launcher to pin its shortcut, snapshotting its current icon.
     */
    @PluginMethod
    public void pin(PluginCall call) {
        String siteId = call.getString("siteId");
        String label = call.getString("label");
        String event = call.getString("event");
        String iconBase64 = call.getString("icon");
        String badgeBase64 = call.getString("badge");
        String shareTarget = call.getString("shareTarget");

        if (siteId == null || label == null || label.isEmpty() || event == null) {
            call.reject("siteId, label and event are required");
            return;
        }

        final Context context = getContext();

        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            call.reject("This launcher does not accept pinned shortcuts");
            return;
        }

        // The icon is decoded once, and the same bitmap goes into both the record and the
        // shortcut.
        Bitmap icon = decode(iconBase64);
        try {
            NsiteSites.save(context, siteId, label, event, icon, decode(badgeBase64), shareTarget);
        } catch (IOException e) {
            // A shortcut that pointed at no record could not actually be opened, so the pin
            // is not requested.
            call.reject("Could not save the site for offline launch", e);
            return;
        }
        // A pinned shortcut carries no share categories and has rank 0.
        ShortcutInfoCompat shortcut = shortcutFor(context, siteId, label, icon, null, 0);

        JSObject ret = new JSObject();
        // This is true when the launcher took the request. It does not mean the user accepted the
        // pin, which happens later in the launcher's sheet.
        ret.put("requested", ShortcutManagerCompat.requestPinShortcut(context, shortcut, null));
        call.resolve(ret);
    }

    /**
     * Builds a site's shortcut, keyed by the site, falling back to the app icon when the site
     * has none.
     */
    private static ShortcutInfoCompat shortcutFor(Context context, String siteId, String label,
            Bitmap icon, Set<String> shareCategories, int rank) {
        // The rank is clamped at zero, so a requested rank of -3 is published as 0.
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(
                        context, NsiteSites.key(siteId))
                .setShortLabel(label)
                .setLongLabel(label)
                .setRank(Math.max(rank, 0))
                .setIcon(icon != null
                        ? IconCompat.createWithAdaptiveBitmap(icon)
                        : IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(NsiteAppActivity.intentFor(context, siteId));
        // A share target is a long-lived shortcut with share categories.
        if (shareCategories != null && !shareCategories.isEmpty()) {
            // Long-lived is set only alongside categories. A shortcut without categories is a
            // plain launcher shortcut.
            builder.setCategories(shareCategories).setLongLived(true);
        }
        return builder.build();
    }

    /** Whether a site has a pinned shortcut on this launcher. */
    @PluginMethod
    public void isPinned(PluginCall call) {
        String siteId = call.getString("siteId");
        if (siteId == null) {
            call.reject("siteId is required");
            return;
        }
        JSObject ret = new JSObject();
        // An unknown answer reports as not pinned here, while keepRecord treats the same unknown
        // answer as pinned.
        ret.put("pinned", Boolean.TRUE.equals(isPinned(siteId)));
        call.resolve(ret);
    }

    /**
     * Whether a site has a pinned shortcut, or {@code null} when the launcher cannot say (the
     * query can fail, and an unknown answer must not be read as either yes or no).
     */
    private Boolean isPinned(String siteId) {
        String wanted = NsiteSites.key(siteId);
        try {
            for (ShortcutInfoCompat info : ShortcutManagerCompat.getShortcuts(
                    getContext(), ShortcutManagerCompat.FLAG_MATCH_PINNED)) {
                if (wanted.equals(info.getId())) return true;
            }
            return false;
        } catch (RuntimeException e) {
            // Callers read a failed query differently: keepRecord keeps the record,
            // listShareTargets still lists the site, and the isPinned method reports false.
            return null;
        }
    }

    /**
     * The site waiting in this activity's intent, if any, with its launch details and
     * its stored record.
     */
    @PluginMethod
    public void getLaunchSite(PluginCall call) {
        JSObject ret = new JSObject();
        Intent intent = getActivity().getIntent();
        String siteId = intent == null ? null : intent.getStringExtra(NsiteAppActivity.EXTRA_SITE_ID);
        if (siteId == null) {
            call.resolve(ret);
            return;
        }

        ret.put("siteId", siteId);
        ret.put("fromWall", intent.getBooleanExtra(NsiteAppActivity.EXTRA_FROM_WALL, false));
        int channel = intent.getIntExtra(NsiteAppActivity.EXTRA_CHANNEL, 0);
        // A channel is reported only when it is positive, because 0 is the default and means none.
        if (channel > 0) ret.put("channel", channel);

        String shareToken = intent.getStringExtra(NsiteAppActivity.EXTRA_SHARE_TOKEN);
        if (shareToken != null) ret.put("shareToken", shareToken);

        // The path goes through NappOptions.path, as in open, and is left out when that yields
        // null.
        String path = NappOptions.path(intent.getStringExtra(NsiteAppActivity.EXTRA_PATH));
        if (path != null) ret.put("path", path);

        NsiteSites.Record record = NsiteSites.load(getContext(), siteId);
        if (record != null) {
            ret.put("event", record.event);
            ret.put("label", record.label);
            // The target this site accepts, so the client learns it on open.
            if (record.shareTarget != null) ret.put("shareTarget", record.shareTarget);
        }

        call.resolve(ret);
    }

    /**
     * Refreshes a pinned site's stored label and event id without
     * touching its icon.
     */
    @PluginMethod
    public void refresh(PluginCall call) {
        String siteId = call.getString("siteId");
        String label = call.getString("label");
        String event = call.getString("event");

        if (siteId == null || label == null || label.isEmpty() || event == null) {
            call.reject("siteId, label and event are required");
            return;
        }

        JSObject ret = new JSObject();
        try {
            ret.put("updated", NsiteSites.refresh(getContext(), siteId, label, event));
        } catch (IOException e) {
            call.reject("Could not update the pinned site", e);
            return;
        }
        call.resolve(ret);
    }

    /**
     * Stores a recorded site's new icon and badge and updates its published shortcut
     * in place.
     */
    @PluginMethod
    public void refreshIcon(PluginCall call) {
        String siteId = call.getString("siteId");
        String iconBase64 = call.getString("icon");
        String badgeBase64 = call.getString("badge");

        if (siteId == null || iconBase64 == null) {
            call.reject("siteId and icon are required");
            return;
        }

        Context context = getContext();
        NsiteSites.Record record = NsiteSites.load(context, siteId);
        Bitmap icon = decode(iconBase64);

        JSObject ret = new JSObject();
        if (record == null || icon == null) {
            ret.put("updated", false);
            // A missing record, or an icon that does not decode as an image, resolves with updated
            // false rather than rejecting.
            call.resolve(ret);
            return;
        }

        try {
            NsiteSites.save(context, siteId, record.label, record.event,
                    icon, decode(badgeBase64), null);
        } catch (IOException e) {
            call.reject("Could not store the site's icon", e);
            return;
        }

        // Update the published shortcut in place where one exists.
        Set<String> shareCategories = categories(call.getArray("shareCategories", null));
        // Missing share categories produce a shortcut without categories. A missing rank is 0.
        int rank = call.getInt("rank", 0);

        // The return value is not checked, so updated reports the stored icon even when no
        // shortcut was published.
        ShortcutManagerCompat.updateShortcuts(context, Collections.singletonList(
                shortcutFor(context, siteId, record.label, icon, shareCategories, rank)));

        ret.put("updated", true);
        call.resolve(ret);
    }

    /**
     * Ends the launched screen and removes its task from the recents list.
     *
     * <p>The site's stored state is forgotten unless {@link #keepRecord} finds a reason to keep it.
     */
    @PluginMethod
    public void finish(PluginCall call) {
        Intent intent = getActivity().getIntent();
        String siteId = intent == null ? null : intent.getStringExtra(NsiteAppActivity.EXTRA_SITE_ID);
        boolean fromWall = intent != null &&
                intent.getBooleanExtra(NsiteAppActivity.EXTRA_FROM_WALL, false);

        // The record is forgotten on the calling thread before the screen closes on the UI thread.
        if (siteId != null && !keepRecord(siteId)) forgetSite(getContext(), siteId);

        getActivity().runOnUiThread(() -> {
            getActivity().finishAndRemoveTask();
            // Below Android 14, a screen opened from the wall closes without a transition.
            if (fromWall && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                getActivity().overridePendingTransition(0, 0);
            }
        });
        // This resolves without waiting for the screen to finish.
        call.resolve();
    }

    /** Keep a site's record alive when the site has a reason to come back. */
    private boolean keepRecord(String siteId) {
        Context context = getContext();
        // On the wall, pinned to the launcher, or holding a subscription.
        //
        // Whether the site is pinned is read live from the launcher. Where the launcher cannot
        // say (the query fails) the site is kept.
        return NsiteWall.has(context, siteId)
                || !Boolean.FALSE.equals(isPinned(siteId))
                || NappSubscriptions.has(context, siteId);
    }

    /**
     * Forgets a site's stored state: its record, its profile, its dynamic shortcut, its
     * notifications, its port, its mute setting and its periodic sync.
     */
    private static void forgetSite(Context context, String siteId) {
        NsiteSites.forget(context, siteId);
        NsiteProfiles.forget(context, siteId);
        // This removes only the dynamic shortcut. A pinned shortcut stays with the launcher.
        ShortcutManagerCompat.removeDynamicShortcuts(context,
                Collections.singletonList(NsiteSites.key(siteId)));
        NappNotifications.cancelAll(context, siteId);
        NappPort.forget(siteId);
        NappMuted.forget(context, siteId);
        NappPeriodicSync.forget(context, siteId);
    }

    /**
     * Replaces the wall and prunes the records of any site that no longer has a reason to
     * keep one.
     */
    @PluginMethod
    public void setWall(PluginCall call) {
        JSArray arr = call.getArray("siteIds", null);
        if (arr == null) { call.reject("siteIds is required"); return; }
        Context context = getContext();
        Set<String> fresh = new LinkedHashSet<>();
        try {
            for (Object id : arr.toList()) {
                // Null and empty ids are dropped, and duplicates collapse in first-seen order, so
                // ["a", "", "a", "b"] becomes {a, b}; any other non-string id fails the cast.
                if (!JSONObject.NULL.equals(id) && !((String) id).isEmpty()) fresh.add((String) id);
            }
        } catch (JSONException | ClassCastException e) {
            call.reject("siteIds must be an array of strings", e);
            return;
        }
        // Replace first, so {@link #keepRecord} (which reads the wall) evaluates against the new
        // wall.
        NsiteWall.replace(context, fresh);
        // Prune the orphans. A site still pinned or subscribed keeps its record.
        for (NsiteSites.Record r : NsiteSites.list(context)) {
            // Every recorded site is tested, not only those that left the wall.
            if (!keepRecord(r.siteId)) forgetSite(context, r.siteId);
        }
        call.resolve();
    }

    /**
     * Records or updates a site and publishes or removes its share target shortcut.
     */
    @PluginMethod
    public void syncSite(PluginCall call) {
        String siteId = call.getString("siteId");
        if (siteId == null) {
            call.reject("siteId is required");
            return;
        }
        Context context = getContext();
        String key = NsiteSites.key(siteId);
        String shareTarget = call.getString("shareTarget");
        String event = call.getString("event");
        String label = call.getString("label");
        boolean hasLabel = label != null && !label.isEmpty();
        Bitmap icon = decode(call.getString("icon"));
        try {
            NsiteSites.Record record = NsiteSites.load(context, siteId);
            // There are three cases. With no record, one is saved only when both event and label
            // are given. When the label changed, the stored event is kept. Otherwise only a
            // non-null share target is stored, so an unchanged label with no target writes
            // nothing.
            if (record == null) {
                if (event != null && hasLabel) {
                    NsiteSites.save(context, siteId, label, event, icon, null, shareTarget);
                }
            } else if (hasLabel && !label.equals(record.label)) {
                NsiteSites.save(context, siteId, label, record.event, icon, null, shareTarget);
            } else if (shareTarget != null) {
                NsiteSites.setShareTarget(context, siteId, shareTarget);
            }
        } catch (IOException e) {
            // A failed write is only logged, and the shortcut below is still published or removed.
            Log.w(TAG, "Could not record a site", e);
        }

        // A missing or false enabled flag removes the dynamic shortcut, and Boolean.TRUE.equals
        // also covers a null value.
        if (!Boolean.TRUE.equals(call.getBoolean("enabled", false))) {
            ShortcutManagerCompat.removeDynamicShortcuts(context, Collections.singletonList(key));
            call.resolve();
            return;
        }

        Set<String> shareCategories = categories(call.getArray("shareCategories", null));
        // By this point the record has already been written, so a rejection here still leaves the
        // saved site in place.
        if (shareCategories.isEmpty()) {
            call.reject("A share target needs at least one category");
            return;
        }

        NsiteSites.Record record = NsiteSites.load(context, siteId);
        if (!hasLabel) {
            // The label falls back to the stored label, then to the site id itself.
            label = record != null ? record.label : siteId;
        }
        // If no adaptive icon is stored either, shortcutFor falls back to the app icon.
        Bitmap shortcutIcon = icon == null ? NsiteSites.adaptiveIcon(context, siteId) : icon;
        try {
            ShortcutManagerCompat.pushDynamicShortcut(context,
                    shortcutFor(context, siteId, label, shortcutIcon, shareCategories, call.getInt("rank", 0)));
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "Could not publish a share target", e);
        }
        call.resolve();
    }

    /**
     * The recorded sites that accept shares and are on the wall or may still be pinned.
     */
    @PluginMethod
    public void listShareTargets(PluginCall call) {
        Context context = getContext();
        JSArray sites = new JSArray();
        for (NsiteSites.Record record : NsiteSites.list(context)) {
            if (record.shareTarget == null) continue;
            // Only a confirmed "not pinned" excludes a site that is off the wall. Sites whose pin
            // state cannot be read are listed.
            if (!NsiteWall.has(context, record.siteId)
                    && Boolean.FALSE.equals(isPinned(record.siteId))) continue;
            JSObject site = new JSObject();
            site.put("siteId", record.siteId);
            site.put("label", record.label);
            site.put("event", record.event);
            site.put("shareTarget", record.shareTarget);
            // The icon is sent as Base64 PNG and is omitted when the site has no tile icon.
            String icon = encode(NsiteSites.tileIcon(context, record.siteId));
            if (icon != null) site.put("icon", icon);
            sites.put(site);
        }
        JSObject ret = new JSObject();
        ret.put("sites", sites);
        call.resolve(ret);
    }

    // ─── Share staging ──────────────────────────────────────────────
    //
    // A staged share is handed to the page as a token. Only its text and file list cross the
    // bridge here, not the file bytes.

    /**
     * Delivers any share already waiting on the launch intent, so a cold start is not missed.
     */
    @PluginMethod
    public void getPendingShare(PluginCall call) {
        Intent intent = getActivity().getIntent();
        call.resolve(pending(
                intent == null ? null : intent.getStringExtra(NsiteAppActivity.EXTRA_SHARE_TOKEN)));
    }

    /** The staged share behind a token, or a call failure if it is no longer staged. */
    @PluginMethod
    public void getSharePayload(PluginCall call) {
        String token = call.getString("token");
        if (token == null) {
            call.reject("token is required");
            return;
        }
        JSObject payload = payload(token);
        if (payload == null) {
            call.reject("That share is no longer staged");
            return;
        }
        call.resolve(payload);
    }

    /** Forgets a staged share. */
    @PluginMethod
    public void releaseShare(PluginCall call) {
        String token = call.getString("token");
        if (token != null) NsiteShares.release(getContext(), token);
        call.resolve();
    }

    /**
     * Forwards a share or a deep link arriving while the activity is already running to the
     * page's listeners. An intent with neither is ignored.
     */
    static void deliver(Bridge bridge, Intent intent) {
        if (bridge == null || intent == null) return;
        String token = intent.getStringExtra(NsiteAppActivity.EXTRA_SHARE_TOKEN);
        String path = intent.getStringExtra(NsiteAppActivity.EXTRA_PATH);
        // When both extras are present, only the share is forwarded, and only the path extra is
        // ever removed here.
        if (token == null && path == null) return;
        PluginHandle handle = bridge.getPlugin("NsiteShortcuts");
        if (handle == null) return;
        Plugin plugin = handle.getInstance();
        // This also rejects a null instance.
        if (!(plugin instanceof NsiteShortcutsPlugin)) return;
        NsiteShortcutsPlugin self = (NsiteShortcutsPlugin) plugin;
        if (token != null) {
            // A token whose share is no longer staged still fires the event, with an empty object
            // as its body.
            self.notifyListeners("nsiteShare", self.pending(token));
        } else {
            // A deep link raised into a running site: take it off the intent so a resume does not
            // re-deliver it, and fire the event the page is listening for.
            intent.removeExtra(NsiteAppActivity.EXTRA_PATH);
            JSObject data = new JSObject();
            data.put("path", path);
            self.notifyListeners("nsiteOpenPath", data);
        }
    }

    /** The share event body: an empty object when there is nothing staged, the payload otherwise. */
    private JSObject pending(String token) {
        JSObject ret = new JSObject();
        // Both a missing token and a share that is no longer staged give the same empty object.
        if (token == null) return ret;
        JSObject payload = payload(token);
        if (payload == null) return ret;
        ret.put("token", token);
        ret.put("payload", payload);
        return ret;
    }

    /** A staged share's text and its file list, without the bytes. Null if it is not staged. */
    private JSObject payload(String token) {
        NsiteShares.Payload staged = NsiteShares.load(getContext(), token);
        if (staged == null) return null;

        JSObject payload = new JSObject();
        if (staged.title != null) payload.put("title", staged.title);
        if (staged.text != null) payload.put("text", staged.text);

        JSArray files = new JSArray();
        for (NsiteShares.StagedFile stagedFile : staged.files) {
            JSObject file = new JSObject();
            file.put("index", stagedFile.index);
            file.put("name", stagedFile.name);
            file.put("type", stagedFile.type);
            file.put("size", stagedFile.size);
            files.put(file);
        }
        payload.put("files", files);
        return payload;
    }

    /** The recognised subset of a category list. Anything else is dropped rather than rejected. */
    private static Set<String> categories(JSArray received) {
        Set<String> categories = new LinkedHashSet<>();
        try {
            if (received != null) {
                for (Object item : received.toList()) {
                    // Only strings from SHARE_CATEGORIES survive. Duplicates collapse and the
                    // order of first appearance is kept.
                    if (item instanceof String && SHARE_CATEGORIES.contains(item)) {
                        categories.add((String) item);
                    }
                }
            }
        } catch (JSONException ignored) {
            // A malformed array yields no categories.
        }
        return categories;
    }

    private static String encode(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // NO_WRAP keeps the string on one line for the bridge.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    private static Bitmap decode(String base64) {
        // Null and empty input both mean "no image".
        if (base64 == null || base64.isEmpty()) return null;
        try {
            // DEFAULT accepts input with line breaks. Invalid Base64 throws and yields null, and
            // bytes that are not an image also yield null from decodeByteArray.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}

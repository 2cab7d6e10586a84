package pub.soapbox.tenna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.NotificationCompat.MessagingStyle.Message;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

// Posts each site's notifications as one conversation notification, and builds
// the background service and signing request notifications.
//
// Each notification's content stays in NappNotificationStore until it is
// dismissed, so the conversation can be rebuilt from it whenever an entry is
// added or removed, or its artwork arrives.
final class NappNotifications {
    /**
     * Log tag for every message this class writes.
     */
    private static final String TAG = "NappNotifications";

    private static final String SITE_CHANNEL_PREFIX = "napp.site.";
    private static final String SITE_GROUP_PREFIX = "napp.group.";
    static final String SERVICE_CHANNEL = "napp.service";
    static final int SERVICE_NOTIFICATION_ID = 1;
    private static final String SIGNER_CHANNEL = "napp.signer";
    private static final String DEFAULT_CHANNEL = "default";

    private static final String SIGNER_TAG_PREFIX = "signer/";

    /**
     * Tag suffix of a site's conversation notification; unread() and discardStale() recognise the
     * conversation by it.
     */
    private static final String CONVERSATION_SUFFIX = "!conversation";

    // A conversation shows this many messages; older ones stay in storage.
    private static final int MAX_MESSAGES = 25;

    // How long to hold a new notification for its artwork. Past this, the
    // notification shows what it has and gains the artwork when it arrives.
    private static final long PICTURE_DEADLINE_MS = 2000;

    // Rank of the per-site conversation shortcut.
    private static final int CONVERSATION_RANK = 1000;

    // Prefix of the per-site conversation shortcut id, also used as the group.
    private static final String CONVERSATION_PREFIX = "napp.conversation.";

    // How long after an interaction a site counts as recently interacted with.
    private static final long INTERACTION_WINDOW_MS = 60_000;

    // A channel group older versions used; it is deleted when a site's channel is set up.
    private static final String LEGACY_SITES_GROUP = "napp.sites";

    private NappNotifications() {}

    static boolean isEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // Stores the notification as the site's newest entry and re-renders its
    // conversation. A reused tag alerts again only when renotify is set.
    static boolean show(Context context, String site, JSONObject parameters) {
        // Checked before storing anything, so a dropped notification leaves no entry behind.
        if (!isEnabled(context)) {
            Log.i(TAG, "Notifications are off; dropping one from " + site);
            return false;
        }
        if (NappMuted.isMuted(context, site)) {
            Log.i(TAG, "Notifications are off for " + site + "; dropping one");
            return false;
        }
        NsiteSites.Record record = NsiteSites.load(context, site);
        if (record == null) {
            Log.i(TAG, "No record for " + site + "; dropping its notification");
            return false;
        }

        JSONObject collected = parameters.optJSONObject("options");
        if (collected == null) {
            collected = new JSONObject();
        }
        NappOptions options = NappOptions.parse(collected);
        // Runs before `replaces` is worked out. If the conversation was dismissed, its old entries
        // are cleared first, so a reused tag counts as new and old messages do not come back.
        discardStale(context, site);
        String notification;
        boolean replaces;
        // An untagged notification gets a fresh "/#n" key from a counter that starts at 1, passing
        // keys still stored from before a restart, so it is stored as its own entry. A tagged one
        // overwrites the stored entry with the same tag.
        if (options.tag.isEmpty()) {
            do {
                notification = NsiteSites.key(site) + "/#" + UNTAGGED.getAndIncrement();
            } while (NappNotificationStore.get(context, site, notification) != null);
            replaces = false;
        } else {
            notification = NsiteSites.key(site) + "/" + options.tag;
            replaces = NappNotificationStore.get(context, site, notification) != null;
        }
        NappNotificationStore.put(context, site,
                new NappNotificationStore.Entry(notification, options.tag,
                NappOptions.title(parameters.optString("title", ""), record.label), collected.toString(),
                options.url, System.currentTimeMillis()));
        // The popup rule: silent never alerts, a new key alerts, and a reused tag alerts only with
        // renotify. For example, tag "chat" already stored with renotify false posts quietly.
        if (!renderLatest(context, site, !options.silent && (!replaces || options.renotify),
                System.currentTimeMillis() + PICTURE_DEADLINE_MS)) {
            // If posting fails, the new entry is taken back out so it does not show up in a later
            // render.
            NappNotificationStore.remove(context, site, notification);
            return false;
        }
        return true;
    }

    /**
     * Kept in memory only, so it restarts at 1 when the process starts.
     */
    private static final AtomicInteger UNTAGGED = new AtomicInteger(1);

    private static final String LEGACY_SUMMARY_SUFFIX = "!summary";

    // Re-renders a site's conversation quietly, as long as the entry is still
    // stored and the conversation is still showing.
    static void repost(Context context, String site, String notification) {
        if (!isEnabled(context) ||
                NappNotificationStore.get(context, site, notification) == null ||
                !isActive(context, conversationKey(site))) {
            return;
        }
        // A deadline of 0 has already passed, so this render does not hold for artwork. Each image
        // that arrives later triggers another repost.
        renderLatest(context, site, false, 0);
    }

    // Builds the site's conversation from its stored entries and posts it, or
    // cancels it when nothing is stored. Artwork is waited for until `by`.
    private static boolean renderLatest(Context context, String site, boolean popup, long by) {
        NsiteSites.Record record = NsiteSites.load(context, site);
        if (record == null) {
            return false;
        }
        String tag = conversationKey(site);
        List<NappNotificationStore.Entry> entries = NappNotificationStore.list(context, site);
        if (entries.isEmpty()) {
            // Nothing stored means the conversation is cancelled, and false is returned.
            NotificationManagerCompat.from(context).cancel(tag, 0);
            changed(site);
            return false;
        }

        Context app = context.getApplicationContext();
        NappNotificationStore.Entry latest = entries.get(entries.size() - 1);
        // The newest entry decides the time, icon, link, actions and vibration of the whole
        // conversation.
        NappOptions renderOptions = optionsOf(latest);
        // The callback keeps the application context and the newest key. repost() skips it once
        // that entry is gone or the conversation was dismissed.
        NappImages.OnLoaded loaded = () -> repost(app, site, latest.key);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                ensureChannel(context, site, record.label))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setSilent(!popup)
                .setOnlyAlertOnce(!popup)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setWhen(renderOptions.timestamp > 0 ? renderOptions.timestamp : latest.postedAt).setShowWhen(true)
                .setContentIntent(openSite(context, site, latest.key, renderOptions.url))
                .setDeleteIntent(conversationDismissed(context, site));
        smallIcon(builder, context, site, renderOptions.badge, by, loaded);
        // From API 26 the channel controls vibration, so the per-notification pattern is set only
        // on older versions.
        if (renderOptions.vibrate != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setVibrate(renderOptions.vibrate);
        }
        NsiteSites.TaskIcon task = NsiteSites.taskIcon(context, site);
        if (task != null) {
            builder.setColor(task.color).setColorized(false);
        }
        String conversation = CONVERSATION_PREFIX + NsiteSites.key(site);
        Bitmap bitmap = task == null ? null : task.bitmap;
        // With a shortcut the notification shows as a conversation. If publishing fails, the
        // site's bitmap is used as the large icon instead.
        if (publish(context, record, conversation, bitmap)) {
            builder.setShortcutId(conversation).setGroup(conversation);
        } else if (bitmap != null) {
            // Without a conversation shortcut, the site's icon shows as the large icon.
            builder.setLargeIcon(bitmap);
        }

        MessagingStyle style = new MessagingStyle(new Person.Builder().setName("You").build())
                .setGroupConversation(true)
                .setConversationTitle(record.label);
        int picture = newestPicture(entries);
        // Only the newest MAX_MESSAGES entries are shown. For example, 30 stored entries show
        // indices 5 to 29. A picture at an index below that window is not shown.
        for (int i = Math.max(0, entries.size() - MAX_MESSAGES); i < entries.size(); i++) {
            NappNotificationStore.Entry entry = entries.get(i);
            for (Message message : messages(context, site, record, entry, i == picture, by, loaded)) {
                style.addMessage(message);
            }
        }
        builder.setStyle(style);
        actions(context, site, builder, latest.key, renderOptions, by, loaded);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        try {
            // Posted under the conversation tag with id 0. cancelAll(), isActive() and
            // discardStale() all look it up by that tag.
            manager.notify(tag, 0, builder.build());
        } catch (SecurityException denied) {
            // Returning false here makes show() remove the entry it just stored.
            return false;
        }
        // Clears a legacy group summary and any per-entry notifications.
        manager.cancel(NsiteSites.key(site) + LEGACY_SUMMARY_SUFFIX, 0);
        for (NappNotificationStore.Entry entry : entries) {
            manager.cancel(entry.key, 0);
        }
        // Watchers are told after every successful post as well as after a cancel.
        changed(site);
        if (popup) {
            Log.i(TAG, "Posted a notification for " + record.label);
        }
        return true;
    }

    // An entry's messages: its picture, when it is the one chosen to show one,
    // followed by its text. Without a body, the site's label is the sender and
    // the title is the text.
    private static List<Message> messages(Context context, String site, NsiteSites.Record record,
                                          NappNotificationStore.Entry entry, boolean wait, long by,
                                          NappImages.OnLoaded loaded) {
        NappOptions renderOptions = optionsOf(entry);
        // When there is no body, the label is the sender and the title becomes the text.
        String sender = renderOptions.body.isEmpty() ? record.label : entry.title;
        String body = renderOptions.body.isEmpty() ? entry.title : renderOptions.body;
        Person.Builder author = new Person.Builder()
                .setName(sender).setKey("napp.sender." + sender);
        Bitmap small = NappImages.awaited(context, site, renderOptions.icon, NappImages.SHAPE_ROUND,
                by, loaded);
        if (small != null) {
            author.setIcon(IconCompat.createWithBitmap(small));
        }
        Person person = author.build();
        long at = renderOptions.timestamp > 0 ? renderOptions.timestamp : entry.postedAt;
        List<Message> lines = new ArrayList<>(2);
        // Only the one entry chosen by newestPicture() looks up a picture. Every other entry shows
        // text only.
        Uri picture = !wait ? null : NappPictures.uri(context, site, renderOptions.image, by, loaded);
        if (picture != null) {
            // A picture message has empty text and carries the image as data. It goes before the
            // text message with the same time.
            lines.add(new Message("", at, person).setData(NappPictures.mimeType(picture), picture));
        }
        lines.add(new Message(body, at, person));
        return lines;
    }

    // Index of the newest entry with an image, or -1; only that one shows its picture.
    private static int newestPicture(List<NappNotificationStore.Entry> entries) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (optionsOf(entries.get(i)).image != null) {
                return i;
            }
        }
        return -1;
    }

    // Label and icon presence of each published conversation shortcut, so an
    // unchanged one is not pushed again.
    private static final Map<String, String> PUBLISHED = new ConcurrentHashMap<>();

    /**
     * Returns whether the conversation shortcut can be used. The cache is in memory only, so the
     * first render after a restart pushes again.
     */
    private static boolean publish(Context context, NsiteSites.Record record, String locus, Bitmap icon) {
        // For example, label "Site" with an icon gives "Site\0true". If either the label or icon
        // presence changes, the shortcut is pushed again.
        String signature = record.label + "\0" + (icon != null);
        if (signature.equals(PUBLISHED.get(locus))) {
            return true;
        }
        try {
            ShortcutManager launcher = context.getSystemService(ShortcutManager.class);
            // While rate limited, nothing is pushed. The shortcut counts as usable only if this
            // process already published it.
            if (launcher != null && launcher.isRateLimitingActive()) {
                return PUBLISHED.containsKey(locus);
            }
            ShortcutInfoCompat.Builder shortcut = new ShortcutInfoCompat.Builder(context, locus)
                    .setShortLabel(record.label)
                    .setLongLabel(record.label)
                    .setPerson(new Person.Builder().setName(record.label).setKey(locus).build())
                    .setLongLived(true)
                    .setRank(CONVERSATION_RANK)
                    .setIntent(NsiteAppActivity.notificationIntentFor(context, record.siteId, null, null));
            if (icon != null) {
                shortcut.setIcon(IconCompat.createWithBitmap(icon));
            }
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut.build());
            PUBLISHED.put(locus, signature);
            return true;
        } catch (RuntimeException failed) {
            Log.i(TAG, "Could not publish a conversation for " + record.label, failed);
            return false;
        }
    }

    // Drops a site's stored entries once its conversation is no longer showing.
    // When the active notifications cannot be read, nothing is dropped.
    private static void discardStale(Context context, String site) {
        Set<String> displayed = activeKeys(context);
        if (displayed != null && !displayed.contains(conversationKey(site))) {
            NappNotificationStore.clear(context, site);
        }
    }

    private static String conversationKey(String site) {
        return NsiteSites.key(site) + CONVERSATION_SUFFIX;
    }

    private static NappOptions optionsOf(NappNotificationStore.Entry entry) {
        try {
            // Stored options were written by JSONObject.toString(), so parsing fails only on
            // corrupt data. In that case the defaults from parse(null) are used.
            return NappOptions.parse(new JSONObject(entry.options));
        } catch (JSONException impossible) {
            return NappOptions.parse(null);
        }
    }

    private static void smallIcon(NotificationCompat.Builder builder, Context context, String site, String badge,
                                  long by, NappImages.OnLoaded loaded) {
        IconCompat icon = NappBadges.icon(context, site, badge, by, loaded);
        if (icon != null) {
            builder.setSmallIcon(icon);
        } else {
            // This bundled icon is used when the site's badge cannot be loaded.
            builder.setSmallIcon(R.drawable.ic_stat_napp);
        }
    }

    private static void actions(Context context, String site, NotificationCompat.Builder builder, String key,
                                NappOptions options, long by, NappImages.OnLoaded loaded) {
        for (NappOptions.Action action : options.actions) {
            // The data URI carries the action, so each button gets its own
            // PendingIntent. A reply button needs a mutable one for its input.
            int flags = (action.input ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE)
                    | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, NappNotificationReceiver.class)
                            .setAction("pub.soapbox.tenna.napp.NOTIFICATION_ACTION")
                            .setData(Uri.parse("tenna-napp:" + key + "#" + action.action))
                            .putExtra("pub.soapbox.tenna.napp.SITE_ID", site)
                            .putExtra("pub.soapbox.tenna.napp.KEY", key)
                            .putExtra("pub.soapbox.tenna.napp.ACTION", action.action),
                    flags);
            IconCompat icon = action.icon == null ? null : NappBadges.icon(context, site, action.icon, by, loaded);
            if (icon == null) {
                // A button without its own icon uses the app's small icon.
                icon = IconCompat.createWithResource(context, R.drawable.ic_stat_napp);
            }
            NotificationCompat.Action.Builder button =
                    new NotificationCompat.Action.Builder(icon, action.title, intent);
            if (action.input) {
                // The reply text arrives under the "napp.reply" key.
                RemoteInput.Builder remote = new RemoteInput.Builder("napp.reply");
                if (action.placeholder != null) {
                    remote.setLabel(action.placeholder);
                }
                button.addRemoteInput(remote.build())
                        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                        .setShowsUserInterface(false)
                        .setAllowGeneratedReplies(true);
            }
            builder.addAction(button.build());
        }
    }

    // Tags of the app's active notifications, or null when they cannot be read.
    private static Set<String> activeKeys(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return null;
        }
        try {
            Set<String> keys = new HashSet<>();
            // Only this app's notifications are read. Untagged ones, such as the service
            // notification, are skipped.
            for (StatusBarNotification entry : manager.getActiveNotifications()) {
                if (entry.getTag() != null) {
                    keys.add(entry.getTag());
                }
            }
            return keys;
        } catch (RuntimeException unexpected) {
            return null;
        }
    }

    // Removes one stored entry and re-renders the conversation without it.
    static void cancel(Context context, String site, String key) {
        // An unknown key does nothing. Removing the last entry makes renderLatest() cancel the
        // conversation.
        if (NappNotificationStore.get(context, site, key) == null) {
            return;
        }
        NappNotificationStore.remove(context, site, key);
        renderLatest(context, site, false, 0);
    }

    /** Keys of every entry stored for a site's conversation, in stored order. */
    static List<String> conversationKeys(Context context, String site) {
        List<String> keys = new ArrayList<>();
        for (NappNotificationStore.Entry entry : NappNotificationStore.list(context, site)) {
            keys.add(entry.key);
        }
        return keys;
    }

    /** Drops a conversation's stored contents without touching the notification. */
    static void forgetConversation(Context context, String site) {
        NappNotificationStore.clear(context, site);
        changed(site);
    }

    // Cancels the conversation, the legacy group summary and any per-entry
    // notifications, then clears the site's stored entries.
    static void cancelAll(Context context, String site) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Tag and id 0 must match what renderLatest() posted.
        manager.cancel(conversationKey(site), 0);
        manager.cancel(NsiteSites.key(site) + LEGACY_SUMMARY_SUFFIX, 0);
        for (NappNotificationStore.Entry entry : NappNotificationStore.list(context, site)) {
            manager.cancel(entry.key, 0);
        }
        NappNotificationStore.clear(context, site);
        changed(site);
    }

    // The given sites that have a notification showing.
    static Set<String> unread(Context context, Collection<String> sites) {
        // When the active notifications cannot be read, no site is reported unread.
        Set<String> found = new HashSet<>();
        Set<String> active = activeKeys(context);
        if (active == null || active.isEmpty()) {
            return found;
        }
        for (String site : sites) {
            if (site == null) {
                continue;
            }
            String prefix = NsiteSites.key(site);
            for (String key : active) {
                // Both the conversation tag and the older per-entry tags, "key/…", count as
                // showing.
                if (key.equals(prefix + CONVERSATION_SUFFIX) || key.startsWith(prefix + "/")) {
                    found.add(site);
                    break;
                }
            }
        }
        return found;
    }

    /** Something that draws a site's notifications. */
    interface OnChanged {
        /** A history changed. Runs on whatever thread changed it. */
        void changed(String site);
    }

    private static final List<OnChanged> WATCHERS = new CopyOnWriteArrayList<>();

    static void watch(OnChanged watcher) {
        WATCHERS.add(watcher);
    }

    static void unwatch(OnChanged watcher) {
        WATCHERS.remove(watcher);
    }

    private static void changed(String site) {
        // Each watcher on its own, so one that throws does not stop the others.
        for (OnChanged watcher : WATCHERS) {
            try {
                watcher.changed(site);
            } catch (RuntimeException failed) {
                Log.i(TAG, "A notification watcher threw", failed);
            }
        }
    }

    // When each site was last interacted with; kept in memory only.
    private static final Map<String, Long> INTERACTED = new ConcurrentHashMap<>();

    static void interacted(String site) {
        INTERACTED.put(site, System.currentTimeMillis());
    }

    static boolean recentlyInteracted(String site) {
        Long at = INTERACTED.get(site);
        // For example, a site interacted with at time t stays recent until t + 59,999 ms.
        return at != null && System.currentTimeMillis() - at < INTERACTION_WINDOW_MS;
    }

    // Counts a key as active when the active notifications cannot be read.
    private static boolean isActive(Context context, String key) {
        Set<String> active = activeKeys(context);
        return active == null || active.contains(key);
    }

    static Notification serviceNotification(Context context, int sites, int apps) {
        ensureServiceChannel(context);
        String text = describeListening(sites, apps);
        return new NotificationCompat.Builder(context, SERVICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_napp)
                .setContentTitle("Tenna")
                .setContentText(text)
                .setOngoing(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * apps == 0 is checked first, so (0, 0) reads "Listening for notifications from 0 sites". (0,
     * 2) gives "Signing for 2 apps you connected".
     */
    private static String describeListening(int sites, int apps) {
        String sitePhrase = sites == 1 ? "1 site" : sites + " sites";
        String appPhrase = apps == 1 ? "1 app" : apps + " apps";
        if (apps == 0) {
            return "Listening for notifications from " + sitePhrase;
        }
        if (sites == 0) {
            return "Signing for " + appPhrase + " you connected";
        }
        return "Listening for " + sitePhrase + " and signing for " + appPhrase;
    }

    static boolean showSignerRequest(Context context, String clientUri, String appLabel, String request) {
        return showSignerRequest(context, clientUri, appLabel, request, SignerActivity.bunkerIntent(context, clientUri));
    }

    static boolean showSignerRequest(Context context, String clientUri, String appLabel, String request, Intent launch) {
        if (!isEnabled(context)) {
            return false;
        }
        ensureSignerChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return false;
        }
        // One PendingIntent per client. FLAG_UPDATE_CURRENT makes a later request replace the
        // launch intent's extras.
        PendingIntent intent = PendingIntent.getActivity(context, clientUri.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, SIGNER_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_napp)
                .setContentTitle(appLabel)
                .setContentText(appLabel + " " + request)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(appLabel + " " + request))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setTimeoutAfter(5 * 60_000L)
                .build();
        try {
            // The tag comes from the client URI, so a new request from the same client replaces
            // the old one, and cancelSignerRequest() finds it.
            manager.notify(SIGNER_TAG_PREFIX + clientUri, 0, notification);
            return true;
        } catch (SecurityException denied) {
            Log.i(TAG, "Could not post a signing request");
            return false;
        }
    }

    static void cancelSignerRequest(Context context, String clientUri) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(SIGNER_TAG_PREFIX + clientUri, 0);
        }
    }

    // Opens the site at the notification's link, carrying which notification was opened.
    private static PendingIntent openSite(Context context, String site, String key, String link) {
        // The request code is per site, and FLAG_UPDATE_CURRENT updates the extras on every
        // render. Tapping therefore opens the newest entry's link and key.
        Intent intent = NsiteAppActivity.notificationIntentFor(context, site, link, key);
        return PendingIntent.getActivity(context, conversationKey(site).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent conversationDismissed(Context context, String site) {
        // The request code is 0 for every site. The per-site data URI keeps each site's delete
        // intent separate.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, NappNotificationReceiver.class)
                        .setAction("pub.soapbox.tenna.napp.NOTIFICATION_DISMISSED")
                        .setData(Uri.parse("tenna-napp:" + conversationKey(site)))
                        .putExtra("pub.soapbox.tenna.napp.SITE_ID", site),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void ensureServiceChannel(Context context) {
        // Channels exist only from Android O, so there is nothing to create on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL,
                "Background listener", NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("Shown while Tenna is connected to relays for site notifications");
        channel.setShowBadge(false);
        // Creating an existing channel again does not reset the importance the user chose.
        manager.createNotificationChannel(channel);
    }

    private static void ensureSignerChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(SIGNER_CHANNEL,
                    "Signing requests", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("An app you connected is asking to sign or decrypt something");
            manager.createNotificationChannel(channel);
        }
    }

    // Each site gets its own channel group, named after its label, holding
    // its default channel. The older ungrouped channel and shared group are
    // deleted.
    private static String ensureChannel(Context context, String site, String label) {
        String prefix = NsiteSites.key(site);
        // For example, the channel id is "napp.site." + key + ".default". It is returned on every
        // path because the builder always needs a channel id.
        String channel = SITE_CHANNEL_PREFIX + prefix + "." + DEFAULT_CHANNEL;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return channel;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return channel;
        }

        // An empty or missing label falls back to the site as the group name.
        String title = label == null || label.isEmpty() ? site : label;
        // Runs on every render, so the older channels are removed even for sites set up before
        // groups existed.
        manager.deleteNotificationChannel(SITE_CHANNEL_PREFIX + prefix);
        manager.deleteNotificationChannelGroup(LEGACY_SITES_GROUP);
        String group = SITE_GROUP_PREFIX + prefix;
        // Re-creating the group keeps its name in step with the site's current label.
        manager.createNotificationChannelGroup(new NotificationChannelGroup(group, title));

        NotificationChannel created = new NotificationChannel(channel, "Notifications",
                NotificationManager.IMPORTANCE_DEFAULT);
        created.setGroup(group);
        manager.createNotificationChannel(created);

        return channel;
    }
}

/*
 * Keeps each site's declared relay subscriptions as one JSON file under the app's files directory,
 * named by NsiteSites.key of the site id. normalize checks and cleans what a site hands over, and
 * set stores that result with a fresh updatedAt and an empty seen map. markSeen and skipToNow move
 * the per-subscription high-water marks in seen forward, and all gathers the stored, non-empty,
 * unmuted records. Every change goes through write, which fills a temp file and renames it over
 * the target, and the changing methods are synchronized on the class while reads are not.
 */
package pub.soapbox.tenna;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The relay subscriptions a site's napp declares for itself: Nostr REQ
 * filters with the relays to ask.
 *
 * The declaration is validated when it is stored, not when an event arrives.
 * The caps are limits on a site's ask.
 */
final class NappSubscriptions {

    static final int MAX_SUBSCRIPTIONS = 10;
    static final int MAX_FILTERS = 10;
    static final int MAX_RELAYS = 10;
    /**
     * Caps each ids, authors, kinds or tag list inside a filter.
     */
    private static final int MAX_LIST = 500;

    /** A site's stored declaration: its subscriptions with their filters and relays. */
    static final class Record {
        final String siteId;
        final String label;
        final JSONArray subscriptions;
        /**
         * Seconds since the epoch, as set writes it.
         */
        final long updatedAt;
        /** Latest event created_at already handed over, by subscription index. */
        final JSONObject seen;

        Record(String siteId, String label, JSONArray subscriptions, long updatedAt, JSONObject seen) {
            this.siteId = siteId;
            this.label = label;
            this.subscriptions = subscriptions;
            this.updatedAt = updatedAt;
            this.seen = seen;
        }

        /**
         * A subscription with no mark yet reads as 0, so any event counts as newer. Example: with
         * seen {"1": 500}, seenAt(1) is 500 and seenAt(0) is 0.
         */
        long seenAt(int index) {
            return seen.optLong(String.valueOf(index), 0);
        }
    }

    private static final String DIRECTORY = "napp/subscriptions";

    private NappSubscriptions() { }

    /** What the site last declared, or null. */
    static Record get(Context context, String siteId) {
        // Null both when no file exists and when the file cannot be read or parsed.
        return read(fileFor(context, siteId));
    }

    static boolean has(Context context, String siteId) {
        // Only checks that the file exists, so a file that read would reject still counts.
        return fileFor(context, siteId).exists();
    }

    /** Every site with a stored, non-empty declaration that is not muted. */
    static List<Record> all(Context context) {
        List<Record> out = new ArrayList<>();
        // The suffix filter passes over leftover temp files from write, which end in ".tmp".
        File[] files = directory(context).listFiles((dir, name) -> name.endsWith(".json"));
        // listFiles returns null when the directory cannot be listed; that yields an empty list.
        if (files == null) return out;
        for (File file : files) {
            Record record = read(file);
            // Records with an empty subscriptions array are skipped as well as unreadable ones.
            if (record == null || record.subscriptions.length() == 0) continue;
            if (NappMuted.isMuted(context, record.siteId)) continue;
            out.add(record);
        }
        return out;
    }

    private static Record read(File file) {
        if (!file.exists()) return null;
        try {
            JSONObject json = new JSONObject(new String(readFully(file), StandardCharsets.UTF_8));
            String siteId = json.optString("siteId", null);
            JSONArray subscriptions = json.optJSONArray("subscriptions");
            // Without siteId or subscriptions the file is treated as no record at all.
            if (siteId == null || subscriptions == null) return null;
            JSONObject seen = json.optJSONObject("seen");
            // The label falls back to the site id, and a missing seen map becomes an empty one, so
            // seenAt never sees null.
            return new Record(siteId, json.optString("label", siteId), subscriptions,
                json.optLong("updatedAt", 0), seen != null ? seen : new JSONObject());
        } catch (IOException | JSONException e) {
            // Any read or parse failure is reported the same way as a missing file.
            return null;
        }
    }

    /**
     * Stores the declaration, replacing whatever was there. An empty set
     * removes the record.
     */
    static synchronized void set(Context context, String siteId, String label, JSONArray subscriptions)
        throws IOException {
        // Storing an empty declaration deletes the file, so get then returns null.
        if (subscriptions.length() == 0) {
            remove(context, siteId);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("siteId", siteId);
            json.put("label", label);
            json.put("subscriptions", subscriptions);
            json.put("updatedAt", System.currentTimeMillis() / 1000);
            // Marks are keyed by position in the subscriptions array, so a new declaration starts
            // with no marks and every subscription starts again from 0.
            json.put("seen", new JSONObject());
        } catch (JSONException e) {
            throw new IOException("Could not serialize subscriptions", e);
        }
        // Throws IOException when the temp file cannot be written or renamed.
        write(fileFor(context, siteId), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static synchronized void remove(Context context, String siteId) {
        //noinspection ResultOfMethodCallIgnored
        fileFor(context, siteId).delete();
    }

    /** Records up to which moment this site has been handed events for one subscription. */
    static synchronized void markSeen(Context context, String siteId, int index, long createdAt) {
        File file = fileFor(context, siteId);
        Record record = read(file);
        if (record == null) return;
        // Marks only move forward. Example: with a mark of 500, createdAt 500 or 400 writes
        // nothing, while 600 rewrites the file.
        if (createdAt <= record.seenAt(index)) return;
        try {
            // The file is parsed again as raw JSON, not rebuilt from the Record, so keys the
            // Record does not hold survive the rewrite.
            JSONObject json = new JSONObject(new String(readFully(file), StandardCharsets.UTF_8));
            JSONObject seen = json.optJSONObject("seen");
            if (seen == null) seen = new JSONObject();
            // The key is the index as a string, which is the form seenAt reads.
            seen.put(String.valueOf(index), createdAt);
            json.put("seen", seen);
            write(file, json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Best effort: a failed write leaves the previous mark.
        }
    }

    /** Advances every subscription's high-water mark to now. */
    static synchronized void skipToNow(Context context, String siteId) {
        File file = fileFor(context, siteId);
        Record record = read(file);
        if (record == null) return;
        // Seconds, to compare with event created_at values.
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject json = new JSONObject(new String(readFully(file), StandardCharsets.UTF_8));
            JSONObject seen = json.optJSONObject("seen");
            if (seen == null) seen = new JSONObject();
            for (int i = 0; i < record.subscriptions.length(); i++) {
                // Math.max keeps marks that already lie ahead of now. Example: with now 1000, a
                // mark of 1200 stays 1200 and a mark of 300 becomes 1000.
                seen.put(String.valueOf(i), Math.max(now, record.seenAt(i)));
            }
            json.put("seen", seen);
            write(file, json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // As above.
        }
    }

    /**
     * Validates a declaration handed over by the site and returns the stored
     * form: filters are restricted to the supported keys, relays are absolute
     * ws(s) URLs without trailing slashes, deduplicated.
     */
    static JSONArray normalize(JSONArray subscriptions) throws IllegalArgumentException {
        // The subscription count is checked before any entry is looked at.
        if (subscriptions.length() > MAX_SUBSCRIPTIONS) {
            throw new IllegalArgumentException("At most " + MAX_SUBSCRIPTIONS + " subscriptions");
        }
        JSONArray out = new JSONArray();
        try {
            for (int i = 0; i < subscriptions.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, and that is
                // rejected.
                JSONObject subscription = subscriptions.optJSONObject(i);
                if (subscription == null) {
                    throw new IllegalArgumentException("Subscription " + i + " is not an object");
                }
                JSONArray filters = subscription.optJSONArray("filters");
                JSONArray relays = subscription.optJSONArray("relays");
                // A missing key and an empty array fail alike. The size caps are checked only
                // after both lists are known to be present.
                if (filters == null || filters.length() == 0) {
                    throw new IllegalArgumentException("Subscription " + i + " has no filters");
                }
                if (relays == null || relays.length() == 0) {
                    throw new IllegalArgumentException("Subscription " + i + " has no relays");
                }
                if (filters.length() > MAX_FILTERS) {
                    throw new IllegalArgumentException("At most " + MAX_FILTERS + " filters per subscription");
                }
                if (relays.length() > MAX_RELAYS) {
                    throw new IllegalArgumentException("At most " + MAX_RELAYS + " relays per subscription");
                }
                JSONArray cleanFilters = new JSONArray();
                for (int j = 0; j < filters.length(); j++) {
                    JSONObject filter = filters.optJSONObject(j);
                    if (filter == null) {
                        throw new IllegalArgumentException(
                            "Filter " + j + " of subscription " + i + " is not an object");
                    }
                    cleanFilters.put(normalizeFilter(filter, i));
                }
                Set<String> cleanRelays = new LinkedHashSet<>();
                for (int j = 0; j < relays.length(); j++) {
                    String relay = normalizeRelay(relays.optString(j, ""));
                    if (relay == null) {
                        throw new IllegalArgumentException(
                            "Relay " + j + " of subscription " + i + " is not a ws:// or wss:// URL");
                    }
                    cleanRelays.add(relay);
                }
                JSONObject cleanSubscription = new JSONObject();
                cleanSubscription.put("filters", cleanFilters);
                // The stored relay list can be shorter than the one handed over, but it is never
                // empty.
                cleanSubscription.put("relays", new JSONArray(new ArrayList<>(cleanRelays)));
                out.put(cleanSubscription);
            }
        } catch (JSONException e) {
            // JSON errors are rewrapped so callers only ever catch IllegalArgumentException.
            throw new IllegalArgumentException("Malformed subscriptions", e);
        }
        return out;
    }

    /**
     * One REQ filter, restricted to the supported fields, with its lists
     * bounded. "limit" is dropped; "since" and "until" alone do not narrow
     * a filter enough to count.
     */
    private static JSONObject normalizeFilter(JSONObject filter, int subscription)
        throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> keys = filter.keys();
        // Only keys that reach the end of the switch set this flag; since, until and limit skip it
        // through continue. Example: {"since": 5} is rejected, while {"since": 5, "kinds": [1]}
        // keeps both keys.
        boolean any = false;
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = filter.get(key);
            switch (key) {
                case "ids":
                case "authors":
                    out.put(key, stringList(value, key));
                    break;
                case "kinds":
                    out.put(key, intList(value));
                    break;
                case "since":
                case "until":
                    if (!(value instanceof Number)) {
                        throw new IllegalArgumentException("Filter " + key + " must be a number");
                    }
                    // longValue drops any fraction.
                    out.put(key, ((Number) value).longValue());
                    // This continue moves on to the next key of the while loop, so these keys
                    // never set the flag.
                    continue;
                case "limit":
                    // limit is left out of the stored filter without any error.
                    continue;
                case "search":
                    if (!(value instanceof String)) {
                        throw new IllegalArgumentException("Filter search must be a string");
                    }
                    out.put(key, value);
                    break;
                default:
                    // Single-letter tag filters such as "#e" are accepted; "#ab" and "#1" are
                    // rejected.
                    if (key.length() == 2 && key.charAt(0) == '#'
                        && Character.isLetter(key.charAt(1))) {
                        out.put(key, stringList(value, key));
                    } else {
                        throw new IllegalArgumentException("Filter key " + key + " is not supported");
                    }
            }
            any = true;
        }
        // An empty filter {} also ends here.
        if (!any) {
            throw new IllegalArgumentException(
                "A filter in subscription " + subscription
                    + " matches everything; name ids, authors, kinds, a tag or a search");
        }
        return out;
    }

    private static JSONArray stringList(Object value, String key) throws JSONException {
        if (!(value instanceof JSONArray)) {
            throw new IllegalArgumentException("Filter " + key + " must be an array of strings");
        }
        JSONArray array = (JSONArray) value;
        if (array.length() > MAX_LIST) {
            throw new IllegalArgumentException("Filter " + key + " is too long");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            Object v = array.get(i);
            // JSON null entries are not Strings, so they are rejected as well.
            if (!(v instanceof String)) {
                throw new IllegalArgumentException("Filter " + key + " must be an array of strings");
            }
            out.put(v);
        }
        return out;
    }

    private static JSONArray intList(Object value) throws JSONException {
        if (!(value instanceof JSONArray)) {
            throw new IllegalArgumentException("Filter kinds must be an array of integers");
        }
        JSONArray array = (JSONArray) value;
        if (array.length() > MAX_LIST) {
            throw new IllegalArgumentException("Filter kinds is too long");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            Object v = array.get(i);
            if (!(v instanceof Number)) {
                throw new IllegalArgumentException("Filter kinds must be an array of integers");
            }
            // intValue truncates, so 1.9 is stored as 1.
            out.put(((Number) v).intValue());
        }
        return out;
    }

    private static String normalizeRelay(String url) {
        // The URI is built from the trimmed text, and the same text is what gets returned.
        String trimmed = url.trim();
        try {
            URI uri = new URI(trimmed);
            // The scheme is compared without regard to case, but the returned string keeps its own
            // case.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("wss") && !scheme.equals("ws")) return null;
            // A host is required, so an opaque form such as "wss:relay" or an empty authority is
            // rejected.
            if (uri.getHost() == null || uri.getHost().isEmpty()) return null;
        } catch (URISyntaxException e) {
            return null;
        }
        return trimmed.replaceAll("/+$", "");
    }

    private static File directory(Context context) {
        // Every file path goes through here, so the directory is created on first use; the mkdirs
        // result is ignored.
        File dir = new File(context.getFilesDir(), DIRECTORY);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    private static File fileFor(Context context, String siteId) {
        return new File(directory(context), NsiteSites.key(siteId) + ".json");
    }

    static void write(File target, byte[] data) throws IOException {
        // The temp file sits in the target's directory, so renameTo moves it within one directory.
        File temp = File.createTempFile("subs", null, target.getParentFile());
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            throw e;
        }
        //noinspection ResultOfMethodCallIgnored
        target.delete();
        if (!temp.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            throw new IOException("Could not write " + target.getName());
        }
    }

    static byte[] readFully(File file) throws IOException {
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) file.length())) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
            return buffer.toByteArray();
        }
    }
}

/*
 * Stores recent notification entries for each site in one JSON file, keyed by notification key.
 * Every method is static synchronized, so the read-modify-write steps in put and remove cannot
 * interleave with each other within the process. A missing or unreadable file reads as an empty
 * object, and writing an empty object deletes the file, so "no file" and "no entries" are the same
 * state. list hides entries older than MAX_AGE_MS and sorts them, while put keeps each site at
 * MAX_PER_SITE entries by evicting the oldest.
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/// Persists recent notifications per site as a JSON file keyed by notification key.
final class NappNotificationStore {
    private static final String DIRECTORY = "napp-notifications";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1_000L;
    private static final int MAX_PER_SITE = 32;

    private NappNotificationStore() {}

    static synchronized List<Entry> list(Context context, String siteId) {
        List<Entry> entries = new ArrayList<>();
        JSONObject root = read(context, siteId);
        long now = System.currentTimeMillis();
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            Entry entry = Entry.fromJson(root.optJSONObject(keys.next()));
            // An entry whose age is exactly 604,800,000 ms is kept, and one a millisecond older is
            // dropped. Entries stored without postedAt read as 0, so list always drops them.
            if (entry != null && now - entry.postedAt <= MAX_AGE_MS) entries.add(entry);
        }
        Collections.sort(entries, (a, b) -> Long.compare(a.postedAt, b.postedAt));
        return entries;
    }

    /**
     * Unlike list, this applies no age filter. It returns null when the key is absent or the
     * stored object lacks a required field.
     */
    static synchronized Entry get(Context context, String siteId, String key) {
        return Entry.fromJson(read(context, siteId).optJSONObject(key));
    }

    static synchronized void put(Context context, String siteId, Entry entry) {
        JSONObject root = read(context, siteId);
        try {
            // An entry with an existing key replaces the old one. If the put fails, nothing is
            // written.
            root.put(entry.key, entry.toJson());
        } catch (JSONException ignored) {
            return;
        }
        // Evict the oldest entries until the site is back under its limit.
        while (root.length() > MAX_PER_SITE) {
            Iterator<String> keys = root.keys();
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = root.optJSONObject(key);
                long postedAt = value == null ? 0 : value.optLong("postedAt", 0);
                if (postedAt < oldestAt) {
                    oldest = key;
                    oldestAt = postedAt;
                }
            }
            // This is reached only when no entry has postedAt below Long.MAX_VALUE; it prevents an
            // endless loop.
            if (oldest == null) break;
            root.remove(oldest);
        }
        write(context, siteId, root);
    }

    static synchronized void remove(Context context, String siteId, String key) {
        JSONObject root = read(context, siteId);
        // An absent key leaves the file untouched.
        if (!root.has(key)) return;
        root.remove(key);
        write(context, siteId, root);
    }

    static synchronized void clear(Context context, String siteId) {
        // After deletion, the next read finds no file and returns an empty object.
        file(context, siteId).delete();
    }

    private static JSONObject read(Context context, String siteId) {
        File file = file(context, siteId);
        if (!file.exists()) return new JSONObject();
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            // On an I/O or parse error the result is empty, so a following put rewrites the file
            // with only the new entry.
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException error) {
            return new JSONObject();
        }
    }

    private static void write(Context context, String siteId, JSONObject root) {
        File file = file(context, siteId);
        // An empty store is kept as no file rather than as an empty JSON file.
        if (root.length() == 0) {
            file.delete();
            return;
        }
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            // Deleting the file on failure avoids leaving a partly written file that would fail to
            // parse later.
            file.delete();
        }
    }

    private static File file(Context context, String siteId) {
        File root = new File(context.getFilesDir(), DIRECTORY);
        // The directory is created on every call, so reads and writes never depend on it already
        // existing.
        root.mkdirs();
        return new File(root, NsiteSites.key(siteId) + ".json");
    }

    /**
     * An immutable record. The options value is kept and stored as a plain string.
     */
    static final class Entry {
        final String key;
        final String tag;
        final String title;
        final String options;
        final String url;
        final long postedAt;

        Entry(String key, String tag, String title, String options, String url, long postedAt) {
            this.key = key;
            this.tag = tag;
            this.title = title;
            this.options = options;
            this.url = url;
            this.postedAt = postedAt;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("key", key);
            json.put("tag", tag);
            json.put("title", title);
            json.put("options", options);
            // When url is null it is omitted, and fromJson reads the missing field back as null.
            if (url != null) json.put("url", url);
            json.put("postedAt", postedAt);
            return json;
        }

        static Entry fromJson(JSONObject json) {
            if (json == null) return null;
            String key = json.optString("key", null);
            String title = json.optString("title", null);
            String options = json.optString("options", null);
            // key, title and options are required. A missing tag becomes "", and a missing
            // postedAt becomes 0.
            if (key == null || title == null || options == null) return null;
            return new Entry(key, json.optString("tag", ""), title, options,
                json.optString("url", null), json.optLong("postedAt", 0));
        }
    }
}

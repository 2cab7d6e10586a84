package pub.soapbox.tenna;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares other apps send to the app, staged under a token until a site takes them: the text, and
 * each file copied into the app's own storage. One folder per token holds the files, by index, and
 * a JSON record of the rest.
 */
final class NsiteShares {

    private static final String TAG = "NsiteShares";
    private static final String DIRECTORY = "shares";
    private static final String RECORD = "share.json";

    /** Tokens are random UUIDs; anything else names no share, and no folder. */
    private static final Pattern TOKEN =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    private NsiteShares() { }

    /** A staged share's text and its files. */
    static final class Payload {
        final String title;
        final String text;
        final List<StagedFile> files;

        Payload(String title, String text, List<StagedFile> files) {
            this.title = title;
            this.text = text;
            this.files = files;
        }
    }

    /** One staged file: its index in the share, display name, type and size in bytes. */
    static final class StagedFile {
        final int index;
        final String name;
        final String type;
        final long size;

        StagedFile(int index, String name, String type, long size) {
            this.index = index;
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    /** The site a share was claimed for and the plan the front end made for posting it. */
    static final class Delivery {
        final String siteId;
        final String plan;

        Delivery(String siteId, String plan) {
            this.siteId = siteId;
            this.plan = plan;
        }
    }

    /**
     * Stages what an ACTION_SEND or ACTION_SEND_MULTIPLE intent carries under a fresh token, or
     * returns null for any other intent. A stream that cannot be read is left out of the share.
     */
    static synchronized String stage(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) streams.add(stream);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> all = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (all != null) streams.addAll(all);
        } else {
            return null;
        }
        String token = UUID.randomUUID().toString();
        File folder = folder(context, token);
        if (!folder.mkdirs()) {
            Log.w(TAG, "Could not make a folder for a share");
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        JSONArray files = new JSONArray();
        try {
            for (Uri uri : streams) {
                // Only another app's content is copied: a file: URI could name this app's own files.
                if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) continue;
                File copy = new File(folder, String.valueOf(files.length()));
                long size;
                try (InputStream in = resolver.openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    if (in == null) throw new IOException("No stream");
                    size = copy(in, out);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Could not copy a shared file", e);
                    //noinspection ResultOfMethodCallIgnored
                    copy.delete();
                    continue;
                }
                String type = resolver.getType(uri);
                files.put(new JSONObject()
                        .put("name", displayName(resolver, uri))
                        .put("type", type != null ? type : "application/octet-stream")
                        .put("size", size));
            }
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (title == null) title = intent.getStringExtra(Intent.EXTRA_TITLE);
            JSONObject record = new JSONObject().put("files", files);
            if (title != null) record.put("title", title);
            if (text != null) record.put("text", text.toString());
            write(new File(folder, RECORD), record);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Could not stage a share", e);
            delete(folder);
            return null;
        }
        return token;
    }

    /** The share staged under a token, or null when there is none. */
    static synchronized Payload load(Context context, String token) {
        JSONObject record = read(context, token);
        if (record == null) return null;
        List<StagedFile> files = new ArrayList<>();
        JSONArray list = record.optJSONArray("files");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject file = list.optJSONObject(i);
            if (file == null) continue;
            files.add(new StagedFile(i, file.optString("name", ""),
                    file.optString("type", "application/octet-stream"), file.optLong("size", 0)));
        }
        return new Payload(record.optString("title", null), record.optString("text", null), files);
    }

    /** Binds a staged share to the site it goes to and the plan the front end made for it. */
    static synchronized void claim(Context context, String token, String siteId, String plan) {
        JSONObject record = read(context, token);
        if (record == null) return;
        try {
            write(new File(folder(context, token), RECORD), record.put("siteId", siteId).put("plan", plan));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Could not claim a share for " + siteId, e);
        }
    }

    /** The site and plan a share was claimed for, or null when it is not staged or not claimed. */
    static synchronized Delivery delivery(Context context, String token) {
        JSONObject record = read(context, token);
        String siteId = record == null ? null : record.optString("siteId", null);
        if (siteId == null) return null;
        return new Delivery(siteId, record.optString("plan", null));
    }

    /** File {@code index} of a share, only for the site it was claimed for; null otherwise. */
    static synchronized File file(Context context, String token, String siteId, int index) {
        JSONObject record = read(context, token);
        if (record == null || !siteId.equals(record.optString("siteId", null))) return null;
        JSONArray files = record.optJSONArray("files");
        if (files == null || index < 0 || index >= files.length()) return null;
        File file = new File(folder(context, token), String.valueOf(index));
        return file.isFile() ? file : null;
    }

    /** Forgets a share and its files. */
    static synchronized void release(Context context, String token) {
        if (TOKEN.matcher(token).matches()) delete(folder(context, token));
    }

    private static File folder(Context context, String token) {
        return new File(new File(context.getCacheDir(), DIRECTORY), token);
    }

    private static JSONObject read(Context context, String token) {
        if (token == null || !TOKEN.matcher(token).matches()) return null;
        File file = new File(folder(context, token), RECORD);
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(in, bytes);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static void write(File file, JSONObject record) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(record.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int read; (read = in.read(buffer)) != -1; total += read) out.write(buffer, 0, read);
        return total;
    }

    /** The name the sending app gives a stream, or the last part of its URI. */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (RuntimeException e) {
            // The sender need not answer a query; the URI names the file instead.
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "file";
    }

    private static void delete(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        folder.delete();
    }
}

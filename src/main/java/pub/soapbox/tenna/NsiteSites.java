package pub.soapbox.tenna;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sites this device knows: each one's label, manifest event, share target, icon and badge,
 * kept in files named by the site's {@link #key}.
 */
final class NsiteSites {

  private static final String DIRECTORY = "nsite/sites";
  private static final String RECORD = ".json";
  private static final String ICON = ".icon.png";
  private static final String BADGE = ".badge.png";

  private NsiteSites() {}

  /** A stored site. */
  static final class Record {
    final String siteId;
    final String label;
    /** The raw manifest event, as JSON. */
    final String event;
    /** The share target the site accepts, or null. */
    final String shareTarget;

    Record(String siteId, String label, String event, String shareTarget) {
      this.siteId = siteId;
      this.label = label;
      this.event = event;
      this.shareTarget = shareTarget;
    }
  }

  /** A site's icon for recents and notifications, with a colour taken from it. */
  static final class TaskIcon {
    final Bitmap bitmap;
    final int color;

    TaskIcon(Bitmap bitmap, int color) {
      this.bitmap = bitmap;
      this.color = color;
    }
  }

  /**
   * A stable key for a site, safe as a file name, notification tag, shortcut id and profile name
   * whatever string the site id is: the lowercase hex SHA-256 of the id.
   */
  static String key(String siteId) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return NsiteBlobs.hex(digest.digest(siteId.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The keys of every stored site. */
  static synchronized Set<String> keys(Context context) {
    Set<String> keys = new HashSet<>();
    String[] names = directory(context).list();
    if (names == null) return keys;
    for (String name : names) {
      if (name.endsWith(RECORD)) keys.add(name.substring(0, name.length() - RECORD.length()));
    }
    return keys;
  }

  /** A stored site, or null when it is unknown or unreadable. */
  static synchronized Record load(Context context, String siteId) {
    return read(file(context, siteId, RECORD));
  }

  /** Every stored site. */
  static synchronized List<Record> list(Context context) {
    List<Record> out = new ArrayList<>();
    for (String key : keys(context)) {
      Record record = read(new File(directory(context), key + RECORD));
      if (record != null) out.add(record);
    }
    return out;
  }

  /** Stores a site. A null icon, badge or share target keeps the one already stored. */
  static synchronized void save(Context context, String siteId, String label, String event,
      Bitmap icon, Bitmap badge, String shareTarget) throws IOException {
    if (shareTarget == null) {
      Record stored = load(context, siteId);
      if (stored != null) shareTarget = stored.shareTarget;
    }
    if (icon != null) NappSubscriptions.write(file(context, siteId, ICON), png(icon));
    if (badge != null) NappSubscriptions.write(file(context, siteId, BADGE), png(badge));
    write(context, new Record(siteId, label, event, shareTarget));
  }

  /** Updates a stored site's label and event, leaving its icons; false when it is not stored. */
  static synchronized boolean refresh(Context context, String siteId, String label, String event)
      throws IOException {
    Record stored = load(context, siteId);
    if (stored == null) return false;
    write(context, new Record(siteId, label, event, stored.shareTarget));
    return true;
  }

  /** Changes a stored site's share target; nothing happens for a site that is not stored. */
  static synchronized void setShareTarget(Context context, String siteId, String shareTarget)
      throws IOException {
    Record stored = load(context, siteId);
    if (stored == null) return;
    write(context, new Record(siteId, stored.label, stored.event, shareTarget));
  }

  /** Deletes everything stored for a site. */
  static synchronized void forget(Context context, String siteId) {
    //noinspection ResultOfMethodCallIgnored
    file(context, siteId, RECORD).delete();
    //noinspection ResultOfMethodCallIgnored
    file(context, siteId, ICON).delete();
    //noinspection ResultOfMethodCallIgnored
    file(context, siteId, BADGE).delete();
  }

  /** The site's icon for {@code IconCompat.createWithAdaptiveBitmap}, or null. */
  static Bitmap adaptiveIcon(Context context, String siteId) {
    // The front end hands in icons already laid out for adaptive use, as pin passes them on.
    return tileIcon(context, siteId);
  }

  /** The site's icon as stored, or null. */
  static Bitmap tileIcon(Context context, String siteId) {
    return BitmapFactory.decodeFile(file(context, siteId, ICON).getPath());
  }

  /** The site's badge, or null. Each call decodes a new bitmap, so callers may recycle it. */
  static Bitmap badge(Context context, String siteId) {
    return BitmapFactory.decodeFile(file(context, siteId, BADGE).getPath());
  }

  /** The icon and its colour for recents and notifications, or null when there is no icon. */
  static TaskIcon taskIcon(Context context, String siteId) {
    Bitmap icon = tileIcon(context, siteId);
    if (icon == null) return null;
    int width = icon.getWidth();
    int height = icon.getHeight();
    int[] pixels = new int[width * height];
    icon.getPixels(pixels, 0, width, 0, 0, width, height);
    // The average of the visible pixels, weighted by their alpha, made opaque as recents wants.
    long red = 0, green = 0, blue = 0, weight = 0;
    for (int pixel : pixels) {
      int alpha = Color.alpha(pixel);
      red += (long) Color.red(pixel) * alpha;
      green += (long) Color.green(pixel) * alpha;
      blue += (long) Color.blue(pixel) * alpha;
      weight += alpha;
    }
    int color = weight == 0 ? Color.BLACK
        : Color.rgb((int) (red / weight), (int) (green / weight), (int) (blue / weight));
    return new TaskIcon(icon, color);
  }

  private static Record read(File file) {
    if (!file.exists()) return null;
    try {
      JSONObject json = new JSONObject(new String(NappSubscriptions.readFully(file), StandardCharsets.UTF_8));
      return new Record(json.getString("siteId"), json.getString("label"),
          json.getString("event"), json.optString("shareTarget", null));
    } catch (IOException | JSONException e) {
      // An unreadable record reads as no record.
      return null;
    }
  }

  private static void write(Context context, Record record) throws IOException {
    JSONObject json = new JSONObject();
    try {
      json.put("siteId", record.siteId);
      json.put("label", record.label);
      json.put("event", record.event);
      // A null share target is left out.
      json.put("shareTarget", record.shareTarget);
    } catch (JSONException e) {
      throw new IOException("Could not serialize the site", e);
    }
    NappSubscriptions.write(file(context, record.siteId, RECORD),
        json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] png(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  private static File directory(Context context) {
    File dir = new File(context.getFilesDir(), DIRECTORY);
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    return dir;
  }

  private static File file(Context context, String siteId, String suffix) {
    return new File(directory(context), key(siteId) + suffix);
  }
}

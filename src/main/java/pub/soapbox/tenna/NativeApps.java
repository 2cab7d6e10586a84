package pub.soapbox.tenna;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Launchable apps and their icons, for the {@code NativeApps} plugin.
 *
 * <p>Apps are found by querying {@code ACTION_MAIN} + {@code CATEGORY_LAUNCHER}.
 */
final class NativeApps {

  /** A launchable app, as presented to the picker. */
  static final class Entry {

    /**
     * Package of the launcher activity; together with activityName it names the exact component
     * that launch and icon use.
     */
    final String packageName;
    final String activityName;
    final String label;

    Entry(String packageName, String activityName, String label) {
      this.packageName = packageName;
      this.activityName = activityName;
      this.label = label;
    }

    /** Package and activity name, joined by a slash. */
    String id() {
      // For example "a.b" and "a.b.Main" give "a.b/a.b.Main". One package may list several
      // launcher activities, so only the pair is unique.
      return packageName + "/" + activityName;
    }
  }

  private NativeApps() {}

  /**
   * Every launchable app other than the host itself, sorted by label.
   *
   * <p>An app without a label is listed under its package name.
   */
  static List<Entry> list(Context context) {
    PackageManager pm = context.getPackageManager();
    Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    List<ResolveInfo> found = pm.queryIntentActivities(probe, 0);

    String self = context.getPackageName();
    List<Entry> out = new ArrayList<>(found.size());

    for (ResolveInfo ri : found) {
      if (ri.activityInfo == null) continue;
      // The host app is left out, so it never lists or launches itself.
      if (self.equals(ri.activityInfo.packageName)) continue;

      CharSequence cs = ri.loadLabel(pm);
      // A null or all-whitespace label becomes empty and then falls back to the package name, so
      // every entry has a non-empty label.
      String label = cs == null ? "" : cs.toString().trim();
      if (label.isEmpty()) label = ri.activityInfo.packageName;

      out.add(new Entry(ri.activityInfo.packageName, ri.activityInfo.name, label));
    }

    final Collator collator = Collator.getInstance(Locale.getDefault());
    // Primary strength ignores case and accents, so "Eclair" and "éclair" compare equal. The sort
    // is stable, so equal labels keep the order the query returned.
    collator.setStrength(Collator.PRIMARY);
    Collections.sort(out, (a, b) -> collator.compare(a.label, b.label));
    return out;
  }

  /** The entry behind {@code (packageName, activityName)}, or {@code null} if it is not listed. */
  static Entry find(Context context, String packageName, String activityName) {
    for (Entry e : list(context)) {
      // A null activityName matches the package's first activity in label order.
      if (e.packageName.equals(packageName)
          && (activityName == null || activityName.equals(e.activityName))) {
        return e;
      }
    }

    return null;
  }

  /** An icon as base64 PNG, and whether it was an adaptive icon - see {@link #artOf}. */
  static final class Art {

    final String png;
    final boolean adaptive;

    Art(String png, boolean adaptive) {
      this.png = png;
      this.adaptive = adaptive;
    }
  }

  /**
   * The launcher activity's icon for an app, as a base64-encoded PNG, or {@code null} if the app
   * is not listed.
   */
  static Art icon(Context context, String packageName, String activityName) {
    Entry entry = find(context, packageName, activityName);

    if (entry == null) {
      return null;
    }

    Drawable drawable;

    try {
      drawable = context.getPackageManager()
          .getActivityIcon(new ComponentName(entry.packageName, entry.activityName));
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }

    // Adaptive icons exist only from API 26; the version check comes first so older devices never
    // test against that class.
    boolean adaptive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable;
    return new Art(encode(rasterize(drawable)), adaptive);
  }

  /**
   * Launches the app's launcher activity.
   *
   * <p>If the entry is not listed, falls back to {@link PackageManager#getLaunchIntentForPackage}.
   *
   * @return {@code false} if nothing could be started.
   */
  static boolean launch(Context context, String packageName, String activityName) {
    Entry entry = find(context, packageName, activityName);
    Intent intent;

    if (entry != null) {
      intent = new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .setComponent(new ComponentName(entry.packageName, entry.activityName));
    } else {
      // Reached when the package or activity is not listed, the host included. A null result means
      // the package has no launch activity.
      intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

      if (intent == null) {
        return false;
      }
    }

    // NEW_TASK is needed to start an activity from a non-activity context. RESET_TASK_IF_NEEDED
    // brings an existing task back to its launch state, as a launcher tap does.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    try {
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }

  /** Opens the app's system settings page. */
  static boolean settings(Context context, String packageName) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(Uri.fromParts("package", packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }

  /** Opens an arbitrary URI. */
  static boolean openUri(Context context, String uri) {
    // Any scheme is passed on as given; the result is false when no app handles it.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }

  /**
   * Rasterizes a drawable into an {@link Art}, recording whether it was an adaptive icon, which is
   * drawn from its layers rather than as a single bitmap.
   */
  static Art artOf(Drawable drawable) {
    boolean adaptive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable;
    return new Art(encode(rasterize(drawable)), adaptive);
  }

  /** Width and height of every rasterized icon. */
  private static final int ICON_PX = 192;

  private static Bitmap rasterize(Drawable drawable) {
    // An adaptive icon is drawn layer by layer, background then foreground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
      return layers((AdaptiveIconDrawable) drawable);
    }

    if (drawable instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

      if (bitmap != null && !bitmap.isRecycled()) {
        // Filtered scaling to a square of ICON_PX, whatever the source's aspect ratio. An immutable
        // source of that size comes back as itself: it is copied, so encode never recycles the
        // drawable's own bitmap.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, ICON_PX, ICON_PX, true);
        return scaled != bitmap ? scaled : bitmap.copy(bitmap.getConfig(), false);
      }
    }

    // Any other drawable is drawn over the full ICON_PX square of an ARGB canvas.
    Bitmap bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, ICON_PX, ICON_PX);
    drawable.draw(canvas);
    return bitmap;
  }

  /**
   * The background is drawn first so the foreground lands on top, and a missing layer is skipped.
   * No mask is applied, so the result fills the whole square.
   */
  private static Bitmap layers(AdaptiveIconDrawable drawable) {
    Bitmap bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    // The layers extend beyond the visible area by the extra inset fraction on every side.
    int bleed = Math.round(ICON_PX * AdaptiveIconDrawable.getExtraInsetFraction());
    // With a fraction of 0.25, bleed is 48 and each layer spans -48 to 240 on a 192 canvas.
    Rect bounds = new Rect(-bleed, -bleed, ICON_PX + bleed, ICON_PX + bleed);

    for (Drawable layer : new Drawable[] { drawable.getBackground(), drawable.getForeground() }) {
      if (layer != null) {
        layer.setBounds(bounds);
        layer.draw(canvas);
      }
    }

    return bitmap;
  }

  private static String encode(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality of 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    // The bitmap is recycled here and must not be used after encoding.
    bitmap.recycle();
    byte[] bytes = out.toByteArray();
    // NO_WRAP keeps the whole string on one line.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }
}

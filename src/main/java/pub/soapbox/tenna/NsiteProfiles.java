package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives each site its own WebView profile, so cookies, cache, storage and
 * service workers are kept apart per site.
 *
 * <p>Where the platform has no multi-profile support, every site shares the
 * default store.
 */
final class NsiteProfiles {
  private static final String TAG = "NsiteProfiles";

  private static final String PREFS = "nsite-profiles";

  /**
   * Stores that could not be deleted while they were in use and will be
   * swept later.
   */
  private static final String PENDING = "pending-deletion";

  private static final String PREFIX = "site-";

  /** The profiles this process has already given a worker interceptor. */
  private static final Set<String> served = new HashSet<>();

  private NsiteProfiles() {}

  /** Whether this device keeps sites apart at all. */
  static boolean isSupported() {
    return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
  }

  /**
   * Puts {@code view} in its site's store. Must run before anything loads into
   * the view.
   */
  static boolean attach(WebView view, String siteId) {
    if (!isSupported()) return false;
    String name = nameFor(siteId);
    // A store that is opened again is no longer waiting to be deleted.
    markForDeletion(view.getContext(), name, false);
    try {
      Profile profile = ProfileStore.getInstance().getOrCreateProfile(name);
      // The worker client is installed before the view joins the profile, so workers started by
      // the first load are already routed.
      serve(view.getContext().getApplicationContext(), siteId, profile);
      WebViewCompat.setProfile(view, name);
      return true;
    } catch (RuntimeException e) {
      // On failure the view stays in the default store, and false is returned.
      Log.w(TAG, "Could not give " + siteId + " a store of its own", e);
      return false;
    }
  }

  /**
   * Removes {@code siteId}'s store on the UI thread. A store still in use is
   * left for {@link #sweep} to remove later.
   */
  static void forget(Context context, String siteId) {
    if (!isSupported()) return;
    final String name = nameFor(siteId);
    // The deletion is posted to the main looper, so ProfileStore is used on the UI thread whatever
    // thread called this.
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        ProfileStore.getInstance().deleteProfile(name);
        served.remove(name);
      } catch (RuntimeException stillInUse) {
        Log.i(TAG, "The store for " + siteId + " is still in use; sweeping it later");
      }
    });
  }

  /** Adds {@code name} to, or removes it from, the stores pending deletion. */
  private static void markForDeletion(Context context, String name, boolean dead) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // A copy is made because the set from getStringSet must not be modified in place.
    Set<String> pending = new HashSet<>(prefs.getStringSet(PENDING, Collections.emptySet()));
    // changed is false when the name is already in the wanted state, which skips the write.
    boolean changed = dead ? pending.add(name) : pending.remove(name);
    if (changed) prefs.edit().putStringSet(PENDING, pending).apply();
  }

  /**
   * Removes the stores marked for deletion, and the ones no known site points
   * at any more. A no-op on the shared store.
   */
  static void sweep(Context context) {
    if (!isSupported()) return;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    Set<String> pending = prefs.getStringSet(PENDING, Collections.emptySet());
    try {
      ProfileStore store = ProfileStore.getInstance();
      Set<String> known = null;   // read only if a store is eligible at all
      for (String name : store.getAllProfileNames()) {
        // Only stores named with PREFIX belong here. The default store and any others are never
        // touched.
        if (name == null || !name.startsWith(PREFIX)) continue;
        boolean dead = pending.contains(name);
        // A store not marked for deletion is kept while its site still exists.
        if (!dead) {
          if (known == null) known = NsiteSites.keys(context);
          // For example, "site-abc" is kept while "abc" is among the known keys.
          if (known.contains(name.substring(PREFIX.length()))) continue;
        }
        // deleteProfile throws for a store in use. Any throw ends the loop for the remaining
        // stores, and every mark is kept for the next sweep.
        store.deleteProfile(name);
        served.remove(name);
        Log.i(TAG, "Swept a store that was cleared, or whose site is gone");
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "Could not sweep old stores", e);
      return;
    }
    if (!pending.isEmpty()) prefs.edit().remove(PENDING).apply();
  }

  /** The profile name for a site. */
  private static String nameFor(String siteId) {
    // The name uses NsiteSites.key rather than the raw id, because sweep matches store names
    // against NsiteSites.keys.
    return PREFIX + NsiteSites.key(siteId);
  }

  /**
   * The directory a profile's data lives in, read from WebView's own prefs
   * file, or null if it cannot be found.
   */
  private static String directoryOf(Context context, String name) {
    // Reads pref_store in the app's webview directory. Its JSON maps profile.list entries to name
    // and path.
    File prefs = new File(context.getDir("webview", Context.MODE_PRIVATE), "pref_store");
    try (FileInputStream in = new FileInputStream(prefs)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int n; (n = in.read(chunk)) > 0;) buf.write(chunk, 0, n);
      JSONArray list = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8))
          .getJSONObject("profile").getJSONArray("list");
      for (int i = 0; i < list.length(); i++) {
        JSONObject entry = list.getJSONObject(i);
        if (!name.equals(entry.optString("name"))) continue;
        // The path is later joined onto the webview and cache directories, so a "/" or leading "."
        // could point outside them.
        String path = entry.optString("path");
        // Only a plain directory name is trusted.
        if (path.isEmpty() || path.contains("/") || path.startsWith(".")) return null;
        return path;
      }
    } catch (IOException | JSONException e) {
      Log.i(TAG, "Could not read which store is whose", e);
    }
    return null;
  }

  /** What a directory currently holds, counting nothing that a link points into. */
  private static long sizeOf(File file) {
    try {
      // The root is made canonical first. Below it, a child whose canonical path differs from its
      // absolute path is a link.
      return sizeUnder(file.getCanonicalFile());
    } catch (IOException e) {
      return 0;
    }
  }

  private static long sizeUnder(File file) {
    if (!file.exists()) return 0;
    if (!file.isDirectory()) return file.length();
    File[] children = file.listFiles();
    // listFiles returns null on an I/O or permission error. That directory then counts as 0.
    if (children == null) return 0;
    long total = 0;
    for (File child : children) {
      // Symbolic links are skipped.
      try {
        // Skipping links keeps the sum inside the store and stops a link cycle from recursing
        // forever.
        if (!child.getCanonicalPath().equals(child.getAbsolutePath())) continue;
      } catch (IOException e) {
        continue;
      }
      total += sizeUnder(child);
    }
    return total;
  }

  /** The fallback: the usage WebStorage reports for the site's origin. */
  private static void quotaUsage(String siteId, ValueCallback<Long> callback) {
    WebStorage storage = WebStorage.getInstance();
    // With profiles, origin usage lives in the site's own profile, not the shared WebStorage.
    if (isSupported()) {
      try {
        Profile profile = ProfileStore.getInstance().getProfile(nameFor(siteId));
        if (profile == null) {
          // No profile means nothing is stored, so 0 is reported instead of querying.
          callback.onReceiveValue(0L);
          return;
        }
        storage = profile.getWebStorage();
      } catch (RuntimeException e) {
        callback.onReceiveValue(0L);
        return;
      }
    }
    storage.getUsageForOrigin(NsiteOrigins.originFor(siteId), callback);
  }

  /**
   * Asks for {@code siteId}'s footprint on disk, in bytes, calling back on the
   * UI thread; falls back to {@link #quotaUsage} when the store's directory
   * cannot be found.
   */
  static void usage(Context context, String siteId, ValueCallback<Long> callback) {
    Handler main = new Handler(Looper.getMainLooper());
    final String name = nameFor(siteId);
    new Thread(() -> {
      // -1 means not measured. Sizes are never negative, so a found directory gives at least 0,
      // even when both trees are missing.
      long bytes = -1;
      String path = isSupported() ? directoryOf(context, name) : null;
      if (path != null) {
        // The data and cache trees are summed, for example app_webview/<path> plus
        // cache/WebView/<path>.
        bytes = sizeOf(new File(context.getDir("webview", Context.MODE_PRIVATE), path))
            + sizeOf(new File(new File(context.getCacheDir(), "WebView"), path));
      }
      if (bytes >= 0) {
        final long result = bytes;
        main.post(() -> callback.onReceiveValue(result));
      } else {
        // The fallback also runs on the main thread, where WebStorage is used.
        main.post(() -> quotaUsage(siteId, callback));
      }
    }, "nsite-usage").start();
  }

  /**
   * Empties {@code siteId}'s store and calls {@code whenClean} once done.
   */
  static void clear(Context context, String siteId, Runnable whenClean) {
    // Without profiles only the origin's storage is deleted. Shared cookies and cache are left as
    // they are.
    if (!isSupported()) {
      WebStorage.getInstance().deleteOrigin(NsiteOrigins.originFor(siteId));
      whenClean.run();
      return;
    }
    final String name = nameFor(siteId);
    try {
      // A successful delete removes everything, so any earlier pending mark is dropped.
      ProfileStore.getInstance().deleteProfile(name);
      served.remove(name);
      markForDeletion(context, name, false);
      whenClean.run();
      return;
    } catch (RuntimeException stillInUse) {
      // Still in use: the store is emptied in place and swept later.
    }
    final Profile profile;
    try {
      profile = ProfileStore.getInstance().getProfile(name);
    } catch (RuntimeException e) {
      Log.w(TAG, "Could not reach the store for " + siteId, e);
      whenClean.run();
      return;
    }
    if (profile == null) {
      whenClean.run();
      return;
    }
    // The store is marked before it is emptied, so sweep deletes it later even if its site still
    // exists.
    markForDeletion(context, name, true);
    // A throwaway WebView on the store, to clear its cache.
    WebView temp = new WebView(context);
    try {
      // The client is installed before the view joins the profile, as in attach.
      serve(context.getApplicationContext(), siteId, profile);
      WebViewCompat.setProfile(temp, name);
      temp.clearCache(true);
    } catch (RuntimeException e) {
      Log.w(TAG, "Could not clear the cache for " + siteId, e);
    } finally {
      // The throwaway view is destroyed even when clearing failed.
      temp.destroy();
    }
    profile.getWebStorage().deleteAllData();
    CookieManager cookies = profile.getCookieManager();
    // whenClean waits for cookie removal and the flush. On the paths above it runs at once.
    cookies.removeAllCookies(removed -> {
      cookies.flush();
      whenClean.run();
    });
  }

  /**
   * Routes the service worker requests of {@code profile} through
   * {@link NsiteRequests#serve}, once per profile per process.
   */
  private static void serve(Context app, String siteId, Profile profile) {
    // add returns false when the name is already present: at most once per profile per process.
    if (!served.add(profile.getName())) return;
    try {
      profile.getServiceWorkerController().setServiceWorkerClient(
          new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
              // attach and clear pass the application context, so this long-lived client holds no
              // Activity.
              return NsiteRequests.serve(app, request);
            }
          });
    } catch (RuntimeException e) {
      // Forgotten, so the next attach tries again.
      served.remove(profile.getName());
      Log.w(TAG, "Could not serve workers in " + profile.getName(), e);
    }
  }
}

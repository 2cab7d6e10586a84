/*
 * Gives androidx.webkit a profile store backed by files, with every store method locked on the
 * class so that the pref_store list and the two maps change together.
 */
package pub.soapbox.tenna.stubs;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;
import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.internal.ProfileStoreImpl;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Part of the WebView-provider stand-in ({@link WebViewHost}): its profile store, which Robolectric
 * lacks. Each profile gets an entry {name, path} in the provider's {@code pref_store} file in the
 * app's webview directory and a folder of that path beside it, which holds what pages store in the
 * profile ({@link #store}). A profile that a live WebView uses cannot be deleted.
 */
@Implements(ProfileStoreImpl.class)
public class ShadowProfileStoreImpl {

    private static final ProfileStore STORE = new Store();
    /** The profiles handed out, with their cookies and worker controllers, by folder. */
    private static final Map<File, SiteProfile> PROFILES = new HashMap<>();
    /** The folder of the profile each WebView was set to. */
    private static final Map<WebView, File> VIEWS = new WeakHashMap<>();

    @Implementation
    protected static ProfileStore getInstance() {
        return STORE;
    }

    /** WebViewCompat.setProfile: the view joins the profile, which is made if it is new. */
    static synchronized void setProfile(WebView view, String name) {
        VIEWS.put(view, ((SiteProfile) STORE.getOrCreateProfile(name)).folder);
    }

    /** The page in {@code view} stores {@code bytes} more for {@code origin}, in the view's profile. */
    public static synchronized void store(WebView view, String origin, int bytes) throws IOException {
        File storage = new File(VIEWS.get(view), "Local Storage");
        storage.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(storage, fileFor(origin)), true)) {
            out.write(new byte[bytes]);
        }
    }

    private static String fileFor(String origin) {
        return origin.replace("://", "_").replace(':', '_') + "_0.localstorage";
    }

    private static File webViewDir() {
        return RuntimeEnvironment.getApplication().getDir("webview", Context.MODE_PRIVATE);
    }

    /** The pref_store's profile list: {name, path} entries. */
    private static JSONArray list() {
        File file = new File(webViewDir(), "pref_store");
        try {
            if (!file.exists()) return new JSONArray();
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getJSONObject("profile").getJSONArray("list");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("unreadable pref_store", e);
        }
    }

    private static void write(JSONArray list) {
        try {
            String json = new JSONObject().put("profile", new JSONObject().put("list", list)).toString();
            Files.write(new File(webViewDir(), "pref_store").toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("unwritable pref_store", e);
        }
    }

    private static String pathOf(String name) {
        JSONArray list = list();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (name.equals(entry.optString("name"))) return entry.optString("path");
        }
        return null;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    private static final class Store implements ProfileStore {
        @Override public Profile getOrCreateProfile(String name) {
            synchronized (ShadowProfileStoreImpl.class) {
                if (pathOf(name) == null) {
                    String path = "Profile " + UUID.randomUUID();
                    new File(webViewDir(), path).mkdirs();
                    try {
                        write(list().put(new JSONObject().put("name", name).put("path", path)));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return getProfile(name);
            }
        }

        @Override public Profile getProfile(String name) {
            synchronized (ShadowProfileStoreImpl.class) {
                String path = pathOf(name);
                // The default profile is never in the list, so asking for it gives null here,
                // where androidx returns the default profile; getOrCreateProfile with that name
                // would add a new entry under it instead.
                if (path == null) return null;
                return PROFILES.computeIfAbsent(new File(webViewDir(), path), folder -> new SiteProfile(name, folder));
            }
        }

        @Override public List<String> getAllProfileNames() {
            synchronized (ShadowProfileStoreImpl.class) {
                List<String> names = new ArrayList<>();
                names.add(Profile.DEFAULT_PROFILE_NAME);
                JSONArray list = list();
                for (int i = 0; i < list.length(); i++) names.add(list.optJSONObject(i).optString("name"));
                return names;
            }
        }

        @Override public boolean deleteProfile(String name) {
            synchronized (ShadowProfileStoreImpl.class) {
                if (Profile.DEFAULT_PROFILE_NAME.equals(name)) throw new IllegalStateException("the default profile");
                String path = pathOf(name);
                if (path == null) return false;
                File folder = new File(webViewDir(), path);
                for (Map.Entry<WebView, File> use : VIEWS.entrySet()) {
                    if (folder.equals(use.getValue())
                            && !((ShadowWebView) Shadow.extract(use.getKey())).wasDestroyCalled()) {
                        throw new IllegalStateException(name + " is in use");
                    }
                }
                deleteTree(folder);
                JSONArray list = list();
                JSONArray kept = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    if (!name.equals(list.optJSONObject(i).optString("name"))) kept.put(list.opt(i));
                }
                write(kept);
                PROFILES.remove(folder);
                return true;
            }
        }
    }

    /** A profile: its folder's web storage, its own cookies and its own service-worker controller. */
    private static final class SiteProfile implements Profile {
        private final String name;
        private final File folder;
        private final CookieManager cookies = new RoboCookieManager();
        private final ServiceWorkerController workers = new ShadowServiceWorkerController.Controller();
        private final WebStorage webStorage = new WebStorage() {
            @Override public void getUsageForOrigin(String origin, ValueCallback<Long> callback) {
                callback.onReceiveValue(new File(storage(), fileFor(origin)).length());
            }

            @Override public void deleteAllData() {
                deleteTree(storage());
            }
        };

        SiteProfile(String name, File folder) {
            this.name = name;
            this.folder = folder;
        }

        File storage() {
            return new File(folder, "Local Storage");
        }

        @Override public String getName() { return name; }
        @Override public CookieManager getCookieManager() { return cookies; }
        @Override public WebStorage getWebStorage() { return webStorage; }
        @Override public ServiceWorkerController getServiceWorkerController() { return workers; }

        @Override public GeolocationPermissions getGeolocationPermissions() {
            // The androidx Profile returns the profile's GeolocationPermissions, but this one
            // throws on every call.
            throw new UnsupportedOperationException("not kept by this stand-in");
        }
    }
}

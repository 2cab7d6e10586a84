package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The apps this device signs for and what was decided for each, per account, kept as JSON in
 * shared preferences: account, then requester (a package name or a remote client's pubkey),
 * then the app's {@code kind}, {@code name}, {@code lastUsed} and {@code grants}.
 *
 * <p>A grant is stored under its permission, or under "permission:kind" when it names a kind.</p>
 */
final class SignerApps {
    private static final String PREFS = "signer-apps";
    private static final String KEY_APPS = "apps";
    private static final String ICONS = "signer-icons";

    private SignerApps() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Every stored app, by account and then by requester. */
    static synchronized JSONObject all(Context context) {
        try {
            return new JSONObject(prefs(context).getString(KEY_APPS, "{}"));
        } catch (JSONException e) {
            // Malformed JSON forgets every app.
            return new JSONObject();
        }
    }

    /**
     * "allow", "deny", or "ask" when nothing is remembered. A grant for the request's kind comes
     * before one without a kind, which covers every kind.
     */
    static synchronized String decide(Context context, String account, String requester, String permission, Integer kind) {
        JSONObject apps = all(context).optJSONObject(account);
        JSONObject app = apps == null ? null : apps.optJSONObject(requester);
        JSONObject grants = app == null ? null : app.optJSONObject("grants");
        if (grants == null) {
            return "ask";
        }
        String key = kind != null && grants.has(permission + ":" + kind) ? permission + ":" + kind : permission;
        if (!grants.has(key)) {
            return "ask";
        }
        return grants.optBoolean(key) ? "allow" : "deny";
    }

    /** Remembers a decision, with the app's kind ("package", "web", "bunker") and name. */
    static synchronized void grant(Context context, String account, String requester, String appKind,
                                   String appName, String permission, Integer kind, boolean allowed) {
        JSONObject apps = all(context);
        try {
            JSONObject app = app(apps, account, requester);
            app.put("kind", appKind);
            app.put("name", appName);
            JSONObject grants = app.optJSONObject("grants");
            if (grants == null) {
                grants = new JSONObject();
                app.put("grants", grants);
            }
            grants.put(kind == null ? permission : permission + ":" + kind, allowed);
        } catch (JSONException e) {
            // A null account or requester: nothing to remember it under.
            return;
        }
        save(context, apps);
    }

    /** Records when the app was last answered, in milliseconds. */
    static synchronized void touch(Context context, String account, String requester) {
        JSONObject apps = all(context);
        try {
            app(apps, account, requester).put("lastUsed", System.currentTimeMillis());
        } catch (JSONException e) {
            return;
        }
        save(context, apps);
    }

    /** Forgets an app and every decision made for it under one account. */
    static synchronized void revoke(Context context, String account, String requester) {
        JSONObject apps = all(context);
        JSONObject mine = apps.optJSONObject(account);
        if (mine == null || mine.remove(requester) == null) {
            return;
        }
        save(context, apps);
    }

    /** Where an app's icon is kept, one file for each form. */
    static File iconFile(Context context, String packageName, boolean adaptive) {
        File dir = new File(context.getFilesDir(), ICONS);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, packageName + (adaptive ? ".adaptive.png" : ".png"));
    }

    /** The stored app, made when there is none yet. */
    private static JSONObject app(JSONObject apps, String account, String requester) throws JSONException {
        JSONObject mine = apps.optJSONObject(account);
        if (mine == null) {
            mine = new JSONObject();
            apps.put(account, mine);
        }
        JSONObject app = mine.optJSONObject(requester);
        if (app == null) {
            app = new JSONObject();
            mine.put(requester, app);
        }
        return app;
    }

    private static void save(Context context, JSONObject apps) {
        prefs(context).edit().putString(KEY_APPS, apps.toString()).apply();
    }
}

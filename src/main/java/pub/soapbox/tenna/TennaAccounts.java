/*
 * Keeps the account list as one JSON string in app-private shared preferences and parses it back
 * into Account objects on every read. replace stores whatever string it is given, and all turns
 * that string into the list. active, find, resolve and nameOf are all built on all, so the stored
 * order decides which account counts as first. Writes and most reads take the class lock.
 */
package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored copy of the account list, kept as JSON in shared preferences, enough for prompts and
 * permissions to name an identity and show its picture.
 */
final class TennaAccounts {
    private static final String PREFS = "tenna-accounts";
    private static final String KEY_ACCOUNTS = "accounts";

    static final String TYPE_NATIVE_KEY = "x-native-key";
    static final String TYPE_BUNKER = "bunker";
    static final String TYPE_ANDROID_SIGNER = "x-android-signer";

    private TennaAccounts() {
    }

    /** One stored identity. */
    static final class Account {
        final String pubkey;
        final String name;
        final String picture;
        final String type;
        /** The signer app this identity routes through, or empty. */
        final String packageName;

        Account(String pubkey, String name, String picture, String type, String packageName) {
            this.pubkey = pubkey;
            this.name = name;
            this.picture = picture;
            this.type = type;
            this.packageName = packageName;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so every caller reaches the same preferences file
        // whatever context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Replaces the list wholesale. */
    static synchronized void replace(Context context, String json) {
        // The string is not checked here: a malformed value is stored as is and later reads back
        // as an empty list. apply writes to disk in the background.
        prefs(context).edit().putString(KEY_ACCOUNTS, json == null ? "[]" : json).apply();
    }

    static synchronized List<Account> all(Context context) {
        String json = prefs(context).getString(KEY_ACCOUNTS, null);
        // Nothing stored yet gives an immutable empty list rather than null.
        if (json == null) {
            return Collections.emptyList();
        }
        List<Account> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String pubkey = o.optString("pubkey", "");
                // Entries whose pubkey is not exactly 64 characters are dropped, so find and
                // resolve only ever match 64-character keys.
                if (pubkey.length() != 64) {
                    continue;
                }
                out.add(new Account(
                        pubkey,
                        o.optString("name", ""),
                        o.optString("picture", ""),
                        o.optString("type", ""),
                        o.optString("packageName", "")));
            }
        } catch (JSONException e) {
            // One parse error throws away the whole list, including any entries already read.
            return Collections.emptyList();
        }
        return out;
    }

    /** The first stored account, or null when there is none. */
    static synchronized Account active(Context context) {
        List<Account> list = all(context);
        // The first entry in stored order, not one marked as selected.
        return list.isEmpty() ? null : list.get(0);
    }

    static synchronized Account find(Context context, String pubkey) {
        if (pubkey == null) {
            return null;
        }
        for (Account a : all(context)) {
            if (a.pubkey.equals(pubkey)) {
                return a;
            }
        }
        return null;
    }

    /** The name, or a shortened pubkey when there is none. */
    static String nameOf(Context context, String pubkey) {
        Account a = find(context, pubkey);
        if (a != null && !a.name.isEmpty()) {
            return a.name;
        }
        return shorten(pubkey);
    }

    /**
     * The given pubkey when it is a stored account, otherwise the first stored account's pubkey.
     */
    static synchronized String resolve(Context context, String pubkey) {
        List<Account> list = all(context);
        // A null key, a key of any other length, or a 64-character key that is not stored all fall
        // back to the first account. The result is null only when no account is stored.
        if (pubkey != null && pubkey.length() == 64) {
            for (Account a : list) {
                if (a.pubkey.equals(pubkey)) {
                    return pubkey;
                }
            }
        }
        return list.isEmpty() ? null : list.get(0).pubkey;
    }

    static String shorten(String pubkey) {
        // For a 64-character key this keeps the first 8 and last 8 characters around an ellipsis,
        // giving 17 characters.
        if (pubkey.length() < 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "…" + pubkey.substring(pubkey.length() - 8);
    }
}

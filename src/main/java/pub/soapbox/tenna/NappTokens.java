package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-site tokens, derived rather than stored: an HMAC-SHA256 of the site
 * id under a random secret kept on this device.
 */
final class NappTokens {

    private static final String PREFS = "napp-tokens";
    private static final String KEY_SECRET = "secret";

    private NappTokens() { }

    /**
     * The token for notification intents: the derivation of a fixed id that
     * begins with a NUL character, so it does not collide with a site id.
     */
    static String intentNonce(Context context) {
        return forSite(context, "\0notification-intent");
    }

    /** Whether {@code token} is the intent token. */
    static boolean isIntentNonce(Context context, String token) {
        return matches(context, "\0notification-intent", token);
    }

    /** The token this device would accept for the site, as hex. */
    static String forSite(Context context, String siteId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret(context), "HmacSHA256"));
            // HMAC-SHA256 gives 32 bytes, so the same secret and id always give the same token.
            byte[] tag = mac.doFinal(siteId.getBytes(StandardCharsets.UTF_8));
            return NsiteBlobs.hex(tag);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether {@code token} is the one this device accepts for the site,
     * compared in constant time.
     */
    static boolean matches(Context context, String siteId, String token) {
        if (token == null) return false;
        String expected = forSite(context, siteId);
        // A length mismatch returns early; only the character comparison runs in constant time.
        if (token.length() != expected.length()) return false;
        int diff = 0;
        for (int i = 0; i < expected.length(); i++) {
            // ORing the XORs visits every character, wherever the first difference lies.
            diff |= token.charAt(i) ^ expected.charAt(i);
        }
        return diff == 0;
    }

    /**
     * synchronized so that two first calls in this process cannot generate two different secrets.
     */
    private static synchronized byte[] secret(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_SECRET, null);
        if (stored == null) {
            byte[] fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            // If these prefs are cleared, a new secret is made and every token handed out earlier
            // stops matching.
            prefs.edit().putString(KEY_SECRET, Base64.encodeToString(fresh, Base64.NO_WRAP)).apply();
            return fresh;
        }
        return Base64.decode(stored, Base64.NO_WRAP);
    }
}

package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The secret keys behind the accounts this device signs for.
 *
 * Each key is sealed with an AES-GCM key held in the Android Keystore and
 * stored in shared preferences under its pubkey.
 */
final class TennaKeys {
    private static final String TAG = "TennaKeys";
    private static final String PREFS = "tenna-keys";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "tenna-key-seal";

    /** Opened keys, cached in memory by pubkey. Never written anywhere. */
    private static final Map<String, byte[]> memory = new HashMap<>();

    private TennaKeys() {}

    /**
     * Goes through the application context so every caller, whatever Context it holds, reads the
     * same preferences file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Keep a key on this device. Returns the pubkey it goes with, or null if
     *  it could not be kept, in which case it must not be used. */
    static synchronized String importKey(Context ctx, byte[] secretKey) {
        // Only 32-byte secret keys are kept; anything else is refused before any crypto runs.
        if (secretKey == null || secretKey.length != 32) return null;
        if (!NostrCrypto.isAvailable()) return null;

        String pubkey;
        try { pubkey = NostrCrypto.pubkeyOf(secretKey); }
        catch (Exception e) { return null; }

        // The key is sealed as its 64-character hex text, not the raw bytes, which is why get
        // turns the opened text back with hexToBytes.
        String sealed = seal(NostrCrypto.bytesToHex(secretKey));
        if (sealed == null) {
            Log.w(TAG, "Could not seal a key; refusing to keep it");
            return null;
        }
        // Nothing is written unless sealing succeeded, so preferences never hold an unsealed key.
        prefs(ctx).edit().putString(pubkey, sealed).apply();
        // A copy goes into the cache, so the caller clearing or reusing its own array leaves the
        // cached key intact.
        memory.put(pubkey, secretKey.clone());
        return pubkey;
    }

    /** Generate a key for a new account. */
    static synchronized byte[] generate(Context ctx) {
        byte[] k = NostrCrypto.generateSecretKey();
        // Returns the array it made, while the cache holds its own copy; null means the key was
        // not kept.
        return importKey(ctx, k) != null ? k : null;
    }

    /** The key for an account, or null if this device cannot act for it. */
    static synchronized byte[] get(Context ctx, String pubkey) {
        if (pubkey == null || pubkey.length() != 64) return null;
        // The cached array itself is returned, not a copy, and forget zeros it in place, so
        // callers must not change it or rely on it after the account is forgotten.
        byte[] hot = memory.get(pubkey);
        if (hot != null) return hot;

        String sealed = prefs(ctx).getString(pubkey, null);
        if (sealed == null) return null;

        String hex = open(sealed);
        byte[] k = hex != null ? NostrCipher.hexToBytes(hex) : null;
        if (k == null || k.length != 32) {
            // A key that will not open is kept rather than deleted; the
            // caller just gets nothing.
            Log.w(TAG, "A sealed key will not open; keeping it and answering with nothing");
            return null;
        }
        memory.put(pubkey, k);
        return k;
    }

    /**
     * Looks only at preferences, so it is true for a key that is stored but will not open.
     */
    static synchronized boolean has(Context ctx, String pubkey) {
        return pubkey != null && prefs(ctx).contains(pubkey);
    }

    /** Every pubkey this device is keeping a key for. */
    static synchronized Set<String> pubkeys(Context ctx) {
        // A copy, since the preferences map must not be modified and retain removes entries from
        // this set.
        return new HashSet<>(prefs(ctx).getAll().keySet());
    }

    static synchronized void forget(Context ctx, String pubkey) {
        if (pubkey == null) return;
        prefs(ctx).edit().remove(pubkey).apply();
        wipe(memory.remove(pubkey));
    }

    /**
     * Keeps only the keys whose pubkeys are in {@code keep}, and forgets the
     * rest. Returns how many keys were forgotten.
     */
    static synchronized int retain(Context ctx, Collection<String> keep) {
        Set<String> stored = pubkeys(ctx);
        // An empty keep forgets every stored key; pubkeys in keep that are not stored are ignored.
        stored.removeAll(keep);
        for (String stale : stored) {
            forget(ctx, stale);
            Log.i(TAG, "Forgot the key of an account that is no longer signed in");
        }
        // Counted after the loop, when stored holds exactly the forgotten pubkeys.
        return stored.size();
    }

    private static void wipe(byte[] k) {
        if (k != null) Arrays.fill(k, (byte) 0);
    }

    // -- the sealing key ---------------------------------------------------

    private static SecretKey sealKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        // The sealing key is created on first use and reused under ALIAS afterwards; every stored
        // key depends on it, so losing that entry leaves them all unopenable.
        KeyStore.Entry entry = ks.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        kg.init(new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    /** AES-GCM, IV prepended. */
    static String seal(String plaintext) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, sealKey());
            // The Keystore picks the IV; open reads the first 12 bytes as that IV.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plaintext.getBytes("UTF-8"));
            // Layout is IV, then ciphertext with its tag. A 32-byte key is 64 hex bytes, plus a
            // 16-byte tag and a 12-byte IV, giving 92 bytes or 124 Base64 characters.
            byte[] both = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, both, 0, iv.length);
            System.arraycopy(ct, 0, both, iv.length, ct.length);
            return Base64.encodeToString(both, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including the Keystore being unusable, comes back as null rather than
            // an exception.
            return null;
        }
    }

    static String open(String sealed) {
        try {
            byte[] both = Base64.decode(sealed, Base64.NO_WRAP);
            // Anything shorter cannot hold the 12-byte IV and any ciphertext.
            if (both.length < 13) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Tag length is 128 bits and the IV is the first 12 bytes.
            c.init(Cipher.DECRYPT_MODE, sealKey(),
                    new GCMParameterSpec(128, both, 0, 12));
            // doFinal checks the tag, so altered or foreign data throws and comes back as null.
            return new String(c.doFinal(both, 12, both.length - 12), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}

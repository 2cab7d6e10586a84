/*
 * Lets the JS side of a Capacitor app keep keys on the device, sign events and run NIP-04 and
 * NIP-44 encryption with them. Each plugin method reads its arguments from the PluginCall and
 * checks them. It then either rejects the call with a message or resolves it with a JSObject. Keys
 * are looked up in TennaKeys by pubkey on every call. The four encryption methods share keyFor and
 * then derive a NIP-44 conversation key or a NIP-04 shared secret from the peer. A helper that
 * returns null has already rejected the call, so its caller only returns.
 */
package pub.soapbox.tenna;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native half of Tenna: keeps keys in {@link TennaKeys} and signs and
 * encrypts with them on behalf of the JS side.
 */
@CapacitorPlugin(name = "TennaSigner")
public class TennaSignerPlugin extends Plugin {

    /**
     * Lets JS check for a native signer up front; importKey skips this check because
     * TennaKeys.importKey already returns null when NostrCrypto is unavailable.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", NostrCrypto.isAvailable());
        call.resolve(ret);
    }

    // -- keys --------------------------------------------------------------

    /** Makes a new key on this device and hands back its pubkey and hex. */
    @PluginMethod
    public void generate(PluginCall call) {
        if (!NostrCrypto.isAvailable()) {
            call.reject("This device has no native signer");
            return;
        }
        // TennaKeys.generate returns null unless the new key was sealed and stored, so getting
        // past this check means the key is kept on the device.
        byte[] key = TennaKeys.generate(getContext());
        if (key == null) {
            call.reject("Could not create a key");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("pubkey", NostrCrypto.pubkeyOf(key));
        // The hex secret goes back to JS along with its pubkey, so JS holds the key too and does
        // not depend only on the sealed copy.
        ret.put("secretKey", NostrCrypto.bytesToHex(key));
        call.resolve(ret);
    }

    /** Keeps a key the JS side already holds. */
    @PluginMethod
    public void importKey(PluginCall call) {
        byte[] key = NostrCipher.hexToBytes(call.getString("secretKey"));
        // The length is checked here so the caller gets a clear message; TennaKeys.importKey
        // repeats the same 32-byte check.
        if (key == null || key.length != 32) {
            call.reject("secretKey must be 32 bytes of hex");
            return;
        }
        String pubkey = TennaKeys.importKey(getContext(), key);
        if (pubkey == null) {
            call.reject("Could not keep the key");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("pubkey", pubkey);
        call.resolve(ret);
    }

    @PluginMethod
    public void listKeys(PluginCall call) {
        JSArray keys = new JSArray();
        // The pubkeys come from a HashSet of preference keys, so the order of the array is not
        // fixed.
        for (String p : TennaKeys.pubkeys(getContext())) keys.put(p);
        JSObject ret = new JSObject();
        ret.put("pubkeys", keys);
        call.resolve(ret);
    }

    /** Replaces the native copy of the signed-in accounts. */
    @PluginMethod
    public void setAccounts(PluginCall call) {
        String json = call.getString("accounts");
        if (json == null) {
            call.reject("accounts is required");
            return;
        }
        // The accounts JSON is passed on as a string; only its presence is checked here.
        TennaAccounts.replace(getContext(), json);
        call.resolve();
    }

    /**
     * Tells the device which pubkeys still have a real account, and lets it
     * forget the keys of the ones that do not. Returns how many keys were
     * forgotten.
     */
    @PluginMethod
    public void retainKeys(PluginCall call) {
        JSArray keep = call.getArray("pubkeys");
        if (keep == null) {
            call.reject("pubkeys is required");
            return;
        }
        List<String> pubkeys = new ArrayList<>();
        try {
            // Entries that are not strings are dropped without an error, so ["<pubkey>", 5] keeps
            // only the pubkey. If no strings remain, retain forgets every stored key.
            for (Object o : keep.toList()) if (o instanceof String) pubkeys.add((String) o);
        } catch (JSONException e) {
            call.reject("pubkeys must be an array of strings");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("forgotten", TennaKeys.retain(getContext(), pubkeys));
        call.resolve(ret);
    }

    // -- signing -----------------------------------------------------------

    /** Signs an unsigned event with a key this device holds. */
    @PluginMethod
    public void signEvent(PluginCall call) {
        String pubkey = call.getString("pubkey");
        String event = call.getString("event");
        if (pubkey == null || event == null) {
            call.reject("pubkey and event are required");
            return;
        }
        // TennaKeys.get returns null for a pubkey that is not 64 characters, has no stored key, or
        // whose sealed key will not open.
        byte[] key = TennaKeys.get(getContext(), pubkey);
        if (key == null) {
            call.reject("No key on this device for that account");
            return;
        }
        try {
            JSONObject unsigned = new JSONObject(event);
            // A missing or non-integer kind throws and ends in the catch below; content defaults
            // to "" and tags to an empty array.
            int kind = unsigned.getInt("kind");
            String content = unsigned.optString("content", "");

            JSONArray tags = unsigned.optJSONArray("tags");
            if (tags == null) tags = new JSONArray();

            // Without created_at the event takes the current time in whole seconds, e.g. 5500 ms
            // becomes 5.
            long createdAt = unsigned.optLong("created_at",
                    System.currentTimeMillis() / 1000L);

            JSONObject signed = NostrCrypto.finalizeEvent(
                    kind, content, tags, createdAt, key);
            JSObject ret = new JSObject();
            ret.put("event", signed.toString());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not sign the event", e);
        }
    }

    // -- encryption --------------------------------------------------------

    @PluginMethod
    public void nip44Encrypt(PluginCall call) {
        // A null here means the call was already rejected, so the method only returns.
        byte[] conversation = conversationKey(call);
        if (conversation == null) return;
        String plaintext = call.getString("plaintext");
        if (plaintext == null) { call.reject("plaintext is required"); return; }
        answer(call, NostrCipher.encrypt44(conversation, plaintext), "Could not encrypt");
    }

    @PluginMethod
    public void nip44Decrypt(PluginCall call) {
        byte[] conversation = conversationKey(call);
        if (conversation == null) return;
        String ciphertext = call.getString("ciphertext");
        if (ciphertext == null) { call.reject("ciphertext is required"); return; }
        answer(call, NostrCipher.decrypt44(conversation, ciphertext), "Could not decrypt");
    }

    @PluginMethod
    public void nip04Encrypt(PluginCall call) {
        // NIP-04 uses the raw shared secret where NIP-44 uses a conversation key; the rest of the
        // method has the same shape.
        byte[] shared = sharedSecret(call);
        if (shared == null) return;
        String plaintext = call.getString("plaintext");
        if (plaintext == null) { call.reject("plaintext is required"); return; }
        answer(call, NostrCipher.encrypt04(shared, plaintext), "Could not encrypt");
    }

    @PluginMethod
    public void nip04Decrypt(PluginCall call) {
        byte[] shared = sharedSecret(call);
        if (shared == null) return;
        String ciphertext = call.getString("ciphertext");
        if (ciphertext == null) { call.reject("ciphertext is required"); return; }
        answer(call, NostrCipher.decrypt04(shared, ciphertext), "Could not decrypt");
    }

    /** The key to perform this call with, or null if it has been answered. */
    private byte[] keyFor(PluginCall call) {
        // Both pubkey and peer are required, even though only pubkey selects the key.
        String pubkey = call.getString("pubkey");
        String peer = call.getString("peer");
        if (pubkey == null || peer == null) {
            call.reject("pubkey and peer are required");
            return null;
        }
        byte[] key = TennaKeys.get(getContext(), pubkey);
        if (key == null) {
            call.reject("No key on this device for that account");
            return null;
        }
        return key;
    }

    private byte[] conversationKey(PluginCall call) {
        byte[] key = keyFor(call);
        if (key == null) return null;
        // keyFor has already made sure peer is not null; a null result here is reported to JS as a
        // peer that is not a valid public key.
        byte[] conv = NostrCrypto.conversationKey(key, call.getString("peer"));
        if (conv == null) call.reject("peer is not a valid public key");
        return conv;
    }

    private byte[] sharedSecret(PluginCall call) {
        byte[] key = keyFor(call);
        if (key == null) return null;
        byte[] shared = NostrCrypto.sharedSecret(key, call.getString("peer"));
        if (shared == null) call.reject("peer is not a valid public key");
        return shared;
    }

    private void answer(PluginCall call, String result, String failure) {
        // The NostrCipher calls return null on failure, so a null result becomes the rejection
        // message given by the caller.
        if (result == null) {
            call.reject(failure);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("result", result);
        call.resolve(ret);
    }
}

package pub.soapbox.tenna;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether a signer request may be answered, and carries it out with
 * either a key on this device or the account's external signer app.
 */
final class TennaSigning {
    private static final String TAG = "TennaSigning";

    private TennaSigning() {}

    /** A request, decoded from whichever protocol brought it here. */
    static final class Request {
        final SignerTypes.Method method;
        final String payload;
        final String peer;

        Request(SignerTypes.Method method, String payload, String peer) {
            this.method = method;
            this.payload = payload;
            this.peer = peer;
        }

        /** The kind this request would sign, or null for anything else. */
        Integer eventKind() {
            // Parses the payload on every call; a malformed payload or missing kind gives null
            // rather than an error.
            if (method != SignerTypes.Method.SIGN_EVENT) return null;
            try { return new JSONObject(payload).getInt("kind"); }
            catch (Exception e) { return null; }
        }

        /**
         * The pubkey an event is to be signed as, when the event names one.
         * Null when the event does not name a 64-character pubkey or this is
         * not an event.
         */
        String eventAuthor() {
            if (method != SignerTypes.Method.SIGN_EVENT) return null;
            try {
                String pubkey = new JSONObject(payload).optString("pubkey", "");
                // Length is the only check here; accountFor still looks it up among the accounts.
                return pubkey.length() == 64 ? pubkey : null;
            } catch (Exception e) { return null; }
        }
    }

    /** The account a request is about: the one it names, or the default. */
    static String accountFor(Context ctx, String fallback, Request r) {
        String named = r.eventAuthor();
        // A named author is used only when it is a known account; otherwise the default is used,
        // so the event may name a pubkey other than the one that signs it.
        if (named != null && TennaAccounts.find(ctx, named) != null) return named;
        return TennaAccounts.resolve(ctx, fallback);
    }

    /** What the prompt shows. Never contains the content. */
    static String describe(Request r) {
        // Methods not listed, such as PING, fall through to the generic wording below.
        switch (r.method) {
            case GET_PUBLIC_KEY: return "wants to know who you are";
            case SIGN_EVENT: {
                Integer kind = r.eventKind();
                // Only the kind number is shown, never content or tags.
                return kind == null ? "wants to sign an event"
                        : "wants to sign a kind " + kind + " event";
            }
            case NIP04_ENCRYPT:
            case NIP44_ENCRYPT: return "wants to encrypt a message";
            case NIP04_DECRYPT:
            case NIP44_DECRYPT: return "wants to decrypt a message";
            case DECRYPT_ZAP_EVENT: return "wants to read a private zap";
        }
        return "wants to use your key";
    }

    /**
     * The user's standing decision, or "ask" when there is no decision to
     * apply: the method maps to no permission, or the request has no origin.
     */
    static String decide(Context ctx, String pubkey, String origin, Request r) {
        String perm = r.method.permission;
        if (perm == null) return "ask";
        // With no origin there is nothing to look a standing decision up by.
        if (origin == null || origin.isEmpty()) return "ask";
        // The kind lets decisions differ per kind; it is null for anything but signing.
        return SignerApps.decide(ctx, pubkey, origin, perm, r.eventKind());
    }

    /**
     * Answers when no one has to be asked: rejects on "deny", runs the
     * request on "allow", and otherwise reports that approval is needed.
     */
    static Outcome answer(Context ctx, String pubkey, String origin, Request r,
                          boolean activityAvailable) {
        switch (decide(ctx, pubkey, origin, r)) {
            case "deny": return Outcome.rejected();
            case "allow":
                // Even an allowed request may come back from run as NEEDS_ACTIVITY or ERROR.
                return run(ctx, pubkey, r, activityAvailable);
            // Any answer other than deny or allow, including "ask", waits for the user.
            default: return Outcome.needsApproval();
        }
    }

    /**
     * What came of it.
     *
     * `NEEDS_ACTIVITY` means this call had no Activity to launch a signer
     * with and the work did not happen.
     */
    static final class Outcome {
        enum Status { RESULT, REJECTED, NEEDS_APPROVAL, NEEDS_ACTIVITY, ERROR }

        final Status status;
        final String value;
        final String eventJson;
        final String error;

        private Outcome(Status status, String value, String eventJson, String error) {
            this.status = status;
            this.value = value;
            this.eventJson = eventJson;
            this.error = error;
        }

        boolean isResult() { return status == Status.RESULT; }

        static Outcome result(String v) { return new Outcome(Status.RESULT, v, null, null); }
        /**
         * value holds the signature alone and eventJson the whole signed event.
         */
        static Outcome signed(String sig, String event) {
            return new Outcome(Status.RESULT, sig, event, null);
        }
        static Outcome rejected() { return new Outcome(Status.REJECTED, null, null, null); }
        static Outcome needsApproval() {
            return new Outcome(Status.NEEDS_APPROVAL, null, null, null);
        }
        static Outcome needsActivity() {
            return new Outcome(Status.NEEDS_ACTIVITY, null, null, null);
        }
        static Outcome error(String message) {
            return new Outcome(Status.ERROR, null, null, message);
        }
    }

    /**
     * Carries out a request. Does not ask.
     *
     * - `pubkey` is the account to act as.
     * - `activityAvailable` says whether an external signer app can be
     *   launched from this call; without it such accounts get
     *   `NEEDS_ACTIVITY`.
     */
    static Outcome run(Context ctx, String pubkey, Request r, boolean activityAvailable) {
        // For methods that need a peer it must be 64 characters; this is checked before any
        // account lookup.
        if (r.method.needsPeer() && (r.peer == null || r.peer.length() != 64)) {
            return Outcome.error("A valid pubkey is required for that request");
        }

        switch (r.method) {
            // These two need no key and no account record, so they answer even for an unknown
            // pubkey.
            case GET_PUBLIC_KEY:
                return Outcome.result(pubkey);
            case PING:
                return Outcome.result("pong");
            default:
        }

        TennaAccounts.Account acct = TennaAccounts.find(ctx, pubkey);
        // An unknown account counts as local.
        boolean external = TennaAccounts.TYPE_ANDROID_SIGNER.equals(acct == null ? "" : acct.type);

        if (external) {
            // Nothing is done without an Activity; the caller has to retry from one.
            if (!activityAvailable) return Outcome.needsActivity();
            return AndroidSigner.query(ctx, acct.packageName, pubkey, r);
        }

        // Checked before local so an account with neither an external signer nor a stored key gets
        // this message.
        if (!TennaKeys.has(ctx, pubkey)) {
            return Outcome.error("Tenna cannot reach the signer for that account");
        }
        return local(ctx, pubkey, r);
    }

    private static Outcome local(Context ctx, String pubkey, Request r) {
        if (!NostrCrypto.isAvailable()) {
            return Outcome.error("This device has no native signer");
        }
        byte[] key = TennaKeys.get(ctx, pubkey);
        // A stored key that will not open ends here.
        if (key == null) return Outcome.error("No key on this device for that account");
        try {
            switch (r.method) {
                case SIGN_EVENT: {
                    JSONObject unsigned = new JSONObject(r.payload);
                    int kind = unsigned.getInt("kind");
                    String content = unsigned.optString("content", "");
                    JSONArray tags = unsigned.optJSONArray("tags");
                    if (tags == null) tags = new JSONArray();
                    // Same defaults as TennaSignerPlugin.signEvent: empty content, empty tags, now
                    // in seconds.
                    long createdAt = unsigned.optLong("created_at",
                            System.currentTimeMillis() / 1000L);
                    JSONObject signed = NostrCrypto.finalizeEvent(
                            kind, content, tags, createdAt, key);
                    return Outcome.signed(signed.getString("sig"), signed.toString());
                }
                case NIP44_ENCRYPT:
                    return cipher(NostrCipher.encrypt44(
                            NostrCrypto.conversationKey(key, r.peer), r.payload));
                case NIP44_DECRYPT:
                    return cipher(NostrCipher.decrypt44(
                            NostrCrypto.conversationKey(key, r.peer), r.payload));
                case NIP04_ENCRYPT:
                    return cipher(NostrCipher.encrypt04(
                            NostrCrypto.sharedSecret(key, r.peer), r.payload));
                case NIP04_DECRYPT:
                    return cipher(NostrCipher.decrypt04(
                            NostrCrypto.sharedSecret(key, r.peer), r.payload));
                case DECRYPT_ZAP_EVENT:
                    return decryptZap(key, r.payload);
            }
            return Outcome.error("Unrecognized method: " + r.method.wire);
        } catch (Exception e) {
            // The log message names the method; the payload is not added to it.
            Log.w(TAG, "Could not answer a " + r.method.wire + " request", e);
            return Outcome.error("Could not answer the request");
        }
    }

    /**
     * Decrypts a private zap request: the ciphertext is taken from the `anon`
     * tag, or from the content when that tag is missing or empty, and opened
     * with the shared secret of the zapper's pubkey.
     */
    private static Outcome decryptZap(byte[] key, String payload) throws Exception {
        JSONObject receipt = new JSONObject(payload);
        String zapper = receipt.optString("pubkey", "");
        // The zapper's pubkey is required because the shared secret is derived from it.
        if (zapper.length() != 64) return Outcome.error("That is not a zap request");

        String ciphertext = null;
        JSONArray tags = receipt.optJSONArray("tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                JSONArray tag = tags.optJSONArray(i);
                // The first anon tag with a value wins; later ones are ignored.
                if (tag != null && tag.length() >= 2 && "anon".equals(tag.optString(0))) {
                    ciphertext = tag.optString(1);
                    break;
                }
            }
        }
        // An anon tag with an empty value falls back to the content.
        if (ciphertext == null || ciphertext.isEmpty()) {
            ciphertext = receipt.optString("content", "");
        }
        if (ciphertext.isEmpty()) return Outcome.error("That zap request is not private");

        // Opened with NIP-04 using the shared secret between this account and the zapper.
        return cipher(NostrCipher.decrypt04(
                NostrCrypto.sharedSecret(key, zapper), ciphertext));
    }

    private static Outcome cipher(String result) {
        // The cipher functions signal failure with null, which becomes a generic error.
        if (result == null) return Outcome.error("Could not complete the request");
        return Outcome.result(result);
    }
}

package pub.soapbox.tenna;

import fr.acinq.secp256k1.Secp256k1;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys, event signatures and the shared secrets of the two ciphers, over the
 * native libsecp256k1. Every method answers null or false rather than throwing
 * when a key is not valid.
 */
final class NostrCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The native library, or null when it did not load on this device. */
    private static final Secp256k1 SECP = load();

    private NostrCrypto() {}

    private static Secp256k1 load() {
        try {
            Secp256k1 secp = Secp256k1.get();
            // A first call, so a library that is present but will not link shows up here.
            secp.secKeyVerify(new byte[32]);
            return secp;
        } catch (Throwable t) {
            return null;
        }
    }

    static boolean isAvailable() {
        return SECP != null;
    }

    /** The 64-hex x-only public key of a secret key. */
    static String pubkeyOf(byte[] secretKey) {
        return bytesToHex(Arrays.copyOfRange(SECP.pubkeyCreate(secretKey), 1, 33));
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    /** 32 random bytes, drawn again until they are a valid secret key. */
    static byte[] generateSecretKey() {
        byte[] k = new byte[32];
        do RANDOM.nextBytes(k); while (!SECP.secKeyVerify(k));
        return k;
    }

    /** The signed event: id, pubkey, created_at, kind, tags, content and sig. */
    static JSONObject finalizeEvent(int kind, String content, JSONArray tags, long createdAt,
                                    byte[] secretKey) throws Exception {
        String pubkey = pubkeyOf(secretKey);
        byte[] id = eventId(pubkey, createdAt, kind, tags, content);
        byte[] aux = new byte[32];
        RANDOM.nextBytes(aux);
        JSONObject event = new JSONObject();
        event.put("id", bytesToHex(id));
        event.put("pubkey", pubkey);
        event.put("created_at", createdAt);
        event.put("kind", kind);
        event.put("tags", tags);
        event.put("content", content);
        event.put("sig", bytesToHex(SECP.signSchnorr(id, secretKey, aux)));
        return event;
    }

    /** Whether the id is that of the fields and the sig is the pubkey's signature of it. */
    static boolean verifyEvent(JSONObject event) {
        if (SECP == null || event == null) return false;
        try {
            String pubkey = event.getString("pubkey");
            byte[] pub = NostrCipher.hexToBytes(pubkey);
            byte[] sig = NostrCipher.hexToBytes(event.getString("sig"));
            if (pub == null || pub.length != 32 || sig == null || sig.length != 64) return false;
            byte[] id = eventId(pubkey, event.getLong("created_at"), event.getInt("kind"),
                    event.getJSONArray("tags"), event.getString("content"));
            return bytesToHex(id).equals(event.getString("id")) && SECP.verifySchnorr(sig, id, pub);
        } catch (Exception e) {
            return false;
        }
    }

    /** NIP-04's key: the x coordinate of the ECDH point, or null for a peer that is not a point. */
    static byte[] sharedSecret(byte[] secretKey, String pubkeyHex) {
        try {
            byte[] x = NostrCipher.hexToBytes(pubkeyHex);
            if (SECP == null || x == null || x.length != 32) return null;
            // The x-only key is taken with even y.
            byte[] compressed = new byte[33];
            compressed[0] = 2;
            System.arraycopy(x, 0, compressed, 1, 32);
            byte[] point = SECP.pubKeyTweakMul(SECP.pubkeyParse(compressed), secretKey);
            return Arrays.copyOfRange(point, 1, 33);
        } catch (Exception e) {
            return null;
        }
    }

    /** NIP-44 v2's conversation key: HKDF-extract with salt "nip44-v2" over the shared x. */
    static byte[] conversationKey(byte[] secretKey, String pubkeyHex) {
        byte[] shared = sharedSecret(secretKey, pubkeyHex);
        if (shared == null) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("nip44-v2".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(shared);
        } catch (Exception e) {
            return null;
        }
    }

    /** SHA-256 of the NIP-01 serialization [0,pubkey,created_at,kind,tags,content]. */
    private static byte[] eventId(String pubkey, long createdAt, int kind, JSONArray tags,
                                  String content) throws Exception {
        StringBuilder sb = new StringBuilder("[0,");
        appendJson(sb, pubkey);
        sb.append(',').append(createdAt).append(',').append(kind).append(',');
        appendJson(sb, tags);
        sb.append(',');
        appendJson(sb, content);
        sb.append(']');
        return MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a value as NIP-01 does: in strings only the quote, backslash, newline, carriage
     * return, tab, backspace and form feed are escaped (org.json's toString escapes more).
     */
    private static void appendJson(StringBuilder sb, Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            sb.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) sb.append(',');
                appendJson(sb, array.get(i));
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default: sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }
}

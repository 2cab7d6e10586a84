package pub.soapbox.tenna.stubs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import fr.acinq.secp256k1.Secp256k1;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for another NIP-55 signer app on the device (package {@link #PACKAGE}), the one an
 * x-android-signer account signs through. It holds a key of its own and really signs with it:
 * its {@link Provider} answers get_public_key and sign_event once its person has let the caller
 * in, and until then gives no row, so the caller opens its {@link Screen}, which approves (the
 * person saying yes), lets the caller in and returns the answer as a result intent.
 *
 * <p>A test registers both in Robolectric's package manager under {@link #PACKAGE}.</p>
 */
public final class SignerAppStandIn {

    public static final String PACKAGE = "org.example.signer";

    private static byte[] key;
    /** Whether the person has let the caller in, so the provider answers without the screen. */
    public static volatile boolean remembered;

    static {
        reset();
    }

    private SignerAppStandIn() {
    }

    /** A fresh key, and nobody let in. */
    public static synchronized void reset() {
        byte[] next = new byte[32];
        do new SecureRandom().nextBytes(next); while (!Secp256k1.get().secKeyVerify(next));
        key = next;
        remembered = false;
    }

    /** The x-only public key of this app's key, in hex. */
    public static synchronized String pubkey() {
        return hex(Arrays.copyOfRange(Secp256k1.get().pubkeyCreate(key), 1, 33));
    }

    /** The answer to a method by its wire name: the signed event for sign_event. */
    static synchronized JSONObject answer(String type, String payload) throws Exception {
        JSONObject out = new JSONObject();
        if ("get_public_key".equals(type)) {
            return out.put("result", pubkey());
        }
        if (!"sign_event".equals(type)) {
            return null;
        }
        JSONObject unsigned = new JSONObject(payload);
        JSONArray tags = unsigned.optJSONArray("tags") != null ? unsigned.getJSONArray("tags") : new JSONArray();
        long createdAt = unsigned.optLong("created_at", System.currentTimeMillis() / 1000L);
        String pubkey = pubkey();
        StringBuilder serial = new StringBuilder("[0,\"").append(pubkey).append("\",").append(createdAt)
                .append(',').append(unsigned.getInt("kind")).append(",[");
        for (int i = 0; i < tags.length(); i++) {
            JSONArray tag = tags.getJSONArray(i);
            serial.append(i > 0 ? ",[" : "[");
            for (int j = 0; j < tag.length(); j++) {
                serial.append(j > 0 ? "," : "").append(quote(tag.getString(j)));
            }
            serial.append(']');
        }
        serial.append("],").append(quote(unsigned.optString("content", ""))).append(']');
        byte[] id = MessageDigest.getInstance("SHA-256").digest(serial.toString().getBytes(StandardCharsets.UTF_8));
        String sig = hex(Secp256k1.get().signSchnorr(id, key, null));
        JSONObject event = new JSONObject().put("id", hex(id)).put("pubkey", pubkey).put("created_at", createdAt)
                .put("kind", unsigned.getInt("kind")).put("tags", tags)
                .put("content", unsigned.optString("content", "")).put("sig", sig);
        return out.put("result", sig).put("event", event.toString());
    }

    /** A NIP-01 string: only quote, backslash and the five control escapes. */
    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default: out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** The app's content provider: authority {@code PACKAGE.METHOD}, payload first in the projection. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String authority = uri.getAuthority();
            String type = authority.substring(authority.lastIndexOf('.') + 1).toLowerCase();
            try {
                JSONObject answer = remembered ? answer(type, projection[0]) : null;
                if (answer == null) {
                    return null;
                }
                MatrixCursor cursor = new MatrixCursor(new String[] {"signature", "result", "event"});
                cursor.addRow(new Object[] {answer.getString("result"), answer.getString("result"), answer.optString("event", null)});
                return cursor;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The app's screen for nostrsigner: intents: the person approves, and the caller is let in. */
    public static class Screen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            try {
                JSONObject answer = answer(intent.getStringExtra("type"),
                        intent.getDataString().substring("nostrsigner:".length()));
                if (answer == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    remembered = true;
                    Intent result = new Intent().putExtra("result", answer.getString("result"))
                            .putExtra("signature", answer.getString("result")).putExtra("id", intent.getStringExtra("id"));
                    if (answer.has("event")) {
                        result.putExtra("event", answer.getString("event"));
                    }
                    setResult(RESULT_OK, result);
                }
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}

package pub.soapbox.tenna;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote signing connections (NIP-46) this device answers for, each kept as JSON in shared
 * preferences under its local pubkey. A connection's own secret key is stored sealed, as
 * {@link TennaKeys} seals account keys.
 */
final class BunkerConnections {
    private static final String PREFS = "bunker-connections";

    private BunkerConnections() {
    }

    /** One connection: its own keypair, the account it signs for and the client bound to it. */
    static final class Connection {
        final String localPubkey;
        /** The connection's secret key as hex, sealed. */
        final String sealedKey;
        final String accountPubkey;
        /** Empty when the connection asks for none. */
        final String secret;
        final List<String> relays;
        final boolean connected;
        /** Empty until a client is bound. */
        final String clientPubkey;
        final String name;
        final String url;
        final String image;
        /** Milliseconds; 0 when never used. */
        final long lastUsed;

        Connection(String localPubkey, String sealedKey, String accountPubkey, String secret,
                   List<String> relays, boolean connected, String clientPubkey,
                   String name, String url, String image, long lastUsed) {
            this.localPubkey = localPubkey;
            this.sealedKey = sealedKey;
            this.accountPubkey = accountPubkey;
            this.secret = secret;
            this.relays = relays;
            this.connected = connected;
            this.clientPubkey = clientPubkey;
            this.name = name;
            this.url = url;
            this.image = image;
            this.lastUsed = lastUsed;
        }

        /** The connection's secret key, or null when the stored key will not open. */
        byte[] key() {
            String hex = TennaKeys.open(sealedKey);
            byte[] k = hex != null ? NostrCipher.hexToBytes(hex) : null;
            return k != null && k.length == 32 ? k : null;
        }

        /** This connection, marked used now. */
        Connection used() {
            return new Connection(localPubkey, sealedKey, accountPubkey, secret, relays, connected,
                    clientPubkey, name, url, image, System.currentTimeMillis());
        }

        /** This connection, bound to a client. */
        Connection bound(String clientPubkey, List<String> relays, String name, String url, String image) {
            return new Connection(localPubkey, sealedKey, accountPubkey, secret, relays, true,
                    clientPubkey, name, url, image, lastUsed);
        }

        /** The client's name, else its url's host, else a shortened pubkey. */
        String displayName() {
            if (!name.isEmpty()) {
                return name;
            }
            String host = Uri.parse(url).getHost();
            if (host != null && !host.isEmpty()) {
                return host;
            }
            return TennaAccounts.shorten(clientPubkey.isEmpty() ? localPubkey : clientPubkey);
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("localPubkey", localPubkey)
                    .put("sealedKey", sealedKey)
                    .put("accountPubkey", accountPubkey)
                    .put("secret", secret)
                    .put("relays", new JSONArray(relays))
                    .put("connected", connected)
                    .put("clientPubkey", clientPubkey)
                    .put("name", name)
                    .put("url", url)
                    .put("image", image)
                    .put("lastUsed", lastUsed);
        }

        static Connection fromJson(JSONObject o) {
            JSONArray r = o.optJSONArray("relays");
            List<String> relays = new ArrayList<>();
            for (int i = 0; r != null && i < r.length(); i++) {
                relays.add(r.optString(i));
            }
            return new Connection(o.optString("localPubkey"), o.optString("sealedKey"),
                    o.optString("accountPubkey"), o.optString("secret"), relays,
                    o.optBoolean("connected"), o.optString("clientPubkey"), o.optString("name"),
                    o.optString("url"), o.optString("image"), o.optLong("lastUsed"));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A new, unsaved and unbound connection with a fresh keypair, or null when its key cannot be
     * sealed.
     */
    static Connection create(String accountPubkey, List<String> relays, String secret) {
        byte[] key = NostrCrypto.generateSecretKey();
        String sealed = TennaKeys.seal(NostrCrypto.bytesToHex(key));
        if (sealed == null) {
            return null;
        }
        return new Connection(NostrCrypto.pubkeyOf(key), sealed, accountPubkey, secret, relays,
                false, "", "", "", "", 0);
    }

    static synchronized boolean any(Context context) {
        return !prefs(context).getAll().isEmpty();
    }

    static synchronized List<Connection> all(Context context) {
        List<Connection> out = new ArrayList<>();
        for (Object json : prefs(context).getAll().values()) {
            try {
                out.add(Connection.fromJson(new JSONObject(String.valueOf(json))));
            } catch (JSONException e) {
                // An unreadable entry is skipped.
            }
        }
        return out;
    }

    static synchronized Connection byLocalPubkey(Context context, String localPubkey) {
        String json = prefs(context).getString(localPubkey, null);
        try {
            return json == null ? null : Connection.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores a connection, replacing the one with the same local pubkey. */
    static synchronized void save(Context context, Connection connection) {
        try {
            prefs(context).edit().putString(connection.localPubkey, connection.toJson().toString()).apply();
        } catch (JSONException e) {
            // Plain strings and numbers always serialize.
        }
    }

    static synchronized void forget(Context context, String localPubkey) {
        prefs(context).edit().remove(localPubkey).apply();
    }
}

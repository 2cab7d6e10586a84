package pub.soapbox.tenna;

import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The front end's view of the apps this device signs for (see {@link SignerApps}):
 * listing them per account with their grants, revoking an app, and the remote signing
 * connections.
 */
@CapacitorPlugin(name = "SignerApps")
public class SignerAppsPlugin extends Plugin {

    /**
     * Lists the apps answered, for one account when {@code account} is given: id, name, kind,
     * icon (a data URL, or null) and whether it is adaptive, lastUsed (ms) and grants (permission,
     * or "permission:kind", to true or false). {@code waiting} lists the remote requests that wait
     * for an answer.
     */
    @PluginMethod
    public void list(PluginCall call) {
        String only = call.getString("account");
        JSONObject all = SignerApps.all(getContext());
        JSArray apps = new JSArray();
        for (Iterator<String> accounts = all.keys(); accounts.hasNext(); ) {
            String account = accounts.next();
            JSONObject mine = all.optJSONObject(account);
            if (mine == null || (only != null && !only.equals(account))) continue;
            for (Iterator<String> ids = mine.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject app = mine.optJSONObject(id);
                if (app == null) continue;
                // The adaptive form first, as SignerActivity keeps only one of the two.
                String adaptive = icon(SignerApps.iconFile(getContext(), id, true));
                JSObject out = new JSObject();
                out.put("account", account);
                out.put("id", id);
                out.put("name", app.optString("name", id));
                out.put("kind", app.optString("kind", ""));
                out.put("icon", adaptive != null ? adaptive : icon(SignerApps.iconFile(getContext(), id, false)));
                out.put("adaptive", adaptive != null);
                out.put("lastUsed", app.optLong("lastUsed", 0));
                out.put("grants", app.has("grants") ? app.optJSONObject("grants") : new JSONObject());
                apps.put(out);
            }
        }
        JSArray waiting = new JSArray();
        for (NappBunker.Pending pending : NappBunker.waiting()) {
            if (only != null && !only.equals(pending.accountPubkey)) continue;
            JSObject out = new JSObject();
            out.put("id", pending.requestId);
            out.put("account", pending.accountPubkey);
            out.put("client", pending.clientPubkey);
            out.put("name", pending.appName);
            out.put("method", pending.request.method.wire);
            out.put("description", TennaSigning.describe(pending.request));
            waiting.put(out);
        }
        JSObject ret = new JSObject();
        ret.put("apps", apps);
        ret.put("waiting", waiting);
        call.resolve(ret);
    }

    /** Forgets an app ({@code id}) and every grant it had under {@code account}. */
    @PluginMethod
    public void revoke(PluginCall call) {
        String account = call.getString("account");
        String id = call.getString("id");
        if (account == null || id == null) {
            call.reject("account and id are required");
            return;
        }
        SignerApps.revoke(getContext(), account, id);
        call.resolve();
    }

    /** A kept icon as a data URL, or null when there is none. */
    private static String icon(File file) {
        if (!file.isFile()) return null;
        byte[] png = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(png);
        } catch (IOException e) {
            return null;
        }
        return "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
    }

    // Remote signing connections (NIP-46).

    /** Makes a connection for an account and relays and returns its bunker:// URI. */
    @PluginMethod
    public void createConnection(PluginCall call) {
        String account = TennaAccounts.resolve(getContext(), call.getString("account"));
        List<String> relays = relaysOf(call.getArray("relays"));
        if (account == null || relays.isEmpty()) {
            call.reject("An account and relays are needed");
            return;
        }
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        BunkerConnections.Connection connection =
                BunkerConnections.create(account, relays, NostrCrypto.bytesToHex(secret));
        if (connection == null) {
            call.reject("Could not keep a key for the connection");
            return;
        }
        BunkerConnections.save(getContext(), connection);
        NappPushService.sync(getContext());
        Uri.Builder uri = new Uri.Builder().scheme("bunker").authority(connection.localPubkey);
        for (String relay : relays) uri.appendQueryParameter("relay", relay);
        uri.appendQueryParameter("secret", connection.secret);
        JSObject ret = new JSObject();
        ret.put("uri", uri.build().toString());
        ret.put("connection", describe(connection));
        call.resolve(ret);
    }

    /**
     * Accepts a nostrconnect:// URI for an account: the connection is bound to that app at once,
     * its asked perms are granted, and the app is sent the connect response.
     */
    @PluginMethod
    public void acceptConnection(PluginCall call) {
        String account = TennaAccounts.resolve(getContext(), call.getString("account"));
        Uri uri = Uri.parse(call.getString("uri", ""));
        String client = uri.getHost();
        if (account == null || !"nostrconnect".equals(uri.getScheme())
                || client == null || client.length() != 64) {
            call.reject("Not a nostrconnect:// URI for an account here");
            return;
        }
        List<String> relays = uri.getQueryParameters("relay");
        String secret = uri.getQueryParameter("secret");
        if (relays.isEmpty() || secret == null || secret.isEmpty()) {
            call.reject("The URI names no relays or no secret");
            return;
        }
        BunkerConnections.Connection created = BunkerConnections.create(account, relays, secret);
        if (created == null) {
            call.reject("Could not keep a key for the connection");
            return;
        }
        BunkerConnections.Connection connection = created.bound(client, relays,
                orEmpty(uri.getQueryParameter("name")), orEmpty(uri.getQueryParameter("url")),
                orEmpty(uri.getQueryParameter("image")));
        BunkerConnections.save(getContext(), connection);
        NappBunker.grantRequested(getContext(), connection, client, orEmpty(uri.getQueryParameter("perms")));
        NappPushService.sync(getContext());
        NappPushService.announceConnection(getContext(), connection.localPubkey);
        JSObject ret = new JSObject();
        ret.put("connection", describe(connection));
        call.resolve(ret);
    }

    /** Lists the remote connections. */
    @PluginMethod
    public void listConnections(PluginCall call) {
        JSArray connections = new JSArray();
        for (BunkerConnections.Connection c : BunkerConnections.all(getContext())) {
            connections.put(describe(c));
        }
        JSObject ret = new JSObject();
        ret.put("connections", connections);
        call.resolve(ret);
    }

    /** Forgets a remote connection by its local pubkey. */
    @PluginMethod
    public void forgetConnection(PluginCall call) {
        BunkerConnections.forget(getContext(), call.getString("localPubkey", ""));
        NappPushService.sync(getContext());
        call.resolve();
    }

    private static JSObject describe(BunkerConnections.Connection c) {
        JSObject o = new JSObject();
        o.put("localPubkey", c.localPubkey);
        o.put("accountPubkey", c.accountPubkey);
        o.put("relays", new JSArray(c.relays));
        o.put("connected", c.connected);
        o.put("clientPubkey", c.clientPubkey);
        o.put("name", c.displayName());
        o.put("url", c.url);
        o.put("image", c.image);
        o.put("lastUsed", c.lastUsed);
        return o;
    }

    private static List<String> relaysOf(JSArray array) {
        List<String> relays = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            String relay = array.optString(i, "");
            if (!relay.isEmpty()) relays.add(relay);
        }
        return relays;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}

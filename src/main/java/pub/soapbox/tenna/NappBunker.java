package pub.soapbox.tenna;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The remote end. An app that sends its requests to the relays the user
 *  shared gets them answered as kind 24133 events, and this is what reads them.
 *
 *  <p>A request that can be answered at once is answered here. One that needs
 *  the user is remembered under its request id and a notification is shown;
 *  {@link #resolve} answers it once the user has decided. */
final class NappBunker {

    private static final String TAG = "NappBunker";

    static final int KIND = 24133;

    /** A request unresolved for longer than this is dropped. */
    private static final long PENDING_TTL_MS = 5 * 60 * 1000L;

    /** How many unanswered requests may be held at once. Past it the oldest
     *  is dropped. */
    private static final int MAX_PENDING = 16;

    /** Open requests, keyed by request id. LinkedHashMap so that reaching the
     *  cap drops the oldest and not an arbitrary one. */
    private static final Map<String, Pending> pending = new LinkedHashMap<>();

    /** Answers staged for later, keyed by request id. */
    private static final Map<String, Staged> staged = new LinkedHashMap<>();

    /**
     * Returns a copy so callers can walk it without holding the lock, and sweeps first so nothing
     * expired is handed out.
     */
    synchronized static List<Pending> waiting() {
        sweep();
        return new ArrayList<>(pending.values());
    }

    /**
     * Removes the request, so a second take for the same id returns null and one request is
     * answered through here at most once.
     */
    synchronized static Pending take(String requestId) {
        sweep();
        return pending.remove(requestId);
    }

    synchronized static int waitingCount() {
        sweep();
        return pending.size();
    }

    /**
     * Sweeps before adding so that expired requests are not what pushes the map past the cap. With
     * 16 held, a 17th drops the one added first. Putting an id that is already held replaces its
     * value but keeps its old place in the order.
     */
    synchronized private static void remember(Pending pending) {
        sweep();
        NappBunker.pending.put(pending.requestId, pending);
        // The map is insertion-ordered, so the oldest is always first.
        while (NappBunker.pending.size() > MAX_PENDING) {
            NappBunker.pending.remove(NappBunker.pending.keySet().iterator().next());
        }
    }

    /** Drops every request held for longer than {@link #PENDING_TTL_MS}. */
    private static void sweep() {
        long now = System.currentTimeMillis();
        // Not synchronized itself, so it is only called from methods that hold the class lock.
        // With a TTL of 300000 ms, a request is kept at exactly 300000 ms of age and dropped
        // after.
        pending.values().removeIf(request -> now - request.at > PENDING_TTL_MS);
    }

    /** A request held because it needs an answer from the user, enough of it
     *  to send an answer when one arrives. */
    static final class Pending {
        final String requestId;
        final String localPubkey;
        final String clientPubkey;
        final String accountPubkey;
        final String appName;
        final TennaSigning.Request request;
        final boolean nip04;
        final List<String> relays;

        /**
         * The TTL counts from when this object was built, not from the event's own timestamp.
         */
        final long at = System.currentTimeMillis();

        Pending(String requestId, String localPubkey, String clientPubkey,
                String accountPubkey, String appName, TennaSigning.Request request,
                boolean nip04, List<String> relays) {
            this.requestId = requestId;
            this.localPubkey = localPubkey;
            this.clientPubkey = clientPubkey;
            this.accountPubkey = accountPubkey;
            this.appName = appName;
            this.request = request;
            this.nip04 = nip04;
            this.relays = relays;
        }
    }

    /** A decision on a pending request, kept until it is carried out. */
    static final class Staged {
        final Pending request;
        final boolean allowed;
        final boolean remember;
        final TennaSigning.Outcome outcome;

        Staged(Pending request, boolean allowed, boolean remember,
               TennaSigning.Outcome outcome) {
            this.request = request;
            this.allowed = allowed;
            this.remember = remember;
            this.outcome = outcome;
        }
    }

    synchronized static void stage(Pending pending, boolean allowed,
            boolean remember, TennaSigning.Outcome outcome) {
        // A second decision for the same id replaces the first.
        staged.put(pending.requestId, new Staged(pending, allowed, remember, outcome));
    }

    synchronized static Staged unstage(String requestId) {
        return requestId == null ? null : staged.remove(requestId);
    }

    /** Publishes a signed event to the given relays. */
    interface Publisher {
        void publish(String eventJson, List<String> relays);
    }

    /** Reads one kind 24133 event and behaves accordingly: answer it, ask the
     *  user about it, or turn it away. */
    static void receive(Context context, Publisher publisher,
                        String addressedPubkey, JSONObject event) {
        // A missing kind reads as 0 and is dropped.
        if (event.optInt("kind", 0) != KIND) return;

        String clientPubkey = event.optString("pubkey", "");
        // Only the length of the 64-character hex key is checked here. Anything else is left to
        // signature verification.
        if (clientPubkey.length() != 64) return;

        // Verified before any connection is looked up or anything is decrypted.
        if (!NostrCrypto.verifyEvent(event)) {
            Log.w(TAG, "Dropped a request that was not signed by who it claims");
            return;
        }

        BunkerConnections.Connection connection =
            BunkerConnections.byLocalPubkey(context, addressedPubkey);

        // With no connection there is no key to sign a reply with, so the request is dropped
        // without an answer.
        if (connection == null) return;

        byte[] bunker = connection.key();
        if (bunker == null) {
            Log.w(TAG, "A connection's key will not open; leaving it alone");
            return;
        }

        // A request sent in NIP-04 is answered in NIP-04, otherwise NIP-44.
        String ciphertext = event.optString("content", "");
        boolean nip04 = looksLikeNip04(ciphertext);
        String plaintext = decrypt(bunker,  clientPubkey, ciphertext, nip04);
        if (plaintext == null) {
            Log.i(TAG, "Could not read a request from " + TennaAccounts.shorten(clientPubkey));
            return;
        }

        JSONObject request;
        try {
            request = new JSONObject(plaintext);
        } catch (JSONException unreadable) {
            Log.i(TAG, "A request was not a request");
            return;
        }
        handle(context, publisher, connection, clientPubkey, request, nip04);
    }

    private static void handle(Context context, Publisher publisher,
                               BunkerConnections.Connection connection,
                               String clientPubkey, JSONObject request, boolean nip04) {

        String requestId = request.optString("id", "");
        String method = request.optString("method", "");
        JSONArray params = request.optJSONArray("params");
        // Missing params read as empty, so requestFrom sees "" and rejects what needs a value.
        if (params == null) params = new JSONArray();
        if (requestId.isEmpty()) return;  // no id means no reply can be addressed

        Log.i(TAG, "A remote app asked for " + method);

        // An unknown method still gets an error reply, so the app is not left waiting.
        SignerTypes.Method m = SignerTypes.fromWire(method);
        if (m == null) {
            reply(publisher, connection, clientPubkey, requestId, null, "Unrecognized method: " + method, nip04);
            return;
        }
        // connect and switch_relays are answered before the bound-client check below, and so is a
        // logout from the bound client; anyone else's logout meets that check.
        if (m == SignerTypes.Method.CONNECT) {
            connect(context, publisher, connection, clientPubkey, requestId, params, nip04);
            return;
        }
        if (m == SignerTypes.Method.SWITCH_RELAYS) {
            // Relays are not switched from here; the answer is "null".
            reply(publisher, connection, clientPubkey, requestId, "null", null, nip04);
            return;
        }
        if (m == SignerTypes.Method.LOGOUT
                && connection.connected && connection.clientPubkey.equals(clientPubkey)) {
            // The answer goes back first, while the connection's key still exists.
            reply(publisher, connection, clientPubkey, requestId, "ack", null, nip04);

            BunkerConnections.forget(context, connection.localPubkey);
            Log.i(TAG, "A remote app said it was done; its connection is gone");
            return;
        }

        // connect comes before any permission check is made, or nothing could
        // ever start.
        if (!connection.connected || !connection.clientPubkey.equals(clientPubkey)) {
            reply(publisher, connection, clientPubkey, requestId, null, "no permission", nip04);
            return;
        }

        TennaSigning.Request signRequest = requestFrom(m, params);
        if (signRequest == null) {
            reply(publisher, connection, clientPubkey, requestId, null, "Malformed params for " + method, nip04);
            return;
        }

        String accountPubkey = TennaSigning.accountFor(context, connection.accountPubkey, signRequest);
        if (accountPubkey == null) {
            reply(publisher, connection, clientPubkey, requestId, null, "no key for that account", nip04);
            return;
        }

        // Only the "ask the user" status falls through the switch below.
        TennaSigning.Outcome outcome = TennaSigning.answer(
            context, accountPubkey, clientPubkey, signRequest,
            true);
        switch (outcome.status) {
            case RESULT:
                // The connection is marked used only for a result, not for a rejection or an
                // error.
                BunkerConnections.save(context, connection.used());
                SignerApps.touch(context, accountPubkey, clientPubkey);
                reply(publisher, connection, clientPubkey, requestId, resultFor(m, outcome), null, nip04);
                return;
            case REJECTED:
                reply(publisher, connection, clientPubkey, requestId, null, "user rejected", nip04);
                return;
            case ERROR:
                reply(publisher, connection, clientPubkey, requestId, null,
                      outcome.error != null ? outcome.error : "could not answer", nip04);
                return;
            default:
                break;
        }

        // The only case left is one that has to be asked about.
        Pending pending = new Pending(
            requestId, connection.localPubkey, clientPubkey, accountPubkey,
            connection.displayName(), signRequest, nip04, connection.relays
        );

        // The request is held only once the notification is up. If it cannot be shown, an
        // immediate refusal goes back and nothing is remembered.
        if (!NappNotifications.showSignerRequest(
                context, requestId, connection.displayName(),
                TennaSigning.describe(signRequest))) {
            // The user cannot be asked, so say no.
            Log.i(TAG, "Could not ask about a remote request; notifications are off");
            reply(publisher, connection, clientPubkey, requestId, null,
                  "cannot ask the user: notifications are turned off for Tenna", nip04);
            return;
        }
        remember(pending);
    }

    /** {@code connect}. The handshake checks the shared secret, and the reply
     *  is the secret back. */
    private static void connect(Context context, Publisher publisher,
                                 BunkerConnections.Connection connection,
                                 String clientPubkey, String requestId,
                                 JSONArray params, boolean nip04) {

        if (connection.connected && connection.clientPubkey.equals(clientPubkey)) {
            // Already connected to this client: hand back the secret, or
            // "ack" when there is none.
            String result = !connection.secret.isEmpty() ? connection.secret : "ack";

            reply(publisher, connection, clientPubkey, requestId, result, null, nip04);
            return;
        }
        // Bound to a different client, so the handshake is refused without checking the secret.
        if (connection.connected) {
            reply(publisher, connection, clientPubkey, requestId,
                  null, "already connected", nip04);
            return;
        }

        // The secret is the second parameter.
        String secret = params.optString(1, "");
        // A connection with an empty secret can never be bound here, whatever the app sends.
        if (connection.secret.isEmpty() || !connection.secret.equals(secret)) {
            reply(publisher, connection, clientPubkey, requestId, 
                  null, "invalid secret", nip04);
            return;
        }
        // Params are [pubkey, secret, perms, metadata]. Metadata that is missing or not JSON
        // leaves name, url and image empty.
        JSONObject meta = metadata(params.optString(3, ""));
        String name = "", url = "", image = "";
        if (meta != null) {
            name = meta.optString("name", "");
            url = meta.optString("url", "");
            image = meta.optString("image", "");
        }
        BunkerConnections.Connection bound = connection.bound(
            clientPubkey, connection.relays,
            name, url, image
        );
        // Saved before the grants and the reply, and the reply is addressed through the bound
        // connection.
        BunkerConnections.save(context, bound);
        grantRequested(context, bound, clientPubkey, params.optString(2, ""));
        Log.i(TAG, "A remote app connected");

        String result = !bound.secret.isEmpty() ? bound.secret : "ack";
        reply(publisher, bound, clientPubkey, requestId, result, null, nip04);
    }

    /** The permissions a connection asks for up front are granted when it
     *  connects, along with getPublicKey and ping. */
    static void grantRequested(Context context,
                                        BunkerConnections.Connection connection,
                                        String clientPubkey, String perm) {
        SignerApps.grant(context, connection.accountPubkey, clientPubkey, "bunker",
                         connection.displayName(), "getPublicKey", null, true);
        SignerApps.grant(context, connection.accountPubkey, clientPubkey, "bunker",
                         connection.displayName(), "ping", null, true);

        // Each comma-separated entry is granted on its own, so "a,b" gives two grants. Entries
        // that yield no method are skipped.
        for (String one : perm.split(",")) {
            // A one-element array lets permissionFromPerm hand back a kind as well. It is new for
            // each entry, so a kind never carries over to the next one.
            Integer kind[] = { null };
            String method = SignerTypes.permissionFromPerm(one, kind);
            if (method == null) continue;

            SignerApps.grant(context, connection.accountPubkey, clientPubkey, "bunker",
                             connection.displayName(), method, kind[0], true);
        }
    }

    private static JSONObject metadata(String raw) {
        if (raw.isEmpty()) return null;
        try { return new JSONObject(raw); } catch (JSONException unreadable) { return null; }
    }

    /** Turns NIP-46 string params into what the signer acts on, or
     *  {@code null} when they are malformed. */
    static TennaSigning.Request requestFrom(SignerTypes.Method m, JSONArray params) {
        switch (m) {
            case GET_PUBLIC_KEY:
            case PING:
                return new TennaSigning.Request(m, "", null);
            case SIGN_EVENT:
                String event = params.optString(0, "");
                return event.isEmpty() ? null : new TennaSigning.Request(m, event, null);
            case DECRYPT_ZAP_EVENT:
                event = params.optString(0, "");
                return event.isEmpty() ? null : new TennaSigning.Request(m, event, null);
            // Every other method takes [peer, data]. Only the peer is checked, and data may be
            // empty.
            default:
                String peer = params.optString(0, "");
                String data = params.optString(1, "");
                // The peer must be a 64-character hex pubkey.
                if (peer.length() != 64) return null;
                return new TennaSigning.Request(m, data, peer);
        }
    }

    /** NIP-46 answers {@code sign_event} in JSON and every crypto method in a
     *  bare string. */
    static String resultFor(SignerTypes.Method m, TennaSigning.Outcome outcome) {
        // A sign_event outcome without event JSON falls back to its value. With neither, the
        // result is "".
        if (m == SignerTypes.Method.SIGN_EVENT && outcome.eventJson != null) {
            return outcome.eventJson;
        }
        return outcome.value != null ? outcome.value : "";
    }

    /** Carries out the user's answer to a pending request, granting the
     *  permission first when it is to be remembered. */
    static void resolve(Context context, Publisher publisher, Pending request,
                        boolean allowed, boolean always,
                        TennaSigning.Outcome outcome) {

        BunkerConnections.Connection connection =
            BunkerConnections.byLocalPubkey(context, request.localPubkey);

        // If the connection was forgotten meanwhile, for example by logout, nothing is sent.
        if (connection == null) return;

        String method = request.request.method.permission;
        // The remembered grant records the user's choice, so "always" with a denial stores a
        // denial. It is recorded before the outcome is known.
        if (always && method != null) {
            SignerApps.grant(context, request.accountPubkey, request.clientPubkey,
                             "bunker", connection.displayName(), method,
                             request.request.eventKind(), allowed);
        }
        // An outcome already reached is used as it is; otherwise an allowed
        // request runs here.
        TennaSigning.Outcome settled = outcome != null ? outcome
            : allowed ? TennaSigning.run(context, request.accountPubkey, request.request, true)
            : TennaSigning.Outcome.rejected();

        if (settled.isResult()) {
            BunkerConnections.save(context, connection.used());
            SignerApps.touch(context, request.accountPubkey, request.clientPubkey);
            reply(publisher, connection, request.clientPubkey, request.requestId, resultFor(request.request.method, settled), null, request.nip04);
            return;
        }
        if (settled.status == TennaSigning.Outcome.Status.REJECTED) {
            reply(publisher, connection, request.clientPubkey, request.requestId, null, "user rejected", request.nip04);
            return;
        }

        String error = settled.error != null ? settled.error : "could not answer";
        reply(publisher, connection, request.clientPubkey, request.requestId, null, error, request.nip04);
    }

    /** Signs and addresses an answer. */
    private static void reply(Publisher publisher, BunkerConnections.Connection connection,
                              String clientPubkey, String requestId,
                              String result, String error, boolean nip04) {
        byte[] bunker = connection.key();
        try {
            // Without a key no reply can be signed, so nothing is sent and nothing is logged.
            if (bunker == null) return;

            JSONObject response = new JSONObject();
            // The id the request was made with.
            response.put("id", requestId);
            // An error reply still carries a result, set to "".
            response.put("result", result != null ? result : "");
            if (error != null) response.put("error", error);

            // In the envelope the request arrived in.
            String content = encrypt(bunker, clientPubkey, response.toString(), nip04);
            if (content == null) return;

            JSONArray tags = new JSONArray().put(new JSONArray().put("p").put(clientPubkey));
            String reply = NostrCrypto.finalizeEvent(
                KIND, content, tags,
                System.currentTimeMillis() / 1000L, bunker
            ).toString();
            publisher.publish(reply, connection.relays);
        } catch (Exception failed) {
            Log.w(TAG, "Could not answer a remote request", failed);
        }
    }

    /** The signed {@code {id,result}} event a connection is confirmed with,
     *  or {@code null} when it cannot be built. */
    static String connectResponse(BunkerConnections.Connection connection) {
        byte[] bunker = connection.key();
        if (bunker == null) return null;

        try {
            JSONObject response = new JSONObject();
            // Both id and result carry the secret.
            response.put("id", connection.secret);
            response.put("result", connection.secret);

            // NIP-44, since the remote app has not yet said which it reads.
            String content = encrypt(bunker, connection.clientPubkey, response.toString(), false);
            if (content == null) return null;

            JSONArray tags = new JSONArray().put(new JSONArray().put("p").put(connection.clientPubkey));

            return NostrCrypto.finalizeEvent(
                KIND, content, tags,
                System.currentTimeMillis() / 1000L, bunker
            ).toString();
        } catch (Exception failed) {
            Log.w(TAG, "Could not build a connect response", failed);
            return null;
        }
    }

    /** NIP-04 payloads carry "?iv="; NIP-44 ones do not. */
    private static boolean looksLikeNip04(String content) {
        // NIP-44 payloads are base64, whose alphabet has no '?', so this substring cannot appear
        // in one.
        return content.contains("?iv=");
    }

    private static String decrypt(byte[] bunker, String pubkey, String content, boolean nip04) {
        if (nip04) {
            byte[] shared = NostrCrypto.sharedSecret(bunker, pubkey);
            return NostrCipher.decrypt04(shared, content);
        }
        byte[] conversation = NostrCrypto.conversationKey(bunker, pubkey);
        return NostrCipher.decrypt44(conversation, content);
    }

    private static String encrypt(byte[] bunker, String pubkey, String plaintext, boolean nip04) {
        if (nip04) {
            byte[] shared = NostrCrypto.sharedSecret(bunker, pubkey);
            return NostrCipher.encrypt04(shared, plaintext);
        }
        byte[] conversation = NostrCrypto.conversationKey(bunker, pubkey);
        return NostrCipher.encrypt44(conversation, plaintext);
    }

    private NappBunker() {}
}

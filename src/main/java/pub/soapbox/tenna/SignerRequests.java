package pub.soapbox.tenna;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and answers nostr signer requests in the {@code nostrsigner:} form.
 *
 * <p>Two shapes are accepted: the request fields as intent extras, or as a query string after the
 * payload in the data. The prefix is stripped by length rather than parsed through {@link Uri}.</p>
 */
final class SignerRequests {
    private static final String SCHEME = "nostrsigner:";

    private SignerRequests() {
    }

    /** Everything a request asked for. */
    static final class Parsed {
        final String id;
        final SignerTypes.Method method;
        final String payload;
        final String peer;
        final String currentUser;
        final String callbackUrl;
        final String appName;
        final boolean returnEvent;
        final boolean gzip;
        final List<Requested> permissions;

        Parsed(String id, SignerTypes.Method method, String payload, String peer,
               String currentUser, String callbackUrl, String appName,
               boolean returnEvent, boolean gzip, List<Requested> permissions) {
            this.id = id;
            this.method = method;
            this.payload = payload;
            this.peer = peer;
            this.currentUser = currentUser;
            this.callbackUrl = callbackUrl;
            this.appName = appName;
            this.returnEvent = returnEvent;
            this.gzip = gzip;
            this.permissions = permissions;
        }

        TennaSigning.Request toRequest() {
            // The payload is passed as parsed. In the extras form it is never null.
            return new TennaSigning.Request(method, payload, peer);
        }
    }

    /** One entry of {@code permissions}: a method, and for SIGN_EVENT the kind it is restricted to. */
    static final class Requested {
        final String permission;
        final Integer kind;

        Requested(String permission, Integer kind) {
            this.permission = permission;
            this.kind = kind;
        }
    }

    /**
     * Reads a signer intent, or {@code null} when it is not one.
     *
     * <p>An intent carrying the {@code com.android.browser.application_id} extra is read from the query
     * string; any other from the extras.</p>
     */
    static Parsed parse(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return null;
        }
        String url = intent.getDataString();
        if (url == null || !url.startsWith(SCHEME)) {
            return null;
        }
        // The presence of this extra alone selects the query-string form; its value is not read.
        boolean queryForm = intent.getStringExtra("com.android.browser.application_id") != null;
        // Only the prefix is cut, e.g. "nostrsigner:abc?type=x" leaves "abc?type=x".
        String body = url.substring(SCHEME.length());
        return queryForm ? fromQuery(body, intent) : fromExtras(body, intent);
    }

    // The request fields come as extras; the data is the payload.
    private static Parsed fromExtras(String body, Intent intent) {
        // Without a NIP-55 type extra the intent is not a request at all.
        SignerTypes.Method method = SignerTypes.fromWire(intent.getStringExtra("type"));
        if (method == null || !method.isNip55()) {
            return null;
        }
        // Both spellings of the peer key are accepted.
        String peer = intent.getStringExtra("pubKey");
        if (peer == null) {
            peer = intent.getStringExtra("pubkey");
        }
        // In this form the whole data after the prefix is the payload; any '?' in it is kept.
        return new Parsed(
                idOf(intent.getStringExtra("id")),
                method,
                decode(body),
                peer,
                intent.getStringExtra("current_user"),
                intent.getStringExtra("callbackUrl"),
                name(intent.getStringExtra("appName"), intent.getStringExtra("callbackUrl")),
                "event".equals(intent.getStringExtra("returnType")),
                isGzip(intent.getStringExtra("compression"))
                        || isGzip(intent.getStringExtra("compressionType")),
                requested(intent.getStringExtra("permissions")));
    }

    private static boolean isGzip(String value) {
        return "gzip".equals(value);
    }

    /** A reply id — never null and never empty. */
    private static String idOf(String value) {
        // A random UUID stands in for a missing id, so every reply can be matched.
        return value != null && !value.isEmpty() ? value : UUID.randomUUID().toString();
    }

    /**
     * The name shown for the requesting app. A request whose {@code appName} is absent or blank falls back
     * to the host of its {@code callbackUrl}, and to an empty name when there is none.
     */
    private static String name(String appName, String callbackUrl) {
        if (appName != null && !appName.trim().isEmpty()) {
            return appName.trim();
        }
        if (callbackUrl != null && !callbackUrl.isEmpty()) {
            try {
                String host = Uri.parse(callbackUrl).getHost();
                if (host != null && !host.isEmpty()) {
                    return host;
                }
            } catch (Exception e) {
                // Unparseable callback: leave the name blank.
            }
        }
        return "";
    }

    // The request fields come as a query string after the payload in the data.
    private static Parsed fromQuery(String body, Intent intent) {
        int mark = body.indexOf('?');
        // The payload is the text before the first '?', or the whole body when there is none.
        StringBuilder payload = new StringBuilder(mark < 0 ? body : body.substring(0, mark));

        String rawQuery = mark < 0 ? "" : body.substring(mark + 1);
        String callbackUrl = null;
        String appName = null;
        boolean returnEvent = false;
        boolean gzip = false;

        String type = null;
        String peer = null;
        // Pairs are read in order. A repeated key overwrites the earlier one, so
        // "compression=gzip&compressionType=none" ends with gzip false.
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int split = pair.indexOf('=');
            String name = split < 0 ? pair : pair.substring(0, split);
            // A pair without '=' gets an empty value.
            String value = split < 0 ? "" : pair.substring(split + 1);
            // "iv" stays part of the payload, appended verbatim.
            if ("iv".equals(name)) {
                // Appended undecoded. The whole payload, iv included, is decoded once when the
                // request is built.
                payload.append('?').append(name).append('=').append(value);
                continue;
            }
            switch (name) {
                case "type":
                    type = decode(value);
                    break;
                case "pubKey":
                case "pubkey":
                    peer = decode(value);
                    break;
                case "returnType":
                    returnEvent = "event".equals(decode(value));
                    break;
                case "compression":
                case "compressionType":
                    gzip = isGzip(decode(value));
                    break;
                case "appName":
                    appName = decode(value);
                    break;
                case "callbackUrl":
                    callbackUrl = decode(value);
                    break;
                default:
            }
        }

        SignerTypes.Method method = SignerTypes.fromWire(type);
        if (method == null || !method.isNip55()) {
            return null;
        }
        // Permissions are never read from this form. The id and current_user still come from the
        // extras.
        return new Parsed(
                idOf(intent.getStringExtra("id")),
                method,
                decode(payload.toString()),
                peer,
                intent.getStringExtra("current_user"),
                callbackUrl,
                name(appName, callbackUrl),
                returnEvent,
                gzip,
                new ArrayList<>());
    }

    /** True when the value contains a percent escape. */
    private static boolean looksEncoded(String value) {
        // Needs a full '%' plus two hex digits, so a stray '%' such as "100%" leaves the value
        // undecoded.
        for (int i = 0; i + 2 < value.length(); i++) {
            if (value.charAt(i) == '%' && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    // Percent-decodes a value that looks encoded, keeping a literal '+' instead of turning it into a space.
    private static String decode(String value) {
        if (!looksEncoded(value)) {
            return value;
        }
        try {
            // '+' is escaped first so URLDecoder keeps it, e.g. "a+b%20c" becomes "a+b c". On a
            // decode failure the input is returned unchanged.
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** Only method and kind are kept; anything else in an entry is ignored. */
    static List<Requested> requested(String json) {
        List<Requested> out = new ArrayList<>();
        // Absent permissions give an empty list, never null.
        if (json == null || json.isEmpty()) {
            return out;
        }
        try {
            JSONArray entries = new JSONArray(json);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                SignerTypes.Method method = SignerTypes.fromWire(entry.optString("type", ""));
                // Entries with an unknown type, or with a method that has no permission name, are
                // dropped.
                if (method == null || method.permission == null) {
                    continue;
                }
                // Only signEvent keeps a kind. A kind value org.json cannot read as a number comes
                // out as 0.
                Integer kind = method == SignerTypes.Method.SIGN_EVENT && entry.has("kind") && !entry.isNull("kind")
                        ? entry.optInt("kind")
                        : null;
                // A signEvent entry with no kind is skipped.
                if (method == SignerTypes.Method.SIGN_EVENT && kind == null) {
                    continue;
                }
                out.add(new Requested(method.permission, kind));
            }
        } catch (Exception e) {
            // Any parse error discards every entry, not only the bad one.
            return new ArrayList<>();
        }
        return out;
    }

    /** The successful reply intent. */
    static Intent success(Parsed request, String value, String eventJson, String packageName) {
        Intent result = new Intent();
        // The answer goes under both "result" and "signature".
        result.putExtra("result", value);
        result.putExtra("signature", value);
        result.putExtra("id", request.id);
        if (eventJson != null) {
            result.putExtra("event", eventJson);
        }
        // get_public_key also carries the given package value.
        if (request.method == SignerTypes.Method.GET_PUBLIC_KEY) {
            result.putExtra("package", packageName);
        }
        return result;
    }

    static Intent rejection(Parsed request) {
        Intent result = new Intent();
        // The id lets the client match the rejection to its request.
        result.putExtra("rejected", true);
        result.putExtra("id", request.id);
        return result;
    }

    /**
     * Where the reply is posted: the client's {@code callbackUrl} with the encoded result appended.
     *
     * @return the complete URL, or {@code null} when there is no callback.
     */
    static Uri callback(Parsed request, String value, String eventJson) {
        if (request.callbackUrl == null || request.callbackUrl.isEmpty()) {
            return null;
        }
        // The event, gzipped when asked, is sent only when the client wanted it and one exists;
        // otherwise the plain value is sent.
        String appended = request.returnEvent && eventJson != null
                ? request.gzip ? packed(eventJson) : eventJson
                : value;
        try {
            // The encoded value is appended directly with no separator, so a callback ending in
            // "event=" receives it right after that.
            return Uri.parse(request.callbackUrl + Uri.encode(appended));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {@code "Signer1"} followed by the base64 of the gzipped event, or the event unchanged when
     * compression fails.
     */
    private static String packed(String eventJson) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The stream is closed before the buffer is read, so the gzip trailer is included.
            try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                gzip.write(eventJson.getBytes(StandardCharsets.UTF_8));
            }
            // NO_WRAP keeps the base64 on one line, with no newlines inside the URL.
            return "Signer1" + Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return eventJson;
        }
    }
}

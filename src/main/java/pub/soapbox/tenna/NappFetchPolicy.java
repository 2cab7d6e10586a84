package pub.soapbox.tenna;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The rules behind a page's fetches: which URLs and addresses may be reached, which request headers may
 * be sent, which response headers are passed back, and how a response status is described.
 */
final class NappFetchPolicy {

    private NappFetchPolicy() {
        // not instantiable
    }

    /** How many redirects are followed before the chain is refused. */
    static final int MAX_REDIRECTS = 5;

    /** Largest body accepted from the window and from the worker. */
    static final int MAX_WINDOW_BODY_BYTES = 16 * 1024 * 1024;
    /**
     * 16 * 1024 * 1024 is 16,777,216 bytes, the same cap as the window's.
     */
    static final int MAX_WORKER_BODY_BYTES = 16 * 1024 * 1024;

    /** Largest body chunk, and how many chunks may be staged at once. */
    static final int MAX_CHUNK_BYTES = 512 * 1024;
    /**
     * With 512 KiB chunks and two staged, at most 1,048,576 bytes of body wait in memory at once.
     */
    static final int MAX_STAGED_CHUNKS = 2;

    /** Concurrent fetches one site may have. */
    static final int MAX_IN_FLIGHT_PER_SITE = 8;

    /** The longest a chunk may take to arrive before its fetch is failed as timed out. */
    static final long CHUNK_STALL_MS = 30_000L;

    /** The longest a ticket may be held before it is presumed abandoned. */
    static final long TICKET_TTL_MS = 30_000L;

    /** The longest the response head may take to arrive. */
    static final long HEADERS_TIMEOUT_MS = 30_000L;

    /** Largest response accepted. */
    static final long MAX_RESPONSE_BYTES = 64L * 1024 * 1024;

    /**
     * The first reason a URL must not be fetched, or null. Only absolute https URLs without credentials,
     * whose host {@link #refuseHost} allows, pass.
     */
    static String refuseUrl(String url) {
        if (url == null || url.isEmpty()) return "No URL";
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException bad) {
            return "Not a URL";
        }
        if (!uri.isAbsolute()) return "Not an absolute URL";
        String scheme = uri.getScheme();
        if (scheme == null || !"https".equals(scheme.toLowerCase(Locale.ROOT))) {
            return "Only https URLs can be fetched";
        }
        // "user:pass@host" is refused even when the host alone would pass.
        if (uri.getUserInfo() != null) return "Credentials in the URL are not allowed";
        // URI gives a null host when the authority is not a server name, for instance one with an
        // underscore. Such URLs are refused as having no host.
        String host = uri.getHost();
        if (host == null || host.isEmpty()) return "No host";
        return refuseHost(host);
    }

    /**
     * The first reason the phone must not reach {@code host}, judged from the name alone, or null.
     * Local names are refused outright; a host written as an address literal is judged by
     * {@link #refuseAddress}.
     */
    static String refuseHost(String host) {
        if (host == null || host.isEmpty()) return "No host";
        String lower = host.toLowerCase(Locale.ROOT);
        // URI.getHost keeps the brackets on an IPv6 literal, as in "[::1]". They come off so the
        // suffix checks and the address parse see "::1".
        if (lower.startsWith("[") && lower.endsWith("]")) lower = lower.substring(1, lower.length() - 1);
        // The suffixes carry their leading dot, so only exact "localhost" or a subdomain matches.
        // "notlocalhost" is not refused here.
        if (lower.equals("localhost") || lower.endsWith(".localhost") || lower.endsWith(".local")
                || lower.endsWith(".internal") || lower.endsWith(".home.arpa") || lower.endsWith(".onion")) {
            // Local or special-use by name.
            return "That host is not reachable";
        }
        // addressIn gives null for any name, so a name that resolves to a private address passes
        // this check; only refuseAddress on the resolved address can catch it.
        InetAddress literal = addressIn(lower);
        // Only a host that is an address literal is judged here; names are left to the resolver.
        if (literal != null && refuseAddress(literal) != null) return "That host is not reachable";
        return null;
    }

    /** The address a host spells itself as, or null for anything that would be resolved by name. */
    private static InetAddress addressIn(String host) {
        // Once brackets are stripped, a colon marks an IPv6 literal, and a host of only digits and
        // dots is read as IPv4. Anything else stays a name and gives null.
        boolean numericEnough = host.indexOf(':') >= 0
                || (!host.isEmpty() && allDotted(host));
        if (!numericEnough) return null;
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException impossible) {
            return null;
        }
    }

    /**
     * Also true for an empty string, which is why the caller checks for empty first.
     */
    private static boolean allDotted(String host) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '.' || (c >= '0' && c <= '9')) continue;
            return false;
        }
        return true;
    }

    /**
     * Reject an address that must not be reached, naming why, or null if it is free to use. An
     * IPv4-mapped IPv6 address is judged as the IPv4 address it carries.
     */
    static String refuseAddress(InetAddress address) {
        if (address == null) return "Unresolvable";
        if (address.isAnyLocalAddress()) return "Unroutable address";
        if (address.isLoopbackAddress()) return "Unroutable address";
        if (address.isLinkLocalAddress()) return "Unroutable address";
        if (address.isSiteLocalAddress()) return "Private address";
        if (address.isMulticastAddress()) return "Unroutable address";
        byte[] raw = address.getAddress();
        if (raw.length == 4) {
            // Java bytes are signed, so 192 would read as -64 without the mask.
            int a = raw[0] & 0xFF;
            int b = raw[1] & 0xFF;
            int c = raw[2] & 0xFF;
            if (a == 0) return "Unroutable address";
            // carrier-grade NAT
            if (a == 100 && b >= 64 && b <= 127) return "Private address";
            // IETF protocol assignments, and the benchmarking range
            if (a == 192 && b == 0 && c == 0) return "Unroutable address";
            if (a == 198 && (b == 18 || b == 19)) return "Unroutable address";
            // 240 and up covers 240/4 and the broadcast 255.255.255.255.
            if (a >= 240) return "Unroutable address";
        } else if (raw.length == 16) {
            if ((raw[0] & 0xFE) == 0xFC) return "Private address"; // unique local fc00::/7
            boolean zero = true;
            for (int i = 0; i < 10; i++) {
                if (raw[i] != 0) {
                    zero = false;
                    break;
                }
            }
            if (zero && (raw[10] & 0xFF) == 0xFF && (raw[11] & 0xFF) == 0xFF) {
                byte[] v4 = new byte[4];
                System.arraycopy(raw, 12, v4, 0, 4);
                try {
                    // The 4-byte address cannot reach this branch again, so the recursion is one
                    // level deep.
                    return refuseAddress(InetAddress.getByAddress(v4));
                } catch (UnknownHostException impossible) {
                    return "Unroutable address";
                }
            }
        }
        return null;
    }

    /**
     * Names are matched after lower-casing, so entries must stay lower case.
     */
    private static final Set<String> FORBIDDEN_REQUEST_HEADERS = new HashSet<>(Arrays.asList(
            "accept-encoding", "connection", "content-length", "cookie", "cookie2", "date", "expect",
            "forwarded", "host", "keep-alive", "origin", "referer", "te", "trailer", "transfer-encoding",
            "upgrade", "via"));

    /**
     * A name is refused if it starts with any of these, e.g. "Sec-Fetch-Mode" or
     * "Proxy-Authorization".
     */
    private static final String[] FORBIDDEN_REQUEST_PREFIXES = {
            "proxy-", "sec-", "x-forwarded-", "access-control-request-"};

    /** Headers a worker may not set: empty or illegal names, and the listed names and prefixes. */
    static boolean isForbiddenRequestHeader(String name) {
        // Null or empty counts as forbidden, so such a header is never sent.
        if (name == null || name.isEmpty()) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        // Not a legal field name at all (a space, a colon, a control).
        if (!isTokenName(lower)) return true;
        if (FORBIDDEN_REQUEST_HEADERS.contains(lower)) return true;
        for (String prefix : FORBIDDEN_REQUEST_PREFIXES) {
            if (lower.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Response headers the page is not allowed to see: hop-by-hop and body-framing headers, and
     * cookies. An empty or null name is stripped as well.
     */
    static boolean isStrippedResponseHeader(String name) {
        if (name == null || name.isEmpty()) return true;
        return STRIPPED_RESPONSE_HEADERS.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Declared after its use, but it is read only inside a method, after class initialization has
     * filled it.
     */
    private static final Set<String> STRIPPED_RESPONSE_HEADERS = new HashSet<>(Arrays.asList(
            "connection", "content-encoding", "content-length", "keep-alive", "proxy-authenticate",
            "set-cookie", "set-cookie2", "te", "trailer", "transfer-encoding", "upgrade"));

    /** A header name is a token (RFC 7230 3.2.6): no spaces, no control bytes, no separators. */
    private static boolean isTokenName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // 0x20 and below excludes space and controls; 0x7F and above excludes DEL and all
            // non-ASCII.
            if (c <= 0x20 || c >= 0x7F) return false;
            if ("()<>@,;:\\\"/[]?={}".indexOf(c) >= 0) return false;
        }
        return true;
    }

    /** Whether a value can be carried in a header at all. */
    static boolean isValidHeaderValue(String value) {
        if (value == null) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // CR or LF would end the header line. Tabs and other controls are not refused here.
            if (c == '\n' || c == '\r' || c == '\0') return false;
        }
        return true;
    }

    /**
     * The reason phrase for a status: the declared one, trimmed, when it is printable ASCII, otherwise
     * the standard phrase, or a generic one for unlisted statuses.
     */
    static String reasonFor(int status, String declared) {
        // The ASCII check runs on the untrimmed text, so " OK\t" is rejected over its tab and "OK"
        // is used for 200. A blank phrase also falls back.
        if (declared != null && !declared.trim().isEmpty() && isTokenValueAscii(declared)) return declared.trim();
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 413: return "Payload Too Large";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            // Unlisted codes get a generic phrase: 418 gives "Error", and 302 (not listed) gives
            // "Status".
            default: return status >= 400 ? "Error" : "Status";
        }
    }

    /** A reason phrase is printable US-ASCII and no more. */
    private static boolean isTokenValueAscii(String value) {
        // Space is allowed and DEL is not.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c >= 0x7F) return false;
        }
        return true;
    }

    private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
            "GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS"));

    /** The method a request travels under, or null to refuse. A missing method means GET. */
    static String normalizeMethod(String method) {
        // Null or empty means GET. Matching ignores case, so "post" becomes "POST", while "TRACE"
        // or "CONNECT" give null.
        if (method == null || method.isEmpty()) return "GET";
        String upper = method.toUpperCase(Locale.ROOT);
        return METHODS.contains(upper) ? upper : null;
    }

    /** Whether a method travels with a body at all. */
    static boolean allowsBody(String method) {
        // Expects a normalized method; lower-case "get" would count as allowing a body.
        return !"GET".equals(method) && !"HEAD".equals(method);
    }

    /** Whether a redirect response changes the method it is followed with. */
    static boolean redirectBecomesGet(int status, String method) {
        // 303 always turns into GET, even from HEAD. 301 and 302 keep GET and HEAD but turn POST
        // and the rest into GET. 307 and 308 never change the method.
        if (status == 303) return true;
        if (status == 301 || status == 302) return !"GET".equals(method) && !"HEAD".equals(method);
        return false;
    }

    /** Statuses that carry no body. */
    static boolean isBodilessStatus(int status) {
        return status == 204 || status == 205 || status == 304;
    }

    /** Whether a status is a redirect. */
    static boolean isRedirect(int status) {
        // 300 and 304 are not followed as redirects.
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /** Whether a status is within the range HTTP permits. */
    static boolean isServableStatus(int status) {
        return status >= 100 && status <= 599;
    }
}

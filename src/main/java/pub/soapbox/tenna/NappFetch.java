package pub.soapbox.tenna;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A site's fetches of remote https resources, made here under {@link NappFetchPolicy}'s rules.
 *
 * <p>A page stages a request for a ticket, sends its body if it has one, then loads
 * {@code /.napp/fetch?t=<ticket>}, which makes the request and streams the response back. A
 * worker's fetch goes over its port as a {@link PortCall}, both bodies in acknowledged chunks.
 *
 * <p>A request is {@code {"url", "method", "headers": {name: value}, "body": whether one follows}}.
 */
final class NappFetch {

    private static final String TAG = "NappFetch";

    /** A request the policy will not make; the message says why. */
    static final class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    /**
     * Redirects are followed here, by hand, so each is checked. Every address a name resolves to is
     * checked before any is used, and no proxy resolves names in the phone's stead. A read that
     * stalls longer than the head may take fails the fetch.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(NappFetch::lookup)
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(NappFetchPolicy.HEADERS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(NappFetchPolicy.HEADERS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(NappFetchPolicy.CHUNK_STALL_MS, TimeUnit.MILLISECONDS)
            .build();

    /** Worker fetches block while they stream, so each runs on a thread of its own. */
    private static final ExecutorService RUNS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "napp-fetch");
        thread.setDaemon(true);
        return thread;
    });

    /** Staged and running page fetches, by ticket. */
    private static final Map<String, Ticket> tickets = new HashMap<>();

    /** How many fetches each site has in flight. */
    private static final Map<String, Integer> inFlight = new HashMap<>();

    private NappFetch() { }

    // === A page's fetches ===

    /** Stages a page's request; the 36-character ticket it is fetched with. */
    static String stage(String siteId, JSONObject params) throws Refused {
        prune();
        Ticket ticket = new Ticket(siteId, params);
        synchronized (tickets) {
            tickets.put(ticket.id, ticket);
        }
        return ticket.id;
    }

    /** The body of a staged request that said one follows. A second body is ignored. */
    static void body(String ticket, byte[] body) {
        Ticket staged;
        synchronized (tickets) {
            staged = ticket == null ? null : tickets.get(ticket);
        }
        if (staged == null) return;
        if (body.length > NappFetchPolicy.MAX_WINDOW_BODY_BYTES) {
            Log.i(TAG, "Dropped a fetch whose body was too large for " + staged.siteId);
            abort(ticket);
            return;
        }
        staged.body(body);
    }

    /** Drops a ticket, stopping its fetch if it is running. */
    static void abort(String ticket) {
        Ticket staged;
        synchronized (tickets) {
            staged = ticket == null ? null : tickets.remove(ticket);
        }
        if (staged != null) staged.cancel();
    }

    /** Drops every ticket of a site. */
    static void forget(String siteId) {
        List<Ticket> gone = new ArrayList<>();
        synchronized (tickets) {
            for (Iterator<Ticket> it = tickets.values().iterator(); it.hasNext(); ) {
                Ticket ticket = it.next();
                if (!ticket.siteId.equals(siteId)) continue;
                gone.add(ticket);
                it.remove();
            }
        }
        for (Ticket ticket : gone) ticket.cancel();
    }

    /**
     * Makes the request staged under the URL's ticket and streams its response back: the remote
     * status, reason, allowed headers and body. A ticket of another site, one already used and an
     * expired one are refused.
     */
    static WebResourceResponse serve(String siteId, Uri url) {
        Ticket ticket = take(siteId, url.getQueryParameter(NsiteRequests.TOKEN_PARAM));
        if (ticket == null) {
            Log.i(TAG, "Refused a fetch ticket for " + siteId);
            return NsiteFileServer.Response.empty(403, "Forbidden").toWebResource();
        }
        Response response = null;
        try {
            response = ticket.open(ticket.awaitBody());
            int status = response.code();
            // A WebView response cannot carry a 3xx status.
            if (!NappFetchPolicy.isServableStatus(status) || (status >= 300 && status < 400)) {
                throw new IOException("The WebView cannot pass on status " + status);
            }
            ResponseBody body = response.body();
            if (body.contentLength() > NappFetchPolicy.MAX_RESPONSE_BYTES) throw new IOException("Response too large");
            MediaType type = body.contentType();
            return new WebResourceResponse(
                    type == null ? null : type.type() + "/" + type.subtype(),
                    type == null || type.charset() == null ? null : type.charset().name(),
                    status, NappFetchPolicy.reasonFor(status, response.message()), headers(response),
                    new Served(response, ticket));
        } catch (IOException e) {
            if (response != null) response.close();
            ticket.finish();
            Log.i(TAG, "A fetch for " + siteId + " failed: " + e.getMessage());
            return NsiteFileServer.Response.text(502, "Bad Gateway", String.valueOf(e.getMessage())).toWebResource();
        }
    }

    /** The ticket, marked served, if it is good for this site; null otherwise. */
    private static Ticket take(String siteId, String id) {
        prune();
        synchronized (tickets) {
            Ticket ticket = id == null ? null : tickets.get(id);
            if (ticket == null || ticket.served || !ticket.siteId.equals(siteId)) return null;
            ticket.served = true;
            return ticket;
        }
    }

    /** Drops the tickets no page fetched within their lifetime. */
    private static void prune() {
        List<Ticket> gone = new ArrayList<>();
        long now = SystemClock.elapsedRealtime();
        synchronized (tickets) {
            for (Iterator<Ticket> it = tickets.values().iterator(); it.hasNext(); ) {
                Ticket ticket = it.next();
                if (ticket.served || now - ticket.staged <= NappFetchPolicy.TICKET_TTL_MS) continue;
                gone.add(ticket);
                it.remove();
            }
        }
        for (Ticket ticket : gone) ticket.cancel();
    }

    // === Shared by both ===

    /** Every address a name resolves to must be one the policy allows, or none is used. */
    private static List<InetAddress> lookup(String host) throws UnknownHostException {
        List<InetAddress> all = Dns.SYSTEM.lookup(host);
        for (InetAddress address : all) {
            String why = NappFetchPolicy.refuseAddress(address);
            if (why != null) throw new UnknownHostException(host + ": " + why);
        }
        return all;
    }

    private static void acquire(String siteId) throws Refused {
        synchronized (inFlight) {
            Integer count = inFlight.get(siteId);
            int now = count == null ? 0 : count;
            if (now >= NappFetchPolicy.MAX_IN_FLIGHT_PER_SITE) throw new Refused("Too many fetches at once");
            inFlight.put(siteId, now + 1);
        }
    }

    private static void release(String siteId) {
        synchronized (inFlight) {
            Integer count = inFlight.get(siteId);
            if (count == null || count <= 1) {
                inFlight.remove(siteId);
            } else {
                inFlight.put(siteId, count - 1);
            }
        }
    }

    /** The response headers a site may see, repeated ones joined. */
    private static Map<String, String> headers(Response response) {
        Map<String, String> out = new HashMap<>();
        for (String name : response.headers().names()) {
            if (!NappFetchPolicy.isStrippedResponseHeader(name)) {
                out.put(name, TextUtils.join(", ", response.headers(name)));
            }
        }
        return out;
    }

    /** One fetch: the checked request, its place among its site's fetches, and its call. */
    private static class Exchange {
        final String siteId;
        final HttpUrl url;
        final String method;
        final Headers headers;
        final boolean hasBody;
        private volatile Call call;
        volatile boolean cancelled;
        private boolean freed;

        Exchange(String siteId, JSONObject params) throws Refused {
            String given = params.optString("url", null);
            String why = NappFetchPolicy.refuseUrl(given);
            if (why != null) throw new Refused(why);
            url = HttpUrl.parse(given);
            if (url == null) throw new Refused("Not a URL");
            method = NappFetchPolicy.normalizeMethod(params.optString("method", null));
            if (method == null) throw new Refused("That method is not allowed");
            hasBody = params.optBoolean("body", false);
            if (hasBody && !NappFetchPolicy.allowsBody(method)) throw new Refused("A " + method + " request has no body");
            Headers.Builder builder = new Headers.Builder();
            JSONObject asked = params.optJSONObject("headers");
            for (Iterator<String> names = asked == null ? null : asked.keys(); names != null && names.hasNext(); ) {
                String name = names.next();
                String value = asked.optString(name, null);
                if (NappFetchPolicy.isForbiddenRequestHeader(name)) throw new Refused("The header " + name + " is not allowed");
                if (!NappFetchPolicy.isValidHeaderValue(value)) throw new Refused("The value of " + name + " is not allowed");
                builder.addUnsafeNonAscii(name, value);
            }
            headers = builder.build();
            this.siteId = siteId;
            acquire(siteId);
        }

        /** Makes the request, following redirects by hand up to the limit, each one checked again. */
        Response open(RequestBody body) throws IOException {
            HttpUrl at = url;
            String verb = method;
            Headers sent = headers;
            for (int redirects = 0; ; redirects++) {
                RequestBody carried = body == null && NappFetchPolicy.allowsBody(verb)
                        ? RequestBody.create(new byte[0], (MediaType) null) : body;
                Call next = CLIENT.newCall(new Request.Builder().url(at).headers(sent).method(verb, carried).build());
                call = next;
                if (cancelled) next.cancel();
                Response response = next.execute();
                String location = response.header("Location");
                if (!NappFetchPolicy.isRedirect(response.code()) || location == null) return response;
                response.close();
                if (redirects == NappFetchPolicy.MAX_REDIRECTS) throw new IOException("Too many redirects");
                HttpUrl to = at.resolve(location);
                String why = to == null ? "Not a URL" : NappFetchPolicy.refuseUrl(to.toString());
                if (why != null) throw new IOException("Redirect refused: " + why);
                if (NappFetchPolicy.redirectBecomesGet(response.code(), verb)) {
                    verb = "GET";
                    body = null;
                    sent = sent.newBuilder().removeAll("Content-Type").build();
                } else if (body != null && body.isOneShot()) {
                    throw new IOException("A streamed body cannot follow a redirect");
                }
                // Credentials for one origin do not travel to another.
                if (!to.scheme().equals(at.scheme()) || !to.host().equals(at.host()) || to.port() != at.port()) {
                    sent = sent.newBuilder().removeAll("Authorization").build();
                }
                at = to;
            }
        }

        /** Stops the fetch and gives up its place. */
        void cancel() {
            cancelled = true;
            Call running = call;
            if (running != null) running.cancel();
            synchronized (this) {
                notifyAll();
            }
            free();
        }

        void free() {
            synchronized (this) {
                if (freed) return;
                freed = true;
            }
            release(siteId);
        }
    }

    /** A page's fetch, staged under a ticket until the page loads it. */
    private static final class Ticket extends Exchange {
        final String id = UUID.randomUUID().toString();
        final long staged = SystemClock.elapsedRealtime();
        /** Guarded by the tickets map. */
        boolean served;
        private byte[] body;

        Ticket(String siteId, JSONObject params) throws Refused {
            super(siteId, params);
        }

        synchronized void body(byte[] bytes) {
            if (!hasBody || body != null) return;
            body = bytes;
            notifyAll();
        }

        /** The body, once the page has sent it, or null for a request without one. */
        synchronized RequestBody awaitBody() throws IOException {
            if (!hasBody) return null;
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(NappFetchPolicy.CHUNK_STALL_MS);
            while (body == null && !cancelled) {
                long left = end - System.nanoTime();
                if (left <= 0) throw new IOException("Timed out waiting for the body");
                try {
                    wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (body == null) throw new IOException("Aborted");
            return RequestBody.create(body, (MediaType) null);
        }

        /** The fetch is over: the ticket is gone and its place free. */
        void finish() {
            synchronized (tickets) {
                tickets.remove(id);
            }
            free();
        }
    }

    /** The response body as the WebView reads it, capped; closing it ends the fetch. */
    private static final class Served extends FilterInputStream {
        private final Response response;
        private final Ticket ticket;
        private long total;

        Served(Response response, Ticket ticket) {
            super(response.body().byteStream());
            this.response = response;
            this.ticket = ticket;
        }

        @Override
        public int read() throws IOException {
            int read = super.read();
            if (read != -1) count(1);
            return read;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0) count(read);
            return read;
        }

        private void count(int read) throws IOException {
            if ((total += read) > NappFetchPolicy.MAX_RESPONSE_BYTES) throw new IOException("Response too large");
        }

        @Override
        public void close() {
            response.close();
            ticket.finish();
        }
    }

    // === A worker's fetches ===

    /** A worker's fetch over its port, both bodies in chunks the other side acknowledges. */
    static final class PortCall extends Exchange {

        /** Where a worker fetch's answer goes. */
        interface Sink {
            /** The response's status, reason, allowed headers and final URL. */
            void head(JSONObject head);

            /** Response body chunk {@code sequence}: the first {@code length} bytes of {@code payload}. */
            void body(byte[] payload, int length, int sequence);

            /** Request body chunk {@code sequence} has been sent on. */
            void wrote(int sequence);

            /** The fetch is over, with the reason it failed, or null. */
            void done(String error);
        }

        /** Put in the queue of body chunks to wake a writer that is waiting for one. */
        private static final byte[] CANCELLED = new byte[0];

        private final Sink sink;
        /** Request body chunks not yet sent on; an empty one ends the body. */
        private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        /** Request body chunks received and sent on, and the bytes received. */
        private int received;
        private int written;
        private long bodyBytes;
        /** Response body chunks sent and taken by the worker. */
        private int sent;
        private int taken;
        private volatile String failure;

        private PortCall(String siteId, JSONObject params, Sink sink) throws Refused {
            super(siteId, params);
            this.sink = sink;
        }

        static PortCall begin(String siteId, JSONObject params, Sink sink) throws Refused {
            return new PortCall(siteId, params, sink);
        }

        /** Starts the fetch; its answer goes to the sink. */
        void run() {
            RUNS.execute(this::fetch);
        }

        /** Request body chunk {@code sequence}, in order; an empty chunk ends the body. */
        void chunk(int sequence, byte[] payload) {
            String why;
            synchronized (this) {
                why = !hasBody || sequence != received ? "Body chunk out of order"
                        : payload.length > NappFetchPolicy.MAX_CHUNK_BYTES ? "Body chunk too large"
                        : (bodyBytes += payload.length) > NappFetchPolicy.MAX_WORKER_BODY_BYTES ? "Body too large"
                        : received - written >= NappFetchPolicy.MAX_STAGED_CHUNKS ? "Too many body chunks unacknowledged"
                        : null;
                if (why == null) {
                    received++;
                    chunks.add(payload);
                }
            }
            if (why != null) fail(why);
        }

        /** The worker has taken response body chunk {@code sequence}. */
        synchronized void acknowledged(int sequence) {
            if (sequence < taken || sequence >= sent) return;
            taken = sequence + 1;
            notifyAll();
        }

        @Override
        void cancel() {
            super.cancel();
            chunks.add(CANCELLED);
        }

        private void fail(String why) {
            failure = why;
            cancel();
        }

        private void fetch() {
            String error = null;
            try (Response response = open(hasBody ? new Streamed() : null)) {
                sink.head(new JSONObject()
                        .put("status", response.code())
                        .put("statusText", NappFetchPolicy.reasonFor(response.code(), response.message()))
                        .put("headers", new JSONObject(headers(response)))
                        .put("url", response.request().url().toString()));
                if (!NappFetchPolicy.isBodilessStatus(response.code()) && !"HEAD".equals(response.request().method())) {
                    stream(response.body());
                }
            } catch (IOException | JSONException e) {
                error = failure != null ? failure : cancelled ? "Aborted" : String.valueOf(e.getMessage());
            } finally {
                free();
            }
            sink.done(error);
        }

        private void stream(ResponseBody body) throws IOException {
            if (body.contentLength() > NappFetchPolicy.MAX_RESPONSE_BYTES) throw new IOException("Response too large");
            InputStream in = body.byteStream();
            byte[] buffer = new byte[NappFetchPolicy.MAX_CHUNK_BYTES];
            long total = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                if ((total += read) > NappFetchPolicy.MAX_RESPONSE_BYTES) throw new IOException("Response too large");
                sink.body(buffer, read, slot());
            }
        }

        /** Waits until fewer than the allowed chunks are unacknowledged; the next chunk's sequence. */
        private synchronized int slot() throws IOException {
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(NappFetchPolicy.CHUNK_STALL_MS);
            while (sent - taken >= NappFetchPolicy.MAX_STAGED_CHUNKS) {
                long left = end - System.nanoTime();
                if (cancelled) throw new IOException("Aborted");
                if (left <= 0) throw new IOException("Timed out waiting for the worker");
                try {
                    wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return sent++;
        }

        /** The request body as the worker streams it, each chunk acknowledged once sent on. */
        private final class Streamed extends RequestBody {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public boolean isOneShot() {
                return true;
            }

            @Override
            public void writeTo(BufferedSink out) throws IOException {
                for (int sequence = 0; ; sequence++) {
                    byte[] chunk;
                    try {
                        chunk = chunks.poll(NappFetchPolicy.CHUNK_STALL_MS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    if (chunk == null) failure = "Timed out waiting for the body";
                    if (chunk == null || chunk == CANCELLED) throw new IOException(failure);
                    out.write(chunk);
                    out.flush();
                    synchronized (PortCall.this) {
                        written++;
                    }
                    sink.wrote(sequence);
                    if (chunk.length == 0) return;
                }
            }
        }
    }
}

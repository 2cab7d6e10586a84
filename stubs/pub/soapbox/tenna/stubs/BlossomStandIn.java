// Stand-in for a Blossom server (BUD-01 GET /<sha256>): blobs kept by their SHA-256 and served over
// HTTPS by OkHttp's MockWebServer on this machine's loopback, under the name localhost, with a
// certificate that start() adds to this JVM's default trust while a stand-in runs.
package pub.soapbox.tenna.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Answers GET of {@code /<sha256>} or {@code /<sha256>.<ext>} with the stored blob, and 404 for
 * anything it does not hold. {@link #corrupt} damages a stored blob in place, as a server
 * whose storage went bad would serve it.
 */
public final class BlossomStandIn implements Closeable {

    /** One root signs every stand-in's certificate; while any is open, this JVM trusts it. */
    private static HeldCertificate root;
    private static HandshakeCertificates trust;
    private static int open;
    private static SSLContext previousContext;
    private static SSLSocketFactory previousFactory;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> fetches = new ConcurrentHashMap<>();

    private BlossomStandIn() {}

    /** A server that is listening, trusted by this JVM's HTTPS clients until it is closed. */
    public static BlossomStandIn start() throws IOException {
        HeldCertificate own;
        synchronized (BlossomStandIn.class) {
            if (root == null) {
                root = new HeldCertificate.Builder().certificateAuthority(0).build();
                trust = new HandshakeCertificates.Builder()
                        .addTrustedCertificate(root.certificate())
                        .addPlatformTrustedCertificates()
                        .build();
            }
            if (open++ == 0) {
                try {
                    previousContext = SSLContext.getDefault();
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                SSLContext.setDefault(trust.sslContext());
                HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory());
            }
            own = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(root).build();
        }
        BlossomStandIn blossom = new BlossomStandIn();
        blossom.server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(own, root.certificate())
                .build().sslSocketFactory(), false);
        blossom.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return blossom.answer(request);
            }
        });
        blossom.server.start(InetAddress.getLoopbackAddress(), 0);
        return blossom;
    }

    /** The server's base URL, as a manifest's server tag names it. */
    public String url() {
        return "https://localhost:" + server.getPort() + "/";
    }

    /** Stores a blob (an upload) and returns its SHA-256. */
    public String put(byte[] bytes) {
        String hash = sha256(bytes);
        blobs.put(hash, bytes.clone());
        return hash;
    }

    /** Flips a bit of a stored blob, which keeps its name. */
    public void corrupt(String hash) {
        byte[] damaged = blobs.get(hash).clone();
        damaged[0] ^= 1;
        blobs.put(hash, damaged);
    }

    /** How many times a blob was asked for. */
    public int fetches(String hash) {
        AtomicInteger count = fetches.get(hash);
        return count == null ? 0 : count.get();
    }

    private MockResponse answer(RecordedRequest request) {
        // A blob may be asked for with a file extension after its hash.
        String path = request.getRequestUrl().encodedPath().substring(1);
        String hash = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        fetches.computeIfAbsent(hash, h -> new AtomicInteger()).incrementAndGet();
        byte[] blob = blobs.get(hash);
        if (blob == null) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(blob));
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the server; the last one closed gives the JVM its own trust back. */
    @Override
    public void close() throws IOException {
        server.shutdown();
        synchronized (BlossomStandIn.class) {
            if (--open == 0) {
                SSLContext.setDefault(previousContext);
                HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
            }
        }
    }
}

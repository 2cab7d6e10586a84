// Stand-in for the remote https servers a site fetches from, and for the internet between: a network
// namespace of the run's own (unshare -n), in which a test name resolves through the run's own hosts
// file (jdk.net.hosts.file) to an address added inside it, with an HTTPS server on that address. The
// JVM that fetches runs inside the namespace as well, so nothing it sends can leave it.
package pub.soapbox.tenna.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.tls.HeldCertificate;
import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class RemoteSiteStandIn implements AutoCloseable {

    /** The remote site's name, resolved to the namespace's own address. */
    public static final String NAME = "remote.test";
    /** A name the hosts file resolves to the loopback address. */
    public static final String LOOPBACK_NAME = "inside.test";

    private static final char[] PASSWORD = "stand-in".toCharArray();

    /** The origin the server answers on, https://remote.test:PORT. */
    public final String origin;
    /** Counted down when a slow response finds its client gone. */
    public final CountDownLatch slowGone = new CountDownLatch(2);

    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    /** Whether this JVM runs inside such a namespace. */
    public static boolean inside() {
        return System.getProperty("remote.site.address") != null;
    }

    /**
     * Runs one test method in a new JVM inside a network namespace of its own, with the name
     * resolving to a random address of the documentation range 203.0.113.0/24 added there, and the
     * server's certificate in the JVM's trust store. Returns the run's output; fails if the method did.
     */
    public static String run(Class<?> test, String method) throws Exception {
        String address = "203.0.113." + (1 + new SecureRandom().nextInt(254));
        File dir = Files.createTempDirectory("remote-site").toFile();
        File hosts = new File(dir, "hosts");
        Files.write(hosts.toPath(), (address + " " + NAME + "\n127.0.0.1 " + LOOPBACK_NAME + "\n")
                .getBytes(StandardCharsets.UTF_8));
        HeldCertificate held = new HeldCertificate.Builder().addSubjectAlternativeName(NAME)
                .addSubjectAlternativeName(LOOPBACK_NAME).build();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, PASSWORD);
        keys.setKeyEntry("server", held.keyPair().getPrivate(), PASSWORD, new Certificate[] {held.certificate()});
        File keyStore = store(keys, new File(dir, "server.p12"));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PASSWORD);
        trust.setCertificateEntry("remote", held.certificate());
        File trustStore = store(trust, new File(dir, "trust.p12"));

        List<String> command = new ArrayList<>(Arrays.asList("unshare", "-n", "sh", "-c",
                "ip link set lo up && ip addr add \"$0\"/32 dev lo && exec \"$@\"", address,
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx2g",
                "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djdk.net.hosts.file=" + hosts, "-Dremote.site.address=" + address,
                "-Dremote.site.keystore=" + keyStore,
                "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStoreType=PKCS12",
                "-Djavax.net.ssl.trustStorePassword=" + new String(PASSWORD),
                "-cp", System.getProperty("java.class.path"),
                RemoteSiteStandIn.class.getName(), test.getName(), method));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            copy(in, output);
        }
        boolean ended = process.waitFor(5, TimeUnit.MINUTES);
        String said = output.toString("UTF-8");
        if (!ended || process.exitValue() != 0) throw new AssertionError("in the namespace:\n" + said);
        return said;
    }

    private static File store(KeyStore store, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
        return file;
    }

    /** Inside the namespace: runs the test method and exits with whether it passed. */
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.out.println(args[1] + ": " + result.getRunCount() + " run, " + result.getFailureCount() + " failed");
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    /** Inside the namespace: starts the server on the namespace's address. */
    public static RemoteSiteStandIn start() throws Exception {
        return new RemoteSiteStandIn();
    }

    private RemoteSiteStandIn() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("remote.site.keystore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(
                InetAddress.getByName(System.getProperty("remote.site.address")), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(threads);
        server.createContext("/", this::answer);
        server.start();
        origin = "https://" + NAME + ":" + server.getAddress().getPort();
    }

    /**
     * /echo answers with the request it got; /hops/N redirects N times before echoing; /see-other
     * answers 303 to /echo; /to?url=U redirects to U; /stream/N sends N bytes; /slow sends a byte
     * every 50 ms until the client goes.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            if (path.startsWith("/hops/") && Integer.parseInt(path.substring(6)) > 0) {
                redirect(exchange, 302, "/hops/" + (Integer.parseInt(path.substring(6)) - 1));
            } else if (path.equals("/see-other")) {
                redirect(exchange, 303, "/echo");
            } else if (path.equals("/to")) {
                redirect(exchange, 302, query.substring("url=".length()));
            } else if (path.startsWith("/stream/")) {
                int length = Integer.parseInt(path.substring(8));
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                for (int i = 0; i < length; i++) out.write(i % 251);
            } else if (path.equals("/slow")) {
                slow(exchange);
            } else {
                echo(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private static void redirect(HttpExchange exchange, int status, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(status, -1);
    }

    private static void echo(HttpExchange exchange, String path) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(exchange.getRequestBody(), body);
        JSONObject headers = new JSONObject();
        JSONObject echo = new JSONObject();
        try {
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join(", ", header.getValue()));
            }
            echo.put("method", exchange.getRequestMethod()).put("path", path).put("headers", headers)
                    .put("body", body.toString("UTF-8"));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = echo.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("X-Echo", "yes");
        exchange.getResponseHeaders().set("Set-Cookie", "seen=1");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void slow(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int i = 0; i < 400; i++) {
                out.write('.');
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException gone) {
            slowGone.countDown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}

/*
 * Robolectric tests that drive MainActivity, its Capacitor bridge plugins and the WebView of a
 * site window it opens. They cover shares from other apps, downloads the page starts, and fetches
 * the page or its worker makes through tickets and ports. Each test calls TennaHost.prepare,
 * builds the activity, and opens the site through openSite. It then plays the page's side: get()
 * hands requests to the WebView client's shouldInterceptRequest, and WebViewHost.post sends
 * messages on the tennaHost and tennaDownloadHost channels. The static helpers are shared by every
 * test, and tearDown uninstalls the key store after each one.
 */
package pub.soapbox.tenna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import androidx.webkit.WebMessageCompat;
import com.getcapacitor.Bridge;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.FilesAppStandIn;
import pub.soapbox.tenna.stubs.RemoteSiteStandIn;
import pub.soapbox.tenna.stubs.TennaHost;
import pub.soapbox.tenna.stubs.WebViewHost;

/** Shares into a site, a site's fetches and downloads, through the plugins and the site's WebView. */
@RunWith(RobolectricTestRunner.class)
public class SiteSharesFetchTest {

    /**
     * Site id passed as siteId to every plugin call here, so every check is about this one site's
     * window.
     */
    static final String SITE = "notes";
    /**
     * Origin the site's requests and posted messages use; the other.nsite.localhost URLs below act
     * as a different site, and the code under test refuses them.
     */
    static final String ORIGIN = "https://notes.nsite.localhost";
    /**
     * Intent extra that carries a share token; the first test reads it from the activity the open
     * call started.
     */
    static final String TOKEN_EXTRA = "pub.soapbox.tenna.SHARE_TOKEN";

    /**
     * Runs after each test, pass or fail, so the key store installed during one test does not
     * carry over into the next.
     */
    @After
    public void tearDown() {
        AndroidKeyStoreStandIn.uninstall();
    }

    /**
     * A two-file share from another app is staged under a token, handed to the site's window,
     * served as a page and file URLs on the site's origin only, and refused everywhere once
     * released.
     */
    @Test
    public void shareFromAnotherAppReachesOnlyItsSite() throws Exception {
        TennaHost.prepare();
        FilesAppStandIn files = FilesAppStandIn.install();
        // Arbitrary bytes; the test only checks that they come back unchanged through the share
        // file URL.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 0};
        byte[] notes = "buy milk".getBytes(StandardCharsets.UTF_8);
        // The subject becomes the payload's title and the text its text; the two stream URIs keep
        // the order they are listed in.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putExtra(Intent.EXTRA_SUBJECT, "Look").putExtra(Intent.EXTRA_TEXT, "two files")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        files.hold("photo.png", "image/png", photo), files.hold("notes.txt", "text/plain", notes))));
        // setup() takes the activity through create, start and resume, so it has read the send
        // intent before the bridge is queried.
        Activity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        Bridge bridge = ((MainActivity) main).getBridge();

        // data() fails the test unless the call reported success, then returns the token and the
        // payload staged for it.
        JSONObject pending = data(TennaHost.call(bridge, "NsiteShortcuts", "getPendingShare", null));
        String token = pending.getString("token");
        JSONObject payload = pending.getJSONObject("payload");
        assertEquals("Look", payload.getString("title"));
        assertEquals("two files", payload.getString("text"));
        JSONArray listed = payload.getJSONArray("files");
        // Index 1 is the second stream, and size 8 is the byte length of "buy milk" in UTF-8.
        assertEquals("{\"index\":1,\"name\":\"notes.txt\",\"type\":\"text\\/plain\",\"size\":8}",
                listed.getJSONObject(1).toString());
        // Looking the payload up by token must give exactly what getPendingShare gave.
        assertEquals(payload.toString(), data(TennaHost.call(bridge, "NsiteShortcuts", "getSharePayload",
                new JSONObject().put("token", token))).toString());

        // The front end opens the site with the token: the site's window gets it, the launcher's loses it.
        TennaHost.call(bridge, "NsiteShortcuts", "open", new JSONObject().put("siteId", SITE)
                .put("label", "Notes").put("event", "{}").put("shareToken", token));
        // getNextStartedActivity returns the intent the open call started, which is where the
        // token must now be.
        assertEquals(token, shadowOf(main).getNextStartedActivity().getStringExtra(TOKEN_EXTRA));
        assertEquals(null, main.getIntent().getStringExtra(TOKEN_EXTRA));

        // The site window is opened after the hand-off, as the front end does, so navigate finds
        // it.
        WebView site = openSite(bridge, main);
        // The plan names a form action, fields and two files by index; the second entry gives no
        // name, and only its generated url is checked.
        String plan = "{\"action\":\"/share\",\"fields\":{\"title\":\"Look\"},\"files\":["
                + "{\"index\":0,\"field\":\"media\",\"name\":\"photo.png\"},{\"index\":1,\"field\":\"media\"}]}";
        // A share of kind post makes the window load the share page for the token instead of
        // posting anything directly.
        TennaHost.call(bridge, "NsiteWebView", "navigate", new JSONObject().put("siteId", SITE)
                .put("share", new JSONObject().put("kind", "post").put("token", token).put("plan", plan)));
        assertEquals(ORIGIN + "/.tenna/share?t=" + token, shadowOf(site).getLastLoadedUrl());

        // The page's request for that URL is served by the WebView client, as the site's page
        // would see it.
        WebResourceResponse page = get(site, ORIGIN + "/.tenna/share?t=" + token);
        assertEquals(200, page.getStatusCode());
        String html = text(page);
        // Cuts the JSON plan out of the page script: the start is the index of "var plan = " plus
        // its 11 characters, and the end is the next ";\n" after it.
        String pasted = html.substring(html.indexOf("var plan = ") + 11, html.indexOf(";\n", html.indexOf("var plan = ")));
        JSONArray planned = new JSONObject(pasted).getJSONArray("files");
        // Each planned file gets a url of the form /.tenna/share/file/<index>?t=<token>, relative
        // to the site's origin.
        assertEquals("/.tenna/share/file/1?t=" + token, planned.getJSONObject(1).getString("url"));

        // Both file URLs on the site's own origin return exactly the bytes that were shared.
        assertArrayEquals(photo, bytes(get(site, ORIGIN + planned.getJSONObject(0).getString("url"))));
        assertArrayEquals(notes, bytes(get(site, ORIGIN + planned.getJSONObject(1).getString("url"))));
        // The same token under another site's host gets 404 for a file and for the page alike.
        assertEquals(404, get(site, "https://other.nsite.localhost/.tenna/share/file/0?t=" + token).getStatusCode());
        assertEquals(404, get(site, "https://other.nsite.localhost/.tenna/share?t=" + token).getStatusCode());

        // After release the token no longer resolves, both for the plugin and for the file URLs
        // already given to the page.
        TennaHost.call(bridge, "NsiteShortcuts", "releaseShare", new JSONObject().put("token", token));
        assertEquals("That share is no longer staged", TennaHost.call(bridge, "NsiteShortcuts", "getSharePayload",
                new JSONObject().put("token", token)).getJSONObject("error").getString("message"));
        assertEquals(404, get(site, ORIGIN + "/.tenna/share/file/0?t=" + token).getStatusCode());
    }

    /**
     * A download the page starts asks the user where to save through a create-document dialog,
     * then writes the pieces the page sends, and deletes the file if the page reports an error.
     */
    @Test
    public void downloadFromPageIsSavedWhereTheUserChose() throws Exception {
        TennaHost.prepare();
        FilesAppStandIn documents = FilesAppStandIn.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView site = openSite(main.getBridge(), main);
        ShadowWebView view = shadowOf(site);

        // The page's download link names the file; the user picks where it goes in the save dialog.
        view.getDownloadListener().onDownloadStart("blob:" + ORIGIN + "/1b2c", "UA", null, "text/plain", 11);
        // The evaluated script's callback receives a JSON value; the quoted name it returns
        // becomes the save dialog's title.
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"report.txt\"");
        // The save dialog is started for a result, so its intent is taken from the
        // started-for-result queue.
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("report.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        // The files app registers an empty document as the place the user chose.
        Uri chosen = documents.hold("report.txt", "text/plain", new byte[0]);
        // Delivers the user's choice as a successful result carrying that document's URI.
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(chosen));
        // Idling lets the result be handled, which evaluates the reader script whose token is read
        // next.
        idle();
        // The token ties each posted piece to this download.
        String token = reader(view, "blob:" + ORIGIN + "/1b2c");

        // nsite_download posts each piece after the "ok" for the one before, then done.
        WebViewHost.Reply reply = WebViewHost.post(site, "tennaDownloadHost", ORIGIN, piece(token, "hello "));
        // Waits for the "ok" to the first piece before posting the second, as nsite_download does.
        awaitMessages(reply, 1);
        WebViewHost.post(site, "tennaDownloadHost", ORIGIN, piece(token, "world"));
        awaitMessages(reply, 2);
        // The done message gets no answer, which is why only two "ok"s are expected below.
        WebViewHost.post(site, "tennaDownloadHost", ORIGIN, "{\"token\":\"" + token + "\",\"done\":true}");
        assertEquals(Arrays.asList("ok", "ok"), reply.messages);
        // The pieces are written in order to the chosen document: "hello " followed by "world".
        assertEquals("hello world", new String(java.nio.file.Files.readAllBytes(documents.file(chosen).toPath())));

        // A page that cannot read what it offered leaves nothing half-saved.
        view.getDownloadListener().onDownloadStart(ORIGIN + "/big.bin", "UA", null, null, 0);
        // With no name from the page, the title falls back to "big.bin", the last segment of the
        // URL.
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("big.bin", create.getStringExtra(Intent.EXTRA_TITLE));
        // An empty document stands for the user's pick of where big.bin goes.
        Uri partial = documents.hold("big.bin", "application/octet-stream", new byte[0]);
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(partial));
        idle();
        token = reader(view, ORIGIN + "/big.bin");
        WebViewHost.post(site, "tennaDownloadHost", ORIGIN, piece(token, "half"));
        // The count is 3 because this waits on the first post's Reply, which already holds the two
        // earlier answers.
        awaitMessages(reply, 3);
        // An error after a written piece must remove the partly written document, not leave it
        // behind.
        WebViewHost.post(site, "tennaDownloadHost", ORIGIN, "{\"token\":\"" + token + "\",\"error\":\"Failed to fetch\"}");
        assertFalse(documents.file(partial).exists());
    }

    /**
     * Requests the page may not make are refused with a message, and tickets are refused with 403
     * once they belong to another site, are aborted, expire, or were issued before the window was
     * opened again.
     */
    @Test
    public void pageFetchRefusalsAndTickets() throws Exception {
        TennaHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView site = openSite(main.getBridge(), main);
        // Each row is the URL, the method and the refusal message expected for that pair.
        String[][] refused = {
                {"http://remote.test/", "GET", "Only https URLs can be fetched"},
                {"https://user:pw@remote.test/", "GET", "Credentials in the URL are not allowed"},
                {"https://localhost/", "GET", "That host is not reachable"},
                {"https://192.168.1.10/", "GET", "That host is not reachable"},
                {"https://[fd00::1]/", "GET", "That host is not reachable"},
                {"https://remote.test/", "TRACE", "That method is not allowed"}};
        for (String[] ask : refused) {
            JSONObject answer = rpc(site, 1, "napp.fetch.begin", new JSONObject().put("url", ask[0]).put("method", ask[1]));
            // The URL is the assertion message, so a failure names the row that broke.
            assertEquals(ask[0], ask[2], answer.getJSONObject("error").getString("message"));
        }
        // Forbidden request headers are refused before any ticket is issued.
        assertEquals("The header Cookie is not allowed", rpc(site, 2, "napp.fetch.begin", new JSONObject()
                .put("url", "https://remote.test/").put("headers", new JSONObject().put("Cookie", "a=b")))
                .getJSONObject("error").getString("message"));

        // A ticket is good for its own site only, until it is aborted, forgotten or expires.
        JSONObject get = new JSONObject().put("url", "https://remote.test/");
        // A successful begin answers with the ticket string as its result.
        String ticket = rpc(site, 3, "napp.fetch.begin", get).getString("result");
        // A fetch under another site's origin is refused with 403, not 404 as with shares.
        assertEquals(403, get(site, "https://other.nsite.localhost/.napp/fetch?t=" + ticket).getStatusCode());
        rpc(site, 4, "napp.fetch.abort", new JSONObject().put("ticket", ticket));
        assertEquals(403, get(site, ORIGIN + "/.napp/fetch?t=" + ticket).getStatusCode());
        ticket = rpc(site, 5, "napp.fetch.begin", get).getString("result");
        // Moves the clock one millisecond past the ticket lifetime, so the next use must fail.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(NappFetchPolicy.TICKET_TTL_MS + 1));
        assertEquals(403, get(site, ORIGIN + "/.napp/fetch?t=" + ticket).getStatusCode());
        ticket = rpc(site, 6, "napp.fetch.begin", get).getString("result");
        // Opening the site window again drops tickets issued before it.
        site = openSite(main.getBridge(), main);
        assertEquals(403, get(site, ORIGIN + "/.napp/fetch?t=" + ticket).getStatusCode());
        // Staged tickets hold the site's places in flight until they go.
        for (int i = 0; i < NappFetchPolicy.MAX_IN_FLIGHT_PER_SITE; i++) rpc(site, 7, "napp.fetch.begin", get).getString("result");
        // One ticket beyond MAX_IN_FLIGHT_PER_SITE is refused while the staged ones remain.
        assertEquals("Too many fetches at once", rpc(site, 8, "napp.fetch.begin", get).getJSONObject("error").getString("message"));
        // Opening the window again frees the places the unused tickets held.
        site = openSite(main.getBridge(), main);
        // A fresh ticket is issued, and the test expects 36 characters.
        assertEquals(36, rpc(site, 9, "napp.fetch.begin", get).getString("result").length());
        rpc(site, 10, "napp.fetch.abort", new JSONObject().put("ticket", rpc(site, 9, "napp.fetch.begin", get).getString("result")));
    }

    /**
     * Real requests to a remote test server go through tickets: bodies, headers, redirect limits,
     * refused redirect targets and a 303 turning into a GET.
     */
    @Test
    public void pageFetchReachesTheRemoteSite() throws Exception {
        // Outside the remote environment the test hands its class and method name to
        // RemoteSiteStandIn.run, prints what it returns, and skips the body here.
        if (!RemoteSiteStandIn.inside()) {
            System.out.println(RemoteSiteStandIn.run(getClass(), "pageFetchReachesTheRemoteSite"));
            return;
        }
        // try-with-resources closes the remote server even when an assertion fails.
        try (RemoteSiteStandIn remote = RemoteSiteStandIn.start()) {
            TennaHost.prepare();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView site = openSite(main.getBridge(), main);

            // A body sent by napp.fetch.body; the remote status, allowed headers and body come back.
            String ticket = rpc(site, 1, "napp.fetch.begin", new JSONObject().put("url", remote.origin + "/echo")
                    .put("method", "post").put("body", true).put("headers", new JSONObject()
                    .put("Content-Type", "text/plain").put("X-Note", "hi"))).getString("result");
            assertEquals(36, ticket.length());
            // The body is sent as base64 text tied to the ticket.
            rpc(site, 2, "napp.fetch.body", new JSONObject().put("ticket", ticket).put("body", "aGVsbG8"));
            WebResourceResponse response = get(site, ORIGIN + "/.napp/fetch?t=" + ticket);
            assertEquals(200, response.getStatusCode());
            assertEquals("OK", response.getReasonPhrase());
            assertEquals("application/json", response.getMimeType());
            // X-Echo from the remote is passed through, while Set-Cookie must not reach the page.
            assertEquals("yes", header(response, "X-Echo"));
            assertEquals(null, header(response, "Set-Cookie"));
            JSONObject echo = new JSONObject(text(response));
            System.out.println("request as the remote site got it: " + echo);
            assertEquals("POST hello hi text/plain", echo.getString("method") + " " + echo.getString("body") + " "
                    + echo.getJSONObject("headers").getString("x-note") + " "
                    + echo.getJSONObject("headers").getString("content-type"));
            // A ticket is used up by its fetch, so a second request with it gets 403.
            assertEquals(403, get(site, ORIGIN + "/.napp/fetch?t=" + ticket).getStatusCode());

            // A body as the binary message: the ticket, then the bytes.
            ticket = rpc(site, 3, "napp.fetch.begin", new JSONObject().put("url", remote.origin + "/echo")
                    .put("method", "PUT").put("body", true)).getString("result");
            // A binary message on tennaHost carries the body: the ticket's ASCII characters first,
            // then the body bytes.
            WebViewHost.post(site, "tennaHost", ORIGIN, (ticket + "framed").getBytes(StandardCharsets.US_ASCII));
            echo = new JSONObject(text(get(site, ORIGIN + "/.napp/fetch?t=" + ticket)));
            assertEquals("PUT framed", echo.getString("method") + " " + echo.getString("body"));

            // Redirects are followed up to the limit, a 303 turns into a GET, and each hop is checked.
            assertEquals("GET /hops/0", fetched(site, remote.origin + "/hops/5"));
            assertEquals("Too many redirects", fetched(site, remote.origin + "/hops/6"));
            // Each redirect target passes the same checks as the first URL, and a refusal is
            // prefixed with "Redirect refused: ".
            assertEquals("Redirect refused: Only https URLs can be fetched",
                    fetched(site, remote.origin + "/to?url=http://" + RemoteSiteStandIn.NAME + "/echo"));
            // The same server reached under the loopback name is refused, both directly and as a
            // redirect target.
            String inside = remote.origin.replace(RemoteSiteStandIn.NAME, RemoteSiteStandIn.LOOPBACK_NAME) + "/echo";
            assertEquals("inside.test: Unroutable address", fetched(site, inside));
            assertEquals("inside.test: Unroutable address", fetched(site, remote.origin + "/to?url=" + inside));
            // POST with a body to /see-other comes back as a GET to /echo with an empty body.
            ticket = rpc(site, 4, "napp.fetch.begin", new JSONObject().put("url", remote.origin + "/see-other")
                    .put("method", "POST").put("body", true)).getString("result");
            rpc(site, 5, "napp.fetch.body", new JSONObject().put("ticket", ticket).put("body", "eA"));
            echo = new JSONObject(text(get(site, ORIGIN + "/.napp/fetch?t=" + ticket)));
            assertEquals("GET /echo ", echo.getString("method") + " " + echo.getString("path") + " " + echo.getString("body"));
        }
    }

    /**
     * A worker's fetches run over a message port: refusals, a request body streamed in
     * acknowledged chunks, a response held to a few unacknowledged chunks, and cancellation.
     */
    @Test
    public void workerFetchOverItsPort() throws Exception {
        if (!RemoteSiteStandIn.inside()) {
            System.out.println(RemoteSiteStandIn.run(getClass(), "workerFetchOverItsPort"));
            return;
        }
        try (RemoteSiteStandIn remote = RemoteSiteStandIn.start()) {
            TennaHost.prepare();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView site = openSite(main.getBridge(), main);
            // napp_port.js asks tennaHost for a port when the worker needs one; the worker says hello.
            WebViewHost.post(site, "tennaHost", ORIGIN, "{\"jsonrpc\":\"2.0\",\"id\":0,\"method\":\"napp.port\"}");
            idle();
            List<WebViewHost.Posted> posted = WebViewHost.of(site).posted;
            // The port is taken from the last message posted to the page.
            WebViewHost.Port worker = posted.get(posted.size() - 1).port(0);
            // The hello carries the site's token from NappTokens; the fetches below are made after
            // it.
            send(worker, new JSONObject().put("m", "hello").put("p", new JSONObject().put("a", NappTokens.forSite(main, SITE))));

            send(worker, new JSONObject("{\"id\":1,\"m\":\"fetch\",\"p\":{\"url\":\"http://remote.test/\"}}"));
            // The error answer carries the fetch id, and no head is sent first.
            assertEquals("{\"id\":1,\"err\":\"Only https URLs can be fetched\"}", next(worker, 1).getData());

            // A streamed request body, each chunk acknowledged once sent on; an empty chunk ends it.
            send(worker, new JSONObject().put("id", 2).put("m", "fetch").put("p", new JSONObject()
                    .put("url", remote.origin + "/echo").put("method", "POST").put("body", true)));
            // The empty last chunk marks the end of the request body.
            String[] chunks = {"hel", "lo ", "worker", ""};
            for (int i = 0; i < chunks.length; i++) {
                byte[] chunk = chunks[i].getBytes(StandardCharsets.UTF_8);
                // Each frame holds the fetch id, the chunk's sequence number and its bytes.
                worker.postMessage(new WebMessageCompat(NappPort.Frame.write(2, i, chunk, chunk.length)));
                // Acknowledgements lag one chunk: after chunk i is posted, the ack for chunk i-1
                // is expected, and none is read after chunk 0.
                if (i > 0) assertEquals(i - 1, new JSONObject(next(worker, 2).getData()).getInt("ack"));
            }
            // The ack for the empty chunk, sequence 3, comes before the response head.
            assertEquals(3, new JSONObject(next(worker, 2).getData()).getInt("ack"));
            JSONObject head = new JSONObject(next(worker, 2).getData()).getJSONObject("head");
            assertEquals(200, head.getInt("status"));
            // The header name is accepted in either case.
            assertEquals("yes", head.getJSONObject("headers").optString("X-echo", head.getJSONObject("headers").optString("X-Echo")));
            assertFalse(head.toString(), head.toString().toLowerCase().contains("set-cookie"));
            JSONObject echo = new JSONObject(new String(body(worker, 2), StandardCharsets.UTF_8));
            assertEquals("POST hello worker", echo.getString("method") + " " + echo.getString("body"));

            // Response chunks: at most MAX_STAGED_CHUNKS go out before the worker acknowledges one.
            send(worker, new JSONObject().put("id", 3).put("m", "fetch")
                    .put("p", new JSONObject().put("url", remote.origin + "/stream/1500000")));
            assertTrue(new JSONObject(next(worker, 3).getData()).has("head"));
            // The test expects two response frames and then nothing until it acknowledges one.
            NappPort.Frame first = NappPort.Frame.read(next(worker, 3).getArrayBuffer());
            NappPort.Frame second = NappPort.Frame.read(next(worker, 3).getArrayBuffer());
            // Gives the app 300 ms in which it could send more; the inbox must stay empty.
            Thread.sleep(300);
            assertTrue(worker.inbox.isEmpty());
            ByteArrayOutputStream streamed = new ByteArrayOutputStream();
            streamed.write(first.payload);
            streamed.write(second.payload);
            // Acknowledging chunks 0 and 1 lets the rest flow, and body() acknowledges each one
            // after that.
            send(worker, new JSONObject().put("id", 3).put("m", "ack").put("i", 0));
            send(worker, new JSONObject().put("id", 3).put("m", "ack").put("i", 1));
            streamed.write(body(worker, 3));
            byte[] all = streamed.toByteArray();
            assertEquals(1_500_000, all.length);
            // Byte i of the stream must equal i mod 251, so a lost, repeated or reordered chunk
            // shows up.
            for (int i = 0; i < all.length; i++) assertEquals(i % 251, all[i] & 0xFF);

            // Cancelled when the worker aborts, and when its port closes.
            send(worker, new JSONObject().put("id", 4).put("m", "fetch").put("p", new JSONObject().put("url", remote.origin + "/slow")));
            assertTrue(new JSONObject(next(worker, 4).getData()).has("head"));
            send(worker, new JSONObject().put("id", 4).put("m", "abort"));
            send(worker, new JSONObject().put("id", 5).put("m", "fetch").put("p", new JSONObject().put("url", remote.origin + "/slow")));
            assertTrue(new JSONObject(next(worker, 5).getData()).has("head"));
            // Forgetting the site's port with fetch 5 still open must cancel it; the test waits up
            // to 10 seconds on the remote's slowGone latch.
            NappPort.forget(SITE);
            assertTrue(remote.slowGone.await(10, java.util.concurrent.TimeUnit.SECONDS));
        }
    }

    private static void send(WebViewHost.Port worker, JSONObject message) {
        worker.postMessage(new WebMessageCompat(message.toString()));
    }

    /** The next message the app sent the worker about fetch {@code id}, waiting for it. */
    private static WebMessageCompat next(WebViewHost.Port worker, int id) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            if (worker.inbox.isEmpty()) continue;
            WebMessageCompat message = worker.inbox.remove(0);
            int of = message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER
                    ? NappPort.Frame.read(message.getArrayBuffer()).id : new JSONObject(message.getData()).getInt("id");
            if (of == id) return message;
        }
        throw new AssertionError("nothing more for fetch " + id);
    }

    /** The response body chunks of fetch {@code id} up to its end, each acknowledged. */
    private static byte[] body(WebViewHost.Port worker, int id) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (WebMessageCompat message = next(worker, id); ; message = next(worker, id)) {
            if (message.getType() != WebMessageCompat.TYPE_ARRAY_BUFFER) {
                assertEquals("{\"id\":" + id + ",\"end\":true}", message.getData());
                return out.toByteArray();
            }
            NappPort.Frame frame = NappPort.Frame.read(message.getArrayBuffer());
            out.write(frame.payload);
            send(worker, new JSONObject().put("id", id).put("m", "ack").put("i", frame.sequence));
        }
    }

    /** A GET fetched through a ticket: the echoed method and path, or why it failed. */
    private static String fetched(WebView site, String url) throws Exception {
        String ticket = rpc(site, 9, "napp.fetch.begin", new JSONObject().put("url", url)).getString("result");
        WebResourceResponse response = get(site, ORIGIN + "/.napp/fetch?t=" + ticket);
        if (response.getStatusCode() != 200) return text(response);
        JSONObject echo = new JSONObject(text(response));
        return echo.getString("method") + " " + echo.getString("path");
    }

    /**
     * Finds a response header by name ignoring case, or returns null when absent.
     */
    private static String header(WebResourceResponse response, String name) {
        for (Map.Entry<String, String> header : response.getResponseHeaders().entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) return header.getValue();
        }
        return null;
    }

    /** A call the site's page makes to tennaHost, and the answer it gets. */
    static JSONObject rpc(WebView site, int id, String method, JSONObject params) throws Exception {
        WebViewHost.Reply reply = WebViewHost.post(site, "tennaHost", ORIGIN, new JSONObject()
                .put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString());
        idle();
        JSONObject answer = new JSONObject((String) reply.messages.get(reply.messages.size() - 1));
        assertEquals(id, answer.getInt("id"));
        return answer;
    }

    /** The token of the reader script the page was given for {@code url}. */
    private static String reader(ShadowWebView view, String url) {
        String script = view.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("var url = " + JSONObject.quote(url) + ";"));
        java.util.regex.Matcher token = java.util.regex.Pattern.compile("var token = \"(d\\d+)\";").matcher(script);
        assertTrue(script, token.find());
        return token.group(1);
    }

    /**
     * Builds a download data message; NO_WRAP keeps the base64 free of line breaks inside the JSON
     * string.
     */
    private static String piece(String token, String text) {
        return "{\"token\":\"" + token + "\",\"data\":\""
                + android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP) + "\"}";
    }

    // === Helpers ===

    /** Waits, idling the main looper, until at least {@code count} answers have come back. */
    static void awaitMessages(WebViewHost.Reply reply, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; reply.messages.size() < count
                && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(5);
        }
        assertTrue(reply.messages.toString(), reply.messages.size() >= count);
    }

    /** Opens the site's window in the activity, as the front end does, and finds its WebView. */
    static WebView openSite(Bridge bridge, Activity activity) throws Exception {
        JSONObject opened = TennaHost.call(bridge, "NsiteWebView", "open", new JSONObject().put("siteId", SITE)
                .put("name", "Notes").put("files", new JSONObject()).put("servers", new JSONArray()));
        assertTrue(opened.toString(), opened.optBoolean("success"));
        WebView found = find(activity.findViewById(android.R.id.content), bridge.getWebView());
        assertTrue("no site window", found != null);
        return found;
    }

    /**
     * Depth-first search that returns the first WebView found that is not the excluded one.
     */
    private static WebView find(View view, WebView not) {
        if (view instanceof WebView && view != not) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i), not);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Fails with the whole answer unless it reports success, then returns its data object.
     */
    static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.optBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** A GET the site's page makes, as its WebView hands it to the WebView client. */
    static WebResourceResponse get(WebView view, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
    }

    /**
     * Reads the response body to its end in 8 KB steps and closes the stream.
     */
    static byte[] bytes(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static String text(WebResourceResponse response) throws IOException {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }

    /**
     * Runs the tasks queued on the main looper that are due now.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

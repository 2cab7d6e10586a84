package pub.soapbox.tenna;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Saves downloads that only the page itself can read: blob: and data: URLs,
 * and https addresses on the site's own host.
 *
 * The page reads the file with a script from the app's resources and posts it
 * over a web message channel in base64 pieces. Each piece is written to a file
 * the user picked with Android's save-as dialog and acknowledged back to the
 * page. Any other download is handed off.
 */
final class NsiteDownloads implements DownloadListener {

    private static final String TAG = "NsiteDownloads";

    /*
     * Looks for the last link in the page with a download attribute pointing
     * at the URL being downloaded, and returns the name it gives.
     */
    private static final String NAME_SCRIPT = "(function () {  var links = document.querySelectorAll('a[download]');  for (var i = links.length - 1; i >= 0; i--) {    if (links[i].href === %%TENNA_DOWNLOAD_URL%%) return links[i].getAttribute('download');  }  return null;})()";

    /* The name the page's script posts its messages through. */
    private static final String HOST_OBJECT = "tennaDownloadHost";
    private static final String ACK = "ok";

    private static final String TOKEN_PLACEHOLDER = "%%TENNA_DOWNLOAD_TOKEN%%";
    private static final String URL_PLACEHOLDER = "%%TENNA_DOWNLOAD_URL%%";

    private static final String UNTYPED = "application/octet-stream";

    private static String reader;
    private static boolean readerLoaded;

    private final Activity activity;
    private final WebView webView;
    private final String host;
    private final NsiteChromeClient.Launcher launcher;
    private final HandOff handOff;
    private final Handler main = new Handler(Looper.getMainLooper());

    /* A single thread, so pieces are written in the order they arrived. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private JavaScriptReplyProxy proxy;

    /* Only one download is handled at a time. */
    private boolean busy;

    private Transfer transfer;
    private int nextToken = 1;
    private boolean released;

    NsiteDownloads(Activity activity, WebView webView, String host, String oneOrigin,
                   NsiteChromeClient.Launcher launcher, HandOff handOff) {
        this.activity = activity;
        this.webView = webView;
        this.host = host;
        this.launcher = launcher;
        this.handOff = handOff;
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            /* No channel means no way to read the page, so no way to save
             * anything. */
            Log.w(TAG, "No web message listener; this site cannot save files");
            return;
        }
        // The listener is registered for oneOrigin only, so messages posted from any other origin
        // never reach onMessage.
        WebViewCompat.addWebMessageListener(webView, HOST_OBJECT,
                Collections.singleton(oneOrigin),
                (view, message, sourceOrigin, isMain, replyProxy) -> {
                    // Only the top frame may drive a download, so messages from embedded frames
                    // are dropped. The reply proxy is refreshed on every message, and
                    // acknowledgements go to whichever page spoke last.
                    if (!isMain) return;
                    proxy = replyProxy;
                    String data = message.getData();
                    if (data != null) onMessage(data);
                });
    }

    /**
     * The released flag is set first, so the name and save-dialog callbacks still pending bail out
     * instead of starting a transfer. shutdown() lets writes already queued run before the thread
     * ends.
     */
    void release() {
        released = true;
        abort(null);
        writer.shutdown();
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        if (url == null) return;
        if (!readableFromPage(url)) {
            /* Not something the page can read; let the device deal with it. */
            handOff.open(url);
            return;
        }
        // A second download while one is in hand is dropped, not queued.
        if (busy) {
            Log.w(TAG, "A download is already in hand; ignoring another");
            return;
        }
        // Every way out of the chain below clears busy again: a cancelled dialog, no app to
        // launch, a missing reader, a destination that cannot be opened, finish and abort. The one
        // exception is a release during the name lookup, after which nothing runs.
        busy = true;
        /* Name first, then the save dialog, then the bytes. */
        askName(url, contentDisposition, mimeType, name -> offer(url, name));
    }

    /** Open the save dialog. */
    private void offer(String url, String name) {
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type(name))
                .putExtra(Intent.EXTRA_TITLE, name);
        boolean launched = launcher.launch(create, (resultCode, intent) -> {
            // A cancelled dialog comes back without RESULT_OK or without data, and ends the
            // download quietly.
            Uri destination = resultCode == Activity.RESULT_OK && intent != null
                    ? intent.getData()
                    : null;
            if (destination == null) {
                busy = false;
                return;
            }
            begin(destination, url);
        });
        if (!launched) {
            Log.w(TAG, "Nothing on the device can make a file to save into");
            busy = false;
        }
    }

    /**
     * The name the page gave its download link, or one guessed from the URL,
     * Content-Disposition and MIME type when it gave none.
     */
    private void askName(String url, String contentDisposition, String mimeType,
                         ValueCallback<String> name) {
        // The guess is worked out before the script runs, so the callback only has to choose
        // between the two names.
        String fallback = name(url, contentDisposition, mimeType);
        // JSONObject.quote makes the URL a JavaScript string literal, so quotes or backslashes in
        // it cannot break out of the script.
        webView.evaluateJavascript(
                NAME_SCRIPT.replace(URL_PLACEHOLDER, JSONObject.quote(url)),
                answered -> {
                    if (released) return;
                    String said = sanitize(text(answered));
                    name.onReceiveValue(said != null ? said : fallback);
                });
    }

    /** The string a script evaluated to, or null when it was not a string. */
    private static String text(String json) {
        if (json == null) return null;
        try {
            Object result = new JSONTokener(json).nextValue();
            if (result instanceof String) return (String) result;
        } catch (JSONException e) {
            /* no name from here */
        }
        return null;
    }

    /**
     * Turn a name from the page into a plain file name: separators and control
     * characters replaced, at most MAX_NAME characters, or null when nothing
     * usable is left.
     */
    private static String sanitize(String said) {
        if (said == null) return null;
        // Slashes, backslashes and control characters each become "_", and the result is trimmed,
        // so "a/b\tc" gives "a_b_c".
        String name = said.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        // A name that ends up blank, "." or ".." is rejected and the guessed name is used instead.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) return null;
        return name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
    }

    private static final int MAX_NAME = 200;

    /**
     * Whether the page itself can read this address: blob: and data: URLs,
     * and https addresses on the site's own host.
     */
    private boolean readableFromPage(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "blob":
            case "data":
                return true;
            case "https":
                // Plain http is never read from the page. A URL with no host compares as unequal.
                return host.equalsIgnoreCase(uri.getHost());
            default:
                return false;
        }
    }

    private void begin(Uri destination, String requested) {
        if (released) return;
        String reader = reader(activity);
        if (reader == null) {
            Log.w(TAG, "The download reader is missing; nothing can be saved");
            busy = false;
            return;
        }
        OutputStream out = null;
        try {
            // "wt" truncates, so picking an existing, longer file leaves none of its old bytes at
            // the end.
            out = activity.getContentResolver().openOutputStream(destination, "wt");
        } catch (Exception e) {
            Log.w(TAG, "Could not open " + destination + " to write", e);
        }
        if (out == null) {
            Log.w(TAG, "Could not open " + destination + " to write");
            busy = false;
            return;
        }
        // Each transfer gets a fresh token ("d1", "d2", …), so messages from an earlier reader
        // still running in the page cannot be mistaken for this one.
        String token = "d" + nextToken++;
        transfer = new Transfer(token, destination, out);
        // The token and URL go in as quoted literals, the same way as in askName.
        webView.evaluateJavascript(
                reader
                        .replace(TOKEN_PLACEHOLDER, JSONObject.quote(token))
                        .replace(URL_PLACEHOLDER, JSONObject.quote(requested)),
                null);
    }

    private void onMessage(String raw) {
        // The writer thread never reads transfer. Its results come back through main, where this
        // comparison is made again.
        Transfer current = transfer;
        if (current == null) return;
        JSONObject message;
        try {
            message = new JSONObject(raw);
        } catch (JSONException e) {
            return;
        }
        /* Messages for any other transfer are ignored. */
        if (!current.token.equals(message.optString("token"))) return;
        // An error is checked before done and data, so a message that carries an error aborts even
        // if it also says done.
        String error = message.optString("error", null);
        if (error != null) {
            Log.w(TAG, "The page could not read what it offered: " + error);
            abort(current);
            return;
        }
        if (message.optBoolean("done", false)) {
            finish(current);
            return;
        }
        String data = message.optString("data", null);
        // A message with no error, no done and no data is dropped, and gets no acknowledgement.
        if (data == null) return;
        final byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "The page sent something that was not a piece of a file", e);
            abort(current);
            return;
        }
        /* Written off the main thread, in arrival order; the acknowledgement
         * goes back through the main thread once the piece is written. */
        writer.execute(() -> {
            try {
                current.out.write(bytes);
            } catch (IOException e) {
                // The failure is passed to the main thread so abort changes transfer and busy on
                // the same thread as everything else.
                main.post(() -> {
                    Log.w(TAG, "Could not write to " + current.destination, e);
                    abort(current);
                });
                return;
            }
            main.post(() -> {
                // If the transfer finished or was aborted while this piece was being written, no
                // acknowledgement is sent and nothing is counted.
                if (transfer != current) return;
                current.written += bytes.length;
                acknowledge();
            });
        });
    }

    private void acknowledge() {
        JavaScriptReplyProxy reply = proxy;
        if (reply != null) reply.postMessage(ACK);
    }

    private void finish(Transfer current) {
        if (transfer != current) return;
        // transfer is cleared first, so any message that arrives late is ignored.
        transfer = null;
        busy = false;
        // Close is queued behind the writes already submitted on the same single thread, so every
        // piece lands before the stream closes.
        writer.execute(() -> {
            try {
                current.out.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close " + current.destination, e);
            }
        });
        Log.i(TAG, "Saved " + current.written + " bytes to " + current.destination);
    }

    private void abort(Transfer current) {
        Transfer held = transfer;
        // abort(null) ends whatever is in hand. A named transfer is ended only while it is still
        // the current one.
        if (held == null || (current != null && current != held)) return;
        transfer = null;
        busy = false;
        try {
            held.out.close();
        } catch (IOException e) {
            /* it is going anyway */
        }
        try {
            // The partly written file is removed, so a failed download leaves nothing half-saved
            // where the user chose.
            DocumentsContract.deleteDocument(activity.getContentResolver(), held.destination);
        } catch (Exception e) {
            Log.w(TAG, "Left an incomplete " + held.destination + " behind", e);
        }
    }

    private static String name(String url, String contentDisposition, String mimeType) {
        try {
            return URLUtil.guessFileName(url, contentDisposition, mimeType);
        } catch (Exception e) {
            // Any failure while guessing falls back to the name "download".
            return "download";
        }
    }

    private static String type(String name) {
        // A name with no extension, or one the map does not know, is offered as
        // application/octet-stream. The extension is lowercased first, so "PDF" is looked up as
        // "pdf".
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String known = extension == null || extension.isEmpty()
                ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        extension.toLowerCase(Locale.ROOT));
        return known != null ? known : UNTYPED;
    }

    private static synchronized String reader(Context context) {
        if (readerLoaded) return reader;
        // The flag is set before the read, so a resource that fails to load is not tried again.
        // reader then stays null for the life of the process.
        readerLoaded = true;
        try (InputStream in = context.getResources().openRawResource(R.raw.nsite_download)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
            reader = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "The download reader is unreadable; nothing can be saved", e);
        }
        return reader;
    }

    interface HandOff {
        /** Open a download the page cannot read itself. */
        void open(String url);
    }

    private static final class Transfer {
        final String token;
        final Uri destination;
        final OutputStream out;
        long written;

        Transfer(String token, Uri destination, OutputStream out) {
            this.token = token;
            this.destination = destination;
            this.out = out;
        }
    }
}

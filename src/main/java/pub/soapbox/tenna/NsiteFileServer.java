package pub.soapbox.tenna;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the files of one nsite out of the local blob cache, fetching anything
 * missing from the Blossom servers its manifest names.
 */
final class NsiteFileServer {

  /** Told once per server about the chrome read from the site's document. */
  interface ChromeListener {
    void onSiteChrome(NsiteSiteChrome chrome);
  }

  private final Map<String, String> manifestFiles;
  private final List<String> servers;
  private final File cacheDir;

  private final ChromeListener chromeListener;
  private volatile boolean chromeReported;

  // The server that last worked. A site tends to be on exactly one.
  private volatile String preferredServer;

  NsiteFileServer(Map<String, String> manifestFiles, List<String> servers,
      File cacheDir, ChromeListener chromeListener) {
    this.manifestFiles = manifestFiles;
    this.servers = servers;
    this.cacheDir = cacheDir;
    this.chromeListener = chromeListener;
    cacheDir.mkdirs();
  }

  /** A server for a resolved manifest, slotted into the shared blob cache. */
  static NsiteFileServer forManifest(Context context, NsiteManifest manifest) {
    return new NsiteFileServer(manifest.files, manifest.servers,
        cacheDir(context), null);
  }

  /** The content-addressed blob store. */
  static File cacheDir(Context context) {
    return new File(context.getCacheDir(), "nsite-v2");
  }

  /**
   * Builds a response for {@code uri}.
   *
   * @param injectedJs JavaScript appended to script files on the wire,
   *     without ever touching the stored blobs
   */
  Response serve(Uri uri, String injectedJs) {
    String path = uri.getPath();
    // A missing or empty path becomes "/", which the next step turns into "/index.html".
    if (path == null || path.isEmpty()) path = "/";
    // A directory is served as its index document.
    if (path.endsWith("/")) path += "index.html";

    // A path the manifest does not name is usually a client-side route, so
    // the document is served and its own router gets the chance.
    String hash = manifestFiles.get(path);
    String name = path;
    if (hash == null) {
      hash = manifestFiles.get("/index.html");
      name = "/index.html";
    }
    // 404 comes only when neither the path nor "/index.html" is in the manifest.
    if (hash == null) return Response.text(404, "Not Found", "Not Found");

    final File blob;
    try {
      blob = blob(hash);
    } catch (IOException e) {
      return Response.text(502, "Bad Gateway", "Failed to fetch " + hash);
    }

    // The type comes from the name actually served, so a fallback route is sent as the document's
    // type, not one guessed from the route.
    String mimeType = NsiteMimeTypes.of(name);
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-cache");
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("Cross-Origin-Resource-Policy", "same-origin");

    // Stored blobs are never touched. The injected bytes exist only on the
    // wire, and only on the exact script that was asked for.
    try {
      InputStream body;
      long length;
      if ("/index.html".equals(name)) {
        // The document is read whole so it can be scanned for chrome, and then served from the
        // same bytes.
        byte[] source = readFully(blob);
        // The site chrome is read from the document the first time it is served.
        if (!chromeReported && chromeListener != null) {
          chromeReported = true;
          chromeListener.onSiteChrome(NsiteSiteChrome.read(
              new String(source, StandardCharsets.UTF_8)));
        }
        body = new ByteArrayInputStream(source);
        length = source.length;
      } else if (injectedJs == null || !name.equals(path) || !NsiteMimeTypes.isScript(mimeType)) {
        body = new FileInputStream(blob);
        length = blob.length();
      } else {
        // The leading newline keeps the injected code off the script's last line. A 1000-byte
        // script plus "x()" gives a 4-byte trailer and a length of 1004.
        byte[] trailer = ("\n" + injectedJs).getBytes(StandardCharsets.UTF_8);
        body = new SequenceInputStream(
            new FileInputStream(blob),
            new ByteArrayInputStream(trailer));
        length = blob.length() + trailer.length;
      }
      return new Response(200, "OK", mimeType, NsiteMimeTypes.encodingFor(mimeType), headers,
          body, length);
    } catch (IOException e) {
      return Response.text(500, "Internal Error", "Unreadable blob");
    }
  }

  /** Read a whole blob. */
  private static byte[] readFully(File blob) throws IOException {
    try (InputStream in = new FileInputStream(blob);
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) blob.length())) {
      byte[] buffer = new byte[16384];
      int n;
      while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
      return out.toByteArray();
    }
  }

  private File blob(String hash) throws IOException {
    // Only a valid blob name is used as a file name, and the canonical-parent check below keeps
    // the file inside cacheDir.
    if (!NsiteBlobs.isName(hash)) throw new IOException("Not a blob name: " + hash);
    File blob = new File(cacheDir, hash);
    if (!blob.getCanonicalFile().getParentFile().equals(cacheDir.getCanonicalFile())) {
      throw new IOException("Blob would not be in the cache: " + hash);
    }
    // An empty file counts as absent and is fetched again.
    if (blob.exists() && blob.length() > 0) return blob;

    String preferred = preferredServer;
    IOException last = null;
    // The preferred server is tried first, but only while it is still in this manifest's list. The
    // loop then skips it.
    if (preferred != null && servers.contains(preferred)) {
      try {
        return download(preferred, hash, blob);
      } catch (IOException e) {
        last = e;
      }
    }
    for (String server : servers) {
      if (server.equals(preferred)) continue;
      try {
        return download(server, hash, blob);
      } catch (IOException e) {
        last = e;
      }
    }
    // The last server's error is what the caller sees. An empty server list gives the "No Blossom
    // server" error.
    throw last != null ? last : new IOException("No Blossom server served " + hash);
  }

  /**
   * Downloads a blob to a file that is only ever visible once its bytes have
   * been verified, so an interrupted or corrupted transfer is never served.
   */
  private File download(String server, String hash, File blob) throws IOException {
    String base = server.replaceAll("/+$", "");
    URLConnection connection = new URL(base + "/" + hash).openConnection();
    if (!(connection instanceof HttpURLConnection)) {
      throw new IOException("Not an HTTP server: " + base);
    }
    HttpURLConnection http = (HttpURLConnection) connection;
    http.setConnectTimeout(15000);
    http.setReadTimeout(30000);
    http.setInstanceFollowRedirects(true);
    try {
      int status = http.getResponseCode();
      if (status < 200 || status > 299) throw new IOException("HTTP " + status + " from " + base);

      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException e) {
        throw new IOException("No SHA-256 on this device", e);
      }
      // The temporary file is made in the cache directory itself, so renameTo stays within one
      // filesystem.
      File tmp = File.createTempFile("nsite", null, cacheDir);
      try (InputStream in = http.getInputStream();
          OutputStream out = new FileOutputStream(tmp)) {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
          digest.update(buffer, 0, n);
          out.write(buffer, 0, n);
        }
      } catch (IOException e) {
        tmp.delete();
        throw e;
      }
      String got = NsiteBlobs.hex(digest.digest());
      if (!got.equals(hash)) {
        tmp.delete();
        throw new IOException(base + " served " + got + ", not " + hash);
      }
      if (!tmp.renameTo(blob)) {
        // Another request may have cached the same blob while we were downloading.
        tmp.delete();
        if (!blob.exists()) throw new IOException("Could not cache " + hash);
      }
      // A server is remembered only after it served bytes that matched the hash.
      preferredServer = server;
      return blob;
    } finally {
      http.disconnect();
    }
  }

  /** A response ready to be turned into the WebView's own. */
  static final class Response {
    final int status;
    final String reason;
    final String mimeType;
    final String charset;
    final Map<String, String> headers;
    final InputStream body;
    final long length;

    Response(int status, String reason, String mimeType, String charset,
        Map<String, String> headers, InputStream body, long length) {
      this.status = status;
      this.reason = reason;
      this.mimeType = mimeType;
      this.charset = charset;
      this.headers = headers;
      this.body = body;
      this.length = length;
    }

    static Response text(int status, String reason, String message) {
      byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      return new Response(status, reason, "text/plain", "UTF-8", headers,
          new ByteArrayInputStream(bytes), bytes.length);
    }

    static Response empty(int status, String reason) {
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      return new Response(status, reason, "text/plain", "UTF-8", headers,
          new ByteArrayInputStream(new byte[0]), 0);
    }

    WebResourceResponse toWebResource() {
      Map<String, String> all = new HashMap<>(headers);
      // Content-Length always matches length, which includes any injected trailer.
      all.put("Content-Length", Long.toString(length));
      return new WebResourceResponse(mimeType, charset, status, reason, all, body);
    }
  }
}

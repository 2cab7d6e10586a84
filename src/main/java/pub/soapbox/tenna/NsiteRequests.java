package pub.soapbox.tenna;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides what a request for an {@code *.nsite.localhost} host gets.
 *
 * <p>The host's own endpoints are answered here; everything else goes to the
 * site's {@link NsiteFileServer}.
 */
final class NsiteRequests {
  private static final String TAG = "NsiteRequests";

  /** Replaced in the shim by the site's token, JSON-quoted. */
  private static final String SITE_TOKEN_PLACEHOLDER = "%%NAPP_SITE_TOKEN%%";

  /** Replaced in the shim by whether ports are binary: "true" or "false". */
  private static final String BINARY_PLACEHOLDER = "%%NAPP_BINARY%%";

  /** Replaced in the shim by the wake page, JSON-quoted. */
  private static final String WAKE_PAGE_PLACEHOLDER = "%%NAPP_WAKE_PAGE%%";

  /** Replaced in the port script by the host object's name, JSON-quoted. */
  private static final String HOST_OBJECT_PLACEHOLDER = "%%NAPP_HOST_OBJECT%%";

  /** Replaced in the share page by the share plan. */
  private static final String SHARE_PLAN_PLACEHOLDER = "%%TENNA_SHARE_PLAN%%";

  /** The header a service worker script load carries. */
  private static final String SERVICE_WORKER_HEADER = "Service-Worker";

  /** The fetch endpoint, served by {@link NappFetch}. */
  private static final String FETCH_PATH = "/.napp/fetch";

  /** The port endpoint. */
  private static final String PORT_PATH = "/.napp/port";

  /** The share page, served under every site's name. */
  static final String SHARE_PATH = "/.tenna/share";

  /** Where a share's files are downloaded from, by index. */
  static final String SHARE_FILE_PATH = "/.tenna/share/file";

  /** The query parameter carrying a token. */
  static final String TOKEN_PARAM = "t";

  /** Answered to a main-frame POST that no service worker took. */
  private static final String UNCLAIMED_POST =
      "<!doctype html><html><head><meta charset=\"utf-8\">"
          + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
          + "<title>Sharing</title>"
          + "<style>html,body{margin:0;height:100%;background:#150609;color:#7CFC9B}"
          + "body{display:flex;align-items:center;justify-content:center;padding:2rem;"
          + "box-sizing:border-box;font:1rem/1.6 system-ui,sans-serif;text-align:center}"
          + "p{margin:0;max-width:32rem}</style></head>"
          + "<body><p>This site asks for shares to be posted to it, but has no service "
          + "worker to receive them. Nothing was sent.</p></body></html>";

  /** The wake page endpoint. */
  static final String WAKE_PATH = "/.napp/wake";

  /** Whether the raw resources have been read yet. */
  private static boolean assetsLoaded;

  private static String shim;
  private static String wakePage;
  private static String sharePage;
  private static String portScript;

  private NsiteRequests() {}

  /**
   * Serves {@code request}, or returns null to let it resolve normally when
   * it is not https or not for a site.
   */
  static WebResourceResponse serve(Context context, WebResourceRequest request) {
    Uri url = request.getUrl();
    // A null return lets WebView resolve the request itself, so plain http to a site host is never
    // served here.
    if (!"https".equalsIgnoreCase(url.getScheme())) return null;

    String host = url.getHost();
    String siteId = NsiteOrigins.siteIdFor(host);
    if (siteId == null) return null;

    String path = url.getPath();
    if (FETCH_PATH.equals(path)) {
      // A fetch without a ticket is refused.
      if (query(url, TOKEN_PARAM) == null) {
        Log.i(TAG, "Refused a ticketless " + path + " for " + siteId);
        return NsiteFileServer.Response.empty(403, "Forbidden").toWebResource();
      }
      return NappFetch.serve(siteId, url);
    }
    if (PORT_PATH.equals(path)) {
      // The result of wanted alone picks the status.
      boolean offered = NappPort.wanted(siteId);
      if (!offered) Log.i(TAG, "No window to get " + siteId + "'s worker a port");
      // 204 when a port is wanted, 404 otherwise.
      return NsiteFileServer.Response.empty(offered ? 204 : 404, offered ? "No Content" : "Not Found").toWebResource();
    }
    if (WAKE_PATH.equals(path)) {
      // The wake page is served on the site's own origin.
      String page = wakePage(context);
      if (page == null) {
        return NsiteFileServer.Response.empty(404, "Not Found").toWebResource();
      }
      return html(page);
    }
    // The check is an exact match, so "/.tenna/share/file/2" falls through to the prefix test
    // below.
    if (SHARE_PATH.equals(path)) {
      // The token decides whether there is anything to show.
      return sharePage(context, siteId, url);
    }
    // For example, "/.tenna/share/file/2?t=..." asks for file 2. "/.tenna/share/file" with no
    // slash goes to the file server.
    if (path != null && path.startsWith(SHARE_FILE_PATH + "/")) return sharedFile(context, siteId, url, path);
    // A main-frame POST reaching this point was not taken by a service worker.
    if ("POST".equalsIgnoreCase(request.getMethod()) && request.isForMainFrame()) return html(UNCLAIMED_POST);
    // A POST that was not main-frame still reaches the file server.
    NsiteFileServer fileServer = NsiteFileServers.resolve(context, host);
    if (fileServer == null) {
      return NsiteFileServer.Response.text(404, "Not Found", "No such site").toWebResource();
    }
    // Only a service worker script load gets the shim.
    boolean script = "script".equalsIgnoreCase(header(request, SERVICE_WORKER_HEADER));
    // The shim is null when the raw resources were unreadable. The worker script is then served
    // unchanged.
    return fileServer.serve(url, script ? shim(context, siteId) : null).toWebResource();
  }

  /**
   * The share page with its plan filled in. 404 where the token has no plan
   * for this site.
   */
  private static WebResourceResponse sharePage(Context context, String siteId, Uri url) {
    String token = query(url, TOKEN_PARAM);
    NsiteShares.Delivery delivery = token == null ? null : NsiteShares.delivery(context, token);
    // The token's delivery must name this same site, so a token issued for one site shows nothing
    // under another.
    if (delivery == null || !delivery.siteId.equals(siteId) || delivery.plan == null) {
      return NsiteFileServer.Response.empty(404, "Not Found").toWebResource();
    }
    String page = sharePage(context);
    if (page == null) {
      return NsiteFileServer.Response.empty(404, "Not Found").toWebResource();
    }
    String plan = withFileUrls(delivery.plan, token);
    if (plan == null) {
      return NsiteFileServer.Response.empty(500, "Internal Error").toWebResource();
    }
    return html(page.replace(SHARE_PLAN_PLACEHOLDER, plan));
  }

  /**
   * The plan plus a download URL per file, made safe to paste into a
   * script element, or null if the plan is not JSON.
   */
  private static String withFileUrls(String plan, String token) {
    try {
      JSONObject parsed = new JSONObject(plan);
      JSONArray files = parsed.optJSONArray("files");
      for (int i = 0; files != null && i < files.length(); i++) {
        JSONObject file = files.optJSONObject(i);
        if (file == null) continue;
        // A file with no "index" uses its position in the array.
        int index = file.optInt("index", i);
        file.put("url", SHARE_FILE_PATH + "/" + index + "?" + TOKEN_PARAM + "=" + token);
      }
      // The plan is pasted into a <script>: "</" and "<!--" are escaped so it
      // cannot end the element early.
      return parsed.toString().replace("</", "<\\/").replace("<!--", "<\\u0021--");
    } catch (JSONException e) {
      return null;
    }
  }

  /** One file's bytes, behind the same token as the page it arrived with. */
  private static WebResourceResponse sharedFile(Context context, String siteId, Uri url, String path) {
    String token = query(url, TOKEN_PARAM);
    int index;
    try {
      // "/.tenna/share/file/7" gives 7. Non-numeric, empty or trailing text such as "7/x" gives
      // 404, while "-1" parses and is passed on.
      index = Integer.parseInt(path.substring(SHARE_FILE_PATH.length() + 1));
    } catch (NumberFormatException e) {
      return NsiteFileServer.Response.empty(404, "Not Found").toWebResource();
    }
    File file = token == null ? null : NsiteShares.file(context, token, siteId, index);
    if (file == null) {
      return NsiteFileServer.Response.empty(404, "Not Found").toWebResource();
    }
    try {
      Map<String, String> headers = new HashMap<>();
      // no-store keeps shared bytes out of the WebView cache.
      headers.put("Cache-Control", "no-store");
      return new NsiteFileServer.Response(
          200, "OK", "application/octet-stream", null, headers,
          new FileInputStream(file), file.length()).toWebResource();
    } catch (IOException e) {
      return NsiteFileServer.Response.empty(404, "Not Found").toWebResource();
    }
  }

  private static String query(Uri url, String name) {
    // Opaque URIs have no query parameters.
    try {
      // getQueryParameter throws on opaque URIs and returns the decoded value otherwise.
      return url.getQueryParameter(name);
    } catch (UnsupportedOperationException opaque) {
      return null;
    }
  }

  /**
   * The shim for {@code siteId}, with its token filled in, or null if the
   * raw resource could not be read.
   */
  static synchronized String shim(Context context, String siteId) {
    // Every caller of load is a static synchronized method on this class, which is what keeps
    // load's unsynchronized state consistent.
    load(context);
    if (shim == null) return null;
    // The token is fetched on each call, not cached, and is quoted so it lands as a JS string
    // literal.
    return shim.replace(SITE_TOKEN_PLACEHOLDER, JSONObject.quote(NappTokens.forSite(context, siteId)));
  }

  /**
   * The port script for {@code hostObject}, or null if the raw resource could
   * not be read.
   */
  static synchronized String portScript(Context context, String hostObject) {
    load(context);
    if (portScript == null) return null;
    return portScript.replace(HOST_OBJECT_PLACEHOLDER, JSONObject.quote(hostObject));
  }

  private static synchronized String wakePage(Context context) {
    load(context);
    return wakePage;
  }

  private static synchronized String sharePage(Context context) {
    load(context);
    return sharePage;
  }

  private static void load(Context context) {
    if (assetsLoaded) return;
    // The flag is set before reading, so a failed read is never retried. Its null stays for the
    // life of the process.
    assetsLoaded = true;
    wakePage = readRaw(context, R.raw.napp_wake);
    sharePage = readRaw(context, R.raw.tenna_share);
    portScript = readRaw(context, R.raw.napp_port);
    String source = readRaw(context, R.raw.napp_sw_shim);
    // The shim inlines the wake page, so it is null when either resource is missing.
    shim = source == null || wakePage == null
        ? null
        : source.replace(WAKE_PAGE_PLACEHOLDER, JSONObject.quote(wakePage))
            .replace(BINARY_PLACEHOLDER, NappPort.isBinary() ? "true" : "false");
  }

  private static String readRaw(Context context, int rawId) {
    try (InputStream in = context.getResources().openRawResource(rawId)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
      byte[] chunk = new byte[4096];
      for (int read; (read = in.read(chunk)) != -1; ) {
        out.write(chunk, 0, read);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      Log.w(TAG, "Raw resource unreadable; workers will run without the push shim", e);
      return null;
    }
  }

  /** A JSON body, not cached. */
  private static WebResourceResponse json(String body) {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    return new NsiteFileServer.Response(
        200, "OK", "application/json", "UTF-8", headers,
        new ByteArrayInputStream(bytes), bytes.length).toWebResource();
  }

  /** An HTML page, not cached. */
  private static WebResourceResponse html(String body) {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    return new NsiteFileServer.Response(
        200, "OK", "text/html", "UTF-8", headers,
        new ByteArrayInputStream(bytes), bytes.length).toWebResource();
  }

  /** Header lookup, exact first, then case-insensitive. */
  private static String header(WebResourceRequest request, String name) {
    // The map's key case depends on the request, so an exact get is tried before the linear scan.
    Map<String, String> headers = request.getRequestHeaders();
    if (headers == null) return null;
    String value = headers.get(name);
    if (value != null) return value;
    for (Map.Entry<String, String> header : headers.entrySet()) {
      if (name.equalsIgnoreCase(header.getKey())) return header.getValue();
    }
    return null;
  }
}

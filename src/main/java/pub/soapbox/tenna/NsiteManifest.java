package pub.soapbox.tenna;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The decoded form of a site manifest: which blossom servers to ask for
 * which files.
 *
 * <p>Each {@code path} tag names a file by the sha256 it answers to, and the
 * {@code server} tags say where to ask for it.
 */
final class NsiteManifest {

  /** Used when a manifest lists no (valid) servers of its own. */
  private static final List<String> DEFAULT_SERVERS = Collections.unmodifiableList(
      Arrays.asList("https://blossom.ditto.pub/",
          "https://blossom.dreamith.to/", "https://blossom.primal.net/"));

  /** The manifest event's own id, or empty if it has none. */
  final String eventId;

  /** path to sha256, from the site's {@code path} tags. */
  final Map<String, String> files;

  /** Blossom gateways, in manifest order, or the defaults. Never empty. */
  final List<String> servers;

  private NsiteManifest(String eventId, Map<String, String> files, List<String> servers) {
    this.eventId = eventId;
    this.files = files;
    this.servers = servers;
  }

  /**
   * Decodes a raw manifest event, or null if it is not JSON or has no tags.
   *
   * <p>Malformed paths, hashes and servers are dropped rather than failing the
   * whole site.
   */
  static NsiteManifest parse(String rawEvent) {
    try {
      JSONObject event = new JSONObject(rawEvent);
      String eventId = event.optString("id", "");
      JSONArray tags = event.optJSONArray("tags");
      // A missing or non-array "tags" gives null rather than an empty manifest.
      if (tags == null) return null;

      Map<String, String> files = new HashMap<>();
      List<String> servers = new ArrayList<>();
      for (int i = 0; i < tags.length(); i++) {
        JSONArray tag = tags.optJSONArray(i);
        // A tag with fewer than two entries has no value, so it is skipped rather than failing the
        // manifest.
        if (tag == null || tag.length() < 2) continue;
        String name = tag.optString(0, "");
        // A path tag needs three entries (name, path, sha256). A shorter one is dropped even
        // though it passed the length check above.
        if ("path".equals(name) && tag.length() >= 3) {
          String path = tag.optString(1, "");
          String sha256 = tag.optString(2, "");
          if (NsiteBlobs.isPath(path) && NsiteBlobs.isName(sha256)) {
            // A repeated path keeps the last valid hash, because put overwrites.
            files.put(path, sha256);
          }
        } else if ("server".equals(name)) {
          String server = tag.optString(1, "");
          if (isServer(server)) servers.add(server);
        }
      }
      // Falling back to the defaults keeps servers non-empty. Files may still be empty.
      return new NsiteManifest(eventId, Collections.unmodifiableMap(files),
          servers.isEmpty() ? DEFAULT_SERVERS : Collections.unmodifiableList(servers));
    } catch (JSONException malformed) {
      return null;
    }
  }

  /** https only, and with a host. */
  static boolean isServer(String url) {
    if (url == null || url.isEmpty()) return false;
    try {
      URI uri = new URI(url);
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    } catch (URISyntaxException ignored) {
      return false;
    }
  }
}

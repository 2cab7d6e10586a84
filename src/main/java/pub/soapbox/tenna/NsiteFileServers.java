package pub.soapbox.tenna;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the file server for an nsite host: one registered by a live view, or
 * one built from the stored manifest and kept until that manifest changes.
 */
final class NsiteFileServers {

  private static final Map<String, NsiteFileServer> LIVE = new ConcurrentHashMap<>();
  private static final Map<String, Cached> STORED = new ConcurrentHashMap<>();

  private NsiteFileServers() {}

  static void register(String host, NsiteFileServer server) {
    LIVE.put(host, server);
  }

  static void unregister(String host, NsiteFileServer server) {
    // The two-argument remove only drops the entry while it still maps to this server, so a view
    // that closes late cannot unregister the view that replaced it.
    LIVE.remove(host, server);
  }

  /** Forget what we believed about a site's newest manifest. */
  static void invalidate(String nsite) {
    if (!NsiteOrigins.isSiteId(nsite)) return;
    STORED.remove(NsiteOrigins.hostFor(nsite));
  }

  /**
   * The server for a host: a live view's if one is registered, otherwise one
   * for the stored manifest, or null when nothing has been stored for it.
   */
  static NsiteFileServer resolve(Context context, String host) {
    if (host == null) return null;
    NsiteFileServer live = LIVE.get(host);
    // A live view's server always wins over one built from storage.
    if (live != null) return live;

    String nsiteId = NsiteOrigins.siteIdFor(host);
    if (nsiteId == null) return null;

    NsiteSites.Record record = NsiteSites.load(context, nsiteId);
    if (record == null) {
      // A site with no stored record also loses its cached server.
      STORED.remove(host);
      return null;
    }
    NsiteManifest manifest = NsiteManifest.parse(record.event);
    // An unparsable manifest gives null but leaves any cached entry in place.
    if (manifest == null) return null;

    Cached cached = STORED.get(host);
    // The server is reused while the event id is unchanged, so it keeps its preferred server.
    if (cached != null && cached.eventId.equals(manifest.eventId)) return cached.server;

    NsiteFileServer server = NsiteFileServer.forManifest(context.getApplicationContext(), manifest);
    // Two requests racing here may each build a server, and the later put wins.
    STORED.put(host, new Cached(manifest.eventId, server));
    return server;
  }

  private static final class Cached {
    final String eventId;
    final NsiteFileServer server;

    Cached(String eventId, NsiteFileServer server) {
      this.eventId = eventId;
      this.server = server;
    }
  }
}

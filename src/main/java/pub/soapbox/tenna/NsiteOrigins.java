package pub.soapbox.tenna;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns a site id into an https origin and back.
 *
 * <p>A site id is either a single DNS label or a label followed by
 * {@code .npub1...}; every site is served from {@code <id>.nsite.localhost}.
 */
final class NsiteOrigins {

  static final String SITE_DOMAIN = "nsite.localhost";

  /** A single DNS label. */
  private static final Pattern LABEL =
      Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

  /** A DNS label followed by a bech32 npub. */
  private static final Pattern LONG_NAMED =
      Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.npub1[02-9ac-hj-np-z]{58}$");

  private NsiteOrigins() {}

  /** Whether {@code id} can name a site, in either of its encodings. */
  static boolean isSiteId(String id) {
    if (id == null) return false;
    // Both patterns are lowercase only, so an uppercase id is rejected here. siteIdFor lowercases
    // before calling.
    return LABEL.matcher(id).matches() || LONG_NAMED.matcher(id).matches();
  }

  /** The host a site is served from: {@code <id>.nsite.localhost}. */
  static String hostFor(String siteId) {
    // Throws rather than build a host that siteIdFor would not map back.
    if (!isSiteId(siteId)) throw new IllegalArgumentException("Not a site id: " + siteId);
    return siteId + "." + SITE_DOMAIN;
  }

  /** The full origin, scheme included. */
  static String originFor(String siteId) {
    return "https://" + hostFor(siteId);
  }

  /** Returns the site id for {@code host}, or null if it does not name a site. */
  static String siteIdFor(String host) {
    if (host == null) return null;
    // Hosts compare case-insensitively. Locale.ROOT keeps a device locale from changing letters,
    // for example Turkish dotted I.
    String h = host.toLowerCase(Locale.ROOT);
    String suffix = "." + SITE_DOMAIN;
    // The suffix includes its leading dot, so the bare "nsite.localhost" is rejected. A nested
    // "a.b.nsite.localhost" yields "a.b", which passes only as label.npub1....
    if (!h.endsWith(suffix)) return null;
    String id = h.substring(0, h.length() - suffix.length());
    return isSiteId(id) ? id : null;
  }
}

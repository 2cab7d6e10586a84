package pub.soapbox.tenna;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a site's document asks of the window around it, read from the meta tags in its head.
 */
final class NsiteSiteChrome {

  private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern ATTRIBUTE = Pattern.compile(
      "([a-zA-Z-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

  /** Whether the viewport asks to be drawn under the system bars (viewport-fit=cover). */
  final boolean edgeToEdge;

  private final Integer plain;
  private final Integer light;
  private final Integer dark;

  private NsiteSiteChrome(boolean edgeToEdge, Integer plain, Integer light, Integer dark) {
    this.edgeToEdge = edgeToEdge;
    this.plain = plain;
    this.light = light;
    this.dark = dark;
  }

  /** The chrome declared in the head of {@code html}. */
  static NsiteSiteChrome read(String html) {
    // Only the head is read: a meta tag in the body is not the document's.
    String lower = html.toLowerCase(Locale.ROOT);
    int end = lower.indexOf("</head");
    if (end < 0) end = lower.indexOf("<body");
    String head = end < 0 ? html : html.substring(0, end);

    boolean edgeToEdge = false;
    Integer plain = null, light = null, dark = null;
    Matcher meta = META.matcher(head);
    while (meta.find()) {
      Map<String, String> attributes = new HashMap<>();
      Matcher attribute = ATTRIBUTE.matcher(meta.group());
      while (attribute.find()) {
        String value = attribute.group(2) != null ? attribute.group(2)
            : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
        attributes.put(attribute.group(1).toLowerCase(Locale.ROOT), value.trim());
      }
      String name = attributes.get("name");
      String content = attributes.get("content");
      if (name == null || content == null) continue;
      if (name.equalsIgnoreCase("viewport")) {
        edgeToEdge = content.toLowerCase(Locale.ROOT).replaceAll("\\s", "").contains("viewport-fit=cover");
      } else if (name.equalsIgnoreCase("theme-color")) {
        Integer color = color(content);
        String media = attributes.get("media");
        media = media == null ? "" : media.toLowerCase(Locale.ROOT).replaceAll("\\s", "");
        if (color == null) continue;
        // The first tag for each scheme wins, as in a browser.
        if (media.isEmpty()) {
          if (plain == null) plain = color;
        } else if (media.contains("prefers-color-scheme:dark")) {
          if (dark == null) dark = color;
        } else if (media.contains("prefers-color-scheme:light")) {
          if (light == null) light = color;
        }
      }
    }
    return new NsiteSiteChrome(edgeToEdge, plain, light, dark);
  }

  /** The theme colour for the given scheme, else the plain one, else null. */
  Integer themeColor(boolean dark) {
    Integer schemed = dark ? this.dark : light;
    return schemed != null ? schemed : plain;
  }

  /** An opaque colour from #rgb, #rrggbb or a colour name, or null. */
  private static Integer color(String css) {
    String value = css.toLowerCase(Locale.ROOT);
    if (value.matches("#[0-9a-f]{3}")) {
      value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2)
          + value.charAt(3) + value.charAt(3);
    }
    // Color.parseColor reads eight digits as #aarrggbb, which CSS writes the other way round.
    if (value.startsWith("#") && value.length() != 7) return null;
    try {
      return Color.parseColor(value) | 0xFF000000;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}

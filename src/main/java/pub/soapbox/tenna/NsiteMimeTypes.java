package pub.soapbox.tenna;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The content type a site file is served as, chosen by its extension.
 */
final class NsiteMimeTypes {

  private static final String UNTYPED = "application/octet-stream";

  private static final Map<String, String> BY_EXTENSION = new HashMap<>();

  static {
    String[][] types = {
        {"html", "text/html"}, {"htm", "text/html"}, {"js", "text/javascript"},
        {"mjs", "text/javascript"}, {"css", "text/css"}, {"json", "application/json"},
        {"map", "application/json"}, {"svg", "image/svg+xml"}, {"png", "image/png"},
        {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
        {"webp", "image/webp"}, {"avif", "image/avif"}, {"ico", "image/x-icon"},
        {"wasm", "application/wasm"}, {"woff", "font/woff"}, {"woff2", "font/woff2"},
        {"ttf", "font/ttf"}, {"otf", "font/otf"}, {"txt", "text/plain"},
        {"md", "text/markdown"}, {"webmanifest", "application/manifest+json"},
        {"xml", "application/xml"}, {"pdf", "application/pdf"}, {"mp3", "audio/mpeg"},
        {"ogg", "audio/ogg"}, {"wav", "audio/wav"}, {"mp4", "video/mp4"},
        {"webm", "video/webm"},
    };
    for (String[] type : types) BY_EXTENSION.put(type[0], type[1]);
  }

  private NsiteMimeTypes() {}

  /** The type for a file name or path, by its extension; application/octet-stream if unknown. */
  static String of(String name) {
    int dot = name.lastIndexOf('.');
    if (dot < 0 || dot < name.lastIndexOf('/')) return UNTYPED;
    String type = BY_EXTENSION.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    return type != null ? type : UNTYPED;
  }

  /** Whether files of this type are scripts. */
  static boolean isScript(String mime) {
    return "text/javascript".equals(mime);
  }

  /** UTF-8 for text types, null for binary ones. */
  static String encodingFor(String mime) {
    boolean text = mime.startsWith("text/") || mime.endsWith("json") || mime.endsWith("xml");
    return text ? "UTF-8" : null;
  }
}

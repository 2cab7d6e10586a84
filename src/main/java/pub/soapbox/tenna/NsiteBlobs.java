package pub.soapbox.tenna;

/**
 * Names of blobs and of the paths a manifest maps onto them.
 */
final class NsiteBlobs {

  private NsiteBlobs() {}

  /** Lowercase hex of {@code bytes}. */
  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    return out.toString();
  }

  /** A SHA-256 in lowercase hex, which is also what a cached blob's file is called. */
  static boolean isName(String name) {
    return name != null && name.matches("[0-9a-f]{64}");
  }

  /** An absolute manifest path with no ".." segment, backslash or control character. */
  static boolean isPath(String path) {
    if (path == null || !path.startsWith("/")) return false;
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      if (c == '\\' || c < 0x20 || c == 0x7f) return false;
    }
    for (String segment : path.split("/", -1)) {
      if (segment.equals("..")) return false;
    }
    return true;
  }
}

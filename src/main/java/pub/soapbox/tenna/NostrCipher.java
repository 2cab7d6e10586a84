package pub.soapbox.tenna;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The two nostr ciphers:
//
//   NIP-44 v2   ChaCha20 + HMAC-SHA256, HKDF-SHA256 key expansion
//   NIP-04      AES-256-CBC, PKCS7, 16-byte IV
//
// A NIP-44 payload starting with '#' is refused by decrypt44. Every entry
// point returns null on failure instead of throwing.
final class NostrCipher {

  /**
   * Plaintexts of this many bytes or more use the 6-byte length prefix.
   */
  private static final int EXTENDED_PREFIX_THRESHOLD = 65536;
  private static final SecureRandom RANDOM = new SecureRandom();

  private NostrCipher() {}

  // NIP-44 v2 decrypt of a base64 payload. Returns null on any failure.
  static String decrypt44(byte[] key, String payload) {
    try {
      if (payload == null || payload.isEmpty() || payload.charAt(0) == '#') return null;
      return decrypt44Bytes(key, Base64.decode(payload, Base64.DEFAULT));
    } catch (Exception e) {
      return null;
    }
  }

  static String decrypt44Bytes(byte[] key, byte[] raw) {
    try {
      if (key == null || key.length != 32) return null;
      if (raw == null) return null;
      int total = raw.length;
      // version(1) + nonce(32) + min chacha(2+32) + mac(32) = 99
      if (total < 99) return null;
      // Only version 2 payloads are accepted.
      if ((raw[0] & 0xff) != 2) return null;

      byte[] nonce = Arrays.copyOfRange(raw, 1, 33);
      // The ciphertext is everything between the nonce and the MAC. At the 99-byte minimum that is
      // 34 bytes, a 2-byte prefix plus 32 padded bytes.
      byte[] ciphertext = Arrays.copyOfRange(raw, 33, total - 32);
      byte[] mac = Arrays.copyOfRange(raw, total - 32, total);

      // 76 bytes: chacha key(32) + chacha nonce(12) + hmac key(32)
      byte[] material = hkdfExpand(key, nonce, 76);
      byte[] chachaKey = Arrays.copyOfRange(material, 0, 32);
      byte[] chachaNonce = Arrays.copyOfRange(material, 32, 44);
      byte[] hmacKey = Arrays.copyOfRange(material, 44, 76);

      byte[] macInput = new byte[nonce.length + ciphertext.length];
      System.arraycopy(nonce, 0, macInput, 0, nonce.length);
      System.arraycopy(ciphertext, 0, macInput, nonce.length, ciphertext.length);
      // Authenticate before decrypting.
      if (!constantTimeEquals(hmacSha256(hmacKey, macInput), mac)) return null;

      // unpad returns null on bad framing, so that also ends up as null.
      return unpad(chacha20(chachaKey, chachaNonce, ciphertext));
    } catch (Exception e) {
      return null;
    }
  }

  // NIP-44 v2 encrypt with a random nonce, as base64 without line breaks.
  static String encrypt44(byte[] key, String plaintext) {
    byte[] nonce = new byte[32];
    RANDOM.nextBytes(nonce);
    byte[] raw = encrypt44Bytes(key, plaintext, nonce);
    return raw == null ? null : Base64.encodeToString(raw, Base64.NO_WRAP);
  }

  // NIP-44 v2 encrypt with the caller's nonce.
  static byte[] encrypt44Bytes(byte[] key, String plaintext, byte[] nonce) {
    try {
      if (key == null || key.length != 32) return null;
      // A null plaintext throws and returns null, and an empty one is refused.
      byte[] plain = plaintext.getBytes(StandardCharsets.UTF_8);
      if (plain.length < 1) return null;

      byte[] material = hkdfExpand(key, nonce, 76);
      byte[] chachaKey = Arrays.copyOfRange(material, 0, 32);
      byte[] chachaNonce = Arrays.copyOfRange(material, 32, 44);
      byte[] hmacKey = Arrays.copyOfRange(material, 44, 76);

      // For example, a 5-byte plaintext pads to 2 + 32 = 34 bytes, giving a 34 + 65 = 99-byte
      // payload, which is the decrypt minimum.
      byte[] ciphertext = chacha20(chachaKey, chachaNonce, pad(plain));
      // MAC(hmacKey, nonce || ciphertext)
      byte[] macInput = new byte[nonce.length + ciphertext.length];
      System.arraycopy(nonce, 0, macInput, 0, nonce.length);
      System.arraycopy(ciphertext, 0, macInput, nonce.length, ciphertext.length);
      byte[] mac = hmacSha256(hmacKey, macInput);

      // version(1) + nonce(32) + ciphertext + mac(32)
      byte[] out = new byte[ciphertext.length + 65];
      out[0] = 2;
      System.arraycopy(nonce, 0, out, 1, 32);
      System.arraycopy(ciphertext, 0, out, 33, ciphertext.length);
      System.arraycopy(mac, 0, out, ciphertext.length + 33, 32);
      return out;
    } catch (Exception e) {
      return null;
    }
  }

  // NIP-04 encrypt: AES-256-CBC with a random IV, as
  // base64(ciphertext) + "?iv=" + base64(iv).
  static String encrypt04(byte[] key, String plaintext) {
    try {
      byte[] iv = new byte[16];
      RANDOM.nextBytes(iv);
      byte[] ciphertext = encrypt04Bytes(key, plaintext, iv);
      if (ciphertext == null) return null;
      return Base64.encodeToString(ciphertext, Base64.NO_WRAP)
          + "?iv="
          + Base64.encodeToString(iv, Base64.NO_WRAP);
    } catch (Exception e) {
      return null;
    }
  }

  // Parses the "ciphertext?iv=iv" NIP-04 form and decrypts it. Returns null on
  // a malformed payload.
  static String decrypt04(byte[] key, String nip04) {
    try {
      if (nip04 == null) return null;
      int mark = nip04.indexOf("?iv=");
      if (mark < 0) return null;
      // Malformed base64 throws and is caught, returning null.
      byte[] ciphertext = Base64.decode(nip04.substring(0, mark), Base64.DEFAULT);
      byte[] iv = Base64.decode(nip04.substring(mark + 4), Base64.DEFAULT);
      return decrypt04Bytes(key, ciphertext, iv);
    } catch (Exception e) {
      return null;
    }
  }

  // NIP-04 encrypt with the caller's IV.
  static byte[] encrypt04Bytes(byte[] key, String plaintext, byte[] iv) {
    try {
      if (key == null || key.length != 32) return null;
      if (iv == null || iv.length != 16) return null;
      // In the JCA, PKCS5Padding on AES is the 16-byte PKCS7 padding NIP-04 uses.
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      return c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  // Padding and a corrupt blob both fail here, without telling an
  // attacker which.
  static String decrypt04Bytes(byte[] key, byte[] ciphertext, byte[] iv) {
    try {
      if (key == null || key.length != 32) return null;
      if (iv == null || iv.length != 16) return null;
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      // Invalid UTF-8 is replaced with U+FFFD rather than failing.
      return new String(c.doFinal(ciphertext), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  // --- NIP-44 v2 framing ---

  // Buckets padding to ~12.5% granularity so plaintext length does not show up
  // as ciphertext length.

  private static int calcPaddedLen(int len) {
    // Lengths up to 32 pad to 32. For 33, nextPower is 64 and the chunk is 32, giving 64. For 100,
    // nextPower is 128 and the chunk is 32, giving 128. For 257, nextPower is 512 and the chunk is
    // 64, giving 320.
    if (len <= 32) return 32;
    int nextPower = Integer.highestOneBit(len - 1) << 1;
    int chunk = nextPower <= 256 ? 32 : nextPower / 8;
    return chunk * ((len - 1) / chunk + 1);
  }

  // 2-byte big-endian length (from 65536 on, two zero bytes and a 4-byte
  // length), then the plaintext, then zeros out to the padded size.
  private static byte[] pad(byte[] plain) {
    int len = plain.length;
    // With the 6-byte prefix, bytes 0 and 1 stay zero, which is how unpad spots it.
    int prefix = len >= EXTENDED_PREFIX_THRESHOLD ? 6 : 2;
    byte[] out = new byte[prefix + calcPaddedLen(len)];
    if (prefix == 6) {
      out[2] = (byte) (len >>> 24);
      out[3] = (byte) (len >>> 16);
      out[4] = (byte) (len >>> 8);
      out[5] = (byte) len;
    } else {
      out[0] = (byte) (len >>> 8);
      out[1] = (byte) len;
    }
    System.arraycopy(plain, 0, out, prefix, len);
    return out; // zero padding already in place
  }

  // Recover the plaintext length, reject truncated, corrupt, or out-of-bounds
  // padding, and decode the UTF-8.
  private static String unpad(byte[] padded) {
    int n = padded.length;
    if (n < 2) return null;
    int len = ((padded[0] & 0xff) << 8) | (padded[1] & 0xff);
    int prefix = 2;
    // A zero 2-byte length marks the extended 4-byte form.
    if (len == 0) {
      if (padded.length < 6) return null;
      len = ((padded[2] & 0xff) << 24) | ((padded[3] & 0xff) << 16)
          | ((padded[4] & 0xff) << 8) | (padded[5] & 0xff);
      prefix = 6;
      if (len < EXTENDED_PREFIX_THRESHOLD) return null;   // non-canonical
    }
    // The sum is done in long so a huge len can't wrap. The total must match the padded size
    // exactly.
    if (len < 1 || (long) prefix + calcPaddedLen(len) != padded.length) return null;
    // The exact size check ensures len fits inside the buffer.
    return new String(padded, prefix, len, StandardCharsets.UTF_8);
  }

  // --- Crypto primitives ---

  // HKDF-SHA256 expand step: key is the pseudorandom key, info the nonce.
  private static byte[] hkdfExpand(byte[] key, byte[] info, int length) throws Exception {
    int hashLen = 32;
    // For 76 bytes this is 3 blocks, or 96 bytes trimmed to 76.
    int blocks = (int) Math.ceil((double) length / hashLen);
    byte[] okm = new byte[blocks * hashLen];
    byte[] previous = new byte[0];
    int offset = 0;
    for (int i = 1; i <= blocks; i++) {
      // Each block is T(i) = HMAC(key, T(i-1) || info || i), with T(0) empty.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      mac.update(previous);
      mac.update(info);
      // The counter is one byte, so this supports at most 255 blocks. Callers here need 3.
      mac.update((byte) i);
      previous = mac.doFinal();
      System.arraycopy(previous, 0, okm, offset, hashLen);
      offset += hashLen;
    }
    return Arrays.copyOfRange(okm, 0, length);
  }

  private static byte[] hmacSha256(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data);
  }

  // Compares without returning at the first difference.
  private static boolean constantTimeEquals(byte[] a, byte[] b) {
    if (a == null || b == null || a.length != b.length) return false;
    int diff = 0;
    // Differences are OR-ed together so every byte is visited whatever the input.
    for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
    return diff == 0;
  }

  // RFC 8439 ChaCha20 stream cipher. Encryption and
  // decryption are the same operation (keystream xor input).
  // Initial counter is 0.
  static byte[] chacha20(byte[] key, byte[] nonce, byte[] input) {
    int[] block = new int[16];
    block[0] = 0x61707865; // "expa"
    block[1] = 0x3320646e; // "nd 3"
    block[2] = 0x79622d32; // "2-by"
    block[3] = 0x6b206574; // "te k"
    for (int i = 0; i < 8; i++) block[4 + i] = leInt(key, i * 4);
    // Word 12 counts 64-byte blocks, and words 13 to 15 hold the 12-byte nonce.
    block[12] = 0; // block counter
    block[13] = leInt(nonce, 0);
    block[14] = leInt(nonce, 4);
    block[15] = leInt(nonce, 8);

    byte[] output = new byte[input.length];
    byte[] keystream = new byte[64];
    int pos = 0;
    while (pos < input.length) {
      chachaBlock(block, keystream);
      int n = Math.min(64, input.length - pos);
      for (int i = 0; i < n; i++) output[pos + i] = (byte) (input[pos + i] ^ keystream[i]);
      pos += n;
      block[12]++;
    }
    return output;
  }

  private static void chachaBlock(int[] input, byte[] out) {
    int[] x = Arrays.copyOf(input, 16);
    // These are 10 double rounds: a column round followed by a diagonal round, 20 rounds in total.
    for (int i = 0; i < 10; i++) {
      quarterRound(x, 0, 4, 8, 12);
      quarterRound(x, 1, 5, 9, 13);
      quarterRound(x, 2, 6, 10, 14);
      quarterRound(x, 3, 7, 11, 15);
      quarterRound(x, 0, 5, 10, 15);
      quarterRound(x, 1, 6, 11, 12);
      quarterRound(x, 2, 7, 8, 13);
      quarterRound(x, 3, 4, 9, 14);
    }
    for (int i = 0; i < 16; i++) {
      // The input state is added back after the rounds, and each word is written little-endian.
      int v = x[i] + input[i];
      out[i * 4] = (byte) v;
      out[i * 4 + 1] = (byte) (v >>> 8);
      out[i * 4 + 2] = (byte) (v >>> 16);
      out[i * 4 + 3] = (byte) (v >>> 24);
    }
  }

  private static void quarterRound(int[] x, int a, int b, int c, int d) {
    x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
    x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
    x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
    x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
  }

  /**
   * Reads 4 bytes as a little-endian int, with off as the first byte.
   */
  private static int leInt(byte[] b, int off) {
    return (b[off] & 0xff)
        | ((b[off + 1] & 0xff) << 8)
        | ((b[off + 2] & 0xff) << 16)
        | ((b[off + 3] & 0xff) << 24);
  }

  // --- Key decoding ---

  // Parses an even-length hex string. Returns null on anything else.
  static byte[] hexToBytes(String hex) {
    // An odd length returns null, and an empty string gives an empty array.
    if (hex == null || (hex.length() % 2) != 0) return null;
    byte[] out = new byte[hex.length() / 2];
    for (int i = 0; i < hex.length(); i += 2) {
      int hi = Character.digit(hex.charAt(i), 16);
      int lo = Character.digit(hex.charAt(i + 1), 16);
      if ((hi < 0) || (lo < 0)) return null;
      out[i / 2] = (byte) ((hi << 4) | lo);
    }
    return out;
  }

}

package de.galbevo.common.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Passwords: random generation and a reversible obfuscation for keeping them out of plain sight in
 * stored settings (not an encryption).
 */
public final class PasswordUtil {

  private static final char[] PASSWORD_CHARS =
      "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789!$%&()*+-.:;=?@_".toCharArray();
  /**
   * Changing these bytes makes every password stored before unreadable.
   */
  private static final byte[] MASK = "de.galbevo.common.crypto.PasswordUtil".getBytes(StandardCharsets.US_ASCII);
  private static final SecureRandom RANDOM = new SecureRandom();

  private PasswordUtil() {
  }

  /** A random password of the given length. */
  public static char[] generateRandomPassword(final int length) {
    // Length 0 gives an empty array; a negative length throws NegativeArraySizeException.
    final char[] result = new char[length];
    for (int i = 0; i < length; i++) {
      result[i] = PASSWORD_CHARS[RANDOM.nextInt(PASSWORD_CHARS.length)];
    }
    return result;
  }

  /** The password in obfuscated (masked, Base64) form; null stays null. */
  public static String obfuscatePassword(final char[] password) {
    if (password == null) {
      return null;
    }
    final ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
    // remaining() is the number of encoded bytes, which can be less than the buffer's capacity.
    final byte[] bytes = new byte[encoded.remaining()];
    encoded.get(bytes);
    mask(bytes);
    return Base64.getEncoder().encodeToString(bytes);
  }

  /** The password given by {@link #obfuscatePassword(char[])}; null stays null. */
  public static char[] deObfuscatePassword(final String obfuscated) {
    if (obfuscated == null) {
      return null;
    }
    // Input that is not valid Base64 throws IllegalArgumentException.
    final byte[] bytes = Base64.getDecoder().decode(obfuscated);
    // XOR masking undoes itself, so the same call unmasks.
    mask(bytes);
    final CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
    final char[] result = new char[decoded.remaining()];
    decoded.get(result);
    return result;
  }

  private static void mask(final byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      // The mask repeats for passwords longer than the mask.
      bytes[i] ^= MASK[i % MASK.length];
    }
  }
}

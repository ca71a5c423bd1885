package de.galbevo.common.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Arcfour stream cipher.
 */
public class Arcfour {
  /**
   * s holds the permutation; x and y index into it and stay within 0..255.
   */
  private final byte[] s = new byte[256];
  private int x;
  private int y;

  private static final int IV_LENGTH = 12;

  /**
   * Creates an Arcfour stream cipher instance.
   *
   * @param key The encryption key.
   * @deprecated The Arcfour cipher with this constructor is cryptographically weak.
   * Use Arcfour(key, true) to apply the fix. However this might cause compatibility problems.
   */
  @Deprecated
  public Arcfour(final byte[] key) {
    this(key, false);
  }

  /**
   * Creates an Arcfour stream cipher instance.
   *
   * @param key  The encryption key.
   * @param save determines wether the cipher will discard the first 256 bytes
   */
  public Arcfour(final byte[] key, final boolean save) {
    init(key);
    // Both sides must use the same flag, because the discarded 256 bytes shift the whole
    // keystream.
    if (save) {
      //fix keys weakness
      for (int counter = 0; counter < 256; counter ++) {
        encrypt((byte) 0);
      }
    }
  }

  /**
   * Resets x, y and s, so an instance can be rekeyed. An empty key fails on the modulo with an
   * ArithmeticException.
   */
  public void init(final byte[] key) {
    x = 0;
    y = 0;
    int j = 0;
    int counter;

    for (counter=0; counter<256; counter++)
      s[counter] = (byte)counter;

    for (counter=0; counter<256; counter++) {
      // Key and state bytes are signed, so the sum can be negative; masking with 255 keeps j a
      // valid index.
      j = (key[counter % key.length] + s[counter] + j) & 255;
      byte temp = s[counter];
      s[counter] = s[j];
      s[j] = temp;
    }
  }

  /**
   * Encryption and decryption are the same XOR and each call advances the keystream, so both sides
   * must process the same number of bytes in the same order.
   */
  public byte encrypt(final byte clearText) {
    return (byte)(clearText ^ s[nextState()]);
  }

  public byte decrypt(final byte cipherText) {
    return (byte)(cipherText ^ s[nextState()]);
  }

  public void encrypt(final byte[] clearText, final byte[] cipherText) {
    encrypt(clearText, 0, cipherText, 0, clearText.length);
  }

  public void encrypt(final byte[] clearText, final int clearOff, final byte[] cipherText, final int cipherOff, final int len) {
    for (int counter = 0; counter < len; counter ++) {
      cipherText[cipherOff + counter] = (byte)(clearText[clearOff + counter] ^
                                               s[nextState()]);
    }
  }

  public void decrypt(final byte[] cipherText, final byte[] clearText) {
    decrypt(cipherText, 0, clearText, 0, cipherText.length);
  }

  public void decrypt(final byte[] cipherText, final int cipherOff, final byte[] clearText, final int clearOff, final int len) {
    for (int counter = 0; counter < len; counter ++) {
      clearText[clearOff + counter] = (byte)(cipherText[cipherOff + counter] ^
                                             s[nextState()]);
    }
  }

  private int nextState() {
    x = (x + 1) & 0xff;
    // s[x] may be negative; the mask wraps it, e.g. y = 250 and s[x] = -10 give 240.
    y = (y + s[x]) & 0xff;
    byte temp = s[x];
    s[x] = s[y];
    s[y] = temp;
    return (s[x] + s[y]) & 0xff;
  }

  /**
   * Generates an SHA-1 key using the specified key and initialization vector.
   *
   * @param key The shared key.
   * @param iv The initialization vector.
   */
  public static byte[] makeKey(final byte[] key, final byte[] iv) {
    try {
      // The SHA digest is 20 bytes long whatever the key and IV lengths.
      MessageDigest md = MessageDigest.getInstance("SHA");
      md.update(key); md.update(iv);
      return md.digest();
    }
    catch (NoSuchAlgorithmException e) {
      throw new UnsupportedOperationException(e);
    }
  }

  /**
   * Generates a random 12 byte initialization vector (IV) for the
   * arcfour stream cipher.
   *
   * @return The random initialization vector.
   */
  public static byte[] makeIv() {
    final byte[] iv = new byte[IV_LENGTH];
    CryptoUtilities.rndFill(iv, 0, iv.length);
    return iv;
  }

  /**
   * Reads an initialization vector (IV) from the specified input stream.
   *
   * @param in  The input stream to read from.
   * @return The read initialization vector.
   * @throws java.io.IOException If the read operation failed.
   */
  public static byte[] readIv(final InputStream in) throws IOException {
    final byte[] buffer = new byte[IV_LENGTH];
    // A single read may return fewer bytes than asked, so reading repeats until all 12 IV bytes
    // are filled.
    for (int i, count = 0; count != buffer.length; count += i) {
      i = in.read(buffer, count, buffer.length - count);
      if (i == -1) {
        throw new IllegalStateException("End of stream reached!");
      }
    }
    return buffer;
  }

  /**
   * Generates an initialization vector (IV) for the
   * arcfour stream cipher and writes it to the specified output stream.
   *
   * @param out The output stream to write to.
   * @return The generated initialization vector.
   * @throws java.io.IOException If the write operation failed.
   */
  public static byte[] writeIv(final OutputStream out) throws IOException {
    final byte[] iv = makeIv();
    out.write(iv);
    return iv;
  }
}

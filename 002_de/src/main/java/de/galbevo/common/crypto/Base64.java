package de.galbevo.common.crypto;

import java.util.Arrays;

/**
 * This class provides encode/decode for Base64 as defined by RFC 2045: Multipurpose Internet Mail Extensions (MIME) Part One: Format of Internet Message
 * Bodies. Reference Data Characters : A-Z, a-z, 0-9, + , / Special Characters : =
 */
public class Base64 {
  private static final char[] CA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /**
   * Maps a character code to its 6-bit value; -1 marks characters outside the alphabet, which
   * decode counts and skips.
   */
  private static final int[] IA = new int[256];
  static {
    Arrays.fill(IA, -1);
    int iS = CA.length;
    for (int i = 0; i < iS; i++) {
      IA[CA[i]] = i;
    }
  }

  /**
   * An empty byte array used in place of null returns.
   */
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  /**
   * Base64 encode a byte[] to a String.
   *
   * @param bArr the byte array to encode as specified by RFC 2045
   * @return Base64 encoded string
   */
  public static final String encode(final byte[] bArr, final boolean lineSep) {
    if (bArr == null || bArr.length == 0) {
      return ""; // empty string
    }

    final int           last       = bArr.length - 1;
    // Four characters per started 3-byte group, e.g. 5 bytes give last = 4 and (4/3 + 1) * 4 = 8.
    final int           cCnt       = ((last / 3) + 1) << 2;
    // One newline per full 76 characters except at the very end: 76 characters need none, 77 need
    // one.
    final int           sepCnt     = lineSep ? (cCnt - 1) / 76 : 0;
    final int           encArrLen  = cCnt + sepCnt;
    final char[]  encArr     = new char[encArrLen];

    for (int sepAdd = 0, cOff = 0, rOff = 0; rOff <= last; rOff += 3) {
      // Combine three bytes into 24 bits. 000000 00|0000 0000|0000 0000
      int block = 0, left = last - rOff, bEnd = left > 1 ? 2: left;
      // bEnd is the index of the last byte in this group (0, 1 or 2), so a short final group reads
      // no further than the array.
      for (int i = 0, n, r = 16; i <= bEnd; block += n << r, r -= 8, i++) {
        n = bArr[rOff + i];
        // Bytes are signed; adding 0x100 restores 0..255 before shifting.
        if (n < 0) {
          n += 0x100;
        }
      }

      //Extract 4 sets of 6 bits, each of which map into a Base64 character.
      encArr[cOff++] = CA[block >>> 18 & 0x3F];
      encArr[cOff++] = CA[block >>> 12 & 0x3F];
      encArr[cOff++] = left > 0? CA[block >>> 6 & 0x3F]: '=';
      encArr[cOff++] = left > 1? CA[block & 0x3F]: '=';

      // Add newline every 76 chars
      if (lineSep && encArrLen > cOff && (cOff - sepAdd) % 76 == 0) {
        encArr[cOff++] = '\n';
        sepAdd++;
      }
    }

    return new String(encArr);
  }

  /**
   * Converts a base 64 encoded <code>String</code> to a byte sequence.
   *
   * @param s the string to decode
   * @return the 8 bit clear text
   */
  public static final byte[] decode(final String s) {
    if (s == null || s.length() == 0) {
      return EMPTY_BYTE_ARRAY;
    }

    int pad = 0;
    for (int i = s.length() - 1; s.charAt(i) == '='; i--) {
      pad++;
    }

    int sepCnt = 0;
    for (int i = 0, iS = s.length() - pad; i < iS; i++) {
      if (IA[s.charAt(i)] < 0) sepCnt++;
    }

    // The length includes the pad characters, which are subtracted afterwards, e.g. "QUI=" gives
    // (4 * 6 >> 3) - 1 = 2 bytes.
    final int           len = (((s.length() - sepCnt) * 6) >> 3) - pad;
    final byte[]  b   = new byte[len];

    for (int i = 0, bIx = 0, iS = s.length() - pad; i < iS;) {
      // Accumulate 4 valid 6 bit Base64 characters into an int.
      int bits = 0;
      for (int j = 0, c; j < 4 && i < iS;  /* */)  {
        c = IA[s.charAt(i++)];
        if (c >= 0) {
          bits += c << (18 - (6 * j++));
        }
      }

      // Grab 3 8 bit chunks
      for (int j = 0, r = 16; j < 3 && bIx + j < len; j++, r -= 8) {
        b[bIx + j] = (byte) (bits >> r & 0xFF);
      }
      bIx += 3;
    }

    return b;
  }
}

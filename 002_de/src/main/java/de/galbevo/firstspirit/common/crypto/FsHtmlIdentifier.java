package de.galbevo.firstspirit.common.crypto;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;

import java.io.UnsupportedEncodingException;

/**
 * This class provides means to safely route file names through HTML where they double as identifiers.
 * Use the encode method to generate a safe file ID suitable as HTML attribute that can be passed around,
 * inserted into strings and used as map keys freely. When the file ID is returned to a backend method, decode
 * the identifier into a file name of your use.
 */
public class FsHtmlIdentifier {
  private static final String ENCODING = "UTF-8";

  /**
   * Returns a fixed marker instead of throwing when UTF-8 is unavailable, so callers always get a
   * string.
   */
  public static String encode(final String name) {
    try {
      // The name is taken as UTF-8 bytes, so any character survives the round trip through decode;
      // a null name throws before the try.
      return Base64.encode(name.getBytes(ENCODING), false);
    } catch (final UnsupportedEncodingException e) {
      Logging.logFatal("System does not support UTF-8!", e, FsHtmlIdentifier.class);
      return "X-Encoding failed-";
    }
  }

  /**
   * Inverse of encode: Base64 text back to UTF-8 bytes, then to the file name.
   */
  public static String decode(final String identifier) {
    try {
      return new String(Base64.decode(identifier), ENCODING);
    } catch (final UnsupportedEncodingException e) {
      Logging.logFatal("System does not support UTF-8!", e, FsHtmlIdentifier.class);
      return "X-Encoding failed-";
    }
  }
}

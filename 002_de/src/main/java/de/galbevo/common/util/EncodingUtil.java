package de.galbevo.common.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Character encoding names: between Java and MIME (IANA) spelling, defaults and the supported set.
 */
public final class EncodingUtil {

  private static final String DEFAULT_ENCODING = "UTF-8";

  private EncodingUtil() {
  }

  /** All encodings this Java runtime supports, by their MIME (IANA) names. */
  public static String[] getSupportedEncodings() {
    // The keys of availableCharsets are the canonical names, sorted.
    return Charset.availableCharsets().keySet().toArray(new String[0]);
  }

  /** The encoding of the platform. */
  public static String getSystemEncoding() {
    return Charset.defaultCharset().name();
  }

  /** The encoding new files of the given type (e.g. "html") get. */
  public static String getDefaultEncoding(final String type) {
    // The type is ignored; every type gets UTF-8.
    return DEFAULT_ENCODING;
  }

  /** The MIME (IANA) name of an encoding given in any spelling Java knows, e.g. "UTF8" gives "UTF-8". */
  public static String getMimeFormat(final String encoding) {
    final Charset charset = lookup(encoding);
    // Unknown or illegal names are returned unchanged.
    return charset != null ? charset.name() : encoding;
  }

  /** The name to use with Java readers and writers for an encoding given by its MIME name. */
  public static String getJavaFormat(final String encoding) {
    final Charset charset = lookup(encoding);
    // Java readers and writers accept canonical names, so this gives the same result as
    // getMimeFormat.
    return charset != null ? charset.name() : encoding;
  }

  private static Charset lookup(final String encoding) {
    if (encoding == null) {
      return null;
    }
    try {
      // The name is trimmed before lookup. An illegal name throws in isSupported and is reported
      // as null.
      return Charset.isSupported(encoding.trim()) ? Charset.forName(encoding.trim()) : null;
    } catch (IllegalCharsetNameException e) {
      return null;
    }
  }
}

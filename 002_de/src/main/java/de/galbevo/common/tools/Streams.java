package de.galbevo.common.tools;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Diese Klasse stellt statische Methoden zur Arbeit mit <code>java.io</code>-Objekten bereit.
 *
 */
public final class Streams
{
  @HideJavaDoc
  private Streams()
  {
  }

  /**
   * Liest eine <code>byte[]</code> aus einem <code>InputStream</code>
   *
   * @param in <code>InputStream</code>
   * @return <code>byte[]</code> des <code>InputStream</code>
   * @throws IOException bei Lese-Fehlern (z.B. fehlende Berechtigung)
   */
  public static byte[] toByteArray(final InputStream in)
      throws IOException
  {
    // The -1 and true arguments are passed unchanged to IoUtil; what they control is defined
    // there.
    return IoUtil.inputStreamToByteArray(in, -1, true);
  }

  /**
   * Liest den <code>InputStream</code> als String mit dem übergebenen Encoding ein. Die Methode
   * ist eine Stellvertreter für folgende Methoden, erspart jedoch bei mehrfacher Verwendung Code:
   * <pre>
   *   BufferedReader in = null;
   *
   *   try {
   *       in = new BufferedReader(new InputStreamReader(rawIn, encoding));
   *
   *       StringBuilder buffer = new StringBuilder();
   *       char[] read = new char[8 << 10];
   *       int count;
   *
   *       while ((count = in.read(read)) >= 0) {
   *           buffer.append(read, 0, count);
   *       }
   *
   *       return buffer.toString();
   *   }
   *   finally {
   *       close(in);
   *   }
   * </pre>
   *
   * @param in <code>InputStream</code>
   * @param encoding Encoding (z.B. <code>UTF-8</code>)
   * @return String des <code>InputStream</code> mit dem übergebenen Encoding
   * @throws IOException bei Lese-Fehlern (z.B. fehlende Berechtigung)
   * @see de.galbevo.common.io.IoUtil#streamToString(InputStream, String)
   */
  public static String toString(final InputStream in, final String encoding) throws IOException
  {
    // The trailing true is passed to IoUtil, which decides what it does with the stream.
    return IoUtil.streamToString( in, encoding, true );
  }

  /**
   * Liest den <code>InputStream</code> Base64 kodiert ein. Die Methode ist ein Stellvertreter
   * für {@link de.galbevo.common.crypto.Base64#encode}.
   *
   * @param bytes Byte-Inhalt des <code>InputStream</code>
   * @return String des <code>InputStream</code> im Base64-Encoding
   * @see de.galbevo.common.crypto.Base64#encode
   */
  public static String toBase64(final byte[] bytes)
  {
    // The false flag is handed to Base64.encode and selects that method's variant of the output.
    return Base64.encode(bytes, false);
  }

  /**
   * Kopiert alle Bytes aus dem Eingabe-Stream in den Ausgabe-Stream.
   *
   * @param in Eingabe-Stream
   * @param out Ausgabe-Stream.
   * @return Ergebnis von {@link IoUtil#copyStream}
   * @throws IOException im Falle eines Fehlers beim Schreiben oder Lesen
   */
  public static long write(final InputStream in, final OutputStream out)
    throws IOException
  {
    // Returns whatever IoUtil.copyStream reports. The true flag is its option and is passed
    // through unchanged.
    return IoUtil.copyStream(in, out, true);
  }

  /**
   * Schließt alle übergebenen <code>Closeable</code>s
   *
   * @param in <code>Closeable</code>-Array
   */
  public static void close( final Closeable... in )
  {
    // Every Closeable is passed in one call; IoUtil decides how null entries and failures while
    // closing are handled.
    IoUtil.safeClose( in );
  }
}

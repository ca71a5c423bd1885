/*
 * Static helpers that move text between streams and files in a named encoding and compute a file's
 * CRC32, closing streams through the inherited safeClose.
 */
package de.galbevo.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.CRC32;

public class FileUtilities extends IoUtil {

  /** Kopiert Daten vom Lesestream in den Schreibstream.
   * @param in Reader, der die Daten liest
   * @param out Writer, auf den die Daten geschrieben werden
   * @param closeStreams bestimmt, ob die Streams geschlossen werden sollen oder nicht
   * @return Die Anzahl der kopierten Zeichen
    */
  public static long copyStream(Reader in, Writer out, boolean closeStreams) throws IOException {
    try {
      char[] buf = null;
      int bufSize = 4096;
      // On OutOfMemoryError the buffer size is halved (4096, 2048, and so on down to 1), and the
      // error is rethrown only when even one char cannot be allocated.
      while(buf==null) {
        try {
          buf = new char[ bufSize ];
        } catch(OutOfMemoryError e) {
          if(bufSize==1) throw e;
          bufSize /= 2;
        }
      }
      int len;
      long size = 0;
      // Stops on -1 and also on a zero-length read.
      while((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
        size += len;
      }
      return size;
    } finally {
      if(closeStreams) {
        safeClose(out);
        safeClose(in);
      }
    }
  }


  public static String readFile(final File file, final String encoding) throws IOException {
    // Passing true closes the file stream even when decoding fails.
    return readStream(new FileInputStream(file), encoding, true);
  }


  public static String readStream(final InputStream in, final String encoding, final boolean closeStream)
      throws IOException {
    final InputStreamReader reader = new InputStreamReader(in, encoding);
    try {
      final StringBuilder sb = new StringBuilder();
      final char[] buffer = new char[64];
      int len;
      while ((len = reader.read(buffer)) != -1) {
        sb.append(buffer, 0, len);
      }
      return sb.toString();
    } finally {
      // Only the caller's stream is closed. The reader wrapping it is never closed, so with
      // closeStream false the stream stays open.
      if (closeStream) {
        safeClose(in);
      }

    }
  }

  public static void writeFile(final File file, final String encoding, final String string) throws IOException {
    final FileOutputStream fout = new FileOutputStream(file);
    try {
      // The whole string is encoded in memory before writing, and an existing file is overwritten.
      fout.write(string.getBytes(encoding));
    } finally {
      safeClose(fout);
    }
  }

  public static long file2crc(final File file) throws IOException {
    final InputStream in = new FileInputStream(file);
    final CRC32 crc = new CRC32();
    try {
      final byte[] buf = new byte[4096];
      int len;
      while((len = in.read(buf)) != -1) crc.update(buf, 0, len);
    } finally {
      safeClose(in);
    }
    return crc.getValue();
  }
}

package de.galbevo.firstspirit.common.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * An abstract UpdatePerformerFactory with utility methods.
 */
public abstract class AbstractUpdateFactory implements UpdatePerformerFactory {

  protected static final String ENCODING = "UTF-8";

  /**
   * Decoder and encoder are static and shared across all subclasses; CharsetDecoder keeps internal
   * state, so concurrent decode calls on it can interfere.
   */
  protected static final Charset _charset = Charset.forName(ENCODING);
  protected static final CharsetDecoder _decoder = _charset.newDecoder();
  protected static final CharsetEncoder _encoder = _charset.newEncoder();

  /**
   * Reads the version from the version file or gives back the current version, if it does not exist.
   *
   * @param targetFile   the target file's name, not including the versions file extension.
   * @param nowVersion   the current version to use.
   * @return the version of the file or nowVersion.
   * @throws IOException If the file exists but cannot be read.
   * @throws NumberFormatException If the file exists but contains an invalid number.
   */
  public int readVersion(final String targetFile, final int nowVersion) throws IOException, NumberFormatException {

    File rc;
    // The version lives in a sibling file named after the target plus ".version", for example
    // "web.xml.version".
    rc = new File(targetFile + ".version");
    if (!rc.exists()) {
      // A missing version file counts as already being at the current version.
      return nowVersion;
    }
    final FileInputStream f = new FileInputStream(rc);
    FileChannel ch = f.getChannel();
    // The int cast limits the mapped region to 2 GiB, far more than a version number needs.
    MappedByteBuffer mbb = ch.map(FileChannel.MapMode.READ_ONLY, 0L, (int)ch.size());
    String s = _decoder.decode(mbb).toString();
    ch.close();
    // The text must be a bare integer; surrounding whitespace or a newline makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt(s);
  }

  /**
   * Writes the version to a version file.
   *
   * @param targetFile the target file's name, not including the versions file extension.
   * @param version    the version to write to the version file.
   * @throws IOException If the file cannot be written.
   */
  public void writeVersion(final String targetFile, final int version) throws IOException {
    String outString = String.valueOf(version);
    // FileWriter uses the platform default charset, not ENCODING; for the ASCII digits written
    // here the bytes are the same.
    FileWriter fw = new FileWriter(targetFile + ".version");
    fw.write(outString);
    fw.close();
  }
  
  public String getFileEncoding() {
    return ENCODING;
  }
}

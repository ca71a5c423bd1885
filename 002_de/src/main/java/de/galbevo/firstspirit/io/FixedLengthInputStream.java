package de.galbevo.firstspirit.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an {@link java.io.InputStream} with a fixed length. This is useful when the
 * length of the underlying stream is unknown and might be obtained differently.
 *
 */
public class FixedLengthInputStream extends FilterInputStream {
  /**
   * This is the declared length. Reads are not limited to it.
   */
  private final long _length;

  /**
   * Creates a new FixedLengthInputStream with a custom content length.
   *
   * @param length Length of the content represented by the given input stream.
   * @param is Input stream.
   */
  public FixedLengthInputStream(final long length, final InputStream is) {
    super(is);
    _length = length;
  }

  /**
   * Creates a new instance that loads the contents from the given file.
   *
   * @param file file to read, must not be <code>null</code>
   * @return new instance, does not return <code>null</code>
   * @throws FileNotFoundException if the file cannot be read
   */
  public static FixedLengthInputStream create(final File file)
      throws FileNotFoundException {
    // The length is read before the stream opens, so a file changed afterwards can differ from it.
    return new FixedLengthInputStream(file.length(), new FileInputStream(file));
  }

  /**
   * Creates a new instance that wraps the byte array's content.
   *
   * @param data data, must not be <code>null</code>
   * @return new instance, does not return <code>null</code>
   */
  public static FixedLengthInputStream create(final byte[] data) {
    return new FixedLengthInputStream(data.length, new ByteArrayInputStream(data));
  }

  @Override
  public int available() throws IOException {
    // The value is clamped to the int range, so a 3 GB length reports Integer.MAX_VALUE. Bytes
    // already read are not subtracted.
    return (int) Math.min(getLength(), Integer.MAX_VALUE);
  }

  public long getLength() {
    return _length;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[length=" + _length + ']';
  }
}

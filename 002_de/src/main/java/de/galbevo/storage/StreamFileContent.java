package de.galbevo.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.ByteArrayBufferOutputStream;
import de.galbevo.common.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the content of a file via a {@link java.io.InputStream}.
 */
public class StreamFileContent implements FileContent {
  private static final Class<?> LOGGER = StreamFileContent.class;

  /**
   * Default buffer.
   */
  public static final int BUFFER_SIZE = 8192;

  private final File _file;
  private final long _length;
  private final InputStream _stream;

  /**
   * Creates a new instance.
   *
   * @param file   the file representing the content (required)
   * @param length the length of the content (required)
   * @param stream the content stream
   */
  public StreamFileContent(File file, long length, InputStream stream) throws IOException {
    _file = file;
    _length = length;
    // Content larger than BUFFER_SIZE is streamed through a buffer. Smaller content is read fully
    // into memory here, so the source stream is consumed during construction.
    if (length > BUFFER_SIZE) {
      // use big buffered stream
      _stream = new BufferedInputStream(stream, BUFFER_SIZE);
    } else {
      // read entire file into memory
      ByteArrayBufferOutputStream buffer = new ByteArrayBufferOutputStream((int) length);
      // A length that does not match is only logged as a warning. The bytes actually read are kept
      // and getLength() still reports the declared length.
      long len = IoUtil.copyStream(stream, buffer, true, (int) length);
      if (len != length) {
        Logging.logWarning("Size mismatch for file {type=" + file.getType().toDebugString() +
                ", id=" + file.getId() + ", revision=" + file.getRevisionId() + "}, " +
                length + " != " + len, LOGGER);
      }
      _stream = new ByteArrayInputStream(buffer.getBuffer(), buffer.getOffset(), buffer.getLength());
    }
  }

  @Override
  public File getFile() {
    return _file;
  }

  @Override
  public long getLength() {
    return _length;
  }

  @Override
  public InputStream getInputStream() {
    return _stream;
  }

  @Override
  public void close() {
    // Closing has no effect on in-memory content. For larger content it closes the wrapped source
    // stream.
    IoUtil.safeClose(_stream);
  }
}

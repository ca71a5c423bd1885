/*
 * Counts the bytes and the CRC32 of an import file's content as it is read, passing the expected
 * size to FixedLengthInputStream. When a read reports end of stream, check compares both figures
 * with the size and CRC stored in the ImportFileInfo. It logs any mismatch at info level through
 * the import context, and it does not throw.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * A class that is able to compute the CRC32 of a given
 * stream.
 * 
 *
 */
public class CrcInputStream extends FixedLengthInputStream {
  /**
   * This is a class rather than a logger, because the context's log methods take the class to log
   * for.
   */
  private static final Class<?> LOGGER = CrcInputStream.class;

  private final ImportContext _context;
  private final ImportElement _element;
  private final ImportFileInfo _info;

  private final CRC32 _crc;
  private long _size;

  CrcInputStream(ImportContext context, ImportElement element, ImportFileInfo info, InputStream in) {
    super(info.getSize(), in);
    _context = context;
    _element = element;
    _info = info;
    _crc = new CRC32();
    _size = 0;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    if (b == -1) {
      check();
    } else {
      _size++;
      _crc.update(b);
    }
    return b;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    if (n == -1) {
      check();
    } else if (n > 0) {
      _size += n;
      _crc.update(b, off, n);
    }
    return n;
  }

  private void check() {
    if (_size != _info.getSize()) {
      _context.logInfo("Size mismatch for import file '" + _info.getPath() + "' of element: " + _element.getPathString() + ", " + _size
          + " != " + _info.getSize(), LOGGER);
    }

    if (_crc.getValue() != _info.getCrc()) {
      // Both CRC values are written in base 16 in the message.
      _context.logInfo("CRC mismatch for import file '" + _info.getPath() + "' of element: " + _element.getPathString() + ", "
          + Long.toString(_crc.getValue(), 16) + " != " + Long.toString(_info.getCrc(), 16), LOGGER);
    }
  }
}

/*
 * Reads a tar archive by passing every stream call to a Commons Compress TarArchiveInputStream.
 * Callers call getNextEntry to move to an entry and then read that entry's bytes through the read
 * methods. Reads stop at the end of the current entry rather than running into the next one.
 */
package de.galbevo.common.io.tar;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarInputStreamImpl extends TarInputStream {

  private final TarArchiveInputStream _archive;

  public TarInputStreamImpl(InputStream stream) {
    _archive = new TarArchiveInputStream(stream);
  }

  @Override
  public TarEntry getNextEntry() throws IOException {
    // Returns null once no entries remain, so reading loops can stop on null; each entry found is
    // wrapped in a new TarEntryImpl.
    TarArchiveEntry entry = _archive.getNextTarEntry();
    return (entry != null) ? new TarEntryImpl(entry) : null;
  }

  @Override
  public int available() throws IOException {
    return _archive.available();
  }

  @Override
  public void close() throws IOException {
    _archive.close();
  }

  @Override
  public synchronized void mark(int readlimit) {
    _archive.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    return _archive.markSupported();
  }

  @Override
  public int read() throws IOException {
    return _archive.read();
  }

  @Override
  public int read(byte[] bytes) throws IOException {
    return _archive.read(bytes);
  }

  @Override
  public int read(byte[] bytes, int offset, int length) throws IOException {
    return _archive.read(bytes, offset, length);
  }

  @Override
  public synchronized void reset() throws IOException {
    _archive.reset();
  }

  @Override
  public long skip(long length) throws IOException {
    // Skips bytes within the current entry only, returning how many were actually skipped.
    return _archive.skip(length);
  }
}

/*
 * Writes a tar archive through a Commons Compress TarArchiveOutputStream. For each file, callers
 * call putNextEntry, write exactly the entry's declared size in bytes, and then call closeEntry;
 * close finishes the archive.
 */
package de.galbevo.common.io.tar;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarOutputStreamImpl extends TarOutputStream {
  private final TarArchiveOutputStream _archive;

  public TarOutputStreamImpl(OutputStream stream) {
    _archive = new TarArchiveOutputStream(stream);
    // GNU long-name mode stores names longer than the 100 characters a plain tar header allows.
    _archive.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
    // Star big-number mode allows numeric header fields beyond the octal limit, such as sizes
    // above MAXSIZE.
    _archive.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
  }

  @Override
  public void close() throws IOException {
    _archive.close();
  }

  @Override
  public void closeEntry() throws IOException {
    _archive.closeArchiveEntry();
  }
  
  @Override
  public void flush() throws IOException {
    _archive.flush();
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    _archive.write(bytes);
  }
  
  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {
    _archive.write(bytes, offset, length);
  }

  @Override
  public void write(int b) throws IOException {
    _archive.write(b);
  }

  @Override
  public void putNextEntry(TarEntry entry) throws IOException {
    // Only TarEntryImpl entries are accepted; any other TarEntry implementation causes a
    // ClassCastException.
    _archive.putArchiveEntry(((TarEntryImpl) entry).getArchiveEntry());
  }
}

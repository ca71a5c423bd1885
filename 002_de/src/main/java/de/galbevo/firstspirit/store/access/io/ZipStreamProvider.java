/*
 * Exposes one entry of an open zip archive as a readable source, opening a stream from the shared
 * ZipFile on each request and reporting the entry's uncompressed size.
 */
package de.galbevo.firstspirit.store.access.io;

import de.galbevo.common.io.InputStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipStreamProvider implements InputStreamProvider {

  private final ZipFile _zipFile;
  private final ZipEntry _zipEntry;

  public ZipStreamProvider(ZipFile zipFile, ZipEntry zipEntry) {
    _zipFile  = Objects.requireNonNull(zipFile, "ZipFile is null!");
    _zipEntry = Objects.requireNonNull(zipEntry, "ZipEntry is null!");
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Each call opens a new stream over the entry, so the caller closes it, and the ZipFile must
    // still be open.
    final InputStream inputStream = _zipFile.getInputStream(_zipEntry);
    if (inputStream == null) {
      throw new IllegalStateException("Zip stream is null for entry: " + _zipEntry);
    }
    return inputStream;
  }

  @Override
  public long getLength() {
    final long size = _zipEntry.getSize();
    // ZipEntry reports -1 when the uncompressed size is unknown; that becomes an exception rather
    // than a negative length.
    if (size < 0) {
      throw new IllegalStateException("Size unknown for zip entry: " + _zipEntry);
    }
    return size;
  }
}

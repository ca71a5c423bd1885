package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class takes an {@link java.io.InputStream} or {@link java.io.File} and reads from a
 * cache file which is stored in this object. An input stream is first copied into a temporary
 * cache file. The {@link #dispose()} method closes this stream and deletes the cache file.
 * <p>
 * The {@link #getCacheFile() cache file} can be used for further processing.
 *
 * @see FileUtilities#createTempFile(String)
 */
public class FileCachedInputStream extends InputStream implements Disposable {

  public static final Class<?> LOGGER = FileCachedInputStream.class;

  private final File _cacheFile;
  private final InputStream _in;

  /**
   * @param file the file to get the cached input stream for
   */
  public FileCachedInputStream(final File file) throws IOException {
    _cacheFile = file.getCanonicalFile();
    // The given file is also scheduled for deletion at JVM exit, so the caller must not rely on it
    // persisting.
    _cacheFile.deleteOnExit();
    try {
      // The original path is opened here, while the canonical path is the one later deleted.
      _in = new BufferedInputStream(new FileInputStream(file));
    }
    catch (FileNotFoundException e) {
      // as the file is already on disc, this should not occur
      throw new UploadRejectedException(e.getMessage(), e);
    }
  }

  /**
   * @param in the input stream to cache
   * @throws IOException if accessing files does not work
   */
  public FileCachedInputStream(final InputStream in) throws IOException {
    BufferedOutputStream out = null;

    try {
      // The input stream's hash code only serves to vary the temp file name.
      _cacheFile = FileUtilities.createTempFile(String.valueOf(in.hashCode()));
      _cacheFile.deleteOnExit();
      out = new BufferedOutputStream(new FileOutputStream(_cacheFile));
      // The input is copied fully before reading starts. The source stream is not closed here.
      IoUtil.copyStream(in, out);
      _in = new BufferedInputStream(new FileInputStream(_cacheFile.getCanonicalFile()));
    }
    finally {
      // The writer is always closed, even on failure. A temp file from a failed copy stays until
      // JVM exit.
      IoUtil.safeClose(out);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // Closes the reader if dispose was never called. The cache file is not deleted here.
      close();
    }
    finally {
      super.finalize();
    }
  }

  @Override
  public void close() throws IOException {
    IoUtil.safeClose(_in);
  }

  @Override
  public int read(final byte[] bytes, final int off, final int len) throws IOException {
    return _in.read(bytes, off, len);
  }

  @Override
  public int read(final byte[] bytes) throws IOException {
    return _in.read(bytes);
  }

  @Override
  public int read() throws IOException {
    return _in.read();
  }

  @Override
  public void dispose() throws IOException {
    // Closes the stream before deleting the file, so deletion works on systems that lock open
    // files.
    close();
    if (_cacheFile.exists()) {
      if (!_cacheFile.delete() && Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("Could not delete stream cache file=" + _cacheFile.getAbsolutePath(), LOGGER);
      }
    }
  }

  public File getCacheFile() {
    return _cacheFile;
  }

  @Override
  public synchronized void mark(final int readlimit) {
    _in.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    // Always true, because the buffered stream supports mark and reset.
    return true;
  }

  @Override
  public synchronized void reset() throws IOException {
    _in.reset();
  }

  @Override
  public int available() throws IOException {
    return _in.available();
  }

}

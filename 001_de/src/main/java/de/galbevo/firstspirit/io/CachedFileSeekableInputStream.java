package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.AbstractSeekableInputStream;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Set;

/**
 * This stream, a special random access stream, is useable for any kind of
 * stream and uses a temporary file to cache bytes of the wrapped stream.
 * This stream takes the ownership of the given stream, so the given stream
 * will be closed when this stream is disposed.
 *
 * <p>This stream returns EOF (-1), when a seek operation was successful, but the
 * position is out of bounds. A seek with a negative position throws an
 * {@link java.io.IOException}.</p>
 *
 */
public final class CachedFileSeekableInputStream extends AbstractSeekableInputStream implements Disposable {

  private static final Class<?> LOGGER = CachedFileSeekableInputStream.class;
  /**
   * One shutdown hook deletes the cache files of all streams not yet disposed.
   */
  private static CachedStreamCleanupThread _cleanupThread = null;

  private final InputStream _stream;
  private final File _cacheFile;
  private final RandomAccessFile _cache;

  private final static int _bufLen = 1024;
  private final byte[] _buf = new byte[_bufLen];

  private long _length = 0;
  private long _pointer = 0;
  private boolean _foundEOF = false;

  static {
    _cleanupThread = new CachedStreamCleanupThread();
    Runtime.getRuntime().addShutdownHook(_cleanupThread);
  }

  /**
   * Creates a seekable cache input stream from an existing input stream.
   *
   * @param stream stream to filter for seekability
   *
   * @throws IOException if the cache is not writable
   */
  public CachedFileSeekableInputStream(InputStream stream) throws IOException {
    super(stream);
    _stream = stream;

    // Every instance creates its own temporary file; it is deleted by dispose, the shutdown hook
    // or deleteOnExit.
    _cacheFile = FileUtilities.createTempFile("fs-rcache", true);
    _cacheFile.deleteOnExit();

    _cache = new RandomAccessFile(_cacheFile, "rw");
    if (_cleanupThread != null) {
      _cleanupThread.addFile(_cacheFile);
    }

    mark(0);
  }

  private long readUntil(long pos) throws IOException {
    // Returns the reachable end: pos when enough bytes are cached, otherwise the cached length
    // once EOF was seen.
    if (pos < _length) return pos;
    if (_foundEOF) return _length;

    long len = pos - _length;
    _cache.seek(_length);

    while (len > 0) {
      // Reads in chunks of at most 1024 bytes; e.g. pos 3000 with 1000 cached needs at least two
      // reads.
      int nbytes = _stream.read(_buf, 0, (int)Math.min(len, _bufLen));

      if (nbytes == -1) {
        _foundEOF = true;
        return _length;
      }

      // The cache only grows at its end, so cached bytes are never rewritten.
      _cache.setLength(_cache.length() + nbytes);
      _cache.write(_buf, 0, nbytes);
      len -= nbytes;
      _length += nbytes;
    }

    return pos;
  }
  
  public boolean canSeekBackwards() {
      return true;
  }

  public long getFilePointer() {
    return _pointer;
  }

  public void seek(long pos) throws IOException {
    if (pos < 0) {
      throw new IOException("CacheSeekableInputStream0");
    }
    // Seeking past the end is allowed; the next read then returns -1.
    _pointer = pos;
  }

  public int read() throws IOException {
    long next = _pointer + 1;
    long pos = readUntil(next);

    if (pos >= next) {
      _cache.seek(_pointer++);
      return _cache.read();
    }

    return -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    } else if (off < 0 || len < 0 || off + len > b.length) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    }

    long pos = readUntil(_pointer + len);
    // Shortened when EOF comes first, e.g. 10 requested at pointer 95 with 100 bytes total yields
    // 5.
    len = (int)Math.min(len, pos - _pointer);

    if (len > 0) {
      _cache.seek(_pointer);
      _cache.readFully(b, off, len);
      _pointer += len;
      return len;
    } else {
      return -1;
    }
  }

  public void close() throws IOException {
    // the wrapped stream and the cache are released by dispose()
  }

  public void dispose() throws IOException {
    _stream.close();

    _cache.close();

    if (_cacheFile.exists() && !_cacheFile.delete()) {
      Logging.logDebug("Could not delete stream cache file=" + _cacheFile.getAbsolutePath(), LOGGER);
    }
    if (_cleanupThread != null) {
      _cleanupThread.removeFile(_cacheFile);
    }
  }

  private static class CachedStreamCleanupThread extends Thread {
    private Set<File> _tempFiles;

    CachedStreamCleanupThread() {
      super();
      this.setName("FS-CachedStream-CleanupThread");
      this.setPriority(Thread.MIN_PRIORITY);
      // The set is created lazily on the first addFile.
      _tempFiles = null;
    }

    public void run() {
      // Runs only at JVM shutdown as a hook; files that cannot be deleted stay in the set.
      if (_tempFiles == null || _tempFiles.isEmpty()) {
        return;
      }
      for (final Iterator<File> iterator = _tempFiles.iterator(); iterator.hasNext();) {
        final File tempFile = iterator.next();
        try {
          if (tempFile.exists() && !tempFile.delete()) {
            Logging.logDebug("Could not delete random access stream cache tmp file=" + tempFile.getAbsolutePath(), CachedStreamCleanupThread.class);
            continue;
          }
          iterator.remove();
        } catch (final Exception e) {
          Logging.logDebug("Error while deleting random access stream cache tmp file=" + tempFile.getAbsolutePath(), e, CachedStreamCleanupThread.class);
        }
      }
    }

    void addFile(File file) {
      if (_tempFiles == null) {
        _tempFiles = new ConcurrentHashSet<File>();
      }
      _tempFiles.add(file);
    }

    void removeFile(File file) {
      // Assumes addFile was called before, otherwise the set is still null.
      _tempFiles.remove(file);
    }
  }
}

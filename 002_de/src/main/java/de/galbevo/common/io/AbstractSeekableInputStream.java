package de.galbevo.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over another one that allows moving the read position; mark and reset are done by seeking.
 */
public abstract class AbstractSeekableInputStream extends InputStream {

  private final InputStream _source;
  private long _markPosition;

  protected AbstractSeekableInputStream(final InputStream source) {
    _source = source;
  }

  /** Whether positions before the current one can be reached. */
  public abstract boolean canSeekBackwards();

  /** The current read position. */
  public abstract long getFilePointer();

  /** Moves the read position. */
  public abstract void seek(long pos) throws IOException;

  @Override
  public boolean markSupported() {
    return canSeekBackwards();
  }

  @Override
  public synchronized void mark(final int readLimit) {
    // readLimit is ignored: the mark is a position that stays valid as long as seeking back works.
    _markPosition = getFilePointer();
  }

  @Override
  public synchronized void reset() throws IOException {
    seek(_markPosition);
  }

  @Override
  public long skip(final long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    final long start = getFilePointer();
    long skipped = 0;
    // Reads byte by byte so the count stops at end of stream, then seeks to start plus the count;
    // skipping 100 with 40 left returns 40.
    while (skipped < n && read() != -1) {
      skipped++;
    }
    seek(start + skipped);
    return skipped;
  }

  @Override
  public void close() throws IOException {
    _source.close();
  }
}

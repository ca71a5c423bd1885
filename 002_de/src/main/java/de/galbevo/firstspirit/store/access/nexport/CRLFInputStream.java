/*
 * Filter stream that delivers the wrapped bytes with each CR directly followed by LF collapsed
 * into one LF, while a lone CR passes through unchanged. Both read methods share one byte of
 * lookahead, _nextByte, so a pair split across two reads is still found.
 */
package de.galbevo.firstspirit.store.access.nexport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream re-mapping CRLF sequences to LF only.
 */
public class CRLFInputStream extends FilterInputStream {
  /** CR char */
  public static final int CR = 0x0d;
  /** LF char */
  public static final int LF = 0x0a;

  // next byte immediately after what has been returned by read ops
  private volatile int _nextByte = -1;

  CRLFInputStream(final InputStream in) {
    super(in);
  }

  @Override
  public synchronized int read() throws IOException {
    int ch;
    if (_nextByte != -1) {
      ch = _nextByte;
      _nextByte = -1;
    } else {
      ch = super.read();
    }

    if (ch == -1) {
      return -1;
    }

    // For 'A\r\nB' the calls return A, then LF for the pair, then B. After a lone CR, the peeked
    // byte waits here for the next call.
    _nextByte = in.read();

    // map 0x0d/0x0a -> 0x0a
    if ((ch == CR) && (_nextByte == LF)) {
      ch = LF;
      _nextByte = -1;
    }

    return ch;
  }

  @Override
  public int read(final byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
    int count;
    if (_nextByte != -1) {
      b[off] = (byte) _nextByte;
      _nextByte = -1;
      // The pending byte fills b[off], so only len - 1 new bytes are requested. If the stream ends
      // here, the pending byte still counts.
      count = super.read(b, off + 1, len - 1);
      if (count == -1) {
        count = 0;
      }
      ++count;
    } else {
      count = super.read(b, off, len);
    }

    if (count > 0) {
      count = removeCRLF(b, off, count);

      // One more byte is peeked so that a chunk ending in CR still merges with an LF that arrives
      // next: 'x\r' followed by '\n' gives 'x\n'.
      _nextByte = in.read();
      // map 0x0d/0x0a -> 0x0a
      if ((b[off + count - 1] == CR) && (_nextByte == LF)) {
        b[off + count - 1] = LF;
        _nextByte = -1;
      }
    }
    return count;
  }

  @Override
  public boolean markSupported() {
    // mark/reset is not supported by this stream
    return false;
  }

  private static int removeCRLF(final byte[] b, final int off, final int len) {
    int countEnd = Math.min(off + len, b.length);
    int count = len;
    for (int i = off; i < countEnd; i++) {
      // mask CRLF => LF
      if (((i + 1) < countEnd) && (b[i] == CR) && (b[i + 1] == LF)) {
        // The tail is shifted left over the CR, so 'a\r\nb' with count 4 becomes 'a\nb' with count
        // 3.
        System.arraycopy(b, i + 1, b, i, countEnd - i - 1);

        // update counts
        --countEnd;
        --count;
      }
    }
    return count;
  }
}

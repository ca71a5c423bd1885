package de.galbevo.common.io;

import de.galbevo.common.ThreadFactoryProvider;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Capsules the access to a thread safe buffer. Can be used when having concurrent access to a shared buffer in a
 * producer / consumer pattern with different buffer sizes. Producers and Consumers should also have access to the
 * {@link de.galbevo.common.io.BufferedStream#close()} method of the buffered stream to signal the end/finish of either
 * data writes or reads.
 */
public class BufferedStream {

  /**
   * While over capacity, a blocked writer wakes at this interval to check for close and timeout.
   */
  static final long CHECK_CLOSE_FREQUENCY_IN_MILLIS = TimeUnit.SECONDS.toMillis(5);
  static final long BLOCKED_WRITE_TIMEOUT_IN_MILLIS = TimeUnit.SECONDS.toMillis(180);

  /**
   * The buffer is a queue of blocks. _index is the read position in the first block and _size is
   * the total of unread bytes.
   */
  private final LinkedList<byte[]> _buffer;
  private final int _maxSize;
  private final long _writeTimeout;

  private int _size;
  private InputStream _isAdapter;
  private OutputStreamAdapter _osAdapter;

  private int _index;
  private boolean _closed;
  private IOException _ioException;

  /**
   * Creates a buffered stream with unlimited buffer size and a buffered write timeout of 3 minutes (time the
   * stream waits for a 'reader' to empty and release the buffer).
   */
  public BufferedStream() {
    this(Integer.MAX_VALUE, BLOCKED_WRITE_TIMEOUT_IN_MILLIS);
  }

  /**
   * Creates a buffered stream with the given maximum buffer size and a buffered write timeout of 3 minutes (time the
   * stream waits for a 'reader' to empty and release the buffer).
   */
  public BufferedStream(int maxSize) {
    this(maxSize, BLOCKED_WRITE_TIMEOUT_IN_MILLIS);
  }

  /**
   * Creates a buffered stream with the given maximum buffer size and the given write timeout (time the stream waits for
   * a 'reader' to empty and release the buffer).
   */
  public BufferedStream(int maxSize, long writeTimeoutMillis) {
    _maxSize = maxSize;
    _buffer = new LinkedList<>();
    _writeTimeout = writeTimeoutMillis;
  }

  /**
   * @return the maximum size of the buffer. The default max size is {@link Integer#MAX_VALUE}.
   */
  public synchronized int getMaxSize() {
    return _maxSize;
  }

  /**
   * @return the current size of the buffer
   */
  public synchronized int getSize() {
    return _size;
  }

  synchronized boolean isClosed() {
    return _closed;
  }

  /**
   * Only the first failure is kept, and waiting readers and writers are woken so they see it.
   */
  public synchronized void fail(final IOException e) {
    if (_ioException == null) {
      this._ioException = e;
      notifyAll();
    }
  }

  /**
   * same as {@code read(data, 0, data.length)}
   *
   * @see java.io.InputStream#read(byte[])
   */
  public int read(byte[] data) throws IOException {
    return read(data, 0, data.length);
  }

  /**
   * Reads up to <code>len</code> bytes of data from the input stream into an array of bytes. An attempt is made to read
   * as many as <code>len</code> bytes, but a smaller number may be read. The number of bytes actually read is returned
   * as an integer.
   * <p>
   * This method blocks until input data is available, end of file is detected, or an exception is thrown.
   * <p>
   * If <code>len</code> is zero, then no bytes are read and <code>0</code> is returned; otherwise, there is
   * an attempt to read at least one byte. If no byte is available because the stream is at end of file, the value
   * <code>-1</code> is returned; otherwise, at least one byte is read and stored into <code>b</code>.
   * <p>
   * The first byte read is stored into element <code>b[off]</code>, the next one into <code>b[off+1]</code>, and so on.
   * The number of bytes read is, at most, equal to <code>len</code>.
   * <p>
   * If the buffer has failed with an <code>IOException</code>, that exception is thrown.
   *
   * @param b the buffer into which the data is read.
   * @param off the start offset in array <code>b</code> at which the data is written.
   * @param len the maximum number of bytes to read.
   * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the end
   *         of the stream has been reached.
   * @throws java.io.IOException if the buffer has failed or waiting for data was interrupted.
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    // After close, len is reduced to the remaining bytes so the loop can finish. Without this it
    // would wait for data that will never arrive.
    checkIO();

    // A stored failure is raised before end of stream is reported.
    if (_size == 0 && _closed) {
      return -1;
    }

    int read = 0;
    while (len > 0) {
      if (_closed && len > _size) {
        len = _size;
      }
      // The wait ends on data, close or failure. An interrupt restores the flag and raises
      // InterruptedIOException.
      while (_size == 0 && !_closed && _ioException == null) {
        try {
          this.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("not enough data available, waiting interrupted!");
        }
      }
      checkIO();
      if (_size > 0) {
        byte[] block = _buffer.getFirst();
        int available = block.length - _index;
        // A partial block advances _index. A fully consumed block is removed and _index is reset
        // to 0.
        if (available > len) {
          System.arraycopy(block, _index, b, off, len);
          _index += len;
          _size -= len;
          off += len;
          read += len;
          len = 0;
        } else {
          System.arraycopy(block, _index, b, off, available);
          len -= available;
          _size -= available;
          off += available;
          read += available;
          _index = 0;
          _buffer.removeFirst();
        }
        // Wake writers blocked in _unsafeWrite now that the size has dropped.
        this.notifyAll();
      } else {
        // This branch only runs after close, when len is already 0. If nothing was read, it yields
        // -1.
        read = read == 0 ? -1 : read;
      }
    }
    return read;
  }

  private void checkIO() throws IOException {
    if (_ioException != null) {
      throw _ioException;
    }
  }

  /**
   * same as {@code write(data, 0, data.length)}
   *
   * @see java.io.OutputStream#write(byte[])
   */
  public synchronized void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this buffer. The
   * data will only be stored in a copy of the given byte array.
   * <p>
   * This method will block execution of the writing thread if the buffer exceeds the maximum buffers size until a
   * 'reader' consumes buffered data and frees enough space.
   *
   * @param data the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   * @throws IOException if this stream is already closed for writing or writing was interrupted.
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  public synchronized void write(byte[] data, int off, int len) throws IOException {
    // An empty write is accepted even when len is zero, but only while the stream is open.
    checkIO();
    if (_closed) {
      throw new IOException("buffer is already closed for writing!");
    }
    if (len > 0) {
      // The data is copied, so the caller may reuse its array afterwards.
      _unsafeWrite(copy(data, off, len));
    }
  }

  /**
   * Writes the given buffer to this buffer. The data will not be copied and will most probably be directly stored
   * within the buffer. This method used with logic that uses finite reference of the same instance of data.
   * <p>
   * This method will block execution of the writing thread if the buffer exceeds the maximum buffers size until a
   * 'reader' consumes buffered data and frees enough space.
   *
   * @param data the data to write.
   * @throws IOException if this stream is already closed for writing or writing was interrupted.
   * @see BufferedStream#write(byte[])
   */
  public synchronized void unsafeWrite(byte[] data) throws IOException {
    // The array is queued without copying. The caller must not modify it after this call.
    checkIO();
    if (_closed) {
      throw new IOException("buffer is already closed for writing!");
    }
    _unsafeWrite(data);
  }

  /**
   * The block is queued before the size is checked. A single write can push _size past _maxSize,
   * and the writer then waits until readers bring it back under the limit.
   */
  void _unsafeWrite(byte[] data) throws IOException {
    _buffer.add(data);
    _size += data.length;
    this.notifyAll();
    // A timeout of zero or less means waiting with no deadline.
    if (_size > _maxSize) {
      long timeout;
      if (_writeTimeout > 0) {
        timeout = System.currentTimeMillis() + _writeTimeout;
      } else {
        timeout = 0;
      }
      do {
        try {
          this.wait(CHECK_CLOSE_FREQUENCY_IN_MILLIS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // Interrupts and timeouts are stored as the stream failure, so readers fail as well. A
          // close is only thrown to this writer.
          _ioException = new InterruptedIOException("max size exceeded, waiting interrupted!");
          throw _ioException;
        }
        if (_closed) {
          throw new IOException("buffer is closed for writing!");
        } else if (timeout > 0 && System.currentTimeMillis()  > timeout) {
          _ioException = new IOException("timeout occured");
          throw _ioException;
        }
      } while (_size > _maxSize);
    }
  }

  /**
   * For example, data of 10 bytes with off=2 and len=3 copies bytes 2..4 into a new 3-byte array.
   */
  private byte[] copy(byte[] data, int off, int len) {
    byte[] result = new byte[len];
    System.arraycopy(data, off, result, 0, len);
    return result;
  }

  /**
   * Closes the buffer for writing. This allows this buffers reading stream to detect the end of the buffer.
   */
  synchronized void close() {
    _closed = true;
    this.notifyAll();
  }

  /**
   * Adapters are created lazily and shared, so every caller gets the same instance.
   */
  public synchronized InputStream getInputStream() {
    if (_isAdapter == null) {
      _isAdapter = new InputStreamAdapter();
    }
    return _isAdapter;
  }

  public synchronized OutputStreamAdapter getOutputStream() {
    if (_osAdapter == null) {
      _osAdapter = new OutputStreamAdapter();
    }
    return _osAdapter;
  }

  /**
   * The transfer runs on a daemon thread that reads this buffer. Its IOException becomes the
   * stream failure.
   */
  public synchronized OutputStream getOutputStream(final Transfer transfer) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          transfer.transfer(getInputStream());
        } catch (IOException e) {
          fail(e);
        }
      }
    };
    final Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(runnable);
    thread.setName("BufferedStream." + transfer);
    thread.setDaemon(true);
    thread.start();

    return new FilterOutputStream(getOutputStream()){
      @Override
      public void close() throws IOException {
        // Closing the wrapper ends writing and waits for the transfer thread. Any failure that
        // thread recorded is then thrown to the writer.
        super.close();
        try {
          thread.join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          fail(new InterruptedIOException());
        }
        checkIO();
      }
    };
  }

  public class InputStreamAdapter extends InputStream {

    private static final long SLEEP = 100;

    public InputStreamAdapter() {
    }

    /**
     * The loop retries while read returns 0. After close the buffer returns -1, which is passed
     * on as end of stream.
     */
    @Override
    public int read() throws IOException {
      byte[] buf = new byte[1];
      int read;
      while ((read = read(buf)) == 0) {
        try {
          Thread.sleep(SLEEP);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("polling interrupted!");
        }
      }
      // The byte is masked so values 128..255 are not returned as negative numbers.
      return read > 0 ? buf[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
      return BufferedStream.this.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return BufferedStream.this.read(b, off, len);
    }
  }

  public class OutputStreamAdapter extends OutputStream {

    public OutputStreamAdapter() {
    }

    @Override
    public void write(int b) throws IOException {
      byte[] buf = new byte[1];
      buf[0] = (byte) b;
      write(buf);
    }

    @Override
    public void write(byte[] b) throws IOException {
      BufferedStream.this.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      BufferedStream.this.write(b, off, len);
    }

    public void unsafeWrite(byte[] b) throws IOException {
      BufferedStream.this.unsafeWrite(b);
    }

    @Override
    public void close() throws IOException {
      BufferedStream.this.close();
    }
  }

  public interface Transfer {
    void transfer(InputStream stream) throws IOException;
  }
}

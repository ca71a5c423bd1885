package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.server.io.ServerStreamManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream registered at the remote stream manager, one remote read per call.
 */
public class RemoteInputStream extends InputStream {

  private final ServerStreamManager _streamManager;
  private final int _handle;
  private boolean _eof;
  private boolean _closed;

  public RemoteInputStream(final ServerStreamManager streamManager, final int handle) {
    _streamManager = streamManager;
    _handle = handle;
  }

  @Override
  public int read() throws IOException {
    final byte[] b = new byte[1];
    // The mask keeps the byte in 0..255, so a byte 0xFF is not read as -1, the end of stream.
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
  }

  @Override
  public int read(final byte[] b, final int off, final int len) throws IOException {
    if (_closed) {
      throw new IOException("stream closed");
    }
    // Checked before closed-stream and end-of-stream state is consulted further, so a zero-length
    // read always returns 0 on an open stream.
    if (len == 0) {
      return 0;
    }
    if (_eof) {
      return -1;
    }
    // A null from the manager marks the end; it is remembered so later reads never go remote
    // again.
    final byte[] data = _streamManager.read(_handle, len);
    if (data == null) {
      _eof = true;
      return -1;
    }
    // Relies on the manager returning at most len bytes.
    System.arraycopy(data, 0, b, off, data.length);
    return data.length;
  }

  @Override
  public void close() throws IOException {
    if (!_closed) {
      _closed = true;
      _streamManager.close(_handle);
    }
  }
}

package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.server.io.ServerStreamManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes into a stream created at the remote stream manager. {@link #close()} finishes the remote
 * stream, {@link #abort()} marks it as incomplete.
 */
public class RemoteOutputStream extends OutputStream {

  private final ServerStreamManager _streamManager;
  private final int _handle;
  private boolean _closed;

  public RemoteOutputStream(final ServerStreamManager streamManager, final int handle) {
    _streamManager = streamManager;
    _handle = handle;
  }

  @Override
  public void write(final int b) throws IOException {
    // Only the low 8 bits of b are written.
    write(new byte[]{(byte) b}, 0, 1);
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    if (_closed) {
      throw new IOException("stream closed");
    }
    // Empty writes never reach the remote side.
    if (len > 0) {
      // the remote side keeps the array, so it gets a copy of its own
      _streamManager.unsafeWrite(_handle, Arrays.copyOfRange(b, off, off + len));
    }
  }

  /**
   * Abort and close share one flag: whichever comes first decides, and the other call does nothing
   * afterwards.
   */
  public void abort() throws IOException {
    if (!_closed) {
      _closed = true;
      _streamManager.abort(_handle);
    }
  }

  @Override
  public void close() throws IOException {
    if (!_closed) {
      _closed = true;
      _streamManager.finish(_handle);
    }
  }
}

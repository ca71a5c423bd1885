package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.nio.ChannelIO;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Response writer to handle the writing data blocks for a client request.
 */
public class ResponseWriter {

  /**
   * A zero-length buffer lets write flush data left in the channel without adding new data.
   */
  private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

  private final ClientRequestHandler _handler;
  private final ChannelIO _channelIO;
  private final Queue<ByteBuffer> _writeQueue;
  private ByteBuffer _writeBuffer;
  /**
   * Not volatile; set by closeAfterWrite and read in write.
   */
  private boolean _closeAfterWrite;

  ResponseWriter(final ClientRequestHandler handler, final ChannelIO channelIO) {
    _handler = handler;
    _channelIO = channelIO;
    _writeQueue = new ConcurrentLinkedQueue<>();
    _closeAfterWrite = false;
  }

  void addBuffer(final ByteBuffer buffer) {
    _writeQueue.add(buffer);
  }

  /**
   * Write the current or next queued data block to the channel.
   *
   * @throws IOException if writing to the channel fails.
   */
  public void write() throws IOException {

    if (_writeBuffer == null) {
      // A partly written buffer is kept and continued on the next call before the queue is polled
      // again.
      _writeBuffer = _writeQueue.poll();
    }

    if (_writeBuffer != null) {
      final int written = _channelIO.write(_writeBuffer);
      // -1 means the channel is closed, so the handler closes too.
      if (written == -1) {
        _handler.close();

      } else if (!_writeBuffer.hasRemaining()) {
        // Closes only after the whole block and any data left in the channel are sent, and only
        // while the key is still valid.
        if (_closeAfterWrite && _handler.isKeyValid() && !_channelIO.hasRemainingWrite()) {
          _handler.close();
        }
        _writeBuffer = null;
      }

    } else if (_channelIO.hasRemainingWrite()) {
      // no block pending: flush data remaining in the channel
      final int written = _channelIO.write(EMPTY_BUFFER);
      if (written == -1) {
        _handler.close();
      }
    }
  }

  /**
   * @return true if there is data to write and the channel is writable.
   */
  boolean hasWriteInterest() {
    // Without a writable channel no write interest is reported, even if data waits.
    return _channelIO.isWritable() && (hasRemainingWrite() || _channelIO.hasRemainingWrite() || !_writeQueue.isEmpty());
  }

  /**
   * Mark this ResponseWriter to close the channel after the next write.
   */
  void closeAfterWrite() {
    _closeAfterWrite = true;
  }

  /**
   * @return true if there is data left to write from the current block.
   */
  private boolean hasRemainingWrite() {
    return (_writeBuffer != null) && _writeBuffer.hasRemaining();
  }
}

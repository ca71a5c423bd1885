/*
 * Reads a framed binary protocol from one non-blocking client socket channel and sends each
 * complete call to a message handler. read() fills a buffer sized to the next expected piece, and
 * only a full buffer reaches service(). service() parses that piece according to _mode, which
 * moves from a 5-byte protocol header (optionally through tunnel info) to a 6-byte call header and
 * then to call data of the announced length, before returning to the call header. Handlers run
 * inline, in a pooled worker, or complete an open push call. Replies are serialized into a
 * ResponseWriter, and the server is asked to select the channel for writing so write() can drain
 * them.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.firstspirit.io.ConnectionInfo;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.nio.ChannelIO;
import de.galbevo.firstspirit.nio.DirectChannelIO;
import de.galbevo.firstspirit.nio.IOContext;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.io.handler.CallResult;
import de.galbevo.firstspirit.server.io.handler.MessageHandler;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

/**
 * An instance of this class reads the request from a FirstSpirit client connection,
 * loads the corresponding {@link MessageHandler} and finally invokes the
 * {@link MessageWorker}.
 */
@SuppressWarnings("ClassWithTooManyFields")
public final class ClientRequestHandler implements IOContext {
  /**
   * Serves both as the logging category and as the simple class name shown by toString().
   */
  private static final Class<?> LOGGER = ClientRequestHandler.class;

  /**
   * States of the read state machine in service(); each one decides how a filled _readBuffer is
   * parsed and how large the next buffer is.
   */
  private static final int PROTOCOL_HEADER = 0;
  private static final int CALL_HEADER = 1;
  private static final int CALL_DATA = 2;
  private static final int TUNNEL_INFO = 3;

  private final NIOSocketServer _socketServer;
  private final Socket _socket;
  private final SocketChannel _channel;
  private final SelectionKey _readKey;
  private final UUID _id;
  private final PushRequestHandler _pushRequestHandler;
  private final AsyncGatheringWriter _asyncWriter;
  /**
   * Created lazily by setWriteInterest(), separately from _readKey; stays null until the first
   * write interest is requested.
   */
  private SelectionKey _writeKey;
  private ChannelIO _channelIO;
  private ResponseWriter _responseWriter;
  private byte _compressionType;
  private int _mode;
  private ConnectionChannels _connectionChannels;

  private byte _messageType;
  private byte _messagePropertyByte;
  /**
   * Always sized exactly to the next expected frame piece, so read() can treat a buffer with no
   * remaining space as one complete piece.
   */
  private ByteBuffer _readBuffer;
  private boolean _certAuthorized;
  private String _authChallenge;
  private String _messageDebugInfo;
  private long _lastUsed;
  /**
   * Volatile so that isOpen() called on another thread sees a close() made on a different thread.
   */
  private volatile boolean _closed;
  private CallerInfo _callerInfo;

  private boolean _tunneledConnection;
  /**
   * Holds bytes 2 and 3 of a tunnel header until the tunnel info is decoded; it is then cleared.
   */
  private byte[] _tunnelInfoNonce;
  private String _tunnelInfo;

  /**
   * Create a new ClientRequestHandler
   *
   * @param socketServer The parent NIOSocketServer
   * @param readKey      The SelectionKey in read state
   * @param channel      SocketChannel
   * @param id           The connection id
   */
  ClientRequestHandler(final NIOSocketServer socketServer, final SelectionKey readKey, final SocketChannel channel, final UUID id) {
    _socketServer = socketServer;
    _socket = channel.socket();
    _channel = channel;
    _readKey = readKey;
    _connectionChannels = new ConnectionChannels();
    _id = id;
    _pushRequestHandler = new PushRequestHandler(this);
    _asyncWriter = new AsyncGatheringWriter(this);
    _certAuthorized = false;
    _authChallenge = null;
    _tunneledConnection = false;
    _tunnelInfoNonce = null;
    _tunnelInfo = null;
    _closed = false;
    _mode = PROTOCOL_HEADER;
    // Five bytes: two prefix bytes, then version, encryption and compression for a direct header,
    // or two nonce bytes and a length for a tunnel header.
    _readBuffer = ByteBuffer.allocate(5);
    // Used only until the protocol header names an encryption, at which point service() replaces
    // it.
    _channelIO = new DirectChannelIO(this);

    // Sets _lastUsed from creation on, so a connection that never sends anything still has a
    // usable idle timestamp.
    touch();

    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("Open " + ClientRequestHandler.this, LOGGER);
    }
  }

  SelectionKey setWriteInterest(final Selector selector) throws ClosedChannelException {
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("Set write interest " + ClientRequestHandler.this, LOGGER);
    }
    // Registers a new write key on the first call or after the old key was cancelled, attaching
    // this handler so the selector can route the event back. Otherwise OP_WRITE is re-enabled only
    // when the interest set was cleared to 0.
    if (_writeKey == null || !_writeKey.isValid()) {
      _writeKey = _channel.register(selector, SelectionKey.OP_WRITE, this);
    } else {
      if (_writeKey.interestOps() == 0) {
        _writeKey.interestOps(SelectionKey.OP_WRITE);
      }
    }
    return _writeKey;
  }


  public UUID getConnectionId() {
    return _id;
  }


  /**
   * Call on the new handler with the old one: adopts its connection channels, repoints them at
   * this handler, and resends the old handler's still-open async push calls over this connection.
   */
  public void reconnect(final ClientRequestHandler client) {
    _connectionChannels = client.getConnectionChannels();
    _connectionChannels.updateRequestHandler(this);
    _pushRequestHandler.writeAsyncCalls(client.getPushRequestHandler().getOpenAsyncCalls());
  }


  /**
   * Get the parent NIOSocketServer
   *
   * @return -
   */
  public NIOSocketServer getSocketServer() {
    return _socketServer;
  }


  /**
   * Select the SocketChannel of the client connection for reading.
   */
  public void selectRead() {
    _socketServer.selectRead(_readKey);
  }


  /**
   * Select the SocketChannel of the client connection for writing.
   */
  public void selectWrite() {
    _socketServer.selectWrite(ClientRequestHandler.this);
  }


  /**
   * Get the SocketChannel of the client connection
   *
   * @return -
   */
  public SocketChannel getSocketChannel() {
    return _channel;
  }


  /**
   * Get the underlying context ClassLoader
   *
   * @return -
   */
  public ClassLoader getClassLoader() {
    return _socketServer.getClassLoader();
  }


  /**
   * Run the given worker in a thread from the parent NIOSocketServer.
   *
   * @param worker The Runnable that should be executed in the thread
   * @param name A name for the thread
   * @param priority A priority for the thread
   */
  public void execute(final Runnable worker, final String name, final byte priority) {
    // Runs the worker with a null user, unlike MessageWorker dispatch in service(), which passes
    // the channel's user.
    _socketServer.execute(null, worker, name, priority);
  }

  public String getHost() {
    // String.valueOf makes a null host come out as the text "null" rather than a null reference.
    return String.valueOf(_socketServer.getHost());
  }

  public int getPort() {
    return _socketServer.getPort();
  }

  CallerInfo getCallerInfo() {
    return _callerInfo;
  }

  public void setCallerInfo(final CallerInfo fingerprint) {
    this._callerInfo = fingerprint;
  }


  public Socket getSocket() {
    return _socket;
  }


  /**
   * Set if the client is authenticated by
   * caller credentials.
   */
  public void setCertAuthorized(final boolean certAuthorized) {
    _certAuthorized = certAuthorized;
  }


  /**
   * Generate and register client authentication challenge
   */
  public Object generateAuthChallenge() {
    // The first request stores and returns a challenge from the server. A second request marks the
    // connection to close after writing and returns, rather than throws, an IllegalStateException
    // as the call result.
    if (_authChallenge == null) {
      _authChallenge = _socketServer.getAuthChallenge();
      return _authChallenge;
    }
    closeAfterWrite("duplicate auth request");
    return new IllegalStateException("Auth challenge already requested");
  }

  public boolean hasAuthChallenge() {
    return _authChallenge != null;
  }


  public String getAuthChallenge() {
    return _authChallenge;
  }

  public boolean isAuthorized(final FSMessageIds messageIds) {
    return _connectionChannels.isAuthorized(messageIds.channel());
  }

  public boolean isServerAdmin(final FSMessageIds messageIds) {
    // Admin status is decided per channel, from the user authorized on the channel named in the
    // message ids.
    return isServerAdmin(_connectionChannels.getUser(messageIds.channel()));
  }

  public String getUserName(final FSMessageIds messageIds) {
    final UserDTO user = getUser(messageIds.channel());
    if (user != null) {
      return user.getLoginName();
    }
    return "<unknown>";
  }

  public UserDTO getUser(final long channel) {
    return _connectionChannels.getUser(channel);
  }

  public void setSessionId(final FSMessageIds messageIds, final long sessionId) {
    // Authorizes the message's channel with the given session; the SessionManager is looked up
    // through the socket server.
    _connectionChannels.authorize(messageIds.channel(), sessionId, getManager(SessionManager.class), _socket);
  }


  /**
   * Get the authorized channels of the client connection.
   */
  public ConnectionChannels getConnectionChannels() {
    return _connectionChannels;
  }


  public boolean isDirectConnection() {
    return !_tunneledConnection;
  }


  /**
   * Get the connection information of the given channel.
   *
   * @param channel -
   */
  public ConnectionInfo getConnectionInfo(final long channel) {
    return _connectionChannels.getConnectionInfo(channel);
  }


  public long getLastUsed() {
    return _lastUsed;
  }


  public void touch() {
    _lastUsed = System.currentTimeMillis();
  }


  /**
   * Check, if there no pending push messages
   *
   * @return True, if there are no open push messages
   */
  public boolean isIdle() {
    // Only outstanding push messages count; pending response buffers do not make the connection
    // non-idle.
    return getOpenPushMessageCount() == 0;
  }


  /**
   * Returns the number of open push messages.
   */
  public int getOpenPushMessageCount() {
    return getPushRequestHandler().getOpenCount();
  }

  String getOpenPushMessageInfos() {
    // Produces one line per open push channel, each showing that channel's push handler as text.
    return getPushRequestHandler()
            .getOpenChannelIds()
            .mapToObj(channel -> String.valueOf(getConnectionChannels().getPushHandler(channel)))
            .collect(Collectors.joining("\n"));
  }


  /**
   * Read the request from the client SocketChannel
   *
   * @throws IOException On IO errors
   */
  void read() throws IOException {
    touch();
    assert _readBuffer != null;
    assert _channelIO != null;
    // Reads only as many bytes as still fit into the buffer; a partial read leaves space remaining
    // and parsing waits for a later read() call.
    final int length = _channelIO.read(_readBuffer);
    // A length of -1 means the peer closed its end of the stream.
    if (length == -1 || !_channelIO.isConnected()) {
      close();
    }
    // Triggers parsing only when the buffer is exactly full. For example, a 6-byte call header
    // arriving as 4 bytes and then 2 bytes reaches service() only on the second read.
    if (!_readBuffer.hasRemaining()) {
      service();
    }
  }


  static boolean isServerAdmin(final UserDTO user) {
    // A null user is never an admin; either the server-admin flag or the super-admin flag is
    // enough.
    return user != null && (user.isServerAdmin() || user.isSuperAdmin());
  }


  /**
   * Write back response to the client
   *
   * @throws IOException On IO errors
   */
  void write() throws IOException {
    touch();
    assert _responseWriter != null;
    // Drains queued response buffers and then expires timed-out async push calls, so push timeouts
    // are checked on each write event.
    _responseWriter.write();
    _pushRequestHandler.timeoutAsyncCalls();
  }


  boolean hasWriteInterest() {
    // False until the protocol header has been parsed, because _responseWriter is created only
    // then.
    return _responseWriter != null && _responseWriter.hasWriteInterest();
  }


  boolean isKeyValid() {
    // A write key that has not been created yet counts as valid; only the read key is always
    // required.
    return _readKey.isValid() && (_writeKey == null || _writeKey.isValid());
  }


  /**
   * Get the handler of open pushcalls
   *
   * @return -
   */
  @SuppressWarnings("TypeMayBeWeakened")
  private PushRequestHandler getPushRequestHandler() {
    return _pushRequestHandler;
  }


  /**
   * Process the completely read part of the request and, once the call data
   * is complete, invoke the message handler.
   */
  @SuppressWarnings(
      {"MagicNumber",
        "TypeMayBeWeakened",
        "OverlyComplexMethod",
        "OverlyLongMethod"})
  private void service() {
    switch (_mode) {
      case PROTOCOL_HEADER:
        // Only the first two bytes identify the header kind. If neither the tunnel prefix nor the
        // protocol magic matches, rewind() lets IOUtil.toString show the whole header in the
        // error.
        final boolean tunnel = _readBuffer.get(0) == FSProtocol.TUNNEL_PREFIX[0] && _readBuffer.get(1) == FSProtocol.TUNNEL_PREFIX[1];
        final boolean magicBytes = _readBuffer.get(0) == FSProtocol.MAGIC_BYTES[0] && _readBuffer.get(1) == FSProtocol.MAGIC_BYTES[1];
        if (!tunnel && !magicBytes) {
          _readBuffer.rewind();
          throw new IllegalArgumentException("Wrong magic bytes (" + IOUtil.toString(_readBuffer) + ')');
        }
        if (magicBytes) {
          // Absolute get(index) reads leave the buffer position untouched, so no flip is needed in
          // this state.
          final byte version = _readBuffer.get(2);
          if (version != FSProtocol.VERSION) {
            _readBuffer.rewind();
            throw new IllegalArgumentException("Wrong protocol version (" + IOUtil.toString(_readBuffer) + ')');
          }
          final byte encryption = _readBuffer.get(3);
          // The encryption byte selects the ChannelIO, and every later read and response write
          // goes through it.
          _channelIO = IOUtil.getChannelIO(this, encryption, true);
          // Used as the default compression for responses whose handler returns no compression of
          // its own.
          _compressionType = _readBuffer.get(4);
          _mode = CALL_HEADER;
          _readBuffer = ByteBuffer.allocate(6);
          assert _channelIO != null;
          // The ResponseWriter exists only from this point on, so earlier response writes would
          // fail the assertion in writeResult(ByteBuffer).
          _responseWriter = new ResponseWriter(this, _channelIO);
        } else {
          _tunneledConnection = true;
          _tunnelInfoNonce = new byte[2];
          _tunnelInfoNonce[0] = _readBuffer.get(2);
          _tunnelInfoNonce[1] = _readBuffer.get(3);
          // Masking with 0xff reads the length as unsigned, from 0 to 255; for example, the byte
          // -1 gives a 255-byte tunnel info buffer.
          final int length = _readBuffer.get(4) & 0xff;
          _mode = TUNNEL_INFO;
          _readBuffer = ByteBuffer.allocate(length);
        }
        // Requests write selection if responses are already queued, for example after reconnect()
        // resent open calls.
        if (hasWriteInterest()) {
          selectWrite();
        }
        break;
      case CALL_HEADER:
        // The buffer was filled by reads, so it is flipped before the relative get() calls consume
        // it from the start.
        _readBuffer.flip();
        _messageType = _readBuffer.get();
        _messagePropertyByte = _readBuffer.get();
        // Type byte plus property byte plus a 4-byte length make up the 6-byte call header.
        final int length = IOUtil.readInt(_readBuffer);
        _mode = CALL_DATA;
        // For example, a length of 120 gives a 120-byte buffer holding the message ids and the
        // payload.
        _readBuffer = ByteBuffer.allocate(length);
        break;
      case CALL_DATA:
        _readBuffer.flip();
        // Priority and compression are both taken from the single message property byte.
        final FSMessageHeader messageHeader = new FSMessageHeader(IOUtil.getPriority(_messagePropertyByte),
                _messageType,
                IOUtil.getCompression(_messagePropertyByte));
        final FSMessageIds messageIds = new FSMessageIds(_readBuffer);
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("Message received " + messageIds + ' ' + ClientRequestHandler.this, LOGGER);
        }
        // The handler is chosen only by the message type byte; its class name is kept for
        // toString() debugging.
        final MessageHandler messageHandler = NIOSocketServer.getMessageHandler(_messageType);
        _messageDebugInfo = messageHandler.getClass().getSimpleName();
        // Calls whose handler needs authorization are refused on unauthorized connections.
        // closeAfterWrite() comes first so that the error reply is still sent before the
        // connection closes.
        if (!_certAuthorized && messageHandler.needAuth()) {
          closeAfterWrite("request not authorized");
          writeResult(messageIds, new NotAuthorizedException(messageIds.channel(), getSocketInfo(messageIds)), messageHandler.getResultObjectCount(), null);
        } else {
          if (messageHandler.getMessageType() == FSProtocol.MESSAGE_PUSH_RESPONSE) {
            // a pushcall response is handed to the open push call instead of being answered
            final CallResult result = messageHandler.handle(this, messageHeader, messageIds, _readBuffer);
            // The push call is closed by its message ids. If none is open, for example after it
            // timed out, the handler's result is dropped.
            final ClientPushResult call = _pushRequestHandler.closePushCall(messageIds);
            if (call != null) {
              _pushRequestHandler.handlePushResult(call, result);
            }
          } else if (messageHandler.executeInline()) {
            // Inline handlers run on the calling selector thread, and their result is queued
            // directly.
            final CallResult result = messageHandler.handle(this, messageHeader, messageIds, _readBuffer);
            writeResult(messageIds, result.getResult(), result.getCompression());
          } else {
            try {
              // The worker runs with the channel's user and the header's priority. It keeps this
              // data buffer for itself, because _readBuffer is replaced by a new buffer below.
              _socketServer.execute(getUser(messageIds.channel()),
                      new MessageWorker(this, messageHeader, messageIds, messageHandler, _readBuffer),
                      "ClientRequestHandler.ManagerCallWorker", messageHeader.getPriority());
            } catch (final RejectedExecutionException e) {
              // If the pool refuses the task, the client receives a RejectClientCall in place of a
              // result.
              writeResult(messageIds, new RejectClientCall(), messageHandler.getResultObjectCount(), null);
            }
          }
        }
        // Every path ends ready for the next call header, so one connection carries any number of
        // sequential calls.
        _mode = CALL_HEADER;
        _readBuffer = ByteBuffer.allocate(6);
        break;
      case TUNNEL_INFO:
        _readBuffer.flip();
        // requireNonNull throws if no tunnel header supplied a nonce. The nonce is cleared after
        // decoding, so it is used for exactly one tunnel info.
        _tunnelInfo = IOUtil.getTunnelInfo(_readBuffer, Objects.requireNonNull(_tunnelInfoNonce));
        _tunnelInfoNonce = null;
        // After the tunnel info, a new 5-byte protocol header must follow.
        _mode = PROTOCOL_HEADER;
        _readBuffer = ByteBuffer.allocate(5);
        break;
      default:
        throw new IllegalStateException("Illegal mode: " + _mode);
    }
  }


  @SuppressWarnings("NullableProblems")
  private void writeResult(final FSMessageIds messageIds, final Object exception, final int resultObjectCount, final Byte compression) {
    // Any async output still queued in _asyncWriter is written back before this response is
    // queued.
    if (_asyncWriter.hasRemainingWrite()) {
      _asyncWriter.writeBack();
    }
    // The array has the handler's result count; the exception goes into slot 0 and the remaining
    // slots stay null.
    final Object[] results = new Object[resultObjectCount];
    results[0] = exception;
    writeResult(FSProtocol.MESSAGE_SERVER_RESPONSE, messageIds, results, compression);
  }


  @SuppressWarnings("NullableProblems")
  void writeResult(final FSMessageIds messageIds, final Object[] results, final Byte compression) {
    if (_asyncWriter.hasRemainingWrite()) {
      _asyncWriter.writeBack();
    }
    writeResult(FSProtocol.MESSAGE_SERVER_RESPONSE, messageIds, results, compression);
  }


  /**
   * Write back the invocation result that is already packed into
   * an intermediate data array.
   *
   * @param messageType The content type of the result
   * @param messageIds -
   * @param results Array containing the invocation result
   * @param compression Compression type to be used
   */
  @SuppressWarnings("TypeMayBeWeakened")
  void writeResult(final byte messageType,
                   final FSMessageIds messageIds,
                   final Object[] results,
                   final Byte compression) {
    // Responses are serialized with the EXEC_REJECTABLE priority. A null compression falls back to
    // the connection default taken from the protocol header.
    try {
      writeResult(FSMessageUtil.toByteBuffer(new FSMessageHeader(FSProtocol.EXEC_REJECTABLE,
              messageType,
              compression == null ? _compressionType : compression),
              messageIds,
              true,
              results));
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("Sending response " + messageIds + ' ' + ClientRequestHandler.this, LOGGER);
      }
    } catch (final ClosedChannelException cce) {
      Logging.logWarning("Client socket closed - " + ClientRequestHandler.this, LOGGER);
      saveClose(cce);
    } catch (final IOException ioe) {
      Logging.logWarning("Client IO error: " + ClientRequestHandler.this + " - " + ioe, LOGGER);
      saveClose(ioe);
    } catch (final Throwable t) {
      Logging.logError("Error writing client response - " + ClientRequestHandler.this, t, LOGGER, false);
      saveClose(t);
    }
  }


  /**
   * Write the given buffer to the client channel.
   *
   * @param buffer The buffer to write
   */
  void writeResult(final ByteBuffer buffer) {
    assert _responseWriter != null;
    // The buffer is only queued here; the selector thread performs the actual write once write
    // interest is set.
    _responseWriter.addBuffer(buffer);
    _socketServer.selectWrite(ClientRequestHandler.this);
  }


  /**
   * Queue the message result for asynchronous writing.
   *
   * @param messageType The content type of the result
   * @param messageIds -
   * @param results The result to be send back as response
   * @param compression Compression type to be used
   */
  @SuppressWarnings("TypeMayBeWeakened")
  void writeAsyncResult(final byte messageType,
                        final FSMessageIds messageIds,
                        final Object[] results,
                        final Byte compression) {
    try {
      // Queues into _asyncWriter instead of the ResponseWriter and requests no write selection;
      // the output goes out with the next writeResult() call that writes it back.
      _asyncWriter.add(FSMessageUtil.toByteBuffer(new FSMessageHeader(FSProtocol.EXEC_REJECTABLE,
              messageType,
              compression == null ? _compressionType : compression),
              messageIds,
              true,
              results));
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("Sending async response " + messageIds + ' ' + ClientRequestHandler.this, LOGGER);
      }
    } catch (final IOException ioe) {
      Logging.logWarning("Client IO error: " + ClientRequestHandler.this + " - " + ioe, LOGGER);
      saveClose(ioe);
    } catch (final Throwable t) {
      Logging.logError("Error writing client response - " + ClientRequestHandler.this, t, LOGGER, false);
      saveClose(t);
    }
  }


  public Object writePushMessage(final long channel, final Method pcm, final Object[] params) {
    return _pushRequestHandler.writePushMessage(channel, pcm, params);
  }


  public void closeAfterWrite(final String cause) {
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace(cause + " - closing " + ClientRequestHandler.this, LOGGER);
    }
    // Before the protocol header has been parsed there is no ResponseWriter, and the request is
    // silently ignored.
    if (_responseWriter != null) {
      _responseWriter.closeAfterWrite();
    }
  }


  /**
   * Swallows any Error or RuntimeException thrown by close(), logging it only at trace level, so
   * the error handlers that call this cannot throw themselves.
   */
  private void saveClose(final Throwable t) {
    try {
      close(t);
    } catch (final Error | RuntimeException closeError) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("Error closing client request - " + ClientRequestHandler.this, closeError, LOGGER);
      }
    }
  }


  /**
   * Close the client connection
   */
  @Override
  public void close() {
    // A CallerStack is passed as the cause so that the trace log shows where the close was
    // requested.
    close(new CallerStack());
  }


  /**
   * Close the client connection with underlying throwable
   *
   * @param t The throwable that caused closing the connection
   */
  public void close(final Throwable t) {
    // The socket is shut down only once. Each step swallows its own failure so that the next step
    // still runs: channel close, output shutdown if not already done, socket close.
    if (!_closed) {
      _closed = true;
      if (Logging.isTraceEnabled(LOGGER)) {
        if (t != null) {
          Logging.logTrace("Close " + this + " - " + t, t, LOGGER);
        } else {
          Logging.logTrace("Close " + this, LOGGER);
        }
      }
      try {
        _channel.close();
      } catch (final IOException | RuntimeException ignore) {
        // nothing to be done
      }
      try {
        if (!_socket.isOutputShutdown()) {
          _socket.shutdownOutput();
        }
      } catch (final IOException | RuntimeException ignore) {
        // nothing to be done
      }
      try {
        _socket.close();
      } catch (final IOException | RuntimeException ignore) {
        // nothing to be done
      }
    }
    // Keys are cancelled and detached on every call, even repeated ones, so the selector can no
    // longer reach this handler. The write key's attachment is cleared only if that key exists.
    NIOSocketServer.cancelKey(_readKey);
    _readKey.attach(null);
    NIOSocketServer.cancelKey(_writeKey);
    if (_writeKey != null) {
      _writeKey.attach(null);
    }
  }


  public void destroy() {
    // close() does not touch the connection channels, so another handler can still adopt them
    // through reconnect(); this method releases them.
    _connectionChannels.close();
  }


  public boolean isOpen() {
    return !_closed;
  }


  public boolean isConnected() {
    // Both the socket channel and the active ChannelIO must report connected, and the result is
    // false before a ChannelIO is set.
    return _channel.isConnected() && _channelIO != null && _channelIO.isConnected();
  }


  public CMSManager getManager(final String managerName) {
    // The cast throws ClassCastException if the named manager is not a CMSManager.
    return (CMSManager) _socketServer.getManager(managerName);
  }

  public <T> T getManager(final Class<T> type) {
    return _socketServer.getManager(type);
  }

  public String getProperty(final String key) {
    return getManager(ServerManager.class).getProperty(key);
  }

  @Override
  public String toString() {
    final StringBuilder out = new StringBuilder();
    // Combines socket information, the last message handler, the property byte, the mode, the
    // authorization state and both keys' ready bits into a single debugging line.
    out.append(LOGGER.getSimpleName()).append('@').append(Integer.toHexString(hashCode()));
    out.append('{');
    out.append(getSocketInfo(null));
    if (_messageDebugInfo != null) {
      out.append(", message=").append(_messageDebugInfo);
    }
    out.append(", property=").append(_messagePropertyByte);
    out.append(", mode=").append(_mode);
    out.append(_certAuthorized ? ", authorized" : ", unauthorized");
    if (_readKey.isValid()) {
      out.append(", read key readyOps=").append(Integer.toBinaryString(_readKey.readyOps()));
    } else {
      out.append(", read key invalid");
    }
    if (_writeKey == null) {
      out.append(", write key null");
    } else if (_writeKey.isValid()) {
      out.append(", write key readyOps=").append(Integer.toBinaryString(_writeKey.readyOps()));
    } else {
      out.append(", write key invalid");
    }
    out.append('}');
    return out.toString();
  }


  public void setMessageDebugInfo(final String messageDebugInfo) {
    _messageDebugInfo = messageDebugInfo;
  }


  public String getSocketInfo(final FSMessageIds idInfos) {
    // A channel of -1 means that no channel is given, so the connection info lookup is skipped.
    return getSocketInfo(idInfos != null ? idInfos.channel() : -1L);
  }


  public String getSocketInfo(final long channel) {
    final StringBuilder info = new StringBuilder();
    info.append(IOUtil.socketToString(_socket));
    info.append(", lastUsed=").append(StringUtil.getDateString(_lastUsed));
    info.append(", connected=").append(isConnected());
    if (channel != -1L) {
      final ConnectionInfo connectionInfo = getConnectionInfo(channel);
      if (connectionInfo != null) {
        info.append(", connection[").append(connectionInfo).append(']');
      }
    }
    if (_tunnelInfo != null) {
      info.append(", tunnel[").append(_tunnelInfo).append(']');
    }
    // Shows the hex hash of the connection UUID, not the full UUID.
    info.append(", id=").append(Integer.toHexString(_id.hashCode()));
    return info.toString();
  }
}

package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.io.MethodIndex;
import de.galbevo.firstspirit.server.io.handler.ManagerCall;

import java.lang.reflect.Method;
import java.time.Instant;

/**
 * Remember push method calls to be able to resend messages to the client.
 */
class PushMethodCall {

  private final FSMessageIds _ids;
  private final Method _method;
  private final Object[] _args;
  private final Instant _creation;
  /**
   * Volatile because touch may be called by one thread while timeout checks read it from another.
   */
  private volatile Instant _timestamp;

  PushMethodCall(final FSMessageIds ids, final Method method, final Object[] args) {
    _ids = ids;
    _method = method;
    _args = args;
    final Instant now = Instant.now();
    _creation = now;
    _timestamp = now;
  }

  /**
   * @return the message ids.
   */
  FSMessageIds getIds() {
    return _ids;
  }

  /**
   * @return the creation timestamp.
   */
  Instant getCreationTime() {
    return _creation;
  }

  /**
   * @return the last message write timestamp.
   */
  Instant getWriteTime() {
    return _timestamp;
  }

  /**
   * Returns this so a resend can be written as writeAsyncPushMessage(call.touch()).
   */
  PushMethodCall touch() {
    _timestamp = Instant.now();
    return this;
  }

  /**
   * Write the push message.
   *
   * @param requestHandler The request handler to write from.
   * @param async <code>true</code> to write asynchronously.
   */
  void write(final ClientRequestHandler requestHandler, final boolean async) {

    final Byte compression = ManagerCall.getCompression(_method);
    // The payload is the method id followed by the argument array, so the client can find the
    // method without its name.
    final Object[] result = new Object[]{MethodIndex.getId(_method), _args};

    if (async) {
      // Both branches use the same message type 15; only the write path differs.
      requestHandler.writeAsyncResult(FSProtocol.MESSAGE_SERVER_PUSH, _ids, result, compression);
    } else {
      requestHandler.writeResult(FSProtocol.MESSAGE_SERVER_PUSH, _ids, result, compression);
    }
  }

}

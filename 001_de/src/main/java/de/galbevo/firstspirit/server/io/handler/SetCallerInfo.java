/*
 * Reads a CallerInfo from the payload and stores it on the request handler. It answers with one
 * object: "OK", an AccessRuntimeException for class-loading or I/O failures, or any other runtime
 * exception. It requires an authorised channel and runs inline.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.CallerInfo;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Set the caller info.
 */
public class SetCallerInfo implements MessageHandler {

  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_CALLER_INFO;
  }

  @Override
  public boolean needAuth() {
    return true;
  }

  @Override
  public boolean executeInline() {
    return true;
  }

  @Override
  public int getResultObjectCount() {
    return 1;
  }

  @Override
  public CallResult handle(final ClientRequestHandler requestHandler, final FSMessageHeader header,
                           final FSMessageIds messageIds, final ByteBuffer readBuffer) {
    Object result;
    try {
      // <caller-info>
      final CallerInfo callerInfo = (CallerInfo) IOUtil.readObject(requestHandler.getSocketServer().getClassLoader(), readBuffer, header
              .getCompression());
      // The setter takes no channel, so the info is kept on the handler as a whole rather than for
      // the message's channel.
      requestHandler.setCallerInfo(callerInfo);
      result = "OK"; // no further info
    } catch (ClassNotFoundException ex) {
      result = new AccessRuntimeException("ServerClassNotFoundException: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      result = new AccessRuntimeException("ServerIOException: " + ex.getMessage(), ex);
    } catch (RuntimeException ex) {
      // A payload of another type fails the cast with a ClassCastException, which is returned here
      // as the result.
      result = ex;
    }
    return new CallResult(messageIds, result);
  }

}

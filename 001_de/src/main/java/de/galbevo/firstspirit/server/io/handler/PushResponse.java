/*
 * Decodes the single object a client sends in reply to a push message and returns it as the call
 * result. Class-loading and I/O failures are wrapped in AccessRuntimeException, and other runtime
 * failures are returned as they are. It requires an authorised channel and runs inline.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Handles the response to a push message.
 */
public class PushResponse implements MessageHandler {

  private static final Class<PushResponse> CLASS = PushResponse.class;

  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_PUSH_RESPONSE;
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
      // The decoded object is passed on unchecked, so whatever type it has becomes the result.
      result = IOUtil.readObject(requestHandler.getSocketServer().getClassLoader(), readBuffer, header.getCompression());
    } catch (ClassNotFoundException ex) {
      result = new AccessRuntimeException("ServerClassNotFoundException: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      result = new AccessRuntimeException("ServerIOException: " + ex.getMessage(), ex);
    } catch (RuntimeException ex) {
      result = ex;
    }
    return new CallResult(messageIds, result);
  }

}

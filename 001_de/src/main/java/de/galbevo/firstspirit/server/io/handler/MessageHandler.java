package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;

import java.nio.ByteBuffer;

/**
 * Interface to decode or encode socket messages.
 */
public interface MessageHandler {

  /**
   * Get the socket message type.
   *
   * @return The socket message type.
   */
  byte getMessageType();

  /**
   * Check the authentication before calling this handler.
   *
   * @return TRUE if the channel must be authorised before calling this handler.
   */
  boolean needAuth();

  /**
   * Execute the handler within the socket read/write thread.
   *
   * @return TRUE if the handler should be executed in the read/write socket thread.
   */
  boolean executeInline();

  /**
   * Get the number of result objects.
   *
   * @return The number of result objects.
   */
  int getResultObjectCount();

  /**
   * Encode or decode the message.
   *
   * @param requestHandler The client request handler.
   * @param header The message header.
   * @param messageIds The message ids.
   * @param readBuffer The read buffer.
   * @return The socket result.
   */
  CallResult handle(ClientRequestHandler requestHandler, FSMessageHeader header, FSMessageIds messageIds, ByteBuffer readBuffer);
}

/*
 * Closes the channel the incoming message was sent on, taking the channel id from the message ids;
 * the body is never read. The reply is "OK" on success or the exception that closing raised.
 * Because Exception is caught, checked and unchecked failures alike go back to the client rather
 * than propagating.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.ConnectionChannels;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.nio.ByteBuffer;

public class CloseChannel implements MessageHandler {
  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_CLOSE_CHANNEL;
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
  public CallResult handle(final ClientRequestHandler requestHandler,
                           final FSMessageHeader header,
                           final FSMessageIds messageIds,
                           final ByteBuffer readBuffer) {
    Object result;

    try {
      final ConnectionChannels connectionChannels = requestHandler.getConnectionChannels();
      // Closes the very channel that carries this request, yet the reply still uses the same
      // message ids.
      connectionChannels.closeChannel(messageIds.channel());
      result = "OK";
    } catch (Exception e) {
      result = e;
    }

    return new CallResult(messageIds, result);
  }
}

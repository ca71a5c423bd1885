/*
 * Opens a new channel, numbered with the message's own channel id, beneath the parent channel id
 * read from the payload in this connection's channel table. It needs an authorised channel, runs
 * inline in the socket thread and answers with one object: "OK" on success or the caught
 * exception.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.ConnectionChannels;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.nio.ByteBuffer;

/**
 * Opens the message's channel below a parent channel of the connection.
 */
public class OpenChannel implements MessageHandler {

  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_OPEN_CHANNEL;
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
      // <parent-channel-id>
      final Long parentChannelId = (Long) IOUtil.readObject(requestHandler.getSocketServer().getClassLoader(), readBuffer, header.getCompression());
      // assign the channel-id to the connection

      final ConnectionChannels channels = requestHandler.getConnectionChannels();
      channels.openChannel(parentChannelId, messageIds.channel());

      result = "OK"; // no further info
    } catch (Exception ex) {
      // Catches Exception, so a payload that is not a Long, or a failing openChannel, is returned
      // to the client instead of thrown.
      result = ex;
    }
    return new CallResult(messageIds, result);
  }

}

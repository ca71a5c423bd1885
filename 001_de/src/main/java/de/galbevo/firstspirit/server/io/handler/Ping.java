/*
 * Answers a ping with a single "OK". It needs no authorisation and runs inline in the socket
 * thread, so it is accepted even on a channel that is not yet authorised.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.nio.ByteBuffer;

/**
 * Handles the ping message to check if the socket server is running.
 */
public class Ping implements MessageHandler {

  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_PING;
  }

  @Override
  public boolean needAuth() {
    return false;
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
    // The read buffer and header are not read at all.
    return new CallResult(messageIds, "OK");
  }

}

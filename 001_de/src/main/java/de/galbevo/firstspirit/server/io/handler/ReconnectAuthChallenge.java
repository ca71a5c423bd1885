/*
 * Moves an earlier connection onto the current one: it reads the old connection's UUID, looks up
 * that connection's request handler on the server, lets the current handler reconnect from it,
 * drops the old entry and answers with a fresh auth challenge. It needs no prior authorisation and
 * runs inline. Class-loading, I/O and runtime failures are returned as the single result object.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;
import de.galbevo.firstspirit.server.io.NIOSocketServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reconnect by connection-id and request new auth challenge.
 */
public class ReconnectAuthChallenge implements MessageHandler {

  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_RECONNECT_AUTH_CHALLENGE;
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
    Object result;
    try {
      // <connection-id>
      final NIOSocketServer server = requestHandler.getSocketServer();
      final UUID connectionId = (UUID) IOUtil.readObject(server.getClassLoader(), readBuffer, header.getCompression());
      final ClientRequestHandler client = server.getClientRequestHandler(connectionId);
      // An unknown id becomes an IllegalArgumentException, which the RuntimeException catch turns
      // into the result.
      if (client == null)
        throw new IllegalArgumentException("Connection " + connectionId + " not found");

      requestHandler.reconnect(client);
      // The old handler is removed only after reconnect returns, so if reconnect throws, it stays
      // registered under its id.
      server.removeClientRequestHandler(connectionId); // remove old connection
      result = requestHandler.generateAuthChallenge();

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

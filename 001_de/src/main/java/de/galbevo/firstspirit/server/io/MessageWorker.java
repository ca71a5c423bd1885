/*
 * Processes one client message on a worker thread. It opens a connection audit logger and, when
 * connection audit logging is enabled for the server manager, records the user and connection info
 * for the message's channel. It then passes header, ids and buffer to the MessageHandler and
 * writes the returned CallResult back under the same message ids with the result's compression.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.io.ConnectionInfo;
import de.galbevo.firstspirit.logging.audit.AuditLogger;
import de.galbevo.firstspirit.logging.audit.AuditLogging;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.io.handler.CallResult;
import de.galbevo.firstspirit.server.io.handler.MessageHandler;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.nio.ByteBuffer;

/**
 * Worker thread to handle the manager calls within the client request handler.
 */
public class MessageWorker implements Runnable {

  private final ClientRequestHandler _requestHandler;
  private final FSMessageHeader _messageHeader;
  private final FSMessageIds _messageIds;
  private final MessageHandler _messageHandler;
  private final ByteBuffer _buffer;

  MessageWorker(ClientRequestHandler requestHandler, FSMessageHeader header, FSMessageIds messageIds, MessageHandler messageHandler, ByteBuffer buffer) {
    _requestHandler = requestHandler;
    _messageHeader = header;
    _messageIds = messageIds;
    _buffer = buffer;
    _messageHandler = messageHandler;
  }

  @Override
  public void run() {

    // The audit logger is closed after the result is written, and also when handling or writing
    // throws.
    try (AuditLogger<Object> logger = AuditLogging.CONNECTION.logger()) {

      if (AuditLogging.CONNECTION.isLoggingEnabled(_requestHandler.getManager(ServerManager.class))) {
        // The user and connection info are each optional; a null one leaves its logger field
        // unset.
        final UserDTO user = _requestHandler.getUser(_messageIds.channel());
        if (user != null) {
          // Login "editor" with id 42 is recorded as "editor ( id: 42 )".
          logger.setOriginatingUserInformation(user.getLoginName() + " ( id: " + user.getId() + " )");
        }
        final ConnectionInfo connectionInfo = _requestHandler.getConnectionInfo(_messageIds.channel());
        if (connectionInfo != null) {
          logger.setConnectionInformation(connectionInfo.toString());
        }
      }
      final CallResult result = _messageHandler.handle(_requestHandler, _messageHeader, _messageIds, _buffer);
      // The reply is addressed by the request's message ids so the client can match it to its
      // call.
      _requestHandler.writeResult(_messageIds, result.getResult(), result.getCompression());
    }
  }
}

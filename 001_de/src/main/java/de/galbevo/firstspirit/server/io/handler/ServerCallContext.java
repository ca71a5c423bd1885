/*
 * Ties a manager call to the request handler and message ids it arrived on. The invoked code can
 * then ask about the calling user, admin status, session id and socket, and can open or close
 * channels and set push handlers on the same connection. Every query delegates to the request
 * handler, keyed either by the message's channel or by the full message ids.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.io.ConnectionInfo;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.push.ServerPushMessageHandler;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

/**
 * Server-Side implementation for {@link CallContext}.
 */
public class ServerCallContext implements CallContext {

  private static final long serialVersionUID = 1L;

  /**
   * Both fields are transient, so neither is written if the context is serialized.
   */
  private transient final ClientRequestHandler _requestHandler;

  private transient final FSMessageIds _messageIds;

  /**
   * Package-private; in the shown code, doCall creates one of these for each manager call.
   */
  ServerCallContext(final ClientRequestHandler requestHandler, final FSMessageIds messageIds) {
    _requestHandler = requestHandler;
    _messageIds = messageIds;
  }

  public ClientRequestHandler getRequestHandler() {
    return _requestHandler;
  }

  public FSMessageIds getMessageIds() {
    return _messageIds;
  }

  @Override
  public UserDTO getUser() {
    return _requestHandler.getUser(_messageIds.channel());
  }

  @Override
  public boolean isServerAdmin() {
    return _requestHandler.isServerAdmin(_messageIds);
  }

  public String getSocketInfo() {
    return _requestHandler.getSocketInfo(_messageIds);
  }

  public void openChannel(final long parentChannelId, final long channelId) {
    _requestHandler.getConnectionChannels().openChannel(parentChannelId, channelId);
  }

  public void closeChannel(final long channelId) {
    _requestHandler.getConnectionChannels().closeChannel(channelId);
  }

  public ServerPushMessageHandler getPushHandler(final long channelId) {
    return _requestHandler.getConnectionChannels().getPushHandler(channelId);
  }

  public void setPushHandler(final long channelId, final ServerPushMessageHandler pushHandler) {
    _requestHandler.getConnectionChannels().setPushHandler(channelId, pushHandler);
  }

  public long getSessionId() {
    // get newest connection info
    final ConnectionInfo connectionInfo = _requestHandler.getConnectionInfo(_messageIds.channel());
    if (connectionInfo != null) {
      return connectionInfo.getFsSessionId();
    }
    // -1 signals that the message's channel has no connection info.
    return -1;
  }

  @Override
  public String getConnectionInfo() {
    // Example: channel 7 gives "channel=7, " followed by the socket info.
    return "channel=" + _messageIds.channel() + ", " + getSocketInfo();
  }

}

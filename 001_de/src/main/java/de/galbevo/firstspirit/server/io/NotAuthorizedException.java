package de.galbevo.firstspirit.server.io;

/**
 * Exception thrown when a user is not authorized to use the requested connection channel.
 */
public class NotAuthorizedException extends SecurityException {

  private static final long serialVersionUID = 1L;
  private final long _channelId;
  private final String _socketInfo;

  /**
   * The message is always "Not authorized"; channel and socket appear only through toString.
   */
  public NotAuthorizedException(long channelId, String socketInfo) {
    super("Not authorized");
    _channelId = channelId;
    _socketInfo = socketInfo;
  }

  /**
   * @return channel id.
   */
  public long getChannelId() {
    return _channelId;
  }

  /**
   * @return socket info.
   */
  public String getSocketInfo() {
    return _socketInfo;
  }

  @Override
  public String toString() {
    return super.toString() + " (channel=" + _channelId + ", socket=" + _socketInfo + ')';
  }

}

package de.galbevo.firstspirit.client.push;

import de.galbevo.firstspirit.io.ConnectionInfo;

/**
 * Proxy interface for connection specific resources.
 */
public interface RemoteConnectionProxy {
  /**
   * Method to check if this object represents a connected session.
   *
   * @return if connected
   */
  boolean isConnected();

  /**
   * Method to check if this object represents a session, that was only partly initialized or took already place.
   *
   * @return <tt>true</tt> if the session is in the initialization phase or this proxy
   *         represents a connection, that was already closed.
   */
  boolean isClosed();

  /**
   * Method to get the session id on server side.
   *
   * @return session id
   */
  long getSessionId();

  /**
   * Method to get the channel id on server side.
   *
   * @return channel id
   */
  long getChannelId();

  /**
   * Method to get the connection info.
   *
   * @return connection info
   */
  ConnectionInfo getConnectionInfo();

  /**
   * Method to get the socket info.
   *
   * @return socket info
   */
  String getSocketInfo();
}

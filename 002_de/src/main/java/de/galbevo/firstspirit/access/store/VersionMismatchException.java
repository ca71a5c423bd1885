package de.galbevo.firstspirit.access.store;

import java.io.IOException;

/**
 * Exception is thrown when version differs between client and server, e.g. when a
 * registration is not possible because version of client differs from version on server.
 * The client application itself does not do a auto update and throws this
 * exception to signalize the user that he has to update the client application.
 *
 */
public class VersionMismatchException extends IOException {
  private static final long serialVersionUID = -1136924763859433243L;

  private String _clientVersion = null;
  private String _serverVersion = null;
  private boolean _autoUpdate = false;

  /**
   * Creates the exception which contains also the clients and servers version.
   *
   * @param message the exception's message
   * @param clientVersion the client's version
   * @param serverVersion the server's version
   * @param autoUpdate the automatically update is running
   */
  public VersionMismatchException(final String message, final String clientVersion, final String serverVersion, final boolean autoUpdate) {
    // Appends both versions to the message. Example: message "Update needed", client "1.0", server
    // "2.0" gives "Update needed Client-Version: 1.0, Server-Version: 2.0". A null version appears
    // as "null".
    super(message + ' ' + "Client-Version: " + clientVersion + ", Server-Version: " + serverVersion);
    _clientVersion = clientVersion;
    _serverVersion = serverVersion;
    _autoUpdate = autoUpdate;
  }

  /**
   * Returns the client version.
   *
   * @return the client version
   */
  public String getClientVersion() {
    return _clientVersion;
  }

  /**
   * Returns the server version.
   *
   * @return the server version
   */
  public String getServerVersion() {
    return _serverVersion;
  }

  /**
   * Signals whether the client application should do a autoupdate or not.
   *
   * @return true, if an autoupdate should be done
   */
  public boolean doAutoUpdate() {
    // Returns the flag passed to the constructor unchanged; nothing here starts an update.
    return _autoUpdate;
  }
}

package de.galbevo.firstspirit.access;

import javax.security.auth.callback.CallbackHandler;

/**
 * ConnectionFactory provides methods for creating a {@link Connection connection}
 * to a FirstSpirit server.
 *
 */
public interface ConnectionFactory {

  /**
   * This method returns a connection to the server.
   *
   * @param host                the host adress of the server.
   * @param port                the port to connect to.
   * @param mode                defines the type of the connection.
   * @param servletZone         the servlet zone to connect to.
   * @param user                the user name which is used for the login.
   * @param applicationCallback optional callback handler which should be invoked.
   * @return the resulting Connection object.
   */
  Connection getConnection(String host, int port, int mode, String servletZone, String user, CallbackHandler applicationCallback);

}

package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionFactory;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.DefaultConnectionFactory;
import de.galbevo.firstspirit.manager.ServerManager;

import javax.security.auth.callback.CallbackHandler;

/**
 * Connection factory of the master server: connections opened on the server without a host (or port)
 * go to the server itself, using its configured host and socket (or http) port.
 */
public class ServerConnectionFactory implements ConnectionFactory {

  private final ManagerHost _host;
  private final ConnectionFactory _delegate = new DefaultConnectionFactory();

  public ServerConnectionFactory(final ManagerHost host) {
    _host = host;
  }

  @Override
  public Connection getConnection(final String host, final int port, final int mode, final String servletZone,
                                  final String user, final CallbackHandler applicationCallback) {
    String targetHost = host;
    int targetPort = port;
    // Host and port are filled in independently: an explicit host is kept while a missing port
    // comes from the configuration, and the other way round.
    if (targetHost == null || targetHost.isEmpty() || targetPort <= 0) {
      final ServerManager serverManager = _host.getManager(ServerManager.class);
      if (targetHost == null || targetHost.isEmpty()) {
        targetHost = serverManager.getProperty(ServerManager.PROP_HOST, "localhost");
      }
      if (targetPort <= 0) {
        // A port of 0 or less counts as missing. Non-HTTP modes use the socket port.
        targetPort = serverManager.getIntProperty(mode == ConnectionManager.HTTP_MODE ? ServerManager.PROP_HTTP_PORT : ServerManager.PROP_SOCKET_PORT);
      }
    }
    return _delegate.getConnection(targetHost, targetPort, mode, servletZone, user, applicationCallback);
  }
}

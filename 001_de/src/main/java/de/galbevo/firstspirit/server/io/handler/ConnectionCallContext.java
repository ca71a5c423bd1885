/*
 * Supplies call context from a ServerConnection: the user is found by looking up the connection's
 * session id in the SessionManager, and admin status is derived from that user. Nothing is cached,
 * so each call repeats the lookup.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

public class ConnectionCallContext implements CallContext {
  private static final long serialVersionUID = 1;
  private final ServerConnection _connection;


  public ConnectionCallContext(final ServerConnection connection) {
    _connection = connection;
  }


  @Override
  public UserDTO getUser() {
    // Returns null when SessionManager has no session for the id.
    final Session session = _connection.getManager(SessionManager.class).getSession(getSessionId());
    if (session != null) {
      return session.getUser();
    }
    return null;
  }


  @Override
  public boolean isServerAdmin() {
    final UserDTO user = getUser();
    // True for server admins and super admins alike; a missing user counts as not admin.
    return user != null && (user.isServerAdmin() || user.isSuperAdmin());
  }


  public long getSessionId() {
    return _connection.getSessionId();
  }


  @Override
  public String getConnectionInfo() {
    return _connection.toString();
  }
}

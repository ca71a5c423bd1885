package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.common.ProjectCheckError;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;

/**
 * Server side connection of a server action: opens its own child session of the calling session for the
 * given user, bound to the given project. Disconnecting logs out this child session only.
 */
public class ServerActionConnection extends ServerConnectionImpl {

  private static final Class<ServerActionConnection> LOGGER = ServerActionConnection.class;

  private final long _projectId;
  private final long _parentSessionId;
  private final UserDTO _user;
  private final String _ipInfo;
  private boolean _connected;

  public ServerActionConnection(final long projectId, final long parentSessionId, final UserDTO user,
                                final ManagerProvider managerProvider, final String ipInfo) {
    // Starts with the parent session id; connect replaces it with the id of the child session.
    super(managerProvider, parentSessionId, false);
    _projectId = projectId;
    _parentSessionId = parentSessionId;
    _user = user;
    _ipInfo = ipInfo;
  }

  @Override
  public void connect() throws IOException, AuthenticationException, MaximumNumberOfSessionsExceededException {
    final SessionManager sessionManager = getSessionManager();
    final long sessionId = sessionManager.login(_user, Session.Type.CHILD, _ipInfo);
    // Marked connected before linking and binding. A failure there still leaves disconnect to log
    // out this child session.
    _setSessionId(sessionId);
    _connected = true;
    sessionManager.linkSessions(_parentSessionId, sessionId);
    try {
      sessionManager.requestProjectBind(sessionId, _projectId);
    } catch (ProjectCheckError pce) {
      // A failed project check is only logged, and connect returns normally.
      Logging.logInfo(pce.toString(), LOGGER);
    } catch (CMSException e) {
      throw new AccessIOException("Unable to bind project " + _projectId + " - " + e, e);
    }
  }

  @Override
  protected void _disconnect() {
    if (!_connected) {
      // the calling session is not ours to log out
      _setSessionId(null);
    }
    // Reset before the superclass logs out, so a second disconnect takes the branch above and does
    // not log the child session out again.
    _connected = false;
    super._disconnect();
  }
}

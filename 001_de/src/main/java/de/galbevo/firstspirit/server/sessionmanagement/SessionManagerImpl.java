package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.AbstractManager;

/**
 * The server's session manager. Abstract: the session handling (login, tickets, maintenance mode) is
 * not written yet; this class holds what other parts already refer to, the JMX interface.
 */
public abstract class SessionManagerImpl extends AbstractManager implements SessionManager {

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Class<?> getManagerInterface() {
    return SessionManager.class;
  }

  public class Manager implements ManagerMBean {
    @Override
    public int getSessionCount() {
      return getSessions().size();
    }

    @Override
    public int getActiveUsers() {
      return SessionManagerImpl.this.getActiveUsers();
    }

    @Override
    public int getActiveProjects() {
      return SessionManagerImpl.this.getActiveProjects();
    }
  }

  public static interface ManagerMBean {
    int getSessionCount();

    int getActiveUsers();

    int getActiveProjects();
  }
}

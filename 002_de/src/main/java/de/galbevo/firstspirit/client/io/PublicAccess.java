package de.galbevo.firstspirit.client.io;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.ServerSecurityManager;
import de.galbevo.firstspirit.store.access.AbstractSecurityManager;

import java.io.IOException;

/**
 * This class encapsulates all public methods of the FirstSpirit internal API in a single class.
 * To access further API the methods {@link PublicAccess#getConnection()}, {@link PublicAccess#getManagerProvider()}
 * and {@link PublicAccess#getLongSessionId()} can be used.
 */
public abstract class PublicAccess {

	private ServerConnection _connection;
	private de.galbevo.firstspirit.access.SecurityManager _securityManager;

    protected PublicAccess() {
	}

    protected PublicAccess(final Connection connection) {
		setConnection(connection);
	}

	/**
	 * The server connection.
	 * @return The server connection.
	 */
	public ServerConnection getConnection() {
		return _connection;
	}

    public ManagerProvider getManagerProvider() {
		// The connection itself is the manager provider; this is null when no connection is set.
		return getConnection();
	}

    public final void setConnection(final Connection connection) {
		// null is accepted so the connection can be cleared; other types are refused because later
		// calls need ServerConnection methods.
		if (connection != null && !(connection instanceof ServerConnection)) {
			throw new IllegalArgumentException("wrong connection type: " + connection);
		}
		_connection = (ServerConnection) connection;
	}

	/**
	 * Returns the server connection.
	 * @return The server connection.
	 * @throws IllegalStateException if connection is closed.
	 */
	private ServerConnection _getServerConnection() throws IllegalStateException {
		final ServerConnection con = getConnection();
		if(con == null) {
			throw new IllegalStateException("not connected!");
		}
		return con;
	}

	/**
	 * Returns the session id as a long value to use it in manager calls.
	 * @return The session id as a long value to use it in manager calls.
	 */
	public long getSessionId() {
		// Throws NullPointerException when no connection is set, unlike calls that go through
		// _getServerConnection.
		return getConnection().getSessionId();
	}

    /**
	 * Returns the session id as a long value to use it in manager calls.
	 * @return The session id as a long value to use it in manager calls.
	 */
	@Deprecated
	public Long getLongSessionId() {
		return getConnection().getLongSessionId();
	}

	public de.galbevo.firstspirit.access.SecurityManager getSecurityManager() {
		// The initialized value is not cached, so initSecurityManager runs again on every call
		// until setSecurityManager is called.
		return _securityManager == null ? this.initSecurityManager() : _securityManager;
	}

	protected de.galbevo.firstspirit.access.SecurityManager initSecurityManager() {
		// The feature flag decides between the connection's security manager and the shared
		// server-wide instance.
		return (TsFeatures.TS_201926.isEnabled()) ? this.getConnection().getSecurityManager() : ServerSecurityManager.instance;
	}

	public final void setSecurityManager(final de.galbevo.firstspirit.access.SecurityManager securityManager) {
		if (_securityManager != null) {
			// Only replacing an existing manager is checked, by that manager. The first assignment
			// always succeeds.
			_securityManager.checkAction(de.galbevo.firstspirit.access.SecurityManager.Action.SET_SECURITY_MANAGER, null, null);
		}
		_securityManager = securityManager;
	}

	/**
	 * The <code>User</code> currently logged in.
	 * @return The <code>User</code> currently logged in.
	 */
	public User getUser() {
		return getConnection().getUser();
	}

	/**
	 * Return a user service for a given project.
	 * Use this service to retrieve users that have permissions on the project.
	 * @return A user service for the current user.
	 */
	public UserService getUserService(final Project project) {
		return getConnection().determineUserService(project);
	}

	/**
	 * Returns the next available project id.
	 * @return The next available project id.
	 */
	public Long getNextProjectID(final Project project) throws IOException {
		return _getServerConnection().getManager(ProjectManager.class).getNextProjectID(project.getId());
	}

	/**
	 * Requests privileged access to the connected session.
	 */
	public void requestPrivilegedAccess() {
		if(getSecurityManager() instanceof AbstractSecurityManager) {
			((AbstractSecurityManager) getSecurityManager()).requestPrivilegedAccess();
		}
	}

	/**
	 * Returns a previously granted privileged access.
	 */
	public void returnPrivilegedAccess() {
		if(getSecurityManager() instanceof AbstractSecurityManager) {
			((AbstractSecurityManager) getSecurityManager()).returnPrivilegedAccess();
		}
	}

	/**
	 * Checks if privileged access has been granted to the connected session.
	 * @return boolean true if access has been granted
	 */
	public boolean hasPrivilegedAccess() {
		// Without an AbstractSecurityManager, privileged access counts as always granted.
		return !(getSecurityManager() instanceof AbstractSecurityManager)
			|| ((AbstractSecurityManager) getSecurityManager()).hasPrivilegedAccess();
	}

    /**
     * Checks if the current user is allowed to execute the given {@link de.galbevo.firstspirit.access.SecurityManager.Action}.
     * @param action The {@link de.galbevo.firstspirit.access.SecurityManager.Action} to be checked
     */
	public void checkAccess(final de.galbevo.firstspirit.access.SecurityManager.Action action) {
		checkAccess(action, null);
	}

    /**
     * Checks if the current user is allowed to execute the given {@link de.galbevo.firstspirit.access.SecurityManager.Action}.
     * @param action The {@link de.galbevo.firstspirit.access.SecurityManager.Action} to be checked
     * @param project The project to be checked against the security
     */
	public void checkAccess(final de.galbevo.firstspirit.access.SecurityManager.Action action, final Project project) {
		getSecurityManager().checkAction(action, getUser(), project);
	}
}

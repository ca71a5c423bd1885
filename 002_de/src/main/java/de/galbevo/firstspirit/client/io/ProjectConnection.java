/*
 * A connection bound to one project that opens its own session, linked to the session of a parent
 * connection, and otherwise defers to that parent. The constructor takes the parent as manager
 * provider and reuses its OR session factory, while connect logs the new session in and binds it
 * to the project. Host, port, user, class loader, exception handler and most services come from
 * the parent. Only QueryService is built here, and client services are recorded locally and
 * forwarded to the parent. It counts as connected only while the parent does.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ExceptionHandler;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.common.ProjectCheckError;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.query.BrokerBasedQueryService;
import de.galbevo.firstspirit.query.QueryService;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a connection to a FirstSpirit server, restricted to a single project.
 */
public class ProjectConnection extends AbstractServerConnection {
    private static final Class<ProjectConnection> LOGGER = ProjectConnection.class;
    
    private final long _projectId;
    private final AbstractServerConnection _parent;
    /**
     * Chooses the session type at login: DUMMY when true, CHILD otherwise.
     */
    private final boolean _isDummySession;
    /** The client services registered at this connection (they are registered at the parent, too). */
    private final Map<Class<?>, Object> _clientServices = new ConcurrentHashMap<>();

    public ProjectConnection(final AbstractServerConnection parent, final ProjectImpl project, final boolean isDummySession, final RemoteProjectConfiguration remoteProjectConfiguration) {
        // Passes the parent's on-server flag, so the child runs in the same mode as the parent.
        super(remoteProjectConfiguration, parent.isOnServer());
        _projectId = project.getId();
        _parent = parent;
        _isDummySession = isDummySession;

        setManagerProvider(parent);
        setProject(project);
        setOrSessionFactory(parent.getOrSessionFactory());
    }

    @Override
    public void connect() throws IOException, AuthenticationException, MaximumNumberOfSessionsExceededException {
        // Relies on the manager provider set in the constructor, since SessionManager is looked up
        // through it.
        SessionManager sessionManager = (SessionManager) getManager("SessionManager");
        // Logs in with the parent's user and IP information, because getUser delegates to the
        // parent.
        final Long sessionId = sessionManager.login(getUser().getDTO(), _isDummySession ? Session.Type.DUMMY : Session.Type.CHILD, _parent.getIpInfo());
        // The id is stored before linking and binding, which both use it; if login throws, no id
        // is set and nothing is linked.
        _setSessionId(sessionId);
        sessionManager.linkSessions(_parent.getLongSessionId(), sessionId);

        try {
            // A ProjectCheckError leaves the session logged in and linked, reported only at info
            // level; any other CMSException becomes an AccessIOException while the session already
            // exists.
            sessionManager.requestProjectBind(sessionId, _projectId);
        }
        catch (ProjectCheckError pce) {
            // project check errors are only logged
            Logging.logInfo(pce.toString(), LOGGER);
        }
        catch (CMSException e) {
            throw new AccessIOException("Unable to bind project - " + e, e);
        }
    }

    /**
     * Returns the id of the project this connection is restricted to.
     */
    public long getProjectId() {
        return _projectId;
    }

    /**
     * Returns whether this {@code ProjectConnection} belongs to a dummy session.
     */
    public boolean isDummySession() {
        return _isDummySession;
    }

    @Override
    public boolean isConnected() {
        // a child is only connected while its parent is connected
        return _parent.isConnected() && super.isConnected();
    }

    @Override
    public ClassLoader getClassLoader() {
        return _parent.getClassLoader();
    }

    @Override
    public UserImpl getUser() throws InvalidSessionException {
        return _parent.getUser();
    }

    @Override
    public <T> T getService(final Class<T> serviceClass) {
        // A project-level service wins; any other type falls back to the parent.
        final T service = getProjectService(serviceClass);
        return service == null ? _parent.getService(serviceClass) : service;
    }

    private <T> T getProjectService(final Class<T> serviceClass) {
        // Each request builds a new BrokerBasedQueryService over the project's user service, and
        // throws IllegalStateException if getProject returns null.
        if (QueryService.class.equals(serviceClass)) {
            final Project project = getProject();

            if (project == null) {
                throw new IllegalStateException("No project associated with the current session!");
            }

            return serviceClass.cast(new BrokerBasedQueryService(this, UserServiceDelegatingSpecialistsBroker.from(project.getUserService())));
        }

        return null;
    }

    @Override
    public <T> void registerClientService(final Class<T> clientServiceType, final T clientService) {
        // ConcurrentHashMap rejects null, so a null service throws before the parent is told;
        // registering a second service for the same type replaces the first locally.
        _clientServices.put(clientServiceType, clientService);
        _parent.registerClientService(clientServiceType, clientService);
    }

    @Override
    public <T> void unregisterClientService(final T clientService) {
        // Removes every local entry equal to the service, whatever type it was registered under,
        // then unregisters it at the parent even if it was never registered here.
        _clientServices.values().removeIf(service -> service.equals(clientService));
        _parent.unregisterClientService(clientService);
    }

    /**
     * Returns the client service registered at this connection for the given type, or null.
     */
    public <T> T getClientService(final Class<T> clientServiceType) {
        // Looks only at services registered through this connection, not at the parent's.
        return clientServiceType.cast(_clientServices.get(clientServiceType));
    }

    @Override
    public Object getService(final String serviceName) {
        return _parent.getService(serviceName);
    }

    @Override
    @Deprecated
    public UserService determineUserService(final Project project) {
        return _parent.determineUserService(project);
    }

    @Override
    public String getHost() {
        return _parent.getHost();
    }

    @Override
    public int getPort() {
        return _parent.getPort();
    }

    @Override
    public int getMode() {
        return _parent.getMode();
    }

    @Override
    public String getServletZone() {
        return _parent.getServletZone();
    }

    @Override
    public Connection getRemoteConnection(final RemoteProjectConfiguration config) throws IOException, AuthenticationException, MaximumNumberOfSessionsExceededException {
        return _parent.getRemoteConnection(config);
    }

    /**
     * Returns the parent {@link de.galbevo.firstspirit.access.Connection}.
     *
     * @return parent {@link de.galbevo.firstspirit.access.Connection}
     */
    public Connection getParentConnection(){
        return _parent;
    }

    @Override
    public ExceptionHandler getExceptionHandler() {
        return _parent.getExceptionHandler();
    }

    @Override
    public void setExceptionHandler(final ExceptionHandler handler) {
        // The handler always comes from the parent, so setting it on the child is refused.
        throw new UnsupportedOperationException("couldn't set ExceptionHandler in child connection!");
    }

    /**
     * Not supported for child connections.
     */
    @Override
    protected ServiceLocator createServiceLocator() {
        throw new UnsupportedOperationException();
    }

    /**
     * Closes the current session if this {@code Connection} is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        disconnect();
    }

    @Override
    public String toString() {
        // Embeds the parent's own toString, so nested connections print their whole chain.
        return super.toString() + "[project=" + _projectId + ", session=" + _getSessionId() + ", parent=" + _parent + ']';
    }

}

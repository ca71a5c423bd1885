package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.util.Collection;

/**
 * A RegistryOperation encapsulates an operation which is, when being "sent" to a registry client, performed
 * within this client's context (classloader, project invocation-handler, ...)
 * @param <T> The type expected to be returned by this RegistryOperation.
 */
public abstract class RegistryOperation<T> implements Serializable {

    /**
     * The version of this class for serialization purposes.
     */
    private static final long serialVersionUID = 1L;

    private final String _namespace;
    private final String _dbName;

    /**
     * @param namespace The namespace for this operation.
     * @param dbName The database name for this operation.
     */
    public RegistryOperation(final String namespace, final String dbName) {
        this._namespace = namespace;
        this._dbName = dbName;
    }

    public String getNamespace() {
        return _namespace;
    }

    public String getDbName() {
        return _dbName;
    }

    /**
     * @return The type which is expected to be returned as a result for this RegistryOperation.
     */
    public abstract Class<T> getResultType();

    /**
     * Executes this RegistryOperation on the given registry.
     * @param host The {@link ManagerHost} of the server running this RegistryOperation.
     * @param sessionId The ID of the session running this RegistryOperation.
     * @param registry The registry to run this operation on.
     * @param transaction The transaction to run this operation on.
     * @return This RegistryOperation's result.
     */
    public abstract T execute(ManagerHost host, long sessionId, Registry registry,
                              Transaction transaction) throws RegistryException;

    /**
     * @return a collection of all arguments used as parameters for this RegistryOperation or <code>null</code> if there aren't any.
     */
    public Collection<?> getArguments() {
        return null;
    }

    /**
     * @param host The {@link ManagerHost} of the server running this RegistryOperation.
     * @param sessionId The ID of the session running this RegistryOperation.
     * @return The login name of the session's user, or {@code null} if there is no such session.
     */
    public Object getUserInfo(ManagerHost host, long sessionId) {
        // Session IDs of zero or below, or a null host, skip the lookup and yield null.
        if (null != host && sessionId > 0) {
            Session session = host.getManager(SessionManager.class).getSession(sessionId);
            if (null != session) {
                UserDTO user = session.getUser();
                // The user info is the login name. A session without a user throws here.
                return user.getLoginName();
            }
        }
        return null;
    }

    /**
     * @return The string representation of the parameters used by this RegistryOperation.
     */
    public String getParameterDebugString() {
        return null;
    }
}

package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;

/**
 * Contextual information about a manager method call performed by a client.
 */
public interface CallContext extends Serializable {

    /**
     * Determines the user who performed the manager method call represented by this context.
     *
     * @return The concerned user
     */
    UserDTO getUser();

    /**
     * Determines whether the client represented by this connection is connected in server admin mode.
     *
     * @return Whether the client is in server admin mode
     */
    boolean isServerAdmin();

    /**
     * Returns an identifier for the session of the client that performed the manager method call.
     *
     * @return The client session id
     */
    long getSessionId();

    /**
     * Returns additional information about the client that performed the manager method call.
     *
     * @return The client connection info
     */
    String getConnectionInfo();
}

package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Gom elements implementing this interface have the possibility to reference remote projects.
 *
 * @see RemoteProjectConfiguration
 */
public interface GomRemoteProjectProviding {

    /**
     * Returns the name (symbolic name) of the remote project configuration (e.g. {@link RemoteProjectConfiguration#getSymbolicName()},
     * {@link UserService#getRemoteUserService(String)}).
     *
     * @return the symbolic name of the remote project configuration or {@code null} if the current project should be used
     * @see RemoteProjectConfiguration#getSymbolicName()
     */
    String getRemoteProjectName();
}

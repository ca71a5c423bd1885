package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.ServerConnection;

import java.util.Optional;

/**
 * Access to {@link de.galbevo.firstspirit.generate.UrlCreator UrlCreator}s and {@link UserService}-objects assigned to a {@link RemoteProjectConfiguration}
 */
public interface UrlCreatorProvider {

    /**
     * Returns the default {@link de.galbevo.firstspirit.generate.UrlCreator UrlCreator} of the current context.<br/>
     *
     * The {@code UrlCreator} won't change, so you will not have to ask it again.
     * Nonetheless, don't cache it anywhere except in memory, because after a restart, the url creator may have changed.
     *
     * @return the configured {@link de.galbevo.firstspirit.generate.UrlCreator UrlCreator}
     */
    de.galbevo.firstspirit.generate.UrlCreator getUrlCreator();


    /**
     * Returns the corresponding {@link UserService} of the assigned {@link RemoteProjectConfiguration}.<br>
     * May be used for querying the {@link UserService#getConnection() Connection}
     *
     * @return The {@link UserService} of the {@link RemoteProjectConfiguration}.
     */
    UserService getUserService();

    /**
     * Identifies whether the url creator is using the release-version of the project
     *
     * @return true if using the release-version or false if using the development-version
     */
    boolean useRelease();

    /**
     * Returns the {@link UrlCreatorProvider} for the given {@link RemoteProjectConfiguration}. This allows for
     * consecutive use in the case, that paths of multiple remote projects have to be resolved.
     *
     * @param rpc: the {@link RemoteProjectConfiguration} whose url creators you need to gather
     *
     * @return The {@link UrlCreatorProvider} of the given {@link RemoteProjectConfiguration}
     */
    UrlCreatorProvider getUrlCreatorProvider(RemoteProjectConfiguration rpc);

    /**
     * Shortcut to {@link Connection}-detection using the {@link RemoteProjectConfiguration}-name of the
     * node's connection.
     *
     * @param node: The other {@link IDProvider}. Will only succeed, if it's in a
     *                       {@link de.galbevo.firstspirit.access.store.Store Store} reached via a
     *                       {@link ServerConnection} whose {@link RemoteProjectConfiguration RPC} name exists in
     *                       the {@link de.galbevo.firstspirit.access.project.Project Project} of this provider
     *
     * @return A {@link UrlCreatorProvider} or nothing, if you cannot get one. The latter can happen, for example, when
     *     <ul>
     *         <li>the node's connection is no {@link ServerConnection} or has no remote project configuration name,</li>
     *         <li>no {@link RemoteProjectConfiguration} with that name exists</li>
     *     </ul>
     */
    default Optional<UrlCreatorProvider> getUrlCreatorProvider(final IDProvider node) {
        // Needs the node's store to have a user service with a connection. A null along that chain
        // throws NullPointerException instead of giving an empty result.
        final Connection lastConnection = node.getStore().getUserService().getConnection();
        if (lastConnection instanceof ServerConnection) {
            final String lastRemoteProjectName = ((ServerConnection) lastConnection).getRemoteProjectConfigurationName();
            if (lastRemoteProjectName != null) {
                // Looks up the remote configuration by name in this provider's project, not in the
                // node's project.
                final RemoteProjectConfiguration remoteConf = getUserService().getProject().getRemoteProjectConfiguration(lastRemoteProjectName);
                if (remoteConf != null) {
                    return Optional.of(getUrlCreatorProvider(remoteConf));
                }
            }
        }
        return Optional.empty();
    }
}

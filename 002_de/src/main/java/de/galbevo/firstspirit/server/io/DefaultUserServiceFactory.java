/*
 * Builds a UserServiceImpl for a project and security manager through its builder, with the given
 * store-element cache type, bound to the connection, and with auto update for the project instance
 * set to 5 seconds. The class has no fields, so INSTANCE can be shared.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.io.ServerConnection;

import java.util.concurrent.TimeUnit;

/**
 * Default user service factory.
 */
public class DefaultUserServiceFactory implements UserServiceFactory {

    public static final UserServiceFactory INSTANCE = new DefaultUserServiceFactory();

    @Override
    public UserServiceImpl createUserService(final ServerConnection connection, final Project project,
                                              final de.galbevo.firstspirit.access.SecurityManager sm,
                                              final UserServiceImpl.CacheType cacheType) {
        return UserServiceImpl.builder(project, sm)
                .storeElementCacheType(cacheType)
                .connection(connection)
                .autoUpdateForProjectInstance(TimeUnit.SECONDS, 5L)
                .create();
    }
}

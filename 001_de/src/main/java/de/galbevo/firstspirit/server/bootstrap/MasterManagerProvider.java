package de.galbevo.firstspirit.server.bootstrap;

import java.io.Closeable;

/**
 * This interface is implemented by the master server that grabs and returns
 * all manager objects at runtime of the slave server. In standalone configuration
 * managers are directly added to the manager host of the local server.
 *
 */
public interface MasterManagerProvider extends Closeable {

    <T> T getManager(Class<T> managerClass, String name);

    /**
     * Lookup by name only, for callers without the manager's class at hand.
     */
    Object getManager(String name);

    /**
     * Resolves the class registered under the given name.
     */
    Class<?> findManager(String name);
}

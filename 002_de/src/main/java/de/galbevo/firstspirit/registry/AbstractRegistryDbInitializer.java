package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.manager.RegistryManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of a {@link RegistryDbInitializer RegistryDbInitializer}.
 */
public abstract class AbstractRegistryDbInitializer implements RegistryDbInitializer {

    /**
     * Only a handle of zero is rejected; every other value, negative ones included, is accepted.
     */
    @Override
    public boolean accept(final long handle) {
        return handle != 0;
    }

    /**
     * Helper method, which checks the existence of a registry DB with a given primary key and secondary keys
     * and ensures they exist.
     *
     * @param registryManager    {@link RegistryManager RegistryManager}
     * @param projectId          The project ID.
     * @param sessionId          The session ID.
     * @param nameSpace          The namespace.
     * @param dbName             The database name.
     * @param primaryKey         The primary key.
     * @param secondaryKeys      The secondary keys.
     * @throws RegistryException see {@link RegistryException}.
     */
    protected final void checkCreateDb(
            final RegistryManager registryManager,
            final long projectId,
            final long sessionId,
            final String nameSpace,
            final String dbName,
            final Key<?> primaryKey,
            final Key<?>... secondaryKeys)
        throws RegistryException {
        // The primary key is passed on every call, so a database that already exists is expected
        // to be left in place rather than recreated.
        registryManager.createDb(projectId, sessionId, nameSpace, dbName, primaryKey);
        final Map<String, Class<?>> keys = new HashMap<String, Class<?>>();
        // Existing secondary keys are collected by name so that each requested key can be matched
        // against them in a single lookup.
        for (final Key<?> key : registryManager.getSecondaryKeys(projectId, nameSpace, dbName)) {
            keys.put(key.getName(), key.getType());
        }
        for (final Key<?> secondaryKey : secondaryKeys) {
            final Class<?> type = keys.get(secondaryKey.getName());
            if (type != null) {
                // A key with the same name but a different type is removed and added again,
                // because it cannot be kept under the new type. A key with an equal type is left
                // untouched.
                if (!type.equals(secondaryKey.getType())) {
                    registryManager.removeSecondaryKey(projectId, sessionId, nameSpace, dbName, secondaryKey);
                    registryManager.addSecondaryKey(projectId, sessionId, nameSpace, dbName, secondaryKey);
                }
            } else {
                // Keys that exist in the database but are not requested here are never removed.
                registryManager.addSecondaryKey(projectId, sessionId, nameSpace, dbName, secondaryKey);
            }
        }
    }
}

package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.server.export.ImportContext;

/**
 * Interface for Registry Importers, which can be registered via {@link ServerRegistryManager}.
 * Registry importers provide the de.galbevo.firstspirit.server.export.Exporter the ability to import
 * registry values.
 */
public interface RegistryImporter {

    /**
     * @param nameSpace The name space of the Registry database.
     * @param dbName The name of the Registry database.
     * @return {@code true} if this RegistryImporter applies for the given database.
     */
    boolean accept(String nameSpace, String dbName);

    /**
     * Translation method copying an imported ValueMap to the right target value map. The value maps
     * are located in the registry of the user's project.
     *
     * @param context        the import context (id mapping and attributes)
     * @param nameSpace      The name space of the Registry database.
     * @param dbName         The name of the Registry database.
     * @param importValueMap value map from import-zip
     * @return The value map to store in target registry of the user's project. <code>null</code> if
     * ValueMap should not be written.
     */
    ValueMap<?> importValue(ImportContext context, String nameSpace, String dbName, ValueMap<?> importValueMap);
}

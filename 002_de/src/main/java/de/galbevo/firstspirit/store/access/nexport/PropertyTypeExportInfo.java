package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

/**
 * A marker interface indicating that the export contains a project property of some type
 *
 * @see PropertiesTransportOptions
 */
public interface PropertyTypeExportInfo extends ExportInfo {
    /**
     * Access the file system meta data.
     */
    final String PROPERTY_FS_METADATA = "Property FS metadata";

    /**
     * @return type of the properties or {@code null} in case of FS metadata.
     */
    PropertiesTransportOptions.ProjectPropertyType getPropertyType();

    /**
     * Provides the name of the property collection.
     * Can return {@link PropertyTypeExportInfo#PROPERTY_FS_METADATA PROPERTY_FS_METADATA} or
     * {@link PropertiesTransportOptions.ProjectPropertyType#name() enum constant name of ProjectPropertyType}.
     *
     * @return name of the collections
     */
    @Override
    String getName();
}

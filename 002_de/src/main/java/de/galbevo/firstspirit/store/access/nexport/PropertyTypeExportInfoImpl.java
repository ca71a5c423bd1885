package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

/**
 * Properties export information for properties of a known type.
 */
public class PropertyTypeExportInfoImpl extends ExportInfoImpl
    implements PropertyTypeExportInfo {

    private final PropertiesTransportOptions.ProjectPropertyType _propertyType;

    /**
     * Creates new properties export information for properties of a known type.
     *
     * @param exportStatus The initial status of this export element. Must not be {@code null}.
     * @param propertyType The type of the exported properties.
     */
    PropertyTypeExportInfoImpl(final ExportStatus exportStatus,
                               final PropertiesTransportOptions.ProjectPropertyType propertyType) {
        super(Type.PROJECT_PROPERTY, exportStatus);
        _propertyType = propertyType;
    }

    @Override
    public PropertiesTransportOptions.ProjectPropertyType getPropertyType() {
        return _propertyType;
    }

    @Override
    public String toString() {
        // Shows the name, so the FS metadata variant prints as "PropertyTypeExportInfo { Property
        // FS metadata }".
        return "PropertyTypeExportInfo { " + getName() + " }"; // NON-NLS
    }

    @Override
    public String getName() {
        // A null property type stands for the file system metadata rather than a property type.
        if (_propertyType == null) {
            return PROPERTY_FS_METADATA;
        }
        return _propertyType.name();
    }

    @Override
    public int hashCode() {
        // Built only from type and name, so the FS metadata variant hashes by its fixed name.
        return new HashCodeBuilder().append(getType()).append(getName()).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality is decided by hash codes alone, so two infos with different types or names are
        // treated as equal if their hashes collide.
        return (obj instanceof PropertyTypeExportInfoImpl) && (obj.hashCode() == this.hashCode());
    }
}

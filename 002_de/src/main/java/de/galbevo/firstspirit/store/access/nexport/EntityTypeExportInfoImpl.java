package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.Collection;
import java.util.Collections;

/**
 * Export information of the entities of one entity type of a schema: either all of them or the
 * given ones.
 */
public class EntityTypeExportInfoImpl extends ExportInfoImpl implements EntityTypeExportInfo {

    private final BasicElementInfo _schema;
    private final String _entityType;
    /**
     * Null stands for all entities of the type. An empty collection stands for none of them.
     */
    private final Collection<BasicEntityInfo> _entities;

    /**
     * Export information of all entities of the entity type.
     *
     * @param exportStatus The status of the export. Must not be {@code null}.
     * @param schema       The schema.
     * @param entityType   The name of the entity type.
     */
    EntityTypeExportInfoImpl(final ExportStatus exportStatus, final BasicElementInfo schema, final String entityType) {
        this(exportStatus, schema, entityType, null);
    }

    /**
     * Export information of the given entities of the entity type.
     *
     * @param exportStatus The status of the export. Must not be {@code null}.
     * @param schema       The schema.
     * @param entityType   The name of the entity type.
     * @param entities     The exported entities, {@code null} for all of them.
     */
    EntityTypeExportInfoImpl(final ExportStatus exportStatus, final BasicElementInfo schema, final String entityType, final Collection<BasicEntityInfo> entities) {
        super(Type.ENTITY_TYPE, exportStatus);
        _schema = schema;
        _entityType = entityType;
        _entities = entities;
    }

    @Override
    public String getName() {
        return _entityType;
    }

    @Override
    public String getEntityType() {
        return _entityType;
    }

    @Override
    public BasicElementInfo getSchema() {
        return _schema;
    }

    @Override
    public Collection<BasicEntityInfo> getEntities() {
        // Never returns null. The empty list is returned both for "all entities" and for "none",
        // so callers must ask allEntitiesExported to tell the two apart.
        return _entities != null ? _entities : Collections.<BasicEntityInfo>emptyList();
    }

    @Override
    public boolean allEntitiesExported() {
        return _entities == null;
    }

    @Override
    public String toString() {
        return "EntityTypeExportInfo { " + _schema.getUid() + '#' + _entityType + " }"; // NON-NLS
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getType()).append(_schema).append(_entityType).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof EntityTypeExportInfoImpl)) {
            return false;
        }
        final EntityTypeExportInfoImpl other = (EntityTypeExportInfoImpl) obj;
        // The entities are not compared. Two infos for the same schema and entity type are equal
        // whether they cover all entities or only some, and hashCode uses the same fields.
        return _schema.equals(other._schema) && _entityType.equals(other._entityType);
    }
}

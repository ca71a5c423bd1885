package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.Collection;

/**
 * The {@link EntityTypeExportInfo} provides informations about exported entity types
 * regular from currently module synchronization.
 *
 */
public interface EntityTypeExportInfo extends ExportInfo {

    /**
     * The exported entity type.
     *
     * @return The exported entity type.
     */
    @Override
    String getName();

    /**
     * The name of the exported entity type.
     *
     * @return The name of the exported entity type.
     */
    String getEntityType();

    /**
     * The schema, which contains the entity type.
     *
     * @return The schema, which contains the entity type.
     */
    BasicElementInfo getSchema();

    /**
     * The entities exported for the schema.
     *
     * @return The entities exported for the schema.
     */
    Collection<BasicEntityInfo> getEntities();

    /**
     * Whether all entities of the entity type has been exported.
     *
     * @return Whether all entities of the entity type has been exported.
     */
    boolean allEntitiesExported();
}

package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.or.impl.TableDataListener;

import java.util.Collection;

/**
 * Listener for the table data import that is informed about the created and changed entities
 * once the import has finished.
 */
public interface FeatureTableDataListener extends TableDataListener
{
    /**
     * Called once the import has finished; the entities in the two collections are taken from
     * separate sets.
     */
    void importFinished(final Collection<EntityIdentifier> newEntities, final Collection<EntityIdentifier> changedEntities);
}

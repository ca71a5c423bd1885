package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.access.database.EntityTypeNotFoundException;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

/**
 * This class defines common provider methods for datasets.
 */
public interface DatasetProvider
{
  /**
   * Returns the dataset for the specified entity.
   *
   * @param entity the entity.
   * @return the dataset or <code>null</code> if the entity does not belong to this {@code DatasetProvider}.
   */
  Dataset getDataset(Entity entity);

  /**
   * Creates a new unbound dataset.
   *
   * @return the dataset.
   */
  Dataset createDataset();

  /**
   * Returns a dataset for the given entity by the specified revision.
   *
   * @param entity   the Entity.
   * @param revision the entity revision.
   * @return the dataset or <code>null</code> if the entity does not belong to this {@code DatasetProvider} or the
   * storage does not support revisions.
   */
  Dataset getDataset(Entity entity, Revision revision);


  /**
   * Gets the entity type of this {@code Content2}.
   *
   * @return The entity type
   */
  EntityType getEntityType() throws EntityTypeNotFoundException;

  /**
   * Returns the associated schema of the content.
   *
   * @return the associated schema of the content
   */
  Schema getSchema();
}

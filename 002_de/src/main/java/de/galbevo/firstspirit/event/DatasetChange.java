package de.galbevo.firstspirit.event;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;

/**
 * Base interface for all event created during {@link Dataset} related actions.
 *
 * @see Dataset
 */
public interface DatasetChange extends IDProviderChange {

  /**
   * Returns the affected schema of the event.
   *
   * @return affected schema
   */
  Schema getSchema();

  /**
   * Returns the entity related information of this event.
   *
   * @return entity related information
   */
  EntityInfo getEntityInfo();

  /**
   * Returns the affected dataset.
   *
   * @return affected dataset
   */
  @Override
  Dataset getElement();

}

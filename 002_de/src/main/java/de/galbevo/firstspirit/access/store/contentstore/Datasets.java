package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;

/**
 * Utility class for {@link de.galbevo.firstspirit.access.store.contentstore.Dataset dataset} operations.
 */
public enum Datasets {

  /**
   * Empty enum constant list: the type has no instances and only serves as a holder for static
   * helpers.
   */
  ;
  /**
   * returns the FirstSpirit specific 'IndexTerm' of this entity.
   *
   * @param dataset the dataset
   * @return the 'IndexTerm'
   */
  public static String getIndexTerm(Dataset dataset) {
    // Delegates to the entity of the dataset, so a dataset without an entity cannot yield an index
    // term.
    return ContentUtil.getIndexTerm(dataset.getEntity());
  }
}

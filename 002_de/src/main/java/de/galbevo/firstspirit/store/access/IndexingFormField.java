package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.editor.ValueIndexer;

/**
 * <p>
 * Provides access to relevant form field data for indexing components.
 * </p>
 *
 * @param <T> the field's type parameter.
 */
public interface IndexingFormField<T> {

  /**
   * Appends this field's index data to the given indexer.
   *
   * @param indexer  The indexer supplementing data.
   * @param enabled  Indicates whether this field is indexed or not.
   *
   */
  public void appendIndexData(ValueIndexer indexer, boolean enabled);

}

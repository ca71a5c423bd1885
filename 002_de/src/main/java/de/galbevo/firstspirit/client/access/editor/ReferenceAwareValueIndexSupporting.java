package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.ValueIndexer;

/**
 * An interface provided by {@link ValueEngineer}s that support reference aware indexing of a value.
 *
 * @param <T> type of the value supported by the {@link ValueEngineer}
 */
public interface ReferenceAwareValueIndexSupporting<T> {

  /**
   * Type for {@link ValueEngineer#getAspectOfType(ValueEngineerAspectType)}.
   */
  public static final ValueEngineerAspectType<ReferenceAwareValueIndexSupporting<?>> TYPE =
            new ValueEngineerAspectType<ReferenceAwareValueIndexSupporting<?>>() {};

  /**
   * Appends the index data of the given value.
   *
   * @param indexer builder to collect indexing information into
   * @param value   value of the element to index
   * @param remote  indicator whether the value resides in a remote project
   */
  void appendIndexData(ValueIndexer indexer, T value, boolean remote);

}

package de.galbevo.firstspirit.client.access.editor;

import java.util.List;

/**
 * This interface can be implemented by editor extensions to customize the
 * way differences in the property is computed.
 *
 * @param <T> the value of the property
 */
public interface DifferenceComputing<T> {
  /**
   * Type used for registration of this feature.
   */
  ValueEngineerAspectType<DifferenceComputing<?>> TYPE = new ValueEngineerAspectType<DifferenceComputing<?>>() {
  };

  /**
   * Computes the structural differences between the first value and the contrast.
   * @param value the current value
   * @param contrast the contrastive value
   * @return the list of structural differences
   */
  List<Difference> computeDifferences(T value, T contrast);
}

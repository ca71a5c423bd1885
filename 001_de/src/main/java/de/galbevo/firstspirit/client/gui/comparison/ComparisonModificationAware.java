package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;

/**
 * ModificationAware for {@link ComparisonElement}s.
 */
public interface ComparisonModificationAware extends MultiSourceModificationAware
{
  /**
   * Returns the {@link ComparisonElement} wrapped by this object.
   *
   * @return the wrapped element
   */
  ComparisonElement getElement();
}

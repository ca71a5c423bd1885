package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.client.gui.tree.store.Aspect;

public interface ComparisonInformationProvider
{
  /**
   * Returns the host of this comparison-tree.
   *
   * @return the host
   */
  public abstract ComparisonHost getHost();
  
  /**
   * Returns the {@link Aspect} of this comparison-tree.
   *
   * @return the {@link Aspect}
   */
  public abstract Aspect getAspect();
  
  /**
   * Determines whether the current revision and the latest revision 
   * of the element of this comparison-tree match.
   *
   * @return the result of that determination
   */
  public abstract boolean showsLatestRevision();
}

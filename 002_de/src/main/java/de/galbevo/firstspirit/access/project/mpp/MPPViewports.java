package de.galbevo.firstspirit.access.project.mpp;

/**
 * List capable of holding PreviewViewport configurations.
 */
public interface MPPViewports extends Iterable<MPPViewport>
{
  /**
   * Returns {@link de.galbevo.firstspirit.access.project.mpp.MPPViewport.Builder} used to construct a new {@link MPPViewport} instance, which can be added to the list.
   * @return the Builder
   */
  MPPViewport.Builder builder();

  /**
   * Adds a new PreviewViewport
   * @param viewport PreviewViewport
   */
  void add(MPPViewport viewport);

  /**
   * Removes the given PreviewViewport configuration
   * @param viewport the PreviewViewport configuration
   * @return true if the viewport was found and thus removed
   */
  boolean remove(MPPViewport viewport);
}

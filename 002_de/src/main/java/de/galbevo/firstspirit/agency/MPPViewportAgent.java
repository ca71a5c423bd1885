package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.mpp.MPPViewports;
import de.galbevo.firstspirit.access.store.LockException;

/**
 * Specialist to access the viewport settings of the current project.
 * Note: To persist changes to the project, the viewports must be obtained by {@link #get()},
 * then changed and finally set by {@link #set(de.galbevo.firstspirit.access.project.mpp.MPPViewports)}.
 *
 * @see de.galbevo.firstspirit.access.project.mpp.MPPViewports
 */
public interface MPPViewportAgent {

  /**
   * The specialist type for accessing the MPPViewport settings of the current project.
   */
  SpecialistType<MPPViewportAgent> TYPE = new SpecialistType<MPPViewportAgent>() {};

  /**
   * Returns the preview viewports of this connection's project.
   *
   * @return the viewports
   * @see de.galbevo.firstspirit.access.project.mpp.MPPViewports
   * @see de.galbevo.firstspirit.access.project.Project#getPreviewViewports()
   */
  MPPViewports get();

  /**
   * Replaces the preview viewports of this connection's project.
   * The {@link MPPViewports} instance should be obtained by calling {@link #get()}
   * prior to this method and should then be altered.
   *
   * @param viewports the new viewports
   * @throws LockException if the project cannot be locked.
   * @see de.galbevo.firstspirit.access.project.Project#addPreviewViewport(de.galbevo.firstspirit.access.project.PreviewViewport)
   * @see de.galbevo.firstspirit.access.project.Project#removePreviewViewport(de.galbevo.firstspirit.access.project.PreviewViewport)
   */
  void set(MPPViewports viewports) throws LockException;

}

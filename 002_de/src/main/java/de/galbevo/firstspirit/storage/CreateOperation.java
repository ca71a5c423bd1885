package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;

/**
 * The CreateOperation contains all nodes that were created in a revision
 * together with the respective parent node of the created objects.
 *
 */
public interface CreateOperation extends RevisionOperation<BasicElementInfo> {

  /**
   * Returns the created node.
   *
   * @return The rooted created parent node.
   */
  BasicElementInfo getCreatedElement();

  /**
   * Returns the parent the created element was created on.
   *
   * @return The parent node informations.
   */
  BasicElementInfo getParent();
}

package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.Collection;

/**
 * Represents a Move operation on a node.
 *
 * @see de.galbevo.firstspirit.access.store.BasicElementInfo
 *
 * @see CreateOperation
 * @see DeleteOperation
 * @see ModifyOperation
 */
public interface MoveOperation extends RevisionOperation<BasicElementInfo>
{

  /**
   * Includes the moved node and its source and target parent nodes.
   *
   * @return  the nodes involved in the move
   */
  @Override
  Collection<BasicElementInfo> getElements();

  /**
   * Gets the source parent node.
   *
   * @return  the source parent node
   */
  BasicElementInfo getSourceParent();

  /**
   * Gets the target parent node.
   *
   * @return  the target parent node
   */
  BasicElementInfo getTargetParent();

  /**
   * Gets the moved node.
   *
   * @return  the moved node
   */
  BasicElementInfo getMovedElement();

}

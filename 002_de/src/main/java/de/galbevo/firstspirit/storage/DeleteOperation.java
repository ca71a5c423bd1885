package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.Collection;

/**
 * Represents a {@code DELETE} operation on a node.
 *
 * @see de.galbevo.firstspirit.access.store.BasicElementInfo
 *
 * @see CreateOperation
 * @see ModifyOperation
 * @see MoveOperation
 */
public interface DeleteOperation extends RevisionOperation<BasicElementInfo>
{

  /**
   * Includes the deleted root node and all nested nodes.
   *
   * @return  all nested nodes including the deleted root node
   */
  @Override
  Collection<BasicElementInfo> getElements();

  /**
   * Gets the root node which was deleted.
   *
   * @return  the deleted root node
   */
  BasicElementInfo getDeleteRootElement();

}

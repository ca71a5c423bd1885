package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.List;
import java.util.Map;

/**
 * The details of a {@link ChangeType#CHILDREN children} change.
 *
 * @see ChangeType
 */
public interface ChildrenChangeDetail extends RevisionChangeDetail {

  /**
   * @return whether the change is a release
   */
  boolean isRelease();

  /**
   * @return a list of elements, which have been added as children
   */
  List<BasicElementInfo> getAddedElements();

  /**
   * @return a list of elements, which have been removed as children
   */
  List<BasicElementInfo> getRemovedElements();

  /**
   * @return a map from the element, that has changed its position, to the key value pair old position -> new position
   */
  Map<BasicElementInfo, Pair<Integer, Integer>> getReorderedElements();

}

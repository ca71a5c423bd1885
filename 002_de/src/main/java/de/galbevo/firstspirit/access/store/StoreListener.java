package de.galbevo.firstspirit.access.store;

/**
 * Store listeners are used to get informed about changes or deletions of store
 * elements. To register a listener implement this interface and add to store using
 * {@link Store#addStoreListener(StoreListener)}. That listener will be informed
 * for each change of any element in its store. So your listener implementation
 * should not perform long working tasks synchronously. In addition to that you
 * have to keep track of the elements in which your interested in and compare
 * them with the changes passed by events.
 *
 *
 */
public interface StoreListener {

  /**
   * Invoked by the store when a child has been added or removed.
   *
   * @param addedOrRemovedElement the child stored element
   */
  void structureChanged(StoreElement addedOrRemovedElement);

  /**
   * Invoked by the store when an element has been moved.
   *
   * @param element              moved element
   * @param formerParent the former parent element
   */
  void elementMoved(StoreElement element, StoreElement formerParent);

  /**
   * Invoked by the store when an element has been changed, but not moved.
   *
   * @param changedElement changed element
   */
  void elementChanged(StoreElement changedElement);

  /**
   * Invoked by the store when an element has been restored.
   *
   * @param addedElement restored element
   */
  void addedToScope(StoreElement addedElement);

  /**
   * Invoked by the store when an element has been deleted.
   *
   * @param deletedElement     deleted element
   * @param originalParent the original parent of the element
   */
  void removedFromScope(StoreElement deletedElement, StoreElement originalParent);
}

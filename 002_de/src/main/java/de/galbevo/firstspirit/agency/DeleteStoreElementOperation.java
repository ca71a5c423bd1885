package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;

/**
 * An operation to delete multiple store elements at once.
 *
 * Use this operation to delete multiple store elements - i.e. pages, folders, media
 */
public interface DeleteStoreElementOperation {

  /**
   * The operation type.
   */
  OperationType<DeleteStoreElementOperation> TYPE = new OperationType<DeleteStoreElementOperation>() {};

  /**
   * Are all elements supported by this operation?
   * @param elements The elements to be deleted
   * @return <code>true</code>, if the operations may be performed on these elements.
   */
  boolean canPerform(Collection<? extends IDProvider> elements);

  /**
   * Performs the operation by deleting the elements.
   * @param idProviders The IDProviders of the elements to be deleted
   */
  void perform(Collection<? extends IDProvider> idProviders);

}

package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * An interface provided by {@link ValueEngineer}s that support the resetting of references to {@link IDProvider}
 * instances.
 */
public interface ReferenceChangeSupport {

  /**
   * Changes a reference to a target element.
   *
   * @param ref the reference to change
   * @param newTarget   the new target of the reference
   */
  void changeReference(Reference ref, IDProvider newTarget);

}

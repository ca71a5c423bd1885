package de.galbevo.firstspirit.access.editor.reference;

/**
 * Signal the ability of an editor value to return all references to the model.
 */
public interface ModelReferencingType {
  /**
   * Collect all references used by this type.
   *
   * @return The references used by this type or an empty list.
   */
  Iterable<? extends Reference> collectModelReferences();
}

package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.reference.Reference;

/**
 * Base interface of a reference holding editor value for persistent references.
 */
public interface ReferenceHolder {

  /**
   * Callback used if the target of the reference holder changes.
   */
  public static interface ChangeCallback {

    /**
     * Called on changes.
     */
    void onChange();

  }

  /**
   * Creates a reference depending on this type of reference holder.
   *
   * @param handler the callback notified on changes
   * @return the created reference
   */
  Reference toReference(final ChangeCallback handler);

}

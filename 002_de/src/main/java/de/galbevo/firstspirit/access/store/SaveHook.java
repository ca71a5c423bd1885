package de.galbevo.firstspirit.access.store;

/**
 * Pluggable extension interface for FormData implementations that modifies the
 * FormData object before it is actually saved.
 *
 */
public interface SaveHook {
  /**
   * Invoked immediately before the FormData or EditorValue object in which the
   * SaveHook implementation is encapsulated is actually saved. Calling this method
   * replaces the need for a Listener implementation on the respective FormData.
   */
  void onSave();
}

package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;

/**
 * The Toggle editor value.
 */
public interface ToggleEditorValue extends EditorValue<Boolean> {

  /**
   * Map key for the "STATE" value entry of a "Toggle" field.
   */
  String STATE_KEY = "STATE";

  /**
   * {@inheritDoc}
   **/
  @Override
  GomToggle getForm();
}

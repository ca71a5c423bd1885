package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;

/**
 * Represents the editor value for the Number plugin.
 *
 */
public interface NumberEditorValue extends EditorValue<Number> {

  /**
   * Key to the number value in a map (necessary for adapters that want to use
   * the number form fields of FirstSpirit's store.
   */
  String NUMBER_KEY = "FIG";

  /**
   * {@inheritDoc}
   **/
  @Override
  GomNumber getForm();
}

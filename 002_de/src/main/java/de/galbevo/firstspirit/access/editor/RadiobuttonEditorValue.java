package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.SimpleEditorValue;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomRadiobutton;

/**
 * Represents the editor value for the Radiobutton plugin.
 */
public interface RadiobuttonEditorValue extends EditorValue<Option>, OptionsEditorValue, SimpleEditorValue {

  /**
   * {@inheritDoc}
   **/
  @Override
  GomRadiobutton getForm();
}

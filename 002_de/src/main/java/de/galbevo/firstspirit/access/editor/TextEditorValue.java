package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.SimpleEditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;

/**
 * The editor value of the Text field.
 *
 */
public interface TextEditorValue extends TextualEditorValue, SimpleEditorValue {

  /**
   * {@inheritDoc}
   */
  @Override
  GomText getForm();

}

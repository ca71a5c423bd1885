package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomTextarea;

/**
 * The editor value of the Textarea field.
 *
 */
public interface TextareaEditorValue extends TextualEditorValue {

  /**
   * {@inheritDoc}
   */
  @Override
  GomTextarea getForm();
}

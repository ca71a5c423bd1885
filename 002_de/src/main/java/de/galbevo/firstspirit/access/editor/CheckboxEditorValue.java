package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckbox;

import java.util.Set;

/**
 * Editor value for a checklist of options.
 *
 * @see EditorValue
 */
public interface CheckboxEditorValue extends EditorValue<Set<Option>>, OptionsEditorValue
{

  /**
   * Narrows the return type, so callers get the checkbox form without a cast.
   */
  @Override
  GomCheckbox getForm();
}

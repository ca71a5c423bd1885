package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.SimpleEditorValue;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCombobox;

/**
 * Editor value for one out of many options.
 *
 * @see EditorValue
 */
public interface ComboboxEditorValue extends EditorValue<Option>, OptionsEditorValue, SimpleEditorValue
{
  /**
   * Narrows the return type, so callers get the combobox form without a cast.
   */
  @Override
  GomCombobox getForm();
}

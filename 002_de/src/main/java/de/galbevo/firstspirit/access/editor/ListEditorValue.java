package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomListSelect;

import java.util.Set;

/**
 * Represents the editor value for the List plugin.
 * <p>
 * Implements the {@link EditorValue} interface enhanced by the
 * {@link #get(de.galbevo.firstspirit.access.Language)}, {@link #set(de.galbevo.firstspirit.access.Language, Object)}
 * and {@link #getForm()} methods.
 * </p>
 */
public interface ListEditorValue extends EditorValue<Set<Option>>, OptionsEditorValue {

  /**
   * {@inheritDoc}
   **/
  @Override
  GomListSelect getForm();
}

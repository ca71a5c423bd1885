package de.galbevo.firstspirit.access.editor;

import de.galbevo.common.HideDeprecationWarning;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.forms.FormDataList;

/**
 * Represents the editor value for the FsList plugin.
 * <p>
 * Implements the {@link EditorValue} interface enhanced by the
 * {@link #get(de.galbevo.firstspirit.access.Language)} and
 * {@link #getForm()} getters.
 * </p>
 *
 * @deprecated Since release 5.2, form fields like FsList should not be used.
 *             Use a TableEditor / {@link TableEditorValue} field instead.
 */
@Deprecated
@HideDeprecationWarning(since = "5.2.311")
public interface FsListEditorValue extends EditorValue<FormDataList> {

  /**
   * The editor value for the FsList is a FormDataList containing the user inputs.
   *
   * @return the input value for the FsList.
   * @deprecated Since release 5.2, form fields like FsList should not be used.
   *             Use a TableEditor / {@link TableEditorValue} field instead.
   */
  @Override
  @Deprecated
  @HideDeprecationWarning(since = "5.2.311")
  FormDataList get(Language lang);

  /**
   * Returns the FsList form element of the schema version that this value object wraps.
   *
   * @return editor form object.
   * @deprecated Since release 5.2, form fields like FsList should not be used.
   *             Use a TableEditor / {@link TableEditorValue} field instead.
   */
  @Override
  @Deprecated
  @HideDeprecationWarning(since = "5.2.311")
  GomFsList getForm();
}

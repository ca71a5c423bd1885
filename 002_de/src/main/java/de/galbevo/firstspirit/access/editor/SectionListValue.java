package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.SectionListEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSectionList;

import java.util.List;

/**
 * The SectionListValue shows a list with several checkboxes filled out with its corresponding labels.
 * When this EditorValue once was retrieved from an Editor it will contain the declared labels as well
 * as all selections, a user made already (omitting detached entries, which will be removed).
 *
 * @deprecated Form fields like this should not be used.
 *             Use a TableEditor / {@link de.galbevo.firstspirit.access.editor.TableEditorValue} field instead.
 */
@Deprecated
public interface SectionListValue extends EditorValue<List<SectionListEntry>>, ContextAwareValue<List<SectionListEntry>> {

  /**
   * This String is returned if no JavaScript is running on the page.
   */
  String CHECK_PATTERN = "###CHECKED###";

  /**
   * Key of the DOM node added by this field
   */
  String SECTION_LIST_KEY = "SECTIONS";

  /**
   * Key for the selection information in the created editor values (values are of type
   * {@link java.lang.Integer Integer})
   */
  String SELECTED_KEY = "SELECTED";

  /**
   * Returns the FormElement declaration, which defined this editor value. The form defines the section headlines and indices, which are
   * necessary for retrieving the corresponding {@link SectionListEntry}s for a given headline and label.
   *
   * @return the FormElement defining this SectionList
   */
  @Override
  GomSectionList getForm();

  /**
   * Returns the list of SectionListEntries for the focused element. You may have a look at the set boolean values, which indicate, that
   * the value is set or not.
   *
   * @return a List of SectionListEntries
   */
  @Deprecated
  SectionListEntry[] getListEntries(Language lang);

  /**
   * Sets the list of SectionListEntries for the focused element. You may set the boolean beneath each SectionListEntry to specify, if
   * the value is in use or not.
   */
  @Deprecated
  void setListEntries(Language lang, SectionListEntry[] entries);

}

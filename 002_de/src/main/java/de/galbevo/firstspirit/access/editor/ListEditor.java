package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;

import java.util.List;

/**
 * The List Editor provides access to lists, providing label-value associations.
 *
 * @deprecated Please use {@link OptionsEditorValue} instead.
 */
@Deprecated
public interface ListEditor {

  /**
   * Sets the values of the list's entries.
   *
   * @param lang the language for which the values should be set
   * @param values the new values
   */
  void setValues(Language lang, List<String> values);

  /**
   * Sets the labels of the list's entries.
   *
   * @param lang the language for which the labels should be set
   * @param labels the new labels
   */
  void setLabels(Language lang, List<String> labels);

  /**
   * Returns <code>true</code> if the values are used as references.
   *
   * @return if the values are used as references
   */
  boolean isReference();

  /**
   * Sets if the values are used as references.
   *
   * @param isReference <code>true</code> if the values are used as references
   */
  void setReference(boolean isReference);
}

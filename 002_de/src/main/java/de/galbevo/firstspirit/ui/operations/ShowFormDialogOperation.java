package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.Default;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;

import java.util.List;

/**
 * The operation allows opening a dialog showing the provided form.
 *
 * @see OperationFactory
 */
public interface ShowFormDialogOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<ShowFormDialogOperation> TYPE = new OperationType<ShowFormDialogOperation>() {};

  /**
   * Specify the store type used for the UI style of the dialog
   *
   * @param uiStyle the store type
   */
  void setUiStyle(Store.Type uiStyle);

  /**
   * Allows the title (name) of the dialog to be overwritten
   *
   * @param title of the dialog
   */
  @Default("null")
  void setTitle(String title);

  /**
   * Specify a custom text for the 'Ok'-button
   *
   * @param okText to show instead of 'ok'
   */
  @Default("ok")
  void setOkText(String okText);

  /**
   * Defines if the dialog should show the contents of all given languages
   *
   * @param multiLanguage true for multiple languages
   */
  @Default("false")
  void setMultiLanguage(boolean multiLanguage);

  /**
   * If set to 'true', the consistency of the input fields will be checked.
   *
   * @param validation defines if validation will be done
   */
  @Default("false")
  void setValidation(boolean validation);

  /**
   * Defines whether all fields of the dialog are read-only
   *
   * @param disabled 'true' if all fields will be readonly
   */
  @Default("false")
  void setDisabled(boolean disabled);

  /**
   * Makes sure, the modified flag will be set for the editing
   *
   * @param modified 'true' to mark the form data as modified
   */
  @Default("false")
  void setModified(boolean modified);

  /**
   * Sets the values to be shown in the dialog
   *
   * @param formData data to provide the values of the editing
   */
  @Default("null")
  void setFormData(FormData formData);

  /**
   * Sets the defaults of the form
   *
   * @param defaults to compare with the final formdata
   */
  @Default("null")
  void setDefaults(FormData defaults);

  /**
   * Sets a context element for the form. The context element <strong>will not</strong> be edited using
   * this operation!<p>
   *
   * @param contextElement PageRef, FormatRef, ...
   */
  @Default("null")
  void setContextElement(IDProvider contextElement);

  /**
   * Sets the ruleset as a String, used if validation of the consistency is demanded.
   *
   * @param ruleset the ruleset
   */
  @Default("")
  void setRuleset(String ruleset);

  /**
   * Sets the language used by a dialog for the first time.
   *
   * @param preselectedLanguage specifies the preselected language
   */
  @Default("null")
  void setPreselectedLanguage(Language preselectedLanguage);

  /**
   * Open a modal dialog to edit the specified form.
   *
   * @param form      to be edited, never null
   * @param languages the languages to be added
   * @return the edited formdata as it was commited
   * @throws InvalidRulesetDefinition if an insufficient ruleset string has been passed
   */
  FormData perform(final Form form, final List<Language> languages) throws InvalidRulesetDefinition;

  /**
   * This exception will be thrown when a ruleset string is given, but it cannot be parsed correctly
   *
   * @see #setRuleset(String)
   */
  class InvalidRulesetDefinition extends AccessRuntimeException {
    /**
     * Fixed serial version so this nested exception stays serialization compatible while its shape
     * is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a RulesetDefinition exception with the specified detail message.
     *
     * @param message the string describing the error
     */
    @HideJavaDoc
    public InvalidRulesetDefinition(String message) {
      // Only a message is passed to AccessRuntimeException; no cause is attached, so any
      // underlying parse exception must be described in the message text itself to remain visible.
      super(message);
    }
  }
}

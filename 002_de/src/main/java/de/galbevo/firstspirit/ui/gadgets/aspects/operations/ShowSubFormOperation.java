package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.OperationType;

import java.io.Serializable;
import java.util.Collection;

/**
 * Triggers showing a sub form on the client.
 */
@SuppressWarnings({"unchecked", "unused"})
public interface ShowSubFormOperation {

  /**
   * Describes the subform operation
   */
  OperationType<ShowSubFormOperation> TYPE = new OperationType<ShowSubFormOperation>() {
  };

  /**
   * @param hasPendingModifications Declare that there are unsaved modifications and inform user before closing the form
   */
  void setModified(boolean hasPendingModifications);

  /**
   * Sets the window title of the form.
   *
   * @param title the window title
   */
  void setTitle(String title);

  /**
   * Sets the available languages. If this property is set the language combobox is given.
   *
   * @param languages  null to hide the combobox or a collection of languages to provide a language selection.
   */
  void setLanguages(Collection<Language> languages);

  /**
   * Sets the preselected/preferred language to edit.
   *
   * @param language the prefered language
   */
  void setPreselectedLanguage(Language language);

  /**
   * Show a form
   *
   * @param data  the state to display
   */
  void perform(Serializable data);
}

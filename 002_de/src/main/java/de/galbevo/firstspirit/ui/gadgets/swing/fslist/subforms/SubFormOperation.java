package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.forms.FormData;

/**
 * Provides functionalities to modify "required" states of a GadgetItemForm inside a GadgetItemFormList.
 */
public interface SubFormOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<SubFormOperation> TYPE = new OperationType<SubFormOperation>() {};

  /**
   * Reloads the contents of this sub form.
   *
   * @param id      the id of the sub form to reload
   * @param confirm request whether a confirmation dialog should be shown, if the form data is locked by another user
   */
  void reload(Long id, boolean confirm);

  /**
   * Stores the given {@code formData} for the sub form with the given id.
   *
   * @param formIndex the id of the sub form
   * @param formData  The {@code FormData} that needs to be saved.
   */
  void store(Long formIndex, FormData formData);

  /**
   * Checks if this sub form entry is locked by someone else.
   *
   * @param formData The FormData to check.
   * @return whether the form data is locked or not.
   */
  boolean isLocked(IdProvidingFormData formData);

  /**
   * Checks if this sub form entry is locked by someone else.
   *
   * @param id The id of the formdata to check.
   * @return whether the form data is locked or not.
   */
  boolean isLocked(Long id);

}

package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;

/**
 * The {@code SubFormModelOperation} allows operation on the model used to display the sub forms elements and
 * actions
 */
public interface SubFormModelOperation {

  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<SubFormModelOperation> TYPE = new OperationType<SubFormModelOperation>() {};

  /**
   * Updates the description for the single model entry with given id. If this method is called with a id that does
   * not exist in the model an exception is generated.
   *
   * @param id          id of the element
   */
  void update(Long id);

  /**
   * Marks the sub form with the given id as changed or unchanged. This method must be called whenever data of a
   * sub form is changed.
   *
   * @param changed whether the sub form is changed
   * @param id      the id of the sub form
   */
  void setChanged(boolean changed, Long id);

  /**
   * Determine whether the sub form with the specified id is loaded.
   *
   * @param id index of the sub form to check
   * @return a value indicating whether the specified sub form is loaded.
   */
  boolean isLoaded(Long id);

  /**
   * (Re-)sets the actions for the entry with given id. This is done by asking the {@link GadgetValueManager},
   * whether the specified actions are supported or not.
   *
   * @param uiContext the UI context the action should be visible in DEFAULT or LIST
   * @param model     model describing the given list of model entries
   * @param id        id of model entry that should be updated
   * @param modified  parameter to determine whether this sub form actions should be marked modified or not
   */
  void updateSubFormActions(GadgetActionEvent.GadgetUIContext uiContext, FsListDataModel model, Long id, boolean modified);

  /**
   * (Re-)sets the actions for the entry with given index. This is done by asking the {@link GadgetValueManager},
   * whether the specified actions are supported or not.
   *
   * @param uiContext the UI context the action should be visible in DEFAULT or LIST
   * @param model     model describing the given entry
   * @param index     entry index for which the actions should get updated
   */
  void updateSubFormActions(GadgetActionEvent.GadgetUIContext uiContext, FsListDataModel model, int index);

  /**
   * Updates all actions of a subform, which are on the subform indices provided.
   *
   * @param uiContext     the UI context the action should be visible in DEFAULT or LIST
   * @param modifiedModel model describing the given entry
   * @param indices       entry indices for which the actions should get updated
   */
  void updateSubFormsActions(GadgetActionEvent.GadgetUIContext uiContext, FsListDataModel modifiedModel, int... indices);

  /**
   * Performs the action on a sub form entry. (Like copy / cut / paste etc...)
   *
   * @param gadgetActionEvent the event with all necessary metadata
   * @param model             model describing the data associated with this Gadget Item Form List Gadget.
   */
  void performSubFormAction(GadgetActionEvent gadgetActionEvent, FsListDataModel model);

  /**
   * Removes everything registered for a given id. This operation should be called whenever the data of the related
   * sub form is removed or changed.
   *
   * @param id id of the sub form data that should be removed
   */
  void remove(Long id);

  /**
   * Should be called whenever a IdProvidingFormData changes its ID during a save operation.
   * As the method id() of the IdProvidingFormData implementation must be invariant to a save, this case may occur.
   * Changing the ID holds SubFormModel changes until the form data changes the index in the list or is disposed,
   * hence the new ID is set to all actions associated with the old id and the old ID is removed from management
   * use this method to inform the FsList about changes that were made.
   *
   * @param oldId old ID to be replaced
   * @param newId new ID to replace the old ID
   */
  void onIdentifierModification(Long oldId, Long newId);
}

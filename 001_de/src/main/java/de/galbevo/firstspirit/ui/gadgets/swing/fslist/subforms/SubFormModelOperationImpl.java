/*
 * Connects a subform model keyed by Long to a list gadget and its viewport. Keeps the model's
 * modified set and changed flag in step when a subform is marked changed or unchanged. Refreshes
 * the state of subform actions per list row or, without an action provider, triggers loading of
 * subforms that are missing. Action events are resolved to a row and passed to that subform's
 * ActionDescriptor, and a one-shot loading listener detaches itself once the awaited subform has
 * finished loading.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptor;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.AbstractViewport;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListViewport;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.GadgetAction;

import java.util.List;

/**
 * Standard-Implementierung für Verwaltung von Aktionen mit SubForms.
 * <p/>
 * Zu den Aktionen gehören SubForm-Suche und Laden.
 *
 *
 * @see FsListDataModelImpl
 */
public class SubFormModelOperationImpl implements SubFormModelOperation {

  private final SubFormModel<Long, DefaultSubForm> _subFormModel;
  private final FsListSwingGadget _gadget;
  /**
   * May be null; a null provider switches action updates to the loading path.
   */
  private final SubFormActionProvider _subFormActionProvider;

  public SubFormModelOperationImpl(SubFormModel<Long, DefaultSubForm> subFormModel,
                                   FsListSwingGadget gadget,
                                   SubFormActionProvider subFormActionProvider) {
    _subFormModel = subFormModel;
    _gadget = gadget;
    _subFormActionProvider = subFormActionProvider;
  }

  public void update(Long identifier) {
    // The view is refreshed only when the identifier was found in the model and a viewport exists.
    final DefaultSubForm updatedFormData = _subFormModel.findAndUpdate(identifier);

    final FsListViewport viewport = _gadget.getViewport();
    if (viewport != null && updatedFormData != null) {
      viewport.updateView(identifier);
    }
  }

  /**
   * Standardfunktionalität für das Indizieren der geänderten SubForms.
   * Die Änderung wird an das betroffene SubForm weitergeleitet.
   */
  @Override
  public void setChanged(boolean changed, Long subFormId) {
    // E.g. with modified {1, 2}, setChanged(false, 1) leaves {2} and the flag stays true; a
    // following setChanged(false, 2) empties the set and turns the flag false.
    if (changed) {
      // Marking one subform unchanged resets the whole model's changed flag only when no other
      // subform stays modified.
      _subFormModel.getModified().add(subFormId);
      _subFormModel.setChanged(true);
    } else {
      _subFormModel.getModified().remove(subFormId);
      _subFormModel.setChanged(!_subFormModel.getModified().isEmpty());
    }

    // The subform is told only after the model is updated; an identifier without a loaded subform
    // is skipped.
    final DefaultSubForm subForm = _subFormModel.getSubForm(subFormId);
    if (subForm != null)
      subForm.onModification(changed);
  }

  @Override
  public boolean isLoaded(Long identifier) {
    // Loaded here means the subform is present in the model.
    return _subFormModel.getSubForm(identifier) != null;
  }

  /**
   * Dient zum Aktualisieren der Zustände (enable|disable|visible|not visible) der SubForm-Aktionen.
   */
  public void updateSubFormActions(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel listModel, Long subFormId, boolean editableStateChanged) {
    // With a provider, every row is checked and refreshed where the provider asks for it;
    // subFormId is consulted only in the branch without a provider.
    if (_subFormActionProvider != null) {
      for (int modelIndex = 0; modelIndex < listModel.size(); modelIndex++) {
        IdProvidingFormData idProvidingFormData = listModel.get(modelIndex);
        Long id = idProvidingFormData.getId();
        if (_subFormActionProvider.needsUpdate(id)) {
          // The context is told the row index before each update so the descriptors see which row
          // they belong to.
          context.subFormModelIndex(modelIndex);
          _updateSubFormActions(context, listModel, modelIndex);
        }
      }
    } else {
      // The mapped index may fall outside the list; _updateSubFormActions checks the range before
      // going on.
      int modelIndex = _gadget.subFormModel2View(subFormId);
      context.subFormModelIndex(modelIndex);
      _updateSubFormActions(context, listModel, modelIndex);
    }
  }

  private void _updateSubFormActions(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel listModel, int viewIndex) {
    // An index outside the list is logged at debug level instead of updated.
    if (listModel.size() > viewIndex && viewIndex > -1) {
      updateSubFormActions(context, listModel, viewIndex);
    } else {
      Logging.logDebug("SubForm already gone. viewIndex=" + viewIndex, SubFormModelOperationImpl.class);
    }
  }

  @Override
  public void updateSubFormsActions(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel listModel, int... viewIndices) {
    // Each index is handled on its own; invalid ones are logged and skipped.
    for (int viewIndex : viewIndices) {
      updateSubFormActions(context, listModel, viewIndex);
    }
  }

  public void updateSubFormActions(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel listModel, int viewIndex) {
    // Valid indices run from 0 to size minus 1; e.g. with size 3, index 3 is rejected and logged
    // at trace level.
    if (listModel.size() > viewIndex && viewIndex > -1) {
      final Long subFormId = listModel.get(viewIndex).getId();
      if (_subFormActionProvider != null) {
        // Each action's descriptor recomputes its state from the context and the list model.
        final List<GadgetAction> subFormActions = _subFormActionProvider.getSubFormActions(subFormId);
        for (GadgetAction subFormAction : subFormActions) {
          final ActionDescriptor actionDescriptor = subFormAction.getActionDescriptor();
          actionDescriptor.updateState(context, listModel);
        }
      } else {
        // Without a provider, the only work is loading a subform that is missing; the cast below
        // throws ClassCastException for a viewport that is not an AbstractViewport.
        if (!isLoaded(subFormId)) {
          final FsListViewport viewport = _gadget.getViewport();
          if (viewport != null) {
            // Listener vor dem Laden registrieren, damit das Ende des Ladens erkannt wird
            viewport.addLoadingListener(new SubFormLoadingListener(this, subFormId, listModel));
            ((AbstractViewport) viewport).loadSubForm(viewIndex);
          }
        }
      }
    } else {
      Logging.logTrace("SubForm already gone. viewIndex=" + viewIndex, SubFormModelOperationImpl.class);
    }
  }

  /**
   * Führt verfügbare ActionDescriptor für SubForm aus.
   *
   * @param event     stellt eine Information über Interaktion des Nutzers mit Oberfläche (Ereignis) dar
   * @param listModel Datenmodell
   */
  public void performSubFormAction(GadgetActionEvent event, FsListDataModel listModel) {
    final GadgetActionEvent.GadgetUIContext context = event.getContext();

    final Object value = context.getValue("SUBFORM_INDEX");
    // SUBFORM_INDEX wins; otherwise the first selected row is used, e.g. SELECTED_ROWS {4, 7}
    // gives 4.
    int modelIndex = (Integer) (value != null ? value : ((int[]) context.getValue("SELECTED_ROWS"))[0]);
    final int size = _gadget.size();
    // The range is checked against the gadget's size, and an index outside it ends the action
    // without an error.
    if (modelIndex < 0 || modelIndex >= size) {
      return;
    }
    final Long id = _gadget.get(modelIndex).getId();
    // this has to be a not null subForm - subForm should exists already!
    final DefaultSubForm subForm = _subFormModel.getSubForm(id);
    if (subForm != null) {
      // The descriptor is chosen by the event's action command; a missing subform or descriptor
      // raises NullPointerException naming the index.
      final ActionDescriptor actionDescriptor = subForm.getActionDescriptor(event.getActionCommand());
      if (actionDescriptor != null) {
        actionDescriptor.actionPerformed(event, listModel);
      } else {
        throw new NullPointerException("Expected not null SubForm ActionDescriptor for modelIndex=" + modelIndex);
      }
    } else {
      throw new NullPointerException("Expected not null SubForm - SubForm should be already loaded. modelIndex=" + modelIndex);
    }
  }


  @Override
  public void remove(Long subFormId) {
    // Only the model entry and its modified mark are dropped; the form handle is not torn down
    // here.
    _subFormModel.remove(subFormId);
  }

  public void onIdentifierModification(Long oldSubFormIdentifier, Long newSubFormIdentifier) {
    _subFormModel.onIdentifierModification(oldSubFormIdentifier, newSubFormIdentifier);
  }

  /**
   * One-shot listener for one subform id, used only on the loading path without an action
   * provider.
   */
  private static class SubFormLoadingListener implements FsListViewport.SubFormLoadingListener {
    private SubFormModelOperationImpl _subFormModelOperation;
    private FsListDataModel _listModel;
    private final Long _subFormId;

    SubFormLoadingListener(SubFormModelOperationImpl subFormModelOperation, Long subFormId, FsListDataModel listModel) {
      this._subFormModelOperation = subFormModelOperation;
      this._subFormId = subFormId;
      this._listModel = listModel;
    }

    @Override
    public void loadingDone(Long id) {
      // lokale Kopien, da die Felder nach dem ersten Aufruf zurückgesetzt werden
      SubFormModelOperationImpl operation = _subFormModelOperation;
      FsListDataModel listModel = _listModel;
      // operation - schuetzt vor SubForms, bereits geschlossen worden sind
      // listModel - schuetzt vor SubForms, bereits geschlossen worden sind
      // _subFormId.equals - "this id" beendet die Arbeit
      if (operation != null && listModel != null && _subFormId.equals(id)) {
        // The listener unregisters itself and drops its references only when a viewport is still
        // available; otherwise it stays registered and keeps them.
        FsListViewport viewport = operation._gadget.getViewport();
        if (viewport != null) {
          viewport.removeLoadingListener(this);
          this._subFormModelOperation = null;
          this._listModel = null;
        }
      }
    }
  }
}

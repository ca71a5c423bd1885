/*
 * Shows the "editorialToolbar" action group and keeps its action context in step with the editor
 * tab currently selected. getModelTypes builds a dispatcher whose receiver sets the context's
 * models to the selected tab's model, or to an empty list. onModelChange only forwards to that
 * dispatcher, so getModelTypes must run before any model event arrives. For six store element,
 * control and view events, getHandle touches the context and reports the work as done at once.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.control.ControlEvents;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class EditorialActionsToolbar extends ActionsToolbar implements ModelChangeListener, ActionHandler {
  private ModelChangeDispatcher _modelChangeDispatcher;

  public EditorialActionsToolbar(final SpecialistsBroker broker) {
    super(broker);
    // The group is created against this toolbar's own action context, the same context later
    // filled with models and touched.
    final ActionGroup actionGroup = getActionContext().<ActionAgent>requireSpecialist(ActionAgent.TYPE).createActionGroup("editorialToolbar", getActionContext());
    addActionGroup(actionGroup);

    final ActionEventsAgent actionEventsAgent = broker.requireSpecialist(ActionEventsAgent.TYPE);
    // The toolbar is not registered directly but wrapped by
    // WeakActionProcessingComponentProxy.create, typed as an ActionHandler.
    actionEventsAgent.register(WeakActionProcessingComponentProxy.<ActionHandler>create(this), null);
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // Each call replaces the dispatcher, dropping any earlier receiver; onModelChange reads this
    // field, so it is null until this method has run.
    _modelChangeDispatcher = new ModelChangeDispatcher();
    EditorialTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<EditorialTabsHandler.EditorialTabsModel>() {
      @Override
      public void onModelChange(final ActionProcess process, final EditorialTabsHandler.EditorialTabsModel editorialTabsModel) {
        final List<Object> models = new ArrayList<>();
        // A null model or no selected tab leaves the list empty, which clears the context's models
        // instead of keeping the previous tab's.
        if (editorialTabsModel != null) {
          final TabContext selectedTab = editorialTabsModel.getSelectedTab();
          if (selectedTab != null) {
            models.add(selectedTab.getConfig().getModel());
          }
        }
        getActionContext().setModels(models);
      }
    });
    return _modelChangeDispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    _modelChangeDispatcher.onModelChange(process, event);
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    // Only these six event types reach getHandle; other events are not handled here.
    return Arrays.asList(
            StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED,
            StoreElementEvents.STORE_ELEMENT_REFRESHED,
            ControlEvents.CONTROL_LOCK_STATUS_CHANGED,
            ViewEvents.VIEW_MODIFIED,
            ViewEvents.VIEW_SELECTED,
            ViewEvents.VIEW_SELECTION_CHANGED);
  }

  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
    // Touching the context is the whole reaction; the returned handle is already finished, so the
    // action process does not wait.
    getActionContext().touch();
    return Handle.done();
  }
}

/*
 * Toolbar that shows the "applicationToolbar" action group and feeds it the model of the selected
 * application tab. The constructor adds a 20-pixel strut and the group, then registers a weak
 * proxy of this toolbar with ActionEventsAgent. getModelTypes creates a dispatcher and enrols a
 * receiver for tab selection changes, and onModelChange forwards each event to that dispatcher.
 * onModelChange relies on getModelTypes having run first, since the dispatcher only exists after
 * that call.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabsHandler;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Box;

public class ApplicationActionsToolbar extends ActionsToolbar implements ModelChangeListener {

  private ModelChangeDispatcher _modelChangeDispatcher;

  public ApplicationActionsToolbar(SpecialistsBroker broker) {
    super(broker);

    add(Box.createHorizontalStrut(20));
    final ActionGroup actionGroup = getActionContext().requireSpecialist(ActionAgent.TYPE).createActionGroup("applicationToolbar", getActionContext());
    addActionGroup(actionGroup);

    broker.requireSpecialist(ActionEventsAgent.TYPE).register(WeakActionProcessingComponentProxy.create(this), null);
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // Each call replaces the dispatcher, so later events go only to the newest one.
    _modelChangeDispatcher = new ModelChangeDispatcher();
    ApplicationTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ApplicationTabsHandler.TabSelectionModel>() {
      @Override
      public void onModelChange(final ActionProcess process, final ApplicationTabsHandler.TabSelectionModel tabSelectionModel) {
        // With no tab selection model or no selected tab the list stays empty, so the actions'
        // context holds no model; otherwise it holds exactly the selected tab's model.
        final List<Object> models = new ArrayList<>();
        if (tabSelectionModel != null) {
          final TabContext selectedTab = tabSelectionModel.getSelectedTab();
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

}

/*
 * Builds a navigation bar from two toolbars of this class placed in one container: a non-folding
 * left part holding the "navigate" action group and a right part holding the "navigationToolbar"
 * group, with folding as requested. The constructor is private, so instances come only from the
 * create overloads, which default folding to true and forNeighbour to false. Each toolbar sets its
 * action context's models to the selected editorial tab's model through a dispatcher built in
 * getModelTypes, which must therefore run before onModelChange.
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
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A toolbar containing all important navigation elements.
 */
public class NavigationActionsToolbar extends ActionsToolbar implements ModelChangeListener {
  private ModelChangeDispatcher _modelChangeDispatcher;

  private NavigationActionsToolbar(final SpecialistsBroker broker, boolean folding) {
    super(broker, folding);

    final ActionEventsAgent actionEventsAgent = broker.requireSpecialist(ActionEventsAgent.TYPE);
    // Each of the two toolbars registers its own wrapped proxy with the events agent.
    actionEventsAgent.register(WeakActionProcessingComponentProxy.create(this), null);
  }

  /**
   * The component that is returned by this method wraps two toolbars into one.
   */
  public static JComponent create(final SpecialistsBroker broker) {
    // Defaults to folding enabled and no neighbour.
    return create(broker, true);
  }

  /**
   * The component that is returned by this method wraps two toolbars into one.
   */
  public static JComponent create(final SpecialistsBroker broker, boolean folding) {
    return create(broker, folding, false);
  }

  /**
   * The component that is returned by this method wraps two toolbars into one;
   * {@code forNeighbour} adapts the right border and adds a trailing separator.
   */
  public static JComponent create(final SpecialistsBroker broker, boolean folding, boolean forNeighbour) {
    // The left part never folds, whatever the folding argument says.
    final NavigationActionsToolbar left = new NavigationActionsToolbar(broker, false);
    final ActionGroup navigateGroup = broker.requireSpecialist(ActionAgent.TYPE).createActionGroup("navigate", left.getActionContext());
    left.addActionGroup(navigateGroup);

    final NavigationActionsToolbar right = new NavigationActionsToolbar(broker, folding);
    // setHideFromLeftToRight is set only on the right part, the one that may fold.
    right.setHideFromLeftToRight(true);
    // 20 pixels of space on the left; 15 on the right, or none when another component follows
    // directly.
    right.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, forNeighbour ? 0 : 15));
    final ActionGroup actionGroup = broker.requireSpecialist(ActionAgent.TYPE).createActionGroup("navigationToolbar", right.getActionContext());
    right.addActionGroup(actionGroup);
    // With a neighbour, a 9 pixel spacer and a separator end the bar; otherwise a 1 pixel spacer
    // does.
    if (forNeighbour) {
      right.addSpacer(9);
      right.addSeparator();
    } else {
      right.addSpacer(1);
    }

    // Using ConfiguredToolbar gives the container the fixed 39 pixel height and no floating, but
    // its bottom border is replaced by an empty one.
    final ConfiguredToolbar container = new ConfiguredToolbar();
    container.setBorder(BorderFactory.createEmptyBorder());
    container.setLayout(new BorderLayout());
    // In BorderLayout the left part gets its preferred width and the right part, in CENTER, takes
    // all remaining width.
    container.add(left, BorderLayout.WEST);
    container.add(right, BorderLayout.CENTER);

    return container;
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // Each call replaces the dispatcher; onModelChange reads this field and needs this method to
    // have run first.
    _modelChangeDispatcher = new ModelChangeDispatcher();
    EditorialTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<EditorialTabsHandler.EditorialTabsModel>() {
      @Override
      public void onModelChange(ActionProcess process, EditorialTabsHandler.EditorialTabsModel model) {
        final List<Object> models = new ArrayList<>();
        // A null model or no selected tab yields an empty list, clearing the context's models.
        if (model != null) {
          final TabContext selectedTab = model.getSelectedTab();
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

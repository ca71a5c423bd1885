/*
 * Builds a context menu entry that lists closed tabs which can be restored, and keeps that list
 * current through model changes. The constructor registers the instance with the action processor.
 * getModelTypes creates the dispatcher and enrols a receiver that replaces the stored list, and
 * incoming model changes are forwarded to that dispatcher. Choosing a menu item hands a restore
 * process for that tab back to the action processor.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.client.control.RestoreClosedEditorialTabsHandler;
import de.galbevo.firstspirit.client.control.RestoreClosedEditorialTabsHandler.RestorableTab;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A {@link TabMenuPlugin tab menu plug-in} that allows to restore previously closed tabs.
 * This plug-in is registered as an {@link ActionProcessor ActionProcessor's} listener
 * and keeps the list of closed tabs.
 * This class uses the GUI model {@link RestoreClosedEditorialTabsHandler ModelHandler}.
 *
 */
public class RestoreClosedTabPlugin implements TabMenuPlugin, ModelChangeListener {
  private ModelChangeDispatcher _dispatcher;
  /**
   * Starts empty, so getMenuItems yields a disabled submenu until the first model change delivers
   * a list.
   */
  private List<RestorableTab> _restoreableTabs = new ArrayList<RestorableTab>();

  public RestoreClosedTabPlugin() {
    LookUp.getNotNull(ActionProcessor.class).register(this);
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // The dispatcher is created here rather than in the constructor, so onModelChange relies on
    // getModelTypes having been called first.
    _dispatcher = new ModelChangeDispatcher();
    RestoreClosedEditorialTabsHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<List<RestorableTab>>() {
      @Override
      public void onModelChange(final ActionProcess process, final List<RestorableTab> model) {
        // A null model leaves the previous list in place.
        if(model != null) _restoreableTabs = model;
      }
    });
    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    _dispatcher.onModelChange(process, event);
  }

  @Override
  public List<JMenuItem> getMenuItems() {
    final ResourceBundle resourceBundle = LookUp.getNotNull(ResourceBundle.class);
    final JMenu restoreMenu = new JMenu(resourceBundle.getString("fs-resource.fs.client.gui.tabbing.RestoreClosedTabPlugin_RestoreTab"));
    for(final RestorableTab restoreableTab : _restoreableTabs) {
      final JMenuItem restoreMenuItem = new JMenuItem(restoreableTab.getLabel(), restoreableTab.getIcon());
      final AbstractAction action = new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          LookUp.getNotNull(ActionProcessor.class).process(RestoreClosedEditorialTabsHandler.restoreEditorialTab(restoreableTab));
        }
      };
      restoreMenuItem.addActionListener(action);
      restoreMenu.add(restoreMenuItem);
    }
    // With no entries the submenu stays visible but disabled.
    restoreMenu.setEnabled(!_restoreableTabs.isEmpty());
    // The submenu is returned as the only item, so the caller adds one entry whatever the number
    // of restorable tabs.
    return Arrays.asList((JMenuItem) restoreMenu);
  }

}

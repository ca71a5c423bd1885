/*
 * Controls a homepage overlay drawn over the main tabbed view. createTabbedView builds the view
 * once, together with a toggle button on its tab bar. setActive switches the homepage on by
 * building the report panel lazily and placing it on the view's glass-pane layer, or off by
 * emptying that layer; it then notifies state listeners and syncs the button. The homepage is
 * switched on when PLUGINS_ACCESSIBLE is handled and the user's settings ask for it at startup,
 * and it is switched off whenever a different element tab becomes the selected editorial tab.
 * setActive(true) reads _tabbedView, so createTabbedView must have run first.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.HomepageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ReportPluginAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepagePanel;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReport;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportActions;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportEdited;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportHistory;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportTasks;
import de.galbevo.firstspirit.client.gui.navigation.report.HomepageReportPluginModel;
import de.galbevo.firstspirit.client.gui.navigation.user.history.HistoryReportPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.FsMainTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.TabbedView;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.plugin.PluginsMaintainer;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.jxlayer.JXLayer;

public class HomepageAgentImpl implements HomepageAgent, ActionHandler, ModelChangeListener {

  private final SpecialistsBroker _broker;
  /**
   * Listeners are notified in registration order; a listener added twice is notified twice.
   */
  private final List<HomepageAgent.HomepageStateListener> _listener;
  private HomepageContainingTabbedView _tabbedView;
  private HomepagePanel _homepage;
  private boolean _active;
  private FsButton _button;
  /**
   * Element of the last selected element tab, used to tell a switch to another element from a
   * reselection of the same one.
   */
  private GuiStoreElement _selectedEditorialTab;

  public HomepageAgentImpl(final SpecialistsBroker broker) {
    _broker = broker;
    _listener = new ArrayList<>();

    final ActionEventsAgent agent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
    // Registration with the action events agent is what routes PLUGINS_ACCESSIBLE and the
    // editorial tabs model to this object.
    agent.register(this, null);
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    return Collections.<ModelType>singletonList(EditorialTabsHandler.EDITORIAL_TABS_MODEL);
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    if (event.getType() == EditorialTabsHandler.EDITORIAL_TABS_MODEL) {
      final EditorialTabsHandler.EditorialTabsModel model = (EditorialTabsHandler.EditorialTabsModel) event.getModel();
      if (model != null) {
        final TabContext selectedTab = model.getSelectedTab();
        if (selectedTab != null) {
          final TabConfiguration config = selectedTab.getConfig();
          if (config instanceof ElementTabConfiguration) {
            final GuiStoreElement element = ((ElementTabConfiguration) config).getGuiStoreElement();
            // A switch to a different element closes the homepage, while reselecting the same
            // element leaves it open. On the first element tab the field is still null, so equals
            // returns false and setActive(false) runs, which does nothing when the homepage is
            // inactive. Tabs without an element configuration leave the state unchanged.
            if (!element.equals(_selectedEditorialTab)) {
              setActive(false);
            }
            _selectedEditorialTab = element;
          }
        }
      }
    }
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Collections.<ActionEventType>singletonList(PluginsMaintainer.PLUGINS_ACCESSIBLE);
  }

  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
    if (event.getType() == PluginsMaintainer.PLUGINS_ACCESSIBLE) {
      UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);
      // The user's bindings map is handed to UserSettingsModel, which decides whether the homepage
      // opens at startup.
      Map<String, String> returned = userAgent.getUser().getUserBindings();
      final UserSettingsModel userSettingsModel = new UserSettingsModel(returned);
      if (userSettingsModel.isHomepageShowingAtStartup()) {
        setActive(true);
      }
    }

    return Handle.done();
  }

  public TabbedView createTabbedView() {
    // The view is built lazily, so repeated calls return the same view and add no further buttons.
    if (_tabbedView == null) {
      _tabbedView = new HomepageContainingTabbedView(new FsMainTabStyle(), true);
      _button = new FsButton();
      _button.setBorder(null);
      _button.setFocusable(false);
      _button.setBorderPainted(false);
      _button.setContentAreaFilled(false);
      _button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final java.awt.event.ActionEvent e) {
          // The click goes through setActive, so listeners and the button's selected state follow
          // the same path as programmatic changes.
          setActive(!_active);
        }
      });
      _button.setIcon(IconLibrary.homepageButton);
      _button.setRolloverIcon(IconLibrary.homepageButtonHover);
      _button.setSelectedIcon(IconLibrary.homepageButtonPressed);
      _button.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.action.HomeActionDescription"));
      _tabbedView.addComponentToTabBar(_button);
    }
    return _tabbedView;
  }

  @Override
  public boolean isActive() {
    return _active;
  }

  @Override
  public void setActive(final boolean active) {
    // Calls that do not change the state return at once, so listeners only hear real transitions.
    if (_active != active) {
      _active = active;
      if (_active) {
        final JComponent target = _tabbedView.getContentPanel();
        final Window parent = GuiUtil.getWindow(target);
        // If the content panel is not yet inside a window, activation is rolled back and the
        // method returns before any listener or the button is updated, so isActive stays false.
        if (parent == null) {
          _active = false;
          return;
        }
        // The panel is built and attached later on the event dispatch thread, so listeners are
        // told about activation before the homepage is visible.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            _tabbedView.setLayerComponent(getHomepagePanel());
            refresh();
          }
        });
      } else {
        _tabbedView.setLayerComponent(null);
      }

      // Iterating over a copy lets a listener register further listeners during notification
      // without disturbing the loop.
      for (final HomepageAgent.HomepageStateListener listener : new ArrayList<HomepageAgent.HomepageStateListener>(_listener)) {
        listener.onStateChange(_active);
      }

      // The button takes the value of _active at the time the runnable runs, not at the time of
      // this call.
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (_button != null) {
            _button.setSelected(_active);
          }
        }
      });
    }
  }

  @Override
  public void addStateListener(final HomepageAgent.HomepageStateListener listener) {
    _listener.add(listener);
  }

  private HomepagePanel getHomepagePanel() {
    if (_homepage != null) {
      return _homepage;
    }

    // One context is shared by every report the panel receives.
    final BaseContext context = BaseContextImpl.createContext(_broker, BaseContext.Env.ARCHITECT, BaseContext.Env.REPORT);
    _homepage = new HomepagePanel(_broker);

    _homepage.addReport(new HomepageReport<>(context, new HomepageReportHistory(_broker), true));
    _homepage.addReport(new HomepageReport<>(context, new HomepageReportEdited(_broker), true));
    _homepage.addReport(new HomepageReport<>(context, new HomepageReportActions(_broker), false));
    _homepage.addReport(new HomepageReport<>(context, new HomepageReportTasks(_broker), true));

    final ReportPluginAgent reportPluginAgent = _broker.requireSpecialist(ReportPluginAgent.TYPE);
    for (final ReportingDataAccessPluginWrapper<?> plugin : reportPluginAgent.getReportPlugins()) {
      if (HistoryReportPlugin.class.equals(plugin.getPluginType())) {
        // the history is already shown by the homepage's own history report
        continue;
      }

      _homepage.addReport(new HomepageReport<>(context, HomepageReportPluginModel.from(_broker, plugin), false));
    }
    // init runs only after every report has been added; the panel is cached, so later activations
    // reuse it unchanged and only refresh it.
    _homepage.init();
    return _homepage;
  }

  private void refresh() {
    // Refresh is skipped while the panel is not displayable, for example before it has been added
    // to a visible hierarchy.
    if (_homepage != null && _homepage.isDisplayable()) {
      _homepage.refresh();
    }
  }

  /**
   * Tabbed view that can display a {@link HomepagePanel} instance in front of all contents.
   */
  private static class HomepageContainingTabbedView extends TabbedView {

    /**
     * Created on the first call to getContentComponent; setLayerComponent assumes it already
     * exists when its runnable runs.
     */
    private JXLayer<JPanel> _layer;

    HomepageContainingTabbedView(final TabStyle tabStyle, final boolean enableDragAndDrop) {
      super(tabStyle, enableDragAndDrop);
    }

    @Override
    protected JXLayer<JPanel> getContentComponent() {
      if (_layer == null) {
        _layer = new JXLayer<JPanel>();
        _layer.setView(getContentPanel());

        _layer.getGlassPane().setLayout(new BorderLayout());
        // A six-pixel top inset pushes the homepage slightly below the top edge of the content
        // area.
        _layer.getGlassPane().setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
      }
      return _layer;
    }

    /**
     * Replaces the homepage panel visible in front of this tabbed view.
     *
     * @param homepage The homepage panel to display, or <code>null</code> to remove any display.
     */
    void setLayerComponent(final HomepagePanel homepage) {
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          _layer.getGlassPane().removeAll();
          // On null the glass pane is only emptied; the layer is revalidated and repainted either way.
          if (homepage != null) {
            _layer.getGlassPane().add(homepage, BorderLayout.CENTER);
          }
          _layer.revalidate();
          _layer.repaint();
        }
      });
    }
  }
}

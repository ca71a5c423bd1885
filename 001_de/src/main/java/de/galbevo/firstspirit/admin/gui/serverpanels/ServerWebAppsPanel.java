/*
 * Admin panel for server-wide web applications. It shows one tab per global web app type, and its
 * add, configure and remove buttons change those apps through WebAppManager and ServerManager
 * properties. Each tab is a ServerWebAppListPane that keeps its per-app settings as server
 * properties derived from its WebAppType. Selecting a tab turns the configure and remove buttons
 * on or off, and showing the tab pane refreshes every tab's web server list. The button listeners
 * read _tabbedPane, which initPanel assigns after creating them, so they only work once initPanel
 * has finished.
 */
package de.galbevo.firstspirit.admin.gui.serverpanels;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.projectpanels.ApplicationsWebScopePanel;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.module.WebAppUtil;
import de.galbevo.firstspirit.server.projectmanagement.WebAppConfigContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Server web application summary panel.
 */
public class ServerWebAppsPanel extends ApplicationsWebScopePanel {

  /**
   * Holds one ServerWebAppListPane per global web app type; the add, configure and remove
   * listeners and the tab listeners all act on its selected tab.
   */
  private JTabbedPane _tabbedPane;
  /**
   * Owner window for the confirmation dialogs and for every ConfigDialog.
   */
  private final Window _parent;


  /**
   * Passes null as the fourth superclass argument; the parent window is also kept here for the
   * dialogs opened by listeners.
   */
  public ServerWebAppsPanel(final Window parent, final GuiHost owner, final SpecialistsBroker broker, ServerConnection connection) {
    super(parent, owner, broker, null, connection);
    this._parent = parent;
  }

  /**
   * Lays out the button row at the top, the tabs in the centre and the force-update button at the
   * bottom, then publishes the result through _component.
   */
  @Override
  protected void initPanel() {
    final JPanel panel = new JPanel(new BorderLayout());

    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(new JLabel(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_ConfigureLabel")));

    final JButton add = new FsButton(_guiHost.getResourceBundle().getString("global_add"));
    // Reopens the dialog with the values just typed until both checks pass or the user cancels; a
    // duplicate id shows an error and brings the same entries back for correction.
    add.addActionListener(e -> {
      String id = ""; //$NON-NLS-1$
      String description = ""; //$NON-NLS-1$
      String contextName = ""; //$NON-NLS-1$
      while(true) {
        ConfigDialog dialog = new ConfigDialog(_guiHost.getResourceBundle().getString("global_add"), id, true, description, contextName, true);

        if (!dialog.getResult()) {
          return;
        }
        id = dialog.getId();
        description = dialog.getDescription();
        contextName = dialog.getContextName();
        boolean idValid = WebAppUtil.isIdValid(_connection, id);
        if(!idValid) {
          CMSDialog.showErrorDialog("Id already exists!");
          continue;
        }

        // The id check runs first, so a context name is only checked for an id that is still free.
        if (WebAppUtil.isContextNameValid(_connection, id, contextName)) {
          break;
        }
        CMSDialog.showErrorDialog("Context already exists!");
      }
      // The app is created only after both checks pass; its new tab starts with an empty handler
      // list and is selected at once.
      final WebAppType webAppType = getManager(WebAppManager.class).addGlobalWebApp(id, description, contextName);
      final ApplicationListPaneWeb pane = new ServerWebAppListPane(new ArrayList<>(), webAppType);
      _tabbedPane.add(description + " (" + id + ')', pane);
      _tabbedPane.setSelectedComponent(pane);
    });
    buttons.add(add);

    final JButton configure = new FsButton(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_Configure"));
    configure.setEnabled(false);
    configure.addActionListener(e -> {
      // The cast holds because the add path and the startup loop both create only
      // ServerWebAppListPane tabs.
      final ServerWebAppListPane appPane = (ServerWebAppListPane) _tabbedPane.getSelectedComponent();
      WebAppType webAppType = appPane.getWebAppType();
      String id = webAppType.getId();
      String description = getManager(ServerManager.class).getProperty(webAppType.getNamePropertyKey(), ""); //$NON-NLS-1$
      String contextName = getManager(ServerManager.class).getProperty(webAppType.getContextPathPropertyKey(), ""); //$NON-NLS-1$
      // The context field stays editable only while no active web server is stored, that is, while
      // this property is empty.
      boolean active = !getManager(ServerManager.class).getProperty(webAppType.getActiveWebServerPropertyKey(), "").isEmpty(); //$NON-NLS-1$

      while(true) {
        // The id is fixed when configuring (idEnabled false); only the name and, if allowed, the
        // context can change.
        ConfigDialog dialog = new ConfigDialog(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_Configure"), id, false, description, contextName, !active);

        if (!dialog.getResult()) {
          return;
        }
        id = dialog.getId();
        description = dialog.getDescription();
        contextName = dialog.getContextName();

        // Only the context is rechecked here because the id field cannot be edited in this dialog.
        if (WebAppUtil.isContextNameValid(_connection, id, contextName)) {
          break;
        }
        CMSDialog.showErrorDialog(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageInvalidContextName"));
      }
      // Both values go straight to server properties, and the tab title is rebuilt as "name (id)"
      // to match the startup format.
      getManager(ServerManager.class).setProperty(webAppType.getNamePropertyKey(), description);
      getManager(ServerManager.class).setProperty(webAppType.getContextPathPropertyKey(), contextName);
      _tabbedPane.setTitleAt(_tabbedPane.getSelectedIndex(), description + " (" + id + ')');
    });
    buttons.add(configure);

    final JButton remove = new FsButton(_guiHost.getResourceBundle().getString("global_Remove"));
    remove.setEnabled(false);
    remove.addActionListener(e -> {
      final ServerWebAppListPane appPane = (ServerWebAppListPane) _tabbedPane.getSelectedComponent();
      // The tab's current title is shown in the question so the user sees which app will be
      // removed.
      int result = CMSDialog.showYesNoCancelDialog(_parent,
              _guiHost.getResourceBundle().getString("global_Warning"),
              _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDeleteWebAppYesNo", _tabbedPane.getTitleAt(_tabbedPane.getSelectedIndex())));
      // Only YES removes the app; NO and CANCEL leave it unchanged. The tab is removed before the
      // manager call.
      if (result == CMSDialog.YES) {
        WebAppType webAppType = appPane.getWebAppType();
        _tabbedPane.remove(appPane);
        getManager(WebAppManager.class).removeGlobalWebApp(webAppType.getId());
      }
    });
    buttons.add(remove);

    panel.add(buttons, BorderLayout.NORTH);

    _tabbedPane = new JTabbedPane();
    _tabbedPane.setOpaque(false);

    for (WebAppType webAppType : getManager(WebAppManager.class).getGlobalWebApps(true)) {
      String title;
      // Main types take their title from the resource bundle; all others show "name (id)", where
      // the name falls back to the id. For example, id "shop" with no name property gives "shop
      // (shop)".
      if (webAppType.isMainWebAppType()){
        title = _guiHost.getResourceBundle().getString(webAppType.getBundleKey());
      } else {
        title = getManager(ServerManager.class).getProperty(webAppType.getNamePropertyKey(), webAppType.getId()) + " (" + webAppType.getId() + ')';
      }
      final List<ComponentHandler<WebAppDescriptor, WebEnvironment>> installedComponents = new ArrayList<>();
      // Handlers are loaded only for configurable types; any other type gets an empty list.
      if (webAppType.isConfigurable()) {
        installedComponents.addAll(getManager(WebAppManager.class).getWebAppHandlers(webAppType, _connection, true, getBroker()));
      }
      final ApplicationListPaneWeb pane = new ServerWebAppListPane(installedComponents, webAppType);
      _tabbedPane.add(title, pane);
    }

    _tabbedPane.addHierarchyListener(e -> {
      // The bit test reacts only to visibility changes, so every tab's web server list is reloaded
      // each time the pane becomes visible again.
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0 && _tabbedPane.isShowing()) {
        for (final Component tab : _tabbedPane.getComponents()) {
          ((ApplicationListPaneWeb) tab).refreshWebServerList();
        }
      }
    });

    _tabbedPane.addChangeListener(e -> {
      // This also fires when tabs are added or removed, keeping configure and remove disabled for
      // main and non-configurable types.
      final ApplicationListPaneWeb pane = (ApplicationListPaneWeb) _tabbedPane.getSelectedComponent();
      final boolean system = pane.getWebAppType().isMainWebAppType();
      configure.setEnabled(pane.isConfigurable() && !system);
      remove.setEnabled(pane.isConfigurable() && !system);
    });

    panel.add(_tabbedPane, BorderLayout.CENTER);

    final JButton forceUpdate = new FsButton(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_ForceNextUpdateButton"));
    forceUpdate.setOpaque(false);
    forceUpdate.addActionListener(event -> {
      final int result = CMSDialog.showYesNoCancelDialog(
              _parent,
              _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_ForceNextUpdateButton"),
              _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_ForceNextUpdateMsg"));

      // CANCEL does nothing, NO only forces the next update of the main web apps, and YES also
      // restarts the server.
      if (result == CMSDialog.CANCEL) {
        return;
      }
      getManager(WebServerManager.class).forceNextUpdateMainWebApps();
      if (result == CMSDialog.YES) {
        _connection.getService(AdminService.class).restartServer();
      }
    });
    final JPanel forcePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    forcePanel.add(forceUpdate);
    panel.add(forcePanel, BorderLayout.SOUTH);

    _component = panel;
  }

  /**
   * Input form for a web app's id, name and context, with a hidden editor and a label that report
   * the result of checkValidity.
   */
  private class ConfigDialog extends PropertyDialog
  {
    private final InputComponent _id = addEditor("id", "Id", TEXT);
    private final InputComponent _name;
    private final InputComponent _contextName;
    private final InputComponent _invisible;
    private final InputComponent _label;

    /**
     * idEnabled and ctxNameEnabled decide which fields checkValidity validates; disabled fields
     * are always treated as valid.
     */
    private ConfigDialog(final String title, String id, boolean idEnabled, final String name, final String contextName, boolean ctxNameEnabled) {
      super(_parent, title);
      _id.setProperty("empty", false);                    //$NON-NLS-1$
      _id.setValue(id);
      _id.getComponent().setEnabled(idEnabled);
      // Revalidates after every key release, through the keyReleased override.
      _id.addKeyListenter(this);

      _name = addEditor("name", "Name", TEXT); //$NON-NLS-1$
      _name.setValue(name);
      _name.setProperty("empty", false);

      _contextName = addEditor("contextName", "Web Context", TEXT); //$NON-NLS-1$
      _contextName.setValue(contextName);
      _contextName.setProperty("empty", false);
      _contextName.getComponent().setEnabled(ctxNameEnabled);


      // Hidden editor that holds "ok" or an empty string, reflecting the combined result of
      // checkValidity.
      _invisible = addEditor("invisible", "", TEXT);
      _invisible.setProperty("empty", false);
      _invisible.getComponent().setVisible(false);

      _label = addEditor("text", "", LABEL);
      _label.getComponent().setVisible(false);

      // Runs once at the start so that preset values, including empty ones, are flagged before the
      // user types anything.
      checkValidity();
    }

    public String getId() {
      return _id.getValue().toString();
    }

    public String getDescription() {
      return _name.getValue().toString();
    }

    /**
     * Always returns the context with a leading slash, for example "shop" becomes "/shop" and
     * "/shop" stays as it is; validation and the callers both see this normalized form.
     */
    public String getContextName() {
      String ctxName = _contextName.getValue().toString();
      return ctxName.startsWith("/") ? ctxName : '/' + ctxName;
    }

    @Override
    public void keyReleased(KeyEvent ke) {
      super.keyReleased(ke);
      checkValidity();
    }

    /**
     * Checks the context (only if editable), then a non-blank name, then the id (only if
     * editable), marking each field. Because text is overwritten, the last failure wins: a blank
     * name together with a taken id shows only the id message.
     */
    private void checkValidity() {
      boolean valid = true;
      String text = "";
      if (_contextName.getComponent().isEnabled()
              && !WebAppUtil.isContextNameValid(_connection, getId(), getContextName())) {
        _contextName.signalValidity(false);
        valid = false;
        text = _guiHost.getResourceBundle().getString("global_Error") + ": " + _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageInvalidContextName");
      } else {
        _contextName.signalValidity(true);
      }
      if (getDescription().trim().isEmpty()) {
        _name.signalValidity(false);
        valid = false;
        text = _guiHost.getResourceBundle().getString("global_Error") + ": " + _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageInvalidName");
      } else {
        _name.signalValidity(true);
      }
      if (_id.getComponent().isEnabled() && !WebAppUtil.isIdValid(_connection, getId())) {
        _id.signalValidity(false);
        valid = false;
        text = _guiHost.getResourceBundle().getString("global_Error") + ": " + _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageInvalidId");
      } else {
        _id.signalValidity(true);
      }

      _invisible.setValue(valid ? "ok" : ""); //$NON-NLS-1$
      _label.setValue(text);
      _label.getComponent().setVisible(valid);
      // The second call decides: the error label ends up visible exactly when the input is
      // invalid.
      _label.getComponent().setVisible(!valid);
    }
  }

  /**
   * Tab that reads and writes its per-app settings as server properties, keyed by the web app
   * type's id or by its property keys.
   */
  protected class ServerWebAppListPane extends ApplicationListPaneWeb {

    ServerWebAppListPane(List<ComponentHandler<WebAppDescriptor, WebEnvironment>> webApplications, WebAppType type){
      // The same context path property value is passed for both of the last two arguments.
      super(webApplications, type,
              getManager(ServerManager.class).getProperty(type.getContextPathPropertyKey(), ""),
              getManager(ServerManager.class).getProperty(type.getContextPathPropertyKey(), "")
      );
    }
    @Override
    protected boolean hasWebAppsConfigChanged() {
      // The flag is kept as the string "true" or "false" under "WEBAPP_<id>_CONFIG_CHANGED", e.g.
      // "WEBAPP_shop_CONFIG_CHANGED"; a missing value reads as false.
      return "true".equals(getManager(ServerManager.class).getProperty("WEBAPP_" + getWebAppType().getId() + "_CONFIG_CHANGED", "false"));
    }

    @Override
    protected String getWarFileName() {
      // For example, id "shop" gives "shop.war".
      return getWebAppType().getId() + ".war";
    }

    @Override
    protected boolean checkVersion(final Project project) {
      // no version checks implemented at the moment for global web apps
      return false;
    }

    @Override
    protected String getActiveWebServer() {
      // An empty string means no active server; setActiveWebServer stores null as "", which the
      // configure listener's isEmpty check relies on.
      return getManager(ServerManager.class).getProperty(getWebAppType().getActiveWebServerPropertyKey(), "");
    }

    @Override
    protected void setWebAppsConfigChanged(boolean configChanged) {
      getManager(ServerManager.class).setProperty("WEBAPP_" + getWebAppType().getId() + "_CONFIG_CHANGED", String.valueOf(configChanged));
    }

    @Override
    protected void setActiveWebServer(String webServerName) {
      getManager(ServerManager.class).setProperty(getWebAppType().getActiveWebServerPropertyKey(), (webServerName != null ? webServerName : ""));
    }

    @Override
    protected boolean getUseCXTContentCreator() {
      // A single server-wide key shared by every tab; when it is missing, the feature flag
      // supplies the default.
      boolean defaultValue = TsFeatures.CORE_11809.isEnabled();
      return getManager(ServerManager.class).getBooleanProperty("WEBAPP_WEBEDIT_USECXT", defaultValue);
    }

    @Override
    protected void setUseCXTContentCreator(boolean useCXTContentCreator) {
      final ServerManager serverManager = getManager(ServerManager.class);
      // true is always stored. false removes the key when the feature is disabled, because the
      // default is then already false, and is stored explicitly otherwise, because the default
      // would be true. The change is tracked in both cases.
      if (useCXTContentCreator) {
        serverManager.setProperty("WEBAPP_WEBEDIT_USECXT", true);
      } else {
        if (TsFeatures.CORE_11809.isDisabled()) {
          serverManager.removeProperty("WEBAPP_WEBEDIT_USECXT");
        } else {
          serverManager.setProperty("WEBAPP_WEBEDIT_USECXT", false);
        }
      }
      TrackingUtil.track(getBroker(), UsageTrackingPoint.CONTENT_CREATOR_USE_CXT_CONFIG_CHANGED, HitCategory.SM, Boolean.toString(useCXTContentCreator));
    }

    @Override
    protected WebAppConfigContainer.PluggabilitySetting getSelectedPluggabilitySetting()
    {
      // A missing value means USE_GLOBAL_SETTING; a stored name that matches no constant makes
      // valueOf throw IllegalArgumentException.
      final String property = getManager(ServerManager.class)
              .getProperty(getWebAppType().getSelectedPluggabilitySettingPropertyKey(), WebAppConfigContainer.PluggabilitySetting.USE_GLOBAL_SETTING.name());
      return WebAppConfigContainer.PluggabilitySetting.valueOf(property);
    }

    @Override
    protected void setSelectedPluggabilitySetting(final WebAppConfigContainer.PluggabilitySetting selectedItem)
    {
      // Stores the enum name, which the getter reads back with valueOf, then tracks the change
      // with scope "global" and the type's web scope.
      getManager(ServerManager.class)
              .setProperty(getWebAppType().getSelectedPluggabilitySettingPropertyKey(), selectedItem.name());
      final Map<String, String> payload = new HashMap<>();
      payload.put(UsageTrackingPoint.PluggabilitySettingPayload.SETTING.key(), selectedItem.name());
      payload.put(UsageTrackingPoint.PluggabilitySettingPayload.SCOPE.key(), "global");
      payload.put(UsageTrackingPoint.PluggabilitySettingPayload.WEB_APP.key(), getWebAppType().getWebScope().name());
      TrackingUtil.track(getBroker(), UsageTrackingPoint.PLUGGABILITY_FEATURES_CONFIG_CHANGED, HitCategory.SM, payload);
    }
  }
}

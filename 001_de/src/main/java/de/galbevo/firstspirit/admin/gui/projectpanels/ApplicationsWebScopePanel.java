/*
 * Builds the project's web-application admin view as four tabs: preview, staging, live and
 * webedit. initPanel asks the WebAppManager for each scope's installed handlers and wraps each
 * list in an ApplicationListPaneWeb. Each pane tracks two servers: the one the project records as
 * active for its scope, and the target picked in a combo box. Its deploy, undeploy and download
 * actions compare the two and keep the project's active-server record, a config-changed flag and
 * the button states in step. Install, update and uninstall go through WebAppManager after a
 * resource-conflict check that the user may override, and most actions end in refreshButtonStates,
 * which moves itself onto the Swing event thread.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.ResizingFlowLayout;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.DeployProgressDialog;
import de.galbevo.firstspirit.admin.gui.DeployablePanel;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ExtendedTextComponent;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.module.WebAppUtil;
import de.galbevo.firstspirit.server.projectmanagement.WebAppConfigContainer;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The class <code>ApplicationsWebScopePanel</code> is the panel which is concerned with the web
 * applications scope.
 */
public class ApplicationsWebScopePanel extends
		ApplicationsPanel<ComponentHandler<WebAppDescriptor, WebEnvironment>, WebAppDescriptor, WebEnvironment> {

	/**
	 * Holds the class object, not a logger instance; it is passed to Logging.logWarning as the
	 * source of the pluggability warnings.
	 */
	private final Class<?> LOGGER = ApplicationsWebScopePanel.class;

	/**
	 * Creates a new instance of <code>ApplicationsWebScopePanel</code>.
	 *
	 * @param parent     The parent component to position dialogs nicely
	 * @param owner      The owner
	 * @param broker     The appropriate specialists broker
	 * @param project    The project
	 * @param connection The server connection
	 */
	public ApplicationsWebScopePanel(
			final Window parent, final GuiHost owner, final SpecialistsBroker broker, final Project project,
			final ServerConnection connection) {
		super(parent, owner, broker, project, connection);
	}

	/**
	 * Initializes the panel
	 */
	@Override
	protected void initPanel() {
		// One project id feeds every WebAppType, context name and context path below, so all four
		// tabs describe the same project.
		final long projectId = _project.getId();
		final WebAppManager manager = getManager(WebAppManager.class);
		final WebAppType previewWebApp = new WebAppType(projectId, WebEnvironment.WebScope.PREVIEW);
		final WebAppType stagingWebApp = new WebAppType(projectId, WebEnvironment.WebScope.STAGING);
		final WebAppType liveWebApp = new WebAppType(projectId, WebEnvironment.WebScope.LIVE);
		final WebAppType webEditWebApp = new WebAppType(projectId, WebEnvironment.WebScope.WEBEDIT);
		// Each handler collection is copied into a new ArrayList, so every pane receives a list
		// distinct from the collection the manager returned.
		final List<ComponentHandler<WebAppDescriptor, WebEnvironment>> webApplicationsPreview =
				new ArrayList<ComponentHandler<WebAppDescriptor, WebEnvironment>>(
						manager.getWebAppHandlers(previewWebApp, _connection, true, getBroker()));
		final List<ComponentHandler<WebAppDescriptor, WebEnvironment>> webApplicationsStaging =
				new ArrayList<ComponentHandler<WebAppDescriptor, WebEnvironment>>(
						manager.getWebAppHandlers(stagingWebApp, _connection, true, getBroker()));
		final List<ComponentHandler<WebAppDescriptor, WebEnvironment>> webApplicationsLive =
				new ArrayList<ComponentHandler<WebAppDescriptor, WebEnvironment>>(
						manager.getWebAppHandlers(liveWebApp, _connection, true, getBroker()));
		final List<ComponentHandler<WebAppDescriptor, WebEnvironment>> webApplicationsWebedit5 =
				new ArrayList<ComponentHandler<WebAppDescriptor, WebEnvironment>>(
						manager.getWebAppHandlers(webEditWebApp, _connection, true, getBroker()));

		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setOpaque(false);

		// Besides its handlers and scope type, each pane gets the context name and path that the
		// web server is asked about when checking deploy state and when deploying or undeploying.
		final ApplicationListPaneWeb preview = new ApplicationListPaneWeb(
				webApplicationsPreview, previewWebApp, WebAppUtil.getWebAppContextName(projectId,
				WebEnvironment.WebScope.PREVIEW),
				getManager(WebServerManager.class).getContextPath(projectId, WebEnvironment.WebScope.PREVIEW));
		tabbedPane.add(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Preview"), preview);

		final ApplicationListPaneWeb staging = new ApplicationListPaneWeb(
				webApplicationsStaging, stagingWebApp, WebAppUtil.getWebAppContextName(projectId,
				WebEnvironment.WebScope.STAGING),
				getManager(WebServerManager.class).getContextPath(projectId, WebEnvironment.WebScope.STAGING));
		tabbedPane.add(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Staging"), staging);

		final ApplicationListPaneWeb live = new ApplicationListPaneWeb(
				webApplicationsLive, liveWebApp, WebAppUtil.getWebAppContextName(projectId, WebEnvironment.WebScope.LIVE),
				getManager(WebServerManager.class).getContextPath(projectId, WebEnvironment.WebScope.LIVE));
		tabbedPane.add(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Live"), live);

		final ApplicationListPaneWeb webedit5 = new ApplicationListPaneWeb(
				webApplicationsWebedit5, webEditWebApp, WebAppUtil.getWebAppContextName(projectId,
				WebEnvironment.WebScope.WEBEDIT),
				getManager(WebServerManager.class).getContextPath(projectId, WebEnvironment.WebScope.WEBEDIT));
		// The webedit tab's title comes from a global resource key, unlike the project-panel keys
		// used for the other three tabs.
		tabbedPane.add(_guiHost.getResourceBundle().getString("global_fs5webedit"), webedit5);

		// The tabbed pane replaces whatever _component held before, so initPanel must finish
		// building all four panes before this assignment.
		_component = tabbedPane;
	}

	/**
	 * The outer panel handles no action events itself; each pane wires its own listeners to its
	 * buttons and combo boxes.
	 */
	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		// currently nothing to be done
	}

	/**
	 * Item events are ignored for the same reason; selection changes reach the panes through
	 * fireSelectionChanged instead.
	 */
	@Override
	public void itemStateChanged(final ItemEvent itemEvent) {
		// currently nothing to be done
	}

	@Override
    protected String getDownloadAbortMessage(final String warFileName) {
        // The war file name is inserted into the localized message for a download that has no
        // target.
        return _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDownloadNoTarget", warFileName);
    }

    @Override
    protected String getDeploySuccessMessage(final WebServerHandler selectedWebServer) {
        // Reports success using the target server's instance name; the deploy action builds this
        // text before the progress dialog starts.
        return _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDeploy", selectedWebServer.getInstanceName());
    }

	/**
	 * Pane of the settings type tabs
	 */
	protected class ApplicationListPaneWeb extends ApplicationsPanel<ComponentHandler<WebAppDescriptor, WebEnvironment>, WebAppDescriptor, WebEnvironment>.ApplicationListPane {

		/**
		 * Column name for application component's web.xml column
		 */
		protected static final String WEB_XML_COLUMN = "web.xml";

		/**
		 * Web app type of this lister
		 */
		private final WebAppType _webAppType;

		/**
		 * Componentes concerned with local behavior
		 */
		private JButton _deployButton;
		private JButton _undeployButton;
		/**
		 * Stays null until getAdditionalTopPanel creates it; refreshWebServerList,
		 * refreshButtonStates and selectedWebServer depend on it afterwards.
		 */
		private JComboBox<WebServerHandler> _comboBoxServerType;
        /**
         * Offers every PluggabilitySetting constant; its listener writes the chosen value to the
         * project.
         */
        private JComboBox<WebAppConfigContainer.PluggabilitySetting> _pluggabilitySelection;

		/**
		 * The web server list
		 */
		private final List<WebServerHandler> _servers;

		/**
		 * Model of the combo box holding the server list
		 */
		private DefaultComboBoxModel<WebServerHandler> _serverComboBoxModel;

		/**
		 * The activated Web server
		 */
		private WebServerHandler _activeWebServer;

		/**
		 * The webapp context name
		 */
		private final String _contextName;

		/**
		 * The webapp context path
		 */
		private final String _contextPath;

		/**
		 * Fake web server handler standing for "no web server activated"
		 */
		private final WebServerHandler _noneWebServerHandler;

		/**
		 * Web server instance name
		 */
		private FsTextField _activeWebServerLabel;

		/**
		 * Flag indicating if the full set of installation operations is available. If set to {@code false}, only
		 * download functionality is available.
		 * {@code true} by default.
		 */
		private boolean _fullInstallationFeatures = true;

		/**
		 * Component button for editing web.xml
		 */
		private JButton _editWebXml;

		/**
		 * Current selected application
		 */
		private ComponentHandler<WebAppDescriptor, WebEnvironment> _selectedApp;

		/**
		 * Flag indicating whether a version update of the deployed web application is possible
		 */
		private boolean _versionUpdatePossible;
		
		/**
		 * Checkbox indicating whether the CXT content creator is used
		 */
		private JCheckBox _useCXTContentCreator;

		/**
		 * Creates a new instance of <code>ApplicationListPaneWeb</code>.
		 *
		 * @param webApplications    The list of web application descriptors
		 * @param webAppType         The web app type this application list is about
		 * @param contextName        The webapp context name
		 * @param contextPath        The webapp context path
		 */
		public ApplicationListPaneWeb(
				final List<ComponentHandler<WebAppDescriptor, WebEnvironment>> webApplications,
				final WebAppType webAppType, final String contextName, final String contextPath) {

			// The super constructor learns only whether this scope type is configurable; the
			// remaining state is set up below, before init() runs.
			super(webApplications, webAppType.isConfigurable());
			_webAppType = webAppType;
			_servers = new ArrayList<WebServerHandler>();
			// Built once per pane with a localized display name and a null second argument. The
			// deploy action compares servers against it by identity, so this very instance must
			// keep standing for "no server active".
			_noneWebServerHandler = new WebServerHandler(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_NoWebServer"), null);
			_activeWebServer = _noneWebServerHandler;

			// Runs while _activeWebServerLabel and _comboBoxServerType are still null, so it only
			// fills _servers and picks _activeWebServer; the UI built later reads both.
			refreshWebServerList();
			// Starts the flag from the project's stored state for this scope, so changes made
			// before this pane existed still mark the webapp as changed.
			_configChanged = hasWebAppsConfigChanged();
			_contextName = contextName;
			_contextPath = contextPath;
			// A true result makes refreshButtonStates offer Update on a deployed app; a successful
			// deploy resets it to false.
			_versionUpdatePossible = checkVersion(_project);

			// we want to prevent installations in the installation scope on the live panel
			if (WebEnvironment.WebScope.LIVE == _webAppType.getWebScope()) {
				// Live panes become download-only. getAdditionalTopPanel disables the server field
				// and combo box, and fireConfigChangedEvent then neither writes the project flag
				// nor refreshes buttons.
				_fullInstallationFeatures = false;
			}
			init();
		}

		/**
		 * Refreshes the web server combo box, for example, after a web server was added
		 */
		public void refreshWebServerList() {
			// The list is rebuilt from scratch each time, so servers removed on the server side
			// also vanish from the combo box.
			_servers.clear();

			// The live scope only ever offers the placeholder, so a live pane never has a real
			// active server.
			if (getWebAppType().getWebScope() == WebEnvironment.WebScope.LIVE) {
				_servers.add(_noneWebServerHandler);
				_activeWebServer = _noneWebServerHandler;
			} else {
				_servers.addAll(getManager(WebServerManager.class).getWebServerHandlers(_connection));
				final String webServer = getActiveWebServer();
				// Reset before the loop, so a stored name that matches no current handler leaves
				// the pane with no active server instead of a stale one.
				_activeWebServer = _noneWebServerHandler;
				for (final WebServerHandler handler : _servers) {
					final String name = handler.getInstanceName();
					final boolean internal = "InternalJetty".equals(name);

					// A handler wins if its instance name equals the stored name. For a
					// non-configurable type with an empty stored name, the handler named
					// "InternalJetty" wins. The loop does not stop at a match, so the last
					// matching handler is kept.
					if (name.equals(webServer) || (!_webAppType.isConfigurable() && webServer.isEmpty() && internal)) {
						_activeWebServer = handler;
					}
				}
			}

			// The null checks let the constructor call this method before the top panel has
			// created these components.
			if (_activeWebServerLabel != null) {
				_activeWebServerLabel.setText(_activeWebServer.getInstanceName());
			}
			if (_comboBoxServerType != null) {
				// A new model is built instead of editing the old one. The active server is then
				// reselected and the buttons are re-evaluated against it.
				_serverComboBoxModel = new DefaultComboBoxModel<WebServerHandler>(_servers.toArray(new WebServerHandler[0]));
				_comboBoxServerType.setModel(_serverComboBoxModel);
				_comboBoxServerType.setSelectedItem(_activeWebServer);
				refreshButtonStates();
			}
		}

		/**
		 * Returns the webAppType.
		 *
		 * @return The webAppType.
		 */
		public WebAppType getWebAppType() {
			return _webAppType;
		}

		/**
		 * Checks the version of the deployed web application.
		 *
		 * @param project The project
		 * @return true, if deployment of updated war file is necessary.
		 */
		protected boolean checkVersion(final Project project) {
			// Asks the WebServerManager about this project and scope; the result seeds
			// _versionUpdatePossible.
			return getManager(WebServerManager.class).checkVersion(project.getId(), _webAppType.getWebScope());
		}

		/**
		 * Returns whether web apps configuration has changed.
		 *
		 * @return Whether web apps configuration has changed.
		 */
		protected boolean hasWebAppsConfigChanged() {
			// The project stores the changed flag per scope under the scope's string form, the
			// same key setWebAppsConfigChanged writes.
			return _project.hasWebAppsConfigChanged(getWebAppType().getWebScope().toString());
		}

		/**
		 * Returns the active web server.
		 *
		 * @return The active web server.
		 */
		protected String getActiveWebServer() {
			// Returns the server name stored for this scope; refreshWebServerList matches it
			// against handler instance names.
			return _project.getActiveWebServer(getWebAppType().getWebScope().toString());
		}

		/**
		 * Returns the current state of a flag indicating whether new a WEBEDIT 5 content creator is generated by default.
		 *
		 * @return true if the new WEBEDIT 5 content creator is generated by default.
		 */
		protected boolean getUseCXTContentCreator() {
			// The property key is per project, so project id 42 reads "WEBAPP_WEBEDIT_USECXT.42".
			final String property = "WEBAPP_WEBEDIT_USECXT." + _project.getId();
			// When the property is unset, the result follows whether the CORE_11809 toggle is
			// enabled.
			final boolean defaultValue = TsFeatures.CORE_11809.isEnabled();
			return getManager(ServerManager.class).getBooleanProperty(property, defaultValue);
		}

		/**
		 * Sets whether a new WEBEDIT 5 content creator is generated by default.
		 *
		 * @param useCXTContentCreator flag to enable generating a new WEBEDIT 5 content creator  by default.
		 */
		protected void setUseCXTContentCreator(final boolean useCXTContentCreator) {
			final String property = "WEBAPP_WEBEDIT_USECXT." + _project.getId();
			ServerManager serverManager = getManager(ServerManager.class);
				// True is always stored explicitly. False removes the property when CORE_11809
				// reports disabled, so the getter falls back to the toggle's default; otherwise
				// false is stored explicitly.
				if (useCXTContentCreator){
					serverManager.setProperty(property, true);
				} else if (TsFeatures.CORE_11809.isDisabled()){
					serverManager.removeProperty(property);
				} else {
					serverManager.setProperty(property, false);
				}
			// Every call is tracked with the new value as "true" or "false", even if the value did
			// not change.
			TrackingUtil.track(getBroker(), UsageTrackingPoint.CONTENT_CREATOR_USE_CXT_CONFIG_CHANGED, HitCategory.SM, Boolean.toString(useCXTContentCreator));
		}

        /**
         * Returns the currently selected pluggability setting.
         *
         * @return The currently selected pluggability setting.
         */
        protected WebAppConfigContainer.PluggabilitySetting getSelectedPluggabilitySetting() {
            // Only projects implementing WebAppConfigContainer keep per-scope pluggability. For
            // any other project a warning is logged and USE_GLOBAL_SETTING is returned.
            if (_project instanceof WebAppConfigContainer) {
                return ((WebAppConfigContainer) _project)
                        .getPluggabilitySetting(getWebAppType().getWebScope());
            } else {
                Logging.logWarning("Could not retrieve web application configuration, using defaults.",
                        LOGGER);
                return WebAppConfigContainer.PluggabilitySetting.USE_GLOBAL_SETTING;
            }
        }

        /**
         * Sets the selected pluggability setting.
         * @param selectedItem The selected pluggability setting.
         */
        protected void setSelectedPluggabilitySetting(WebAppConfigContainer.PluggabilitySetting selectedItem) {
            // The setting is stored only on WebAppConfigContainer projects. Only the project's
            // changed flag for this scope is set here; the pane's _configChanged field is not
            // touched.
            if(_project instanceof WebAppConfigContainer) {
                ((WebAppConfigContainer) _project)
                        .setPluggabilitySetting(getWebAppType().getWebScope(), selectedItem);

                // Mark the web app configuration as changed.
                _project.setWebAppsConfigChanged(_webAppType.getWebScope().name(), true);

                // The tracking payload carries the setting name, the literal scope "project" and
                // the web scope name.
                final Map<String, String> payload = new HashMap<String, String>();
                payload.put(UsageTrackingPoint.PluggabilitySettingPayload.SETTING.key(), selectedItem.name());
                payload.put(UsageTrackingPoint.PluggabilitySettingPayload.SCOPE.key(), "project");
                payload.put(UsageTrackingPoint.PluggabilitySettingPayload.WEB_APP.key(), _webAppType.getWebScope().name());
                TrackingUtil.track(getBroker(), UsageTrackingPoint.PLUGGABILITY_FEATURES_CONFIG_CHANGED, HitCategory.SM, payload);
            } else {
                Logging.logWarning("Could not store web application configuration.",
                        LOGGER);
            }
        }

		/**
		 * Returns the button for editing the web.xml of the selected application
		 */
		@Override
		public JButton[] getAdditionalWebAppRelatedButtons() {
			// Each call creates a new button and overwrites _editWebXml, the button that
			// fireSelectionChanged enables and disables. It starts disabled until a known
			// application is selected.
			_editWebXml = new FsButton(WEB_XML_COLUMN);
            _editWebXml.setOpaque(false);
			_editWebXml.setEnabled(false);
			_editWebXml.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The selection is checked again at click time, so no dialog opens for no
					// selection or for an app whose descriptor is unknown.
					if (_selectedApp == null || _selectedApp.getDescriptor().isUnknown()) {
						return;
					}

					// The dialog is modal, so the final setVisible(true) blocks until Save or
					// Cancel hides it.
					final JDialog dialog = new SelfDisposingDialog(_parent);
					dialog.setTitle(_guiHost.getResourceBundle().getString("fs-resource.fs.personalisation.admin.FirstPersonalisationConfigDialog_EditPersonalisationXml"));
					dialog.setModal(true);

					final BgrdPanel contentPane = new BgrdPanel();
					contentPane.setOpaque(false);
					contentPane.setLayout(new BorderLayout());
					dialog.getContentPane().add(contentPane);

					final FsTextArea textArea = new FsTextArea(false);
					// The editor starts from the environment's current web.xml text, whether
					// default or customized.
					textArea.setText(_selectedApp.getEnvironment().getWebXml());
					new ExtendedTextComponent(textArea);
					final JScrollPane scrollPane = new JScrollPane(textArea);

					dialog.getContentPane().add("Center", scrollPane);

					final JPanel buttonPanel = new JPanel();
                    buttonPanel.setOpaque(false);
					buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

					final JButton save = new FsButton(_guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_SaveMsg"));
                    save.setOpaque(false);
					save.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							// Save writes the edited text back, then sets _configChanged. The next
							// deploy then passes true to deployWar, and refreshButtonStates can
							// offer Update. fireConfigChangedEvent pushes the flag to the project
							// only in full-install mode.
							_selectedApp.getEnvironment().setWebXml(textArea.getText());
							dialog.setVisible(false);
							_configChanged = true;
							fireConfigChangedEvent();
						}
					});
					buttonPanel.add(save);

					final JButton cancel = new FsButton(_guiHost.getResourceBundle().getString("global_Cancel"));
					cancel.setOpaque(false);
					cancel.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							// Cancel only hides the dialog, so the environment's web.xml stays as
							// it was.
							dialog.setVisible(false);
						}
					});
					buttonPanel.add(cancel);

					dialog.getContentPane().add("South", buttonPanel);

					// The preferred size is set before pack(), so pack sizes the dialog to 800 by
					// 600 rather than to the text's natural size.
					dialog.setPreferredSize(new Dimension(800, 600));
					dialog.validate();
					dialog.pack();
					GuiUtil.centerWindow(dialog, _parent);
					dialog.setVisible(true);
				}
			});

			return new JButton[]{_editWebXml};
		}

		/**
		 * Installs the selected app
		 *
		 * @param webApp webapp descriptor selected in the left list
		 * @return created or refreshed {@link ComponentHandler} instance.
		 * @throws ResourceConflictException If there are resource conflict with other WebCode components
		 */
		@Override
		public ComponentHandler<WebAppDescriptor, WebEnvironment> installApp(final WebAppDescriptor webApp)
				throws ResourceConflictException {
			// Installation has two phases: a resource-conflict check the user may override, then
			// the install itself. A null return means the user declined.
			final WebAppManager webAppManager = getManager(WebAppManager.class);

			try {
				webAppManager.checkWebAppComponentForResourceConflicts(webApp, getWebAppType());
			} catch (final ResourceConflictException e) {
				// Identifies the component as module name, a dot, and display name, for example
				// "shop.Checkout", inside the conflict message.
				final String displayName = webApp.getModuleName() + '.' + webApp.getDisplayName();
				final String message = getBroker().requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.fs.admin.gui.projectpanels.ApplicationsPanel_MessageInstallResourceConflict",
								new String[]{displayName, e.getMessage()});
				// A declined conflict returns null, so nothing is installed; a confirmed one
				// continues to the install.
				if (!confirmIgnoreResourceConflicts(message)) {
					return null;
				}
			}

			try {
				// After installing, the handler is read back from the manager, so the caller gets
				// the server's view of the new app. An IOException leaves the method wrapped in
				// IOError.
				webAppManager.installWebApp(webApp.getModuleName(), webApp.getName(), getWebAppType(), true);
				return webAppManager.getWebAppHandlers(webApp.getModuleName(), webApp.getName(), getWebAppType(), _connection, getBroker());
			} catch (final IOException e) {
				throw new IOError(e);
			}
		}

		/**
		 * Uninstalls the selected app
		 *
		 * @param app ComponentHandler instance selected in the right table
		 */
		@Override
		public void uninstallApp(final ComponentHandler<WebAppDescriptor, WebEnvironment> app) {
			// An app is identified by module name and component name within this pane's scope
			// type.
			final String moduleName = app.getDescriptor().getModuleName();
			final String name = app.getDescriptor().getName();
			getManager(WebAppManager.class).uninstallWebApp(moduleName, name, getWebAppType());
		}

		/**
		 * Updates the selected app
		 *
		 * @param app ComponentHandler instance selected in the right table or previously added
		 * @return updated ComponentHandler instance
		 * @throws IOException If an I/O error occured
		 */
		@Override
		public ComponentHandler<WebAppDescriptor, WebEnvironment> updateApp(final ComponentHandler<WebAppDescriptor, WebEnvironment> app)
				throws IOException {
			final String moduleName = app.getDescriptor().getModuleName();
			final String componentName = app.getDescriptor().getName();
			// Defaults to true, so apps without a custom web.xml always take the component's
			// web.xml.
			boolean forceUpdateWebXml = true;

			// An unknown descriptor never counts as customized, so its environment's web.xml is
			// not consulted.
			final boolean hasCustomWebXml =
					!app.getDescriptor().isUnknown() && app.getEnvironment().hasCustomWebXml();
			if (hasCustomWebXml) {
				final int result = CMSDialog.showYesNoDialog("web.xml",
						_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageForceUpdateWebXml"));

				// -2 stands for the "yes" answer
				forceUpdateWebXml = result == CMSDialog.YES;
			}

			final WebAppManager webAppManager = getManager(WebAppManager.class);

			// The same conflict check as for install. Declining returns null, even though the
			// web.xml question above was already answered.
			try {
				webAppManager.checkWebAppComponentForResourceConflicts(app.getDescriptor(), getWebAppType());
			} catch (final ResourceConflictException e) {
				final String message = getBroker().requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.fs.admin.gui.projectpanels.ApplicationsPanel_MessageUpdateResourceConflict",
								new String[]{app.getDescriptor().getModuleName() + '.' + app.getDescriptor().getDisplayName(), e.getMessage()});
				if (!confirmIgnoreResourceConflicts(message)) {
					return null;
				}
			}

			// The handler is fetched again after the update so its descriptor and environment
			// reflect the new version.
			webAppManager.updateWebApp(moduleName, componentName, getWebAppType(), forceUpdateWebXml);
			final ComponentHandler<WebAppDescriptor, WebEnvironment> componentHandler = webAppManager.getWebAppHandlers(
					moduleName, componentName, getWebAppType(), _connection, getBroker());
			// The custom flag survives only if the app had one and the user refused the overwrite.
			// Custom plus Yes gives false, custom plus No gives true, and an uncustomized app
			// gives false.
			if (!componentHandler.getDescriptor().isUnknown()) {
				if (hasCustomWebXml) {
					componentHandler.getEnvironment().setCustomWebXml(!forceUpdateWebXml);
				} else {
					componentHandler.getEnvironment().setCustomWebXml(false);
				}
			}

			return componentHandler;
		}

		/**
		 * Asks the user whether the given resource conflicts should be ignored.
		 */
		private boolean confirmIgnoreResourceConflicts(final String message) {
			// requireNonNull fails at once with a NullPointerException if the broker supplies no
			// request operation.
			final RequestOperation operation = Objects.requireNonNull(getBroker()
					.requireSpecialist(OperationAgent.TYPE)
					.getOperation(RequestOperation.TYPE));
			operation.setKind(RequestOperation.Kind.QUESTION);
			final RequestOperation.Answer yes = operation.addYes();
			operation.addNo();
			final String question = getBroker().requireSpecialist(LocalizationAgent.TYPE)
					.getMessage("fs-resource.fs.admin.gui.projectpanels.ApplicationsPanel_QuestionIgnoreResourceConflict");
			// The conflict details come first, then a newline, then the localized question.
			final RequestOperation.Answer answer = operation.perform(message + '\n' + question);
			// Only the yes answer returns true; no, or any other outcome of perform, counts as a
			// refusal.
			return yes.equals(answer);
		}

		/**
		 * Applies the current configuration to the project and fires/handles any 
		 * necessary events.
		 */
        @Override
		public void fireConfigChangedEvent() {
			// Download-only panes, such as live, neither write the project flag nor refresh
			// buttons here.
			if (_fullInstallationFeatures) {
				setWebAppsConfigChanged(_configChanged);
				refreshButtonStates();
			}
		}

		/**
		 * Sets whether web apps have changed their configuration to the provided value.
		 *
		 * @param configChanged flag indicating whether web app configurations have changed.
		 */
		protected void setWebAppsConfigChanged(final boolean configChanged) {
			// A false value also clears the stored flag for this scope, so callers must pass the
			// pane's current state.
			_project.setWebAppsConfigChanged(getWebAppType().getWebScope().toString(), configChanged);
		}

		@Override
		public void fireSelectionChanged(final ComponentHandler<WebAppDescriptor, WebEnvironment> app) {
			_selectedApp = app;
			// getAdditionalWebAppRelatedButtons must have run before the first selection change,
			// because _editWebXml is dereferenced here. Editing is allowed only for a known
			// descriptor.
			_editWebXml.setEnabled(app != null && !app.getDescriptor().isUnknown());
		}

		@Override
		public List<WebAppDescriptor> getDescriptorList() {
			// Builds the list of components still installable in this pane. Hidden descriptors,
			// descriptors outside this type's scope, and components already installed are all
			// skipped.
			final Set<WebAppDescriptor> webAppDescriptors = getManager(WebAppManager.class).getWebAppDescriptors();
			final List<String> tempAppList = new ArrayList<>();
			for (ComponentHandler<WebAppDescriptor, WebEnvironment> app : _apps) {
				final WebAppDescriptor descriptor = app.getDescriptor();
				// Installed apps are keyed as module name, a dot, and component name. A handler
				// for module "m", name "a" gives "m.a", which then excludes descriptor m/a below.
				tempAppList.add(descriptor.getModuleName() + '.' + descriptor.getName());
			}
			final List<WebAppDescriptor> result = new ArrayList<>();
			for (WebAppDescriptor descriptor : webAppDescriptors) {
				if (descriptor.isHidden()) {
					continue;
				}

				final EnumSet<WebAppDescriptor.WebAppScope> webAppScopes = descriptor.getWebAppScopes();
				final boolean global = _webAppType.isGlobal();

				// Global types accept only descriptors declaring GLOBAL; project types accept only
				// descriptors declaring PROJECT.
				if ((global && !webAppScopes.contains(WebAppDescriptor.WebAppScope.GLOBAL))
						|| (!global && !webAppScopes.contains(WebAppDescriptor.WebAppScope.PROJECT))
						|| tempAppList.contains(descriptor.getModuleName() + '.' + descriptor.getName())) {
					continue;
				}

				result.add(descriptor);
			}
			return result;
		}

		@Override
		public String getDescriptorListTitle() {
			return _guiHost.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebAppTitle");
		}

		/**
		 * Returns the additional panel holding Web server relevant elements
		 *
		 * @return panel with Web server GUI elements.
		 */
		@Override
		public JPanel getAdditionalTopPanel() {
			// All controls sit in one left-aligned resizing flow row at the bottom of the
			// container: label, active-server field, server combo box, deploy and undeploy
			// buttons, pluggability controls, and an optional checkbox.
			final JPanel container = new JPanel();
			container.setOpaque(false);
			container.setLayout(new BorderLayout());

			final JPanel configButtonsPanel = new JPanel();
            configButtonsPanel.setOpaque(false);
			configButtonsPanel.setLayout(new ResizingFlowLayout(FlowLayout.LEFT));
			final JLabel pane = new JLabel(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_PrefixWebServer"));
            pane.setOpaque(false);
			configButtonsPanel.add(pane);

			// A read-only field showing the active server's name; activateWebServer and
			// deactivateWebServer keep it current.
			_activeWebServerLabel = new FsTextField(_activeWebServer.getInstanceName());
			_activeWebServerLabel.setEditable(false);
			_activeWebServerLabel.setColumns(10);
			_activeWebServerLabel.setEnabled(_fullInstallationFeatures);
			configButtonsPanel.add(_activeWebServerLabel);

			_comboBoxServerType = new JComboBox<WebServerHandler>();
			_comboBoxServerType.setOpaque(false);
			_comboBoxServerType.setEnabled(_fullInstallationFeatures);
			// The model is built from _servers, which the constructor's refreshWebServerList
			// already filled.
			_serverComboBoxModel = new DefaultComboBoxModel<WebServerHandler>(_servers.toArray(new WebServerHandler[0]));
			_comboBoxServerType.setModel(_serverComboBoxModel);
			_comboBoxServerType.setSelectedItem(_activeWebServer);
			// Any change of target server re-evaluates the deploy and undeploy buttons.
			_comboBoxServerType.addActionListener(actionEvent -> refreshButtonStates());

			configButtonsPanel.add(_comboBoxServerType);

			_deployButton = new FsButton(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Deploy"));
            _deployButton.setOpaque(false);
			_deployButton.addActionListener(getDeployAction());
			configButtonsPanel.add(_deployButton);

			_undeployButton = new FsButton(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Undeploy"));
            _undeployButton.setOpaque(false);
			_undeployButton.addActionListener(getUndeployAction());
			configButtonsPanel.add(_undeployButton);

			container.add(configButtonsPanel, BorderLayout.SOUTH);

			// In download-only mode the buttons are fixed instead of computed: undeploy off, and
			// deploy on and labeled Download.
			if (_fullInstallationFeatures) {
				refreshButtonStates();
			} else {
				_undeployButton.setEnabled(false);
				_deployButton.setEnabled(true);
				_deployButton.setText(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Download"));
			}

            JLabel pluggabilityLabel = new JLabel(_guiHost.getResourceBundle().getString(
                    "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Pluggability"));
            pluggabilityLabel.setOpaque(false);
            configButtonsPanel.add(pluggabilityLabel);

            // Read once when the panel is built. The renderer captures this value, so the default
            // label does not follow later server-side changes.
            final ServerConfiguration.PluggabilityFeaturesConfiguration globalPluggabilityFeaturesConfiguration =
                    _connection.getServerConfiguration().getPluggabilityFeaturesConfiguration();

            _pluggabilitySelection = new JComboBox<>();
            _pluggabilitySelection.setOpaque(false);
            _pluggabilitySelection.setModel(new DefaultComboBoxModel<>(WebAppConfigContainer.PluggabilitySetting.values()));

            // Replaces each entry's text with a localized label. For USE_GLOBAL_SETTING the label
            // depends on whether the global configuration is ENABLED.
            _pluggabilitySelection.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(final JList<?> list, final Object value,
                                                              final int index,
                                                              final boolean isSelected,
                                                              final boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof WebAppConfigContainer.PluggabilitySetting) {
                        final WebAppConfigContainer.PluggabilitySetting setting = (WebAppConfigContainer.PluggabilitySetting) value;
                        final boolean globallyActive = globalPluggabilityFeaturesConfiguration
                                == ServerConfiguration.PluggabilityFeaturesConfiguration.ENABLED;
                        final String property = getPluggabilityDisplayProperty(setting, globallyActive);
                        setText(_guiHost.getResourceBundle().getString(property));
                    }
                    return this;
                }
            });

            // The stored setting is selected before the listener is attached, so showing the panel
            // neither writes the setting back nor sends a tracking event.
            _pluggabilitySelection.setSelectedItem(getSelectedPluggabilitySetting());
            _pluggabilitySelection.addActionListener(e -> setSelectedPluggabilitySetting((WebAppConfigContainer.PluggabilitySetting) _pluggabilitySelection.getSelectedItem()));
            // Wrapping the text in an HTML paragraph 400 wide makes Swing wrap a long tooltip.
            _pluggabilitySelection.setToolTipText(
                    "<html><p width='400'>"
                            + _guiHost.getResourceBundle().getString(
                                    "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Pluggability_Tooltip")
                            + "</p></html>"
            );
            configButtonsPanel.add(_pluggabilitySelection);

			// The checkbox appears only on the webedit scope and only while the CORE_11784 toggle
			// reports disabled.
			if (_webAppType.getWebScope() == WebEnvironment.WebScope.WEBEDIT && TsFeatures.CORE_11784.isDisabled()) {
				_useCXTContentCreator =
						new JCheckBox(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_UseCXTContentCreator"));
				_useCXTContentCreator.setOpaque(false);
				_useCXTContentCreator.setSelected(getUseCXTContentCreator());
				// A toggle stores the property, sets _configChanged and fires the change event, so
				// the project is marked changed for this scope.
				_useCXTContentCreator.addActionListener(e -> {
					setUseCXTContentCreator(_useCXTContentCreator.isSelected());
					_configChanged = true;
					fireConfigChangedEvent();
				});
				configButtonsPanel.add(_useCXTContentCreator);
			}
			return container;
		}

        String getPluggabilityDisplayProperty(WebAppConfigContainer.PluggabilitySetting pluggabilitySetting, boolean globallyActive) {
            // Maps each setting to the resource key of its display label; only USE_GLOBAL_SETTING
            // also depends on the global state.
            switch (pluggabilitySetting) {
                case ACTIVE:
                    return "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Pluggability_Active";
                case INACTIVE:
                    return "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Pluggability_Inactive";
                case USE_GLOBAL_SETTING:
                    return globallyActive
                            ? "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Pluggability_Default_Active"
                            : "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Pluggability_Default_Inactive";
                default:
                    throw new IllegalArgumentException("Unknown setting: " + this);
            }
        }

        /**
		 * Returns the ActionListener called by push of the deploy button
		 */
		private ActionListener getDeployAction() {
			return new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent actionEvent) {
					// Runs in stages: save the project, decide whether to undeploy from the old
					// server and deploy to the new one, confirm special types, then undeploy,
					// deploy or download.
					final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);

					// first save the project
					if (_project != null) {
						final String title = localizationAgent.getMessage(
								"fs-resource.fs.admin.gui.projectpanels.webApplications_TitleSaveProject");
						final String message = localizationAgent.getMessage(
								"fs-resource.fs.admin.gui.projectpanels.webApplications_MessageSaveProject");

						final int saveProjectResult = CMSDialog.showYesNoDialog(_parent, title, message);
						if (saveProjectResult != CMSDialog.YES) {
							return;
						}

						_project.save();
					}

					boolean execDeployAction = false;
					boolean execUndeployAction = false;
					boolean activeSupportsUndeploy = false;

					// Undeploying from the active server is offered only when a real server is
					// active and supports undeploy. The internal server is excluded for a main web
					// app type, so main type plus internal server gives false.
					if (_activeWebServer != _noneWebServerHandler) {
						if (_activeWebServer.supportsUndeploy()) {
							activeSupportsUndeploy = !_webAppType.isMainWebAppType() || !_activeWebServer.isInternal();
						}
					}

					final String fileName = getWarFileName();
					// Drops the last four characters, so a name such as "preview.war" yields
					// "preview". A name shorter than four characters would throw
					// StringIndexOutOfBoundsException.
					final String appName = fileName.substring(0, fileName.length() - 4);
					final WebServerHandler targetWebServer = selectedWebServer();

					// The user is asked only when switching away from an active server that could
					// be undeployed. With no active server, or with the same server selected
					// again, the deploy goes ahead without asking.
					if (_activeWebServer != targetWebServer && activeSupportsUndeploy) {
						// Servers that cannot report their deploy state are treated as not
						// deployed, which gives the two-option dialog.
						final boolean activatedWebServerIsDeployed = _activeWebServer.supportsDeployState() &&
								_activeWebServer.isDeployed(appName, _contextName, _contextPath);

						String dialogInfoMessage;
						if (activatedWebServerIsDeployed) {
							dialogInfoMessage = localizationAgent.getMessage(
									"fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDeployedAlready",
									_activeWebServer.getInstanceName());
						} else {
							dialogInfoMessage = localizationAgent.getMessage(
									"fs-resource.fs.admin.gui.projectpanels.webApplications_MessageActivatedAlready",
									_activeWebServer.getInstanceName());
						}

						int result;
						if (activatedWebServerIsDeployed) {
							result = CMSDialog.showQuestionDialog(
									_parent,
									localizationAgent.getMessage("fs-resource.fs.admin.gui.projectpanels.webApplications_Deploy"),
									dialogInfoMessage,
									localizationAgent.getMessage("global_Ignore"),
									localizationAgent.getMessage("fs-resource.fs.admin.gui.projectpanels.webApplications_UndeployBefore"),
									localizationAgent.getMessage("global_Cancel"));
						} else {
							result = CMSDialog.showQuestionDialog(
									_parent,
									localizationAgent.getMessage("fs-resource.fs.admin.gui.projectpanels.webApplications_Deploy"),
									dialogInfoMessage,
									localizationAgent.getMessage("global_Ignore"),
									localizationAgent.getMessage("global_Cancel"));
						}

						// A result of 1 counts only in the three-option dialog, where it sets both
						// undeploy and deploy.
						if (activatedWebServerIsDeployed && result == 1) {
							execUndeployAction = true;
						}

						// A result of 0 deploys without undeploying. Any other result leaves both
						// flags false, so only the final button refresh runs.
						if (result == 0 || (activatedWebServerIsDeployed && result == 1)) {
							execDeployAction = true;
						}
					} else {
						execDeployAction = true;
					}

					final boolean deployWarIsSupported = targetWebServer.supportsDeploy();

					// The extra confirmation applies only when something will actually run on a
					// server. It is required for the FS5ROOT type and for the webedit scope.
					if (execUndeployAction || (execDeployAction && deployWarIsSupported)) {
						if (WebAppType.FS5ROOT.equals(_webAppType) || _webAppType.getWebScope() == WebEnvironment.WebScope.WEBEDIT) {
							final String deployTitle = localizationAgent.getMessage("fs-resource.fs.admin.gui.projectpanels.webApplications_Deploy");
							final String executeNowMessage = localizationAgent.getMessage("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageUndeployNow");
							final String cancel = localizationAgent.getMessage("global_Cancel");

							if (WebAppType.FS5ROOT.equals(_webAppType)) {
								final String undeployRootMessage = localizationAgent.getMessage(
										"fs-resource.fs.admin.gui.projectpanels.webApplications_MessageUndeployRoot");
								final String restart = localizationAgent.getMessage(
										"fs-resource.fs.admin.gui.projectpanels.webApplications_MessageUndeployOnRestart");
								// In HTTP mode the first option's text changes, and choosing it
								// hands the work to the server instead of running it in this
								// client.
								final boolean http = _connection.getMode() == ConnectionManager.HTTP_MODE;
								final String executeAfterClientClosedMessage = localizationAgent.getMessage(
										"fs-resource.fs.admin.gui.projectpanels.webApplications_MessageUndeployNowServerAction");
								final String executeMessage = http ? executeAfterClientClosedMessage : executeNowMessage;

								final int decision = CMSDialog.showQuestionDialog(_parent, deployTitle, undeployRootMessage, executeMessage, restart, cancel);

								// In non-HTTP mode a decision of 0 falls through to the normal
								// undeploy and deploy steps below.
								if (decision == 0) {
									if (http) {
										// remember the servers before the active one gets switched
										WebServerHandler undeploy = execUndeployAction ? _activeWebServer : null;
										// A null entry tells the server-side deployment to skip
										// that step. The client then shuts down and returns, so no
										// local step runs.
										WebServerHandler deploy = deployWarIsSupported ? targetWebServer : null;
										activateWebServer();
										getManager(WebServerManager.class).startWebAppDeployment(_webAppType, undeploy, deploy);

										_guiHost.shutdown();
										return;
									}
								} else {
									// Decision 1 records the target server name under
									// "webserver.moveFsRootOnNextStart" and stops. Any other
									// decision stops without recording anything.
									if (decision == 1) {
										final ServerManager serverManager = getManager(ServerManager.class);
										serverManager.setProperty("webserver.moveFsRootOnNextStart", targetWebServer.getInstanceName());
									}

									return;
								}
							} else if (_webAppType.getWebScope() == WebEnvironment.WebScope.WEBEDIT) {
								final String message = localizationAgent.getMessage("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageUndeployWebedit");

								// For webedit only the first option continues; everything else
								// cancels the action.
								final int decision = CMSDialog.showQuestionDialog(_parent, deployTitle, message, executeNowMessage, cancel);
								if (decision != 0) {
									return;
								}
							}
						}
					}
					// Undeploys from the previously active server. A failure is shown but does not
					// stop the deploy that follows.
					if (execUndeployAction) {
						try {
							getManager(WebServerManager.class).undeployWar(_activeWebServer, appName, _contextName, _contextPath);
						} catch (Exception e) {
							CMSDialog.showErrorDialog(_component, "Error occurred during undeployment!", e);
						}
					}

					if (execDeployAction) {
						// Deploys through a progress dialog when the pane has full features and
						// the target supports deploy. Otherwise it falls back to building a war
						// and downloading it.
						if (_fullInstallationFeatures && targetWebServer.supportsDeploy()) {
							try {
								final String initMessage = localizationAgent.getMessage(
										"fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDeployInProgress", _activeWebServer.getInstanceName());
								final String finishTextMessage = getDeploySuccessMessage(targetWebServer);

								final DeployProgressDialog deployProgressDialog = new DeployProgressDialog(_parent, initMessage, finishTextMessage) {
									@Override
									public void executeInit() throws Exception {
										// The names are computed again inside executeInit, which
										// refers only to fields and to the final targetWebServer.
										final String fileName = getWarFileName();
										final String appName = fileName.substring(0, fileName.length() - 4);

										final WebServerManager webServerManager = getManager(WebServerManager.class);
										try {
											// A RuntimeException clears the active server on the
											// pane and the project before rethrowing, so a failed
											// deploy never leaves a server marked active.
											webServerManager.deployWar(_webAppType, targetWebServer, appName, _contextName, _contextPath, _configChanged);
										} catch (final RuntimeException e) {
											deactivateWebServer();
											throw e;
										}
										// Only after success are both flags reset, the target
										// marked active, and the buttons refreshed;
										// refreshButtonStates moves itself onto the event thread
										// if needed.
										_configChanged = false;
										_versionUpdatePossible = false;
										activateWebServer();
										refreshButtonStates();
									}
								};
								deployProgressDialog.start();
							} catch (final IllegalStateException e) {
								CMSDialog.showErrorDialog(e.getMessage());
							}
						} else {
							final String title = localizationAgent.getMessage("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageCreateWar");
							final String warFileName = getWarFileName();
							// The war is produced from this pane's scope type. The target server
							// becomes active only when downloadWar reports true.
							final DeployablePanel.DownloadThread downloadThread = new DeployablePanel.DownloadThread(title, warFileName) {
								@Override
								public FixedLengthInputStream createWarFile()
										throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException {
									return getManager(WebServerManager.class).createWar(_webAppType);
								}

								@Override
								public void doAction(FixedLengthInputStream warFile) {
									if (downloadWar(warFile)) {
										activateWebServer();
									}
								}
							};
							downloadThread.start();
						}
					}

					// Refreshes once more whichever branch ran, including the case where nothing
					// was executed.
					refreshButtonStates();
				}
			};
		}

		/**
		 * Returns the ActionListener called by push of the undeploy button
		 */
		private ActionListener getUndeployAction() {
			return new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent actionEvent) {
					// Undeploys from the server chosen in the combo box, which need not be the
					// active one.
					final String fileName = getWarFileName();
					final String appName = fileName.substring(0, fileName.length() - 4);
					final WebServerHandler selectedWebServer = selectedWebServer();

					try {
						getManager(WebServerManager.class).undeployWar(selectedWebServer, appName, _contextName, _contextPath);
						CMSDialog.showInfoDialog(_parent,
								_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageUndeploy",
										selectedWebServer.getInstanceName()));
					} catch (Exception e) {
						CMSDialog.showErrorDialog(_parent, "Error occurred during deployment!", e);
					}

					// If the chosen server is the active one, it is cleared whether or not the
					// undeploy succeeded, because this check sits outside the try.
					if (selectedWebServer.equals(_activeWebServer)) {
						deactivateWebServer();
					}
					refreshButtonStates();
				}
			};
		}

		@Override
		protected String[] getAdditionalColNames() {
			// Adds a single column, whose name getValueAt matches to produce the web.xml state.
			return new String[]{WEB_XML_COLUMN};
		}

		@Override
		protected Object getValueAt(ComponentHandler<WebAppDescriptor, WebEnvironment> app, String columnName) {
			// Reports Edited only for a known descriptor with a custom web.xml; all other apps
			// show Default.
			if (WEB_XML_COLUMN.equals(columnName)) {
				if (!app.getDescriptor().isUnknown() && app.getEnvironment().hasCustomWebXml()) {
					return _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_ColumnWebXmlEdited");
				} else {
					return _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_ColumnWebXmlDefault");
				}
			}
			// Columns this pane does not define get null, so only the web.xml column has content
			// here.
			return null;
		}

		/**
		 * Deactivates the active web server
		 */
		private void deactivateWebServer() {
			// Three places are kept in step: the field, the project's record for this scope
			// (cleared with null), and the label. The label must already exist.
			_activeWebServer = _noneWebServerHandler;
			setActiveWebServer(null);
			_activeWebServerLabel.setText(_noneWebServerHandler.getInstanceName());
		}

		private WebServerHandler selectedWebServer() {
			// Throws NullPointerException if the combo box has no selection. Every deploy,
			// undeploy and refresh path relies on one being set.
			return (WebServerHandler) Objects.requireNonNull(_comboBoxServerType.getSelectedItem());
		}

		/**
		 * Activates the selected web server
		 */
		private void activateWebServer() {
			// Marks the combo box's current target as active in the field, the project record and
			// the label.
			_activeWebServer = selectedWebServer();
			setActiveWebServer(_activeWebServer.getInstanceName());
			_activeWebServerLabel.setText(_activeWebServer.getInstanceName());
		}

		protected void setActiveWebServer(final String webServerName) {
			// Stored per scope under the scope's string form; a null name clears the record.
			_project.setActiveWebServer(getWebAppType().getWebScope().toString(), webServerName);
		}

		/**
		 * Refresh states of the deploy/undeploy panels
		 */
		private void refreshButtonStates() {
			// Calls from background work, such as the deploy dialog's executeInit, are rescheduled
			// onto the Swing event thread before any component is touched.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(this::refreshButtonStates);
				return;
			}

			final String fileName = getWarFileName();
			final String appName = fileName.substring(0, fileName.length() - 4);
			final WebServerHandler selectedWebServer = selectedWebServer();

			final boolean supportsDeployState = selectedWebServer.supportsDeployState();
			// A server that cannot report its deploy state is treated as not deployed.
			final boolean deployState = supportsDeployState &&
					selectedWebServer.isDeployed(appName, _contextName, _contextPath);

			final boolean supportsDeploy = selectedWebServer.supportsDeploy();
			if (supportsDeploy) {
				// An app that is deployed and has a changed config or a pending version update
				// gets an enabled Update button.
				if (deployState && (_configChanged || _versionUpdatePossible)) {
					_deployButton.setText(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Update"));
					_deployButton.setEnabled(true);
				} else {
					_deployButton.setText(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Deploy"));
					final boolean internalSelecteButNotDeployed = selectedWebServer.isInternal() && !selectedWebServer.equals(_activeWebServer);
					// Otherwise Deploy is enabled when the state is unknown, when the app is not
					// deployed, or when an internal server is selected that is not the active one.
					// An app already deployed on an external server with no changes leaves it
					// disabled.
					_deployButton.setEnabled(!supportsDeployState || !deployState || internalSelecteButNotDeployed);
				}
			} else {
				// Servers without deploy support can still receive a downloaded war, so the button
				// turns into an always-enabled Download.
				_deployButton.setText(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Download"));
				_deployButton.setEnabled(true);
			}

			// Undeploy is never offered for a main web app type on the internal server.
			if (_webAppType.isMainWebAppType() && selectedWebServer.isInternal()) {
				_undeployButton.setEnabled(false);
			} else {
				final boolean supportsUndeploy = selectedWebServer.supportsUndeploy();
				// Otherwise Undeploy needs server support, plus a deployed app or a deploy state
				// the server cannot report.
				final boolean undeployButtonState = supportsUndeploy && (!supportsDeployState || deployState);
				_undeployButton.setEnabled(undeployButtonState);
			}
		}

		/**
		 * Returns the war file name of the webapp.
		 *
		 * @return The war file name of the webapp.
		 */
		protected String getWarFileName() {
			// The name depends only on the scope type. Callers strip its last four characters to
			// get the application name.
			return WebAppUtil.getWarFileName(_webAppType);
		}
	}
}

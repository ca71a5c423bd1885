/*
 * Wizard page that shows which web apps a migration will move, and then starts it. updateUi lists
 * the display names of the web apps whose configured web server is the source instance chosen on
 * the selection page. proceedToNextPage finds the same web apps again and opens a
 * WebServerMigrationProgressDialog with them and the target instance; that dialog carries out the
 * migration. The progress dialog also uses webAppDisplayName, so both show the same labels.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.wizard.WizardBuilder;
import de.galbevo.firstspirit.client.wizard.WizardPage;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.module.WebAppUtil;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class WebServerMigrationVerify extends JPanel implements WizardPage {

  /**
   * Window, provider and connection are kept only to pass on to the progress dialog.
   */
  private final Window _parent;
  private final ManagerProvider _managerProvider;
  private final JList<String> _affectedWebApps;
  private final ProjectManager _projectManager;
  private final WebAppManager _webAppManager;
  private final WebServerManager _webServerManager;
  private final ServerManager _serverManager;
  private final Connection _connection;
  private final ExtendedResourceBundle _resourceBundle;

  WebServerMigrationVerify(Window parent, ManagerProvider managerProvider, Connection connection, ExtendedResourceBundle resourceBundle) {
    _parent = parent;
    _managerProvider = managerProvider;
    _connection = connection;
    _resourceBundle = resourceBundle;
    _projectManager = managerProvider.getManager(ProjectManager.class);
    _webAppManager = managerProvider.getManager(WebAppManager.class);
    _webServerManager = managerProvider.getManager(WebServerManager.class);
    _serverManager = managerProvider.getManager(ServerManager.class);
    _affectedWebApps = new JList<>();
    _affectedWebApps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    setLayout(new GridBagLayout());

    final GridBagConstraints gbc = GBCFactory
            .getStandardInstance()
            .create(0, 0, new Insets(5, 5, 5, 5));
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    add(new JLabel(resourceBundle.getString("fs-resource.fs.admin.gui.WebServerConfigurationPanel_MigrateWizard_verify")), gbc);

    gbc.gridy = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    add(new JScrollPane(_affectedWebApps), gbc);
  }

  @Override
  public void registerButtonStateChanger(Consumer<WizardBuilder.ButtonStateChange> stateChanger) {
  }

  @Override
  public JComponent getPageComponent() {
    return this;
  }

  @Override
  public void updateUi(Properties sharedState) {
    // Recomputed each time the page is shown, so it follows the source chosen on the previous
    // page.
    _affectedWebApps.setListData(affectedWebAppNames(sharedState.getProperty(WebServerMigrationSelection.StateKey.SELECTED_SOURCE.name())).toArray(new String[0]));
    _affectedWebApps.repaint();
  }

  @Override
  public void proceedToNextPage(Properties sharedState) {
    String sourceInstanceName = sharedState.getProperty(WebServerMigrationSelection.StateKey.SELECTED_SOURCE.name());
    String targetInstanceName = sharedState.getProperty(WebServerMigrationSelection.StateKey.SELECTED_TARGET.name());
    // The list is built again from the managers here rather than read from the JList.
    List<WebAppType> webApps = findAffectedWebApps(sourceInstanceName);
    new WebServerMigrationProgressDialog(_parent, _resourceBundle, webApps, targetInstanceName, _managerProvider, _connection);
  }

  private List<String> affectedWebAppNames(String webServerInstanceName) {
    return findAffectedWebApps(webServerInstanceName).stream()
            .map(w -> webAppDisplayName(w, _resourceBundle, _projectManager, _serverManager))
            .collect(Collectors.toList());
  }

  /**
   * The candidates are all global web apps plus each project scope whose active web server is the
   * source. Only those whose configured web server equals the source are kept. The name must not
   * be null, since equals is called on it.
   */
  private List<WebAppType> findAffectedWebApps(String webServerInstanceName) {
    final List<WebAppType> webApps = new ArrayList<>(_webAppManager.getGlobalWebApps(true));
    for (ProjectDTO project : _projectManager.getProjects()) {
      for (WebEnvironment.WebScope webScope : WebEnvironment.WebScope.values()) {
        if (webServerInstanceName.equals(project.getActiveWebServer(webScope.name()))) {
          webApps.add(new WebAppType(project.getID(), webScope));
        }
      }
    }
    return webApps.stream()
            .filter(w -> webServerInstanceName.equals(_webServerManager.getConfiguredWebServer(w)))
            .collect(Collectors.toList());
  }

  /**
   * Project web apps show as "project name: scope label"; global web apps of the main type use
   * their localized label. Other global web apps take their name from a server property, falling
   * back to WebAppUtil's name. Throws if the project of a project web app cannot be found.
   */
  static String webAppDisplayName(final WebAppType webAppType, final ExtendedResourceBundle resourceBundle, final ProjectManager projectManager, final ServerManager serverManager) {
    if (!webAppType.isGlobal()) {
      ProjectDTO project = Objects.requireNonNull(projectManager.getProject(webAppType.getProjectId()));
      return project.getName() + ": " + resourceBundle.getString(webAppType.getBundleKey());
    }

    if (webAppType.isMainWebAppType()) {
      return resourceBundle.getString(webAppType.getBundleKey());
    } else {
      return serverManager.getProperty(webAppType.getNamePropertyKey(), WebAppUtil.getWebAppName(webAppType));
    }
  }

}

/*
 * Wizard page for choosing the web server instance to migrate from and the one to migrate to. The
 * source list holds each instance that is the configured web server of some project or global web
 * app, and the target list holds the instances whose handler supports deploy. Whenever a choice
 * changes, a validator shows an error and disables Next if both choices are equal.
 * proceedToNextPage writes both names into the shared wizard properties under the StateKey names,
 * where the verify page reads them.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.wizard.WizardBuilder;
import de.galbevo.firstspirit.client.wizard.WizardPage;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Webserver migration wizard.
 * Selection of the source and target web server.
 *
 */

public class WebServerMigrationSelection extends JPanel implements WizardPage {

  /**
   * Current choices; set from the combo boxes at the end of the constructor and afterwards by
   * their item listeners.
   */
  private String _selectedSource;
  private String _selectedTarget;

  /**
   * Set by registerButtonStateChanger and null until then, so the validator must not run before
   * that call.
   */
  private Consumer<WizardBuilder.ButtonStateChange> _buttonStateChanger;
  private final Runnable _validator;

  private final ServerConnection _serverConnection;
  private final WebAppManager _webAppManager;
  private final WebServerManager _webServerManager;
  private final ProjectManager _projectManager;

  /**
   * Property keys, used through name(), under which the chosen instances pass to the following
   * wizard pages.
   */
  enum StateKey {
    SELECTED_SOURCE,
    SELECTED_TARGET
  }

  WebServerMigrationSelection(ServerConnection serverConnection, ExtendedResourceBundle resourceBundle, String initialSourceSelection) {
    super();
    _serverConnection = serverConnection;
    _webAppManager = serverConnection.getManager(WebAppManager.class);
    _webServerManager = serverConnection.getManager(WebServerManager.class);
    _projectManager = serverConnection.getManager(ProjectManager.class);

    final JPanel selectionPanel = new JPanel();
    selectionPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
    final JComboBox<String> sources = new JComboBox<>(activeWebServers().toArray(new String[0]));
    final JComboBox<String> targets = new JComboBox<>(availableWebServers().toArray(new String[0]));
    final JLabel errorMessageLabel = new JLabel(" ");

    _validator = () -> {
      if (Objects.equals(_selectedSource, _selectedTarget)) {
        errorMessageLabel.setText(resourceBundle.getString("fs-resource.fs.admin.gui.WebServerConfigurationPanel_MigrateWizard_validationError"));
        _buttonStateChanger.accept(WizardBuilder.ButtonStateChange.DISABLE_NEXT);
      } else {
        errorMessageLabel.setText(" ");
        _buttonStateChanger.accept(WizardBuilder.ButtonStateChange.ENABLE_NEXT);
      }
    };

    // Has no effect if the name is not in the list, because the combo box is not editable.
    sources.setSelectedItem(initialSourceSelection);
    // Avoids starting with equal choices: the target moves to its second entry if it has one,
    // otherwise the source does. Example: sources [A, B] with A chosen and targets [A] leave
    // source B selected.
    if (Objects.equals(sources.getSelectedItem(), targets.getSelectedItem())) {
      if (targets.getModel().getSize() > 1) {
        targets.setSelectedIndex(1);
      } else if (sources.getModel().getSize() > 1) {
        sources.setSelectedIndex(1);
      }
    }

    // Listeners are added only after the initial selection, so the changes above do not run the
    // validator before a button state changer exists. A change fires a deselect event and then a
    // select event, so the field ends up holding the new item.
    sources.addItemListener(e -> {
      _selectedSource = (String) e.getItem();
      _validator.run();
    });
    targets.addItemListener(e -> {
      _selectedTarget = (String) e.getItem();
      _validator.run();
    });

    // Throws if either list is empty, because an empty combo box has no selected item.
    _selectedSource = (String) Objects.requireNonNull(sources.getSelectedItem());
    _selectedTarget = (String) Objects.requireNonNull(targets.getSelectedItem());

    selectionPanel.add(sources);

    final JLabel arrowLabel = new JLabel("\u2192");
    arrowLabel.setFont(arrowLabel.getFont().deriveFont(Font.BOLD, 16f));
    selectionPanel.add(arrowLabel);

    selectionPanel.add(targets);

    setLayout(new GridBagLayout());

    final GridBagConstraints gbc = GBCFactory
            .getStandardInstance()
            .create(0, 0, 1.0, 0.0);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(15, 15, 15, 15);
    gbc.fill = GridBagConstraints.HORIZONTAL;

    add(new JLabel("<html>" + resourceBundle.getString("fs-resource.fs.admin.gui.WebServerConfigurationPanel_MigrateWizard_select") + "</html>"), gbc);

    gbc.gridy = 1;
    gbc.insets = new Insets(0, 5, 0, 5);
    gbc.weighty = 1;
    add(selectionPanel, gbc);


    gbc.insets = new Insets(0, 5, 15, 5);
    errorMessageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    errorMessageLabel.setForeground(Color.RED);
    gbc.gridy = 2;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(errorMessageLabel, gbc);
  }

  @Override
  public void registerButtonStateChanger(Consumer<WizardBuilder.ButtonStateChange> stateChanger) {
    _buttonStateChanger = stateChanger;
    // Runs the validator once so that Next starts in the right state for the initial choices.
    _validator.run();
  }

  @Override
  public JComponent getPageComponent() {
    return this;
  }

  @Override
  public void updateUi(Properties sharedState) {
  }

  @Override
  public void proceedToNextPage(Properties sharedState) {
    sharedState.setProperty(StateKey.SELECTED_SOURCE.name(), _selectedSource);
    sharedState.setProperty(StateKey.SELECTED_TARGET.name(), _selectedTarget);
  }

  /**
   * Gathers the project web apps that have an active web server in any scope, plus the global web
   * apps. It maps each one to its configured web server, drops null names, empty names and
   * duplicates, and sorts the result by name.
   */
  private List<String> activeWebServers() {
    final List<WebAppType> webApps = new ArrayList<>();
    for (ProjectDTO project : _projectManager.getProjects()) {
      Arrays.stream(WebEnvironment.WebScope.values())
              .filter(scope -> project.getActiveWebServer(scope.name()) != null)
              .map(scope -> new WebAppType(project.getID(), scope))
              .forEach(webApps::add);
    }
    webApps.addAll(_webAppManager.getGlobalWebApps(true));
    return webApps.stream()
            .map(_webServerManager::getConfiguredWebServer)
            .filter(Objects::nonNull)
            .filter(s -> !s.isEmpty())
            .distinct()
            .sorted()
            .collect(Collectors.toList());
  }

  /**
   * Instance names of the web server handlers that support deploy, sorted; only these are offered
   * as targets.
   */
  private List<String> availableWebServers() {
    return _webServerManager.getWebServerHandlers(_serverConnection).stream()
            .filter(WebServerHandler::supportsDeploy)
            .map(WebServerHandler::getInstanceName)
            .sorted()
            .collect(Collectors.toList());
  }
}

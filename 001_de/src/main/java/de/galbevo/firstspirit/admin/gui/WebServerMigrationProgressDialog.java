/*
 * Runs a web server migration for a list of web apps while a dialog shows its progress and log
 * output. The constructor builds and shows the dialog, then hands itself to GuiUtil.execute so
 * that run() does the work. For each web app, run() undeploys it, points its web server setting at
 * the target instance, and deploys it again. Every UI update from run() goes through log and
 * updateProgress, which post to the Swing event thread, and the dialog cannot be closed until
 * run() reaches its finally block.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LogLevel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.LogDisplayComponentImpl;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class WebServerMigrationProgressDialog extends SelfDisposingDialog implements Runnable {

  private final JProgressBar _progress;
  private final LogDisplayComponentImpl _log;
  private final JButton _closeButton;
  private final ExtendedResourceBundle _resourceBundle;
  private final List<WebAppType> _webAppsToMigrate;
  private final WebServerManager _webServerManager;
  private final ServerManager _serverManager;
  private final ProjectManager _projectManager;
  private final String _targetWebServerInstanceName;
  /**
   * True when the connection is HTTP; then FS5ROOT is not undeployed, and the step count is one
   * lower.
   */
  private final boolean _httpConnection;


  WebServerMigrationProgressDialog(Window parent, ExtendedResourceBundle resourceBundle, List<WebAppType> webAppsToMigrate, String targetWebServerInstanceName, ManagerProvider managerProvider, Connection connection) {
    super(parent, resourceBundle.getString("fs-resource.fs.admin.gui.WebServerConfigurationPanel_MigrateWizard_progressTitle"));

    _resourceBundle = resourceBundle;
    _webAppsToMigrate = webAppsToMigrate;
    _targetWebServerInstanceName = targetWebServerInstanceName;
    _webServerManager = managerProvider.getManager(WebServerManager.class);
    _serverManager = managerProvider.getManager(ServerManager.class);
    _projectManager = managerProvider.getManager(ProjectManager.class);

    final JPanel panel = new BgrdPanel();
    panel.setLayout(new BorderLayout(5, 5));
    setContentPane(panel);

    _progress = new JProgressBar(0, 100);
    _progress.setValue(0);
    _progress.setStringPainted(true);
    _progress.setOpaque(false);
    _progress.setIndeterminate(false);

    _log = new LogDisplayComponentImpl();

    // connection mode 1 denotes an HTTP connection
    _httpConnection = connection.getMode() == ConnectionManager.HTTP_MODE;

    panel.add(BorderLayout.NORTH, _progress);
    panel.add(BorderLayout.CENTER, _log);

    final JPanel buttonPanel = new JPanel(new FlowLayout());
    _closeButton = new JButton(resourceBundle.getString("global_Close"));
    // Stays disabled, together with DO_NOTHING_ON_CLOSE below, until run() finishes, so the dialog
    // cannot be dismissed while a migration is running.
    _closeButton.setEnabled(false);
    _closeButton.addActionListener(e -> dispose());
    buttonPanel.add(_closeButton);
    panel.add(BorderLayout.SOUTH, buttonPanel);

    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    setPreferredSize(new Dimension(540, 240));
    pack();
    setVisible(true);

    GuiUtil.centerWindow(this, parent);

    // Comes last because run() reads every field set above.
    de.galbevo.firstspirit.client.gui.util.GuiUtil.execute(this);
  }

  @Override
  public void run() {
    // With several web apps, FS5ROOT is moved to the end of the list, which changes the caller's
    // list in place; with a single web app the order does not matter.
    if (_webAppsToMigrate.size() > 1) {
      log(LogLevel.INFO, "Starting migration of " + _webAppsToMigrate.size() + " web applications.\n");
      if (_webAppsToMigrate.contains(WebAppType.FS5ROOT)) {
        _webAppsToMigrate.remove(WebAppType.FS5ROOT);
        _webAppsToMigrate.add(WebAppType.FS5ROOT);
      }
    } else {
      log(LogLevel.INFO, "Starting migration of one web application.\n");
    }

    final int numberOfSteps;
    // Each web app normally takes two progress steps, undeploy and deploy. Example without HTTP: 3
    // web apps give 6 steps, 100 / 6 truncates to 16, and the bar goes 16, 32, 48, 64, 80, 96
    // before the final jump to 100.
    if (_httpConnection && _webAppsToMigrate.contains(WebAppType.FS5ROOT)) {
      numberOfSteps = _webAppsToMigrate.size() * 2 - 1;
    } else {
     numberOfSteps = _webAppsToMigrate.size() * 2;
    }

    try {
      for (final WebAppType webApp : _webAppsToMigrate) {
        final String webAppName = WebServerMigrationVerify.webAppDisplayName(webApp, _resourceBundle, _projectManager, _serverManager);
        log(LogLevel.INFO, "Undeploying '" + webAppName + "'.");

        // Position in the reordered list; it picks this web app's pair of steps, 2p+1 after the
        // undeploy and 2p+2 after the deploy.
        final int currentPosition = _webAppsToMigrate.indexOf(webApp);

        // Over an HTTP connection FS5ROOT is not undeployed, as the log message explains; the rest
        // of the loop still reconfigures and deploys it.
        if (_httpConnection && webApp.equals(WebAppType.FS5ROOT)) {
          log(LogLevel.WARN, "Skipping undeployment of '" + webAppName + "' because of active ServerManager connection.");
          updateProgress(100 / numberOfSteps * (currentPosition * 2 + 1));
        } else {
          // A failed undeploy skips both the settings change and the deploy for this web app, and
          // moves the bar to the end of its two steps.
          if (!_webServerManager.undeployWebApps(Collections.singleton(webApp))) {
            log(LogLevel.ERROR, "There was an error while undeploying '" + webAppName + "', it will be skipped.");
            updateProgress(100 / numberOfSteps * (currentPosition * 2 + 2));
            continue;
          }
          updateProgress(100 / numberOfSteps * (currentPosition * 2 + 1));
        }


        // Global web apps store the target instance as a server property. Project web apps store
        // it per web scope as both the active and the selected web server, saved through the
        // project manager. requireNonNull throws if the project no longer exists, which ends the
        // loop, though the finally block still enables closing.
        if (webApp.isGlobal()) {
          _serverManager.setProperty(webApp.getActiveWebServerPropertyKey(), _targetWebServerInstanceName);
        } else {
          ProjectDTO project = Objects.requireNonNull(_projectManager.getProject(webApp.getProjectId()));
          project.setActiveWebServer(webApp.getWebScope().name(), _targetWebServerInstanceName);
          project.setSelectedWebServer(webApp.getWebScope().name(), _targetWebServerInstanceName);
          _projectManager.saveProjectChanges(project);
        }

        log(LogLevel.INFO, "Deploying '" + webAppName + "'.");
        // A failed deploy is only logged; by this point the web server setting has already been
        // switched to the target.
        if (!_webServerManager.deployWebApps(Collections.singleton(webApp))) {
          log(LogLevel.ERROR, "There was an error while deploying '" + webAppName + "'.");
        }

        updateProgress(100 / numberOfSteps * (currentPosition * 2 + 2));
      }
      updateProgress(100);
      log(LogLevel.INFO, "\nWeb application migration done.");
    } finally {
      // Closing stays blocked until the migration ends; enabling the button and switching the close
      // operation must happen on the event thread.
      SwingUtilities.invokeLater(() -> {
        _closeButton.setEnabled(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      });
    }
  }

  /**
   * Posts to the event thread so that run() can log from whatever thread executes it; invokeLater
   * runs tasks in submission order, so messages keep their order.
   */
  private void log(LogLevel logLevel, String message) {
    SwingUtilities.invokeLater(() -> _log.addLogText(logLevel, message));
  }

  private void updateProgress(int currentProgress) {
    SwingUtilities.invokeLater(() -> _progress.setValue(currentProgress));
  }

}

/*
 * Shows a non-modal dialog that follows a running server backup by polling the admin service about
 * once per second. The constructor builds a progress bar above a log view, makes the dialog
 * visible and then passes itself to GuiUtil.execute, which invokes run. Each poll copies the
 * reported log lines into the log view, with a level picked from keywords, and puts the status
 * text on the bar. Polling stops when the progress says it is finished or the thread is
 * interrupted. The bar is then set to full, and the dialog shows either the last reported
 * exception or a success message.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.backup.ServerBackupProgress;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.LogDisplayComponentImpl;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * This dialog gets the current backup progress from the server.
 */
public class BackupProgressDialog extends SelfDisposingDialog implements Runnable {
  /**
   * Class object passed to Logging.logError as the logging category.
   */
  private static final Class<?> LOGGER = BackupProgressDialog.class;

  private final AdminImpl _adminService;
  private final ExtendedResourceBundle _resourceBundle;

  private final JProgressBar _progress;
  private final LogDisplayComponentImpl _log;

  /**
   * Constructor.
   *
   * @param parent        The parent window.
   * @param resourceBundle  The resource bundle.
   * @param adminService    The admin service.
   */
  public BackupProgressDialog(final Window parent, final ExtendedResourceBundle resourceBundle, final AdminImpl adminService) {
    super(parent, resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_ServerBackupInProgress"), false);
    _adminService = adminService;
    _resourceBundle = resourceBundle;

    final JPanel panel = new BgrdPanel();
    panel.setLayout(new BorderLayout(5, 5));
    setContentPane(panel);

    // The range is 0 to 100, but the bar starts indeterminate because the server reports only
    // status text; setProgressFinished later switches it to a full determinate bar. String
    // painting makes the status text from updateProgress visible on the bar.
    _progress = new JProgressBar(0, 100);
    _progress.setValue(0);
    _progress.setStringPainted(true);
    _progress.setOpaque(false);
    _progress.setIndeterminate(true);

    _log = new LogDisplayComponentImpl();

    panel.add("North", _progress);
    panel.add("Center", _log);

    setPreferredSize(new Dimension(540, 240));
    pack();

    GuiUtil.centerWindow(this, parent);
    setVisible(true);

    de.galbevo.firstspirit.client.gui.util.GuiUtil.execute(this);
  }

  private void setProgressFinished() {
    _progress.setIndeterminate(false);
    _progress.setValue(100);
  }

  private void updateProgress(final String status) {
    _progress.setString(status);
  }

  @Override
  public void run() {
    // Every non-null poll overwrites this, so only the exception from the last poll before the
    // loop ends is shown; an earlier failure followed by a poll with no exception is dropped.
    Exception exception = null;

    while (true) {
      if (Thread.interrupted()) {
        break;
      }
      try {
        Thread.sleep(1000);
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }

      final ServerBackupProgress progress = _adminService.getServerBackupProgress();
      if (progress == null) {
        continue;
      }
      updateLog(progress.getLog());
      updateProgress(progress.getStatus());
      exception = progress.getException();
      if (progress.isFinished()) {
        break;
      }
    }
    // Reached both after finishing and after an interruption; an interrupted wait with no stored
    // exception ends in the success message.
    setProgressFinished();
    if (exception != null) {
      // The leading newline keeps the stack trace apart from the last log line.
      updateLog('\n' + StringUtil.stackTraceToStringWithVersionInfo(exception));
      Logging.logError("Enterprise backup failed - " + exception, exception, LOGGER);
      CMSDialog.showErrorDialog(this, _resourceBundle.getString("fs-resource.fs.admin.gui.EnterpriseBackup_ErrorMsg") + '\n' + exception.getMessage());
    } else {
      updateProgress(_resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_ServerBackupFinished"));
      setTitle(_resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_DoServerBackupTitle"));
      CMSDialog.showInfoDialog(this, _resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_ServerBackupFinished"));
    }
  }


  /**
   * Splits the text into lines and adds each one to the log view. Error keywords are tested before
   * warning keywords, so a line containing both Unable and Exception is shown as ERROR.
   * Warning-like lines are added at DEBUG level and all others at INFO. Matches are on substrings,
   * so WARNING also counts through WARN.
   */
  private void updateLog(final String log) {
    try {
      final BufferedReader reader = new BufferedReader(new StringReader(log));

      try {
        String line;
        while ((line = reader.readLine()) != null) {
          if (
                  line.contains("Error")
                          || line.contains("error")
                          || line.contains("ERROR")
                          || line.contains("Exception")) {
            _log.addLogText(LogLevel.ERROR, line);
          } else if (
                  line.contains("Unable")
                          || line.contains("unable")
                          || line.contains("WARN")
                          || line.contains("Warn")
                          || line.contains("warn"))
          {
            _log.addLogText(LogLevel.DEBUG, line);
          } else {
            _log.addLogText(LogLevel.INFO, line);
          }
        }
      } finally {
        reader.close();
      }
    } catch (final IOException e) {
      // A read failure is only logged; lines added before it stay in the view.
      Logging.logError("Update log error - " + e, e, LOGGER);
    }
  }
}

/*
 * This is a base for admin panels that build a web-application war file on a background thread and
 * then act on it. WarFileProgressThread shows an indeterminate progress frame when started and
 * calls createWarFile in run. It hides the frame and passes any non-null result to doAction.
 * Resource conflicts are reported through a display-error operation, and any other throwable
 * through an error dialog. DownloadThread's doAction calls downloadWar, which asks for a target
 * file and streams the war into it via FileDownload. Both thread classes are inner classes, so
 * they use the enclosing panel's _guiHost and component.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.admin.gui.projectpanels.ApplicationsWebScopePanel;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.ui.operations.DisplayErrorOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import javax.swing.JFileChooser;

public abstract class DeployablePanel extends PanelProvider {
  protected final GuiHost _guiHost;
  /**
   * Not final, so subclasses may replace it; getManager always reads the current value.
   */
  protected ServerConnection _connection;

  public DeployablePanel(GuiHost guiHost, ServerConnection connection) {
    super();
    _guiHost = guiHost;
    _connection = connection;
  }

  protected <T> T getManager(Class<T> mgrIntf) {
    return _connection.getManager(mgrIntf);
  }

  protected abstract String getDeploySuccessMessage(WebServerHandler selectedServer);

  protected abstract String getDownloadAbortMessage(String fileName);

  /**
   * download the war file of a web-application
   */
  public abstract class DownloadThread extends WarFileProgressThread {

    public DownloadThread(String entryTitle, String fileName) {
      super(entryTitle, fileName);
    }

    @Override
    protected void initProgressBar(String entryTitle) {
      // This override runs from the WarFileProgressThread constructor, before DownloadThread's
      // constructor body. Unlike the base frame, it also shows entryTitle as its text.
      _progress = new ProgressBarFrame(_guiHost.getMasterFrame(), entryTitle, true, true);
      _progress.setCloseOnFinish(false);
      _progress.setText(entryTitle);
      _progress.setIndeterminate(true);
    }

    @Override
    public void doAction(FixedLengthInputStream warFile) {
        /* download war */
      downloadWar(warFile);
    }
  }

  public abstract class WarFileProgressThread extends Thread {
    private final String _fileName;
    protected ProgressBarFrame _progress;

    public WarFileProgressThread(String entryTitle, String fileName) {
      _fileName = fileName;
      // An overridable call made from the constructor, so a subclass override runs before that
      // subclass's fields are set; _progress must exist before start shows it.
      initProgressBar(entryTitle);
    }

    protected void initProgressBar(String entryTitle) {
      _progress = new ProgressBarFrame(_guiHost.getMasterFrame(), entryTitle, false, true);
      _progress.setCloseOnFinish(false);
      _progress.setIndeterminate(true);
    }

    /**
     * Returning null skips doAction without any message.
     */
    public abstract FixedLengthInputStream createWarFile() throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException;

    public abstract void doAction(FixedLengthInputStream warFile);

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
      super.run();
      try {
        FixedLengthInputStream warFile = createWarFile();
        // The frame is hidden before doAction; downloadWar then reconfigures this same frame for
        // the copy.
        _progress.setVisible(false);
        if (warFile != null) {
          doAction(warFile);
        }
      } catch (ResourceConflictException e) {
        // A resource conflict is shown with a localized message through the operation agent
        // instead of the generic error dialog.
        GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_guiHost);
        DisplayErrorOperation operation = Objects.requireNonNull(broker.requireSpecialist(OperationAgent.TYPE)
                .getOperation(DisplayErrorOperation.TYPE));
        operation.setMessage(broker.requireSpecialist(LocalizationAgent.TYPE)
                .getMessage("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDeployResourceConflict"));
        operation.perform(e);
        _progress.setVisible(false);
      } catch (Throwable e) {
        // Falls back to toString when the throwable has no message.
        CMSDialog.showErrorDialog(_guiHost.getMasterFrame(), NullSafe.nvl(e.getMessage(), e.toString()), e);
        _progress.setVisible(false);
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void start() {
      // Shows the progress frame on the calling thread once the worker thread has started.
      super.start();
      _progress.setVisible(true);
    }

    /**
     * Returns true once the copy has been started, not when it has finished. It returns false when
     * the user cancels the chooser or the output file cannot be opened.
     */
    public boolean downloadWar(FixedLengthInputStream warFile) {
      JFileChooser chooser = CMSFileChooser.create();
      chooser.setSelectedFile(new File(_fileName));
      int option = chooser.showSaveDialog(getComponent());
      if (option == JFileChooser.APPROVE_OPTION) {
        final File selectedFile = chooser.getSelectedFile();
        try {
          // The false argument overwrites an existing file instead of appending to it.
          final FileOutputStream fileOutputStream = new FileOutputStream(selectedFile, false);
          final String title = _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDeployDownload");
          _progress.setIndeterminate(false);
          _progress.setProgress(0);
          _progress.setTitle(title);
          // The war's declared length is passed as the total, so the progress frame can show
          // determinate progress.
          FileDownload download = new FileDownload(warFile, warFile.getLength(), fileOutputStream, _progress) {
            @Override
            protected void onFinish() {
              String title = _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDownload",
                      selectedFile.getAbsolutePath());
              CMSDialog.showInfoDialog(getComponent(), title);
            }

            @Override
            protected void onAbort() {
              // Removes the target file when the download is aborted.
              selectedFile.delete();
            }
          };
          download.start();
          return true;
        } catch (IOException e) {
          Logging.logError("error during download war file", e, ApplicationsWebScopePanel.class);
          CMSDialog.showErrorDialog(
                  getComponent(),
                  _guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_MessageDownloadException"),
                  e
          );
        }
      } else {
        // On cancel, the war stream is not read, and only the subclass's abort message is shown.
        CMSDialog.showInfoDialog(getComponent(), getDownloadAbortMessage(_fileName));
      }
      return false;
    }
  }
}

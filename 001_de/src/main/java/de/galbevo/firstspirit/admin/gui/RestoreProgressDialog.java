/*
 * Restores the selected projects from their backups and shows the progress in a non-modal dialog.
 * For each selected project, the constructor picks the last snapshot in its backup list plus every
 * backup listed after it. It then builds the progress bar and the log view, shows itself and
 * passes itself as a Runnable to GuiUtil.execute. run imports each snapshot and, when later
 * backups exist, starts a partial install of them. Each server action is polled through
 * waitForAction, and the run stops at the first failure. updateLog sorts the server's log text
 * into levels as it arrives.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.LogDisplayComponentImpl;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.server.export.BackupFileInfo;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the progress of restoring the selected projects
 *
 */
public class RestoreProgressDialog extends SelfDisposingDialog implements Runnable {
    /**
     * Class used as the logging category for error reports.
     */
    private static final Class<?> LOGGER = RestoreProgressDialog.class;
    private final AdminImpl _adminService;
    private final ExtendedResourceBundle _resourceBundle;
    private final JProgressBar _progress;
    private final LogDisplayComponentImpl _log;

    /**
     * Holds one entry per selected project that had a name and a snapshot. It is filled in the
     * constructor and only read by run.
     */
    private final List<RestoreProjectInfo> _restoreProjectInfos;

    public RestoreProgressDialog(Frame parent, ExtendedResourceBundle resourceBundle, AdminImpl adminService, Map<?, ?> parameters) {
        super(parent, resourceBundle.getString("fs-resource.fs.admin.gui.ProjectsRestore_InProgress"), false);

        _adminService = adminService;
        _resourceBundle = resourceBundle;
        _restoreProjectInfos = new ArrayList<>();

        // The parameters map must carry these three keys with these value types. The casts are
        // unchecked, so a wrong type only shows up when an element is used.
        final Map<Long, List<BackupFileInfo>> allBackups = (Map<Long, List<BackupFileInfo>>)parameters.get("Backups");
        final List<Pair<Long, String>> projectRestoreFiles = (List<Pair<Long, String>>)parameters.get("RestoreProjects");
        final Set<Long> selectedProjects = (Set<Long>)parameters.get("SelectedRestoreProjects");

        // Projects are handled in the iteration order of the selected set. A project is skipped
        // silently if it is missing from the restore list, has no backup list or has no snapshot.
        for (Long projectId : selectedProjects) {
            String name = null;
            // Linear search in which the first pair with a matching id supplies the name.
            for (Pair<Long, String> pair : projectRestoreFiles) {
                if (pair.getKey().equals(projectId)) {
                    name = pair.getValue();
                    break;
                }
            }

            if (name != null) {
                final List<BackupFileInfo> backups = allBackups.get(projectId);

                if (backups != null) {
                    int snapIndex = -1;
                    // The scan runs from the end, so the chosen snapshot is the last one in list
                    // order. For example, types [snapshot, other, snapshot, other, other] give
                    // snapIndex 2, and the two entries after it become the backups to install.
                    for (int i = backups.size() - 1; i >= 0; i--) {
                        final BackupFileInfo info = backups.get(i);
                        if (BackupType.SNAPSHOT.equals(info.getBackupType())) {
                            snapIndex = i;
                            break;
                        }
                    }

                    if (snapIndex != -1) {
                        final List<ExportFile> projectBackups = new ArrayList<ExportFile>();
                        // Only the entries after the snapshot are collected; the snapshot itself
                        // is kept separately.
                        for (int i = snapIndex+1; i < backups.size(); i++) {
                            projectBackups.add(backups.get(i).getExportFile());
                        }

                        _restoreProjectInfos.add(new RestoreProjectInfo(projectId, name, backups.get(snapIndex).getExportFile(), projectBackups));
                    }
                }
            }
        }


        final JPanel panel = new BgrdPanel();
        panel.setLayout(new BorderLayout(5, 5));
        setContentPane(panel);

        // The range 0..100 matches the percentages computed in run.
        _progress = new JProgressBar(0, 100);
        _progress.setValue(0);
        _progress.setStringPainted(true);
        _progress.setOpaque(false);

        _log = new LogDisplayComponentImpl();

        panel.add("North", _progress);
        panel.add("Center", _log);

        setPreferredSize(new Dimension(540, 240));
        GuiUtil.centerWindow(this, null);
        // The dialog was created non-modal, so setVisible returns at once and the restore is
        // started right after.
        setVisible(true);

        GuiUtil.execute(this);
    }

    /**
     * Sets the bar text and the percentage together.
     */
    private void updateProgress(String status, int progress) {
        _progress.setString(status);
        _progress.setValue(progress);
    }

    public void run() {
        try {
            // Each project counts as two steps, one before its import and one after it. For
            // example, two projects give maxProgress 4, and the bar shows 25, 50, 75 and 100.
            float maxProgress = _restoreProjectInfos.size() * 2f;
            float counter = 0;
            boolean success = false;
            // Names of the layers that exist on this server, used to decide which layer names can
            // be mapped unchanged.
            final Set<String> allLayers = new HashSet<>();

            for (Layer layer : _adminService.getDatabaseLayers()) {
                allLayers.add(layer.getName());
            }

            for (RestoreProjectInfo restoreInfo : _restoreProjectInfos) {
                final String state = restoreInfo.getProjectName() + " (ID=" + restoreInfo.getProjectId() + ")";

                updateProgress(state, Math.round((++counter / maxProgress) * 100));
                updateLog(state);

                final ProjectInfo projectInfo = _adminService.getProjectStorage().getProjectInfo(restoreInfo.getSnapshot());

                // A used layer maps to itself when the server has a layer of that name, and to
                // null otherwise. The snapshot and every later backup add their layers and
                // template ids to the same maps, so the import sees the union of all of them.
                final Map<String, String> layerMap = new HashMap<String, String>();
                final Map<Long, Long> templateMap = new HashMap<Long, Long>();
                for (Properties layer : projectInfo.getUsedLayers()) {
                    final String name = layer.getProperty("name");
                    if (allLayers.contains(name)) {
                        layerMap.put(name, name);
                    } else {
                        layerMap.put(name, null);
                    }
                }
                for (ScheduleTaskTemplateDTO template : projectInfo.getServerScheduleTaskTemplates()) {
                    final Long templateId = template.getId();
                    // Template ids are mapped to themselves, which keeps the original ids.
                    templateMap.put(templateId, templateId);
                }

                for (ExportFile backup : restoreInfo.getBackups()) {
                    final ProjectInfo backupInfo = _adminService.getProjectStorage().getProjectInfo(backup);
                    for (Properties layer : backupInfo.getUsedLayers()) {
                        final String name = layer.getProperty("name");
                        if (allLayers.contains(name)) {
                            layerMap.put(name, name);
                        } else {
                            layerMap.put(name, null);
                        }
                    }
                    for (ScheduleTaskTemplateDTO template : backupInfo.getServerScheduleTaskTemplates()) {
                        final Long templateId = template.getId();
                        templateMap.put(templateId, templateId);
                    }
                }

                final ImportParameters importParameters = new ImportParameters(restoreInfo.getSnapshot(), projectInfo, restoreInfo.getProjectName(), restoreInfo.getProjectName(), layerMap, templateMap);
                // Original ids are kept and the project is restored under its own id. The import
                // activates the project only when no backups remain to be installed afterwards.
                importParameters.setCreateNewIds(false);
                importParameters.setRestoreProjectId(restoreInfo.getProjectId());
                importParameters.setActivateProject(restoreInfo.getBackups().isEmpty());

                // Blocks this thread until the import finishes or fails. A failure stops the whole
                // loop, and later projects are left untouched.
                success = waitForAction(_adminService.startImport(importParameters));

                if (!success) {
                    break;
                }

                // Second step for this project, counted only after the import succeeds.
                updateProgress(state, Math.round((++counter / maxProgress) * 100));

                if (!restoreInfo.getBackups().isEmpty()) {
                    // Applies the later backups in list order to the project just imported, using
                    // the same layer map.
                    success = waitForAction(_adminService.startPartialInstall(restoreInfo.getProjectId(), layerMap, restoreInfo.getBackups()));

                    if (!success) {
                        break;
                    }
                }

                // A blank line separates the projects in the log.
                updateLog("\n");
            }

            // The bar is set to 100 whether the loop completed or stopped early.
            updateProgress("", 100);

            if (success) {
                updateLog("Restore projects finished");
            } else {
                updateLog("\nRestore projects failed");
            }
        } catch (IOException e) {
            // An IOException from any step ends the run here. In that case no finished or failed
            // line is written to the log, and only the error dialog is shown.
            Logging.logError("Restore projects failed - " + e, e, LOGGER);
            CMSDialog.showErrorDialog(this, _resourceBundle.getString("fs-resource.fs.admin.gui.ProjectsRestore_Failed") + "\n" + e.getMessage());
        }
    }

    /**
     * Polls the action once a second and returns true when it finishes without a throwable and
     * without errors. Otherwise it keeps looping until a throwable or an error count appears.
     */
    private boolean waitForAction(final ServerActionHandle<ImportProgress, Boolean> handle) {
        ImportProgress progress;
        do {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return true;
            }

            progress = handle.getProgress(false);
            // Each poll's log text is appended, so the view follows the server action.
            updateLog(progress.getLog());

            // Check progress or exit if finished without a failure; failures are handled below
            if (progress.isFinished() && progress.getThrowable() == null && progress.getErrorCount() == 0) {
                return true;
            }

            // A throwable counts as a failure and is reported three ways: its stack trace goes to
            // the log view, to the error log and into a dialog.
            if (progress.getThrowable() != null) {
                updateLog('\n' + StringUtil.stackTraceToStringWithVersionInfo(progress.getThrowable()));
                Logging.logError("Restore projects failed - " + progress.getThrowable(), progress.getThrowable(), LOGGER);
                CMSDialog.showErrorDialog(this, _resourceBundle.getString("fs-resource.fs.admin.gui.ProjectsRestore_Failed") + "\n" + progress.getThrowable().getMessage());
                return false;
            }

            // Errors are checked before the action finishes, so a positive error count ends the
            // wait as soon as it is seen.
            if (progress.getErrorCount() > 0) {
                Logging.logError("Restore projects failed with " + progress.getErrorCount() + " errors", LOGGER);
                CMSDialog.showErrorDialog(this, _resourceBundle.getString("fs-resource.fs.admin.gui.ProjectsRestore_Errors", String.valueOf(progress.getErrorCount())));
                return false;
            }
        } while (true);
    }

    /**
     * Sorts each line by substring, checking the error words first. "Unable to load, Exception"
     * therefore goes to ERROR, while warning words and "unable" go to DEBUG and everything else to
     * INFO. An empty string adds nothing, while "\n" adds one empty INFO line.
     */
    private void updateLog(String string) {
        try {
            final BufferedReader reader = new BufferedReader(new StringReader(string));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("Error") || line.contains("error") || line.contains("ERROR") || line.contains("Exception")) {
                        _log.addLogText(LogLevel.ERROR, line);
                    } else if (line.contains("Unable") || line.contains("unable") || line.contains("WARN") || line.contains("Warn") || line.contains("warn")) {
                        _log.addLogText(LogLevel.DEBUG, line);
                    } else {
                        _log.addLogText(LogLevel.INFO, line);
                    }
                }
            } finally {
                // Closing in finally releases the reader even if adding a line throws.
                reader.close();
            }
        } catch (IOException e) {
            Logging.logError("Update log error - " + e, e, LOGGER);
        }
    }

    /**
     * Immutable holder for one project's restore plan; the backup list is stored as it was passed
     * in.
     */
    private static class RestoreProjectInfo {
        private final long _projectId;
        private final String _projectName;
        private final ExportFile _snapshot;
        private final List<ExportFile> _backups;

        RestoreProjectInfo(long projectId, String projectName, ExportFile snapshot, List<ExportFile> backups) {
            _projectId = projectId;
            _projectName = projectName;
            _snapshot = snapshot;
            _backups = backups;
        }

        public long getProjectId() {
            return _projectId;
        }

        public String getProjectName() {
            return _projectName;
        }

        public ExportFile getSnapshot() {
            return _snapshot;
        }

        public List<ExportFile> getBackups() {
            return _backups;
        }
    }
}

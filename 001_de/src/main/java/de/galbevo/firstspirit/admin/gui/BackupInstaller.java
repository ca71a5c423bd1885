/*
 * Runs as a Callable an optional project revert to a named snapshot, then an optional partial
 * install of backup files, each started as a server action through the admin service cast to
 * AdminImpl. waitForAction polls each action once a second, keeps the latest progress in _progress
 * and passes it to a progress dialog created on first use. If the revert's result is false, the
 * install is skipped and call returns false. With an empty backup list, call only marks the dialog
 * finished and returns true.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.client.dialog.ImportProgressDialog;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.Frame;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BackupInstaller implements Callable<Boolean> {

	/**
	 * Handed to each Logging call made here.
	 */
	private final Class<BackupInstaller> LOGGER = BackupInstaller.class;
    private final Frame _frame;
    private final GuiHost _host;
    private final AdminService _admin;
    private final List<ExportFile> _backups;
    private final Map<String, String> _layerMappings;
    private final long _projectId;
    private final String _projectName;
    private final String _revertSnapshotName;

    /**
     * Latest progress polled by waitForAction; null until the first poll.
     */
    private ImportProgress _progress;
    private ImportProgressDialog _progressDialog;
    
    public BackupInstaller(final Frame frame, final GuiHost host, AdminService adminService, long projectId, String projectName, Map<String,String> layerMappings, List<ExportFile> backups, String revertSnapshotName) {
    	_frame = frame;
    	_host = host;
    	_admin = adminService;
        _projectId = projectId;
        _projectName = projectName;
        _backups = backups;
        _layerMappings = layerMappings;
        _revertSnapshotName = revertSnapshotName;
        _progressDialog = null;
    }

    /**
     * Used when there is no snapshot to revert to; the caller's dialog replaces the one
     * getProgressDialog would otherwise create.
     */
    public BackupInstaller(final Frame frame, final GuiHost host, AdminService adminService, final ImportProgressDialog progressDialog, long projectId, String projectName, Map<String,String> layerMappings, List<ExportFile> backups) {
    	this(frame, host, adminService, projectId, projectName, layerMappings, backups, null);
    	_progressDialog = progressDialog;
    }

    public ImportProgress getProgress(){
    	return _progress;
    }

    /**
     * The dialog is created on first use, titled with the install-backup text followed by the
     * project name.
     */
    public ImportProgressDialog getProgressDialog() {
    	if(_progressDialog == null)
    		_progressDialog = new ImportProgressDialog(_frame, _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ListBackupDialog.InstallBackup") + " " + _projectName);
    	return _progressDialog;
    }

	@Override
	public Boolean call() throws Exception {
		if (_revertSnapshotName != null) {
			// revert to specified snapshot
			final ServerActionHandle<ImportProgress, Boolean> handle = ((AdminImpl)_admin).startProjectRevert(_projectId, _revertSnapshotName);
	        waitForAction(handle);
			if (_progress.isFinished()) {
				Logging.logInfo("Project reverted to snapshot " + _revertSnapshotName, LOGGER);
			}
			// The revert's result decides whether the backup install runs at all.
			if (!handle.getResult(true))
				return false;
		}
		if (!_backups.isEmpty()) {
			final ServerActionHandle<ImportProgress, Boolean> handle = ((AdminImpl)_admin).startPartialInstall(_projectId, _layerMappings, _backups);
	        waitForAction(handle);
			if (_progress.isFinished()) {
				Logging.logInfo("Backups installed!", LOGGER);
				// The dialog is marked finished here only when the last poll reported the action
				// as finished.
				getProgressDialog().setProgressFinished();
			}
			return handle.getResult(true);
		} else {
			getProgressDialog().setProgressFinished();
			return true;
		}
	}

	/**
	 * Sleeps one second before every poll, so even a quick action takes at least a second. The
	 * loop ends when progress reports finished or the thread is interrupted. A reported throwable
	 * is logged, shown in a dialog, and polling continues; a positive error count shows a dialog
	 * on each poll where it is still positive.
	 */
	private void waitForAction(final ServerActionHandle<ImportProgress, Boolean> handle) {
		for (;;) {
			try {
			    Thread.sleep(1000);
			} catch (InterruptedException interruptedException) {
			    // The interrupt flag is set again so the caller can still see the interruption
			    // after the loop ends.
			    Thread.currentThread().interrupt();
			    break;
			}
			_progress = handle.getProgress(false);
			getProgressDialog().updateProgress(_progress);
			if (_progress.isFinished()) {
				break;
			}
			if (_progress.getThrowable() != null) {
				Logging.logError("Installing backups failed - " + _progress.getThrowable(), _progress.getThrowable(), LOGGER);
				CMSDialog.showErrorDialog(_frame,
					_host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.InstallBackupFailed"),
					_progress.getThrowable());
				continue;
			}
			if (_progress.getErrorCount() > 0) {
				CMSDialog.showErrorDialog(_frame,
					_host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupInstaller.InstallBackupErrors", String.valueOf(_progress.getErrorCount())));
			}
		}
	}

}

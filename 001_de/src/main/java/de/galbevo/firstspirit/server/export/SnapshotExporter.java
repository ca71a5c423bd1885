/*
 * Produces a snapshot backup by chaining two ProjectExporter runs over the same backup parameters
 * and revision range: an incremental export first, then a snapshot export only if the first one
 * succeeded. Each run is submitted through the ExecutionManager and polled once a second. Every
 * poll merges the exporter's status, log, files, bytes and exception into this action's own
 * ExportProgressImpl under _progressSync. getProgress hands out that object and replaces it with a
 * new instance built from it. The finally block of call() always records the finish time and marks
 * progress finished.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.BackupParameters;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.storage.Revision;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SnapshotExporter implements Callable<Boolean>, ServerAction<ExportProgress, Boolean> {

	private final ManagerHost _host;
	private final BackupParameters _backupParameters;
	private final Revision _startRevision;
	private final Revision _endRevision;
	private final Object _progressSync;
	/**
	 * Export files gathered across both runs; the contains check adds each file once, although
	 * every poll reports the exporter's full list again.
	 */
	private final List<ExportFile> _exportFiles;
	
	private ExportProgressImpl _progress;
	private long _startTime = -1;
	private long _finishedTime = -1;
	private boolean _running;
	/**
	 * Running total, added to on every poll of either run.
	 */
	private long _exportedBytes = 0L;
	
	
	public SnapshotExporter(final ManagerHost host, final BackupParameters backupParameters, final Revision startRevision, final Revision endRevision) {
		_host = host;
		_backupParameters = backupParameters;
		_startRevision = startRevision;
		_endRevision = endRevision;
		_progressSync = new Object();
		_progress = new ExportProgressImpl();
		_exportFiles = new ArrayList<ExportFile>();
	}
	
	
	public ManagerHost getManagerHost() {
		return _host;
	}
	
	
	@Override
	public String getActionName() {
		return "Snapshot export of project " + _backupParameters.getProjectId();
	}

	@Override
	public void cleanUp() {
		// do nothing
	}

	@Override
	public long getFinishedTime() {
		return _finishedTime;
	}

	public long getStartTime() {
		return _startTime;
	}

	@Override
	public boolean isRunning() {
		return _running;
	}

	@Override
	public Callable<Boolean> getCallable() {
		return this;
	}
	
	@Override
	public ExportProgress getProgress() {
		final ExportProgress result;
		
		synchronized (_progressSync) {
			result = _progress;
			_progress = new ExportProgressImpl(result);
		}
		
		return result;
	}
	
	@Override
	public Boolean call() throws Exception {
		try {
			final long time = System.currentTimeMillis();
			_running = true;
			_startTime = time;

			// create both parameters
			final ServerExportParameters incParms = new ServerExportParameters(_backupParameters, BackupType.INCREMENTAL, _startRevision, _endRevision);
			final ServerExportParameters snapshotParms = new ServerExportParameters(_backupParameters, BackupType.SNAPSHOT, _startRevision, _endRevision);
			
			// incremental first
			boolean success = waitForExport(new ProjectExporter(_host, incParms));
			
			// if successful, execute snapshot export
			if (success) {
				// The snapshot run's result becomes the result of call(), and its progress is
				// merged into the same progress object as the incremental run.
				return waitForExport(new ProjectExporter(_host, snapshotParms));
			}
			
			// else return failure
			return false;
		} finally {
			_finishedTime = System.currentTimeMillis();
			_running = false;
			synchronized (_progressSync) {
				_progress.setFinished(true);
			}
		}
	}
	
	private boolean waitForExport(final ProjectExporter exporter) {
		try {
			final ExecutionManager executionManager = _host.getManager(ExecutionManager.class);
			final Future<Boolean> future = executionManager.execute(exporter, getActionName());
			// Polls until the future is done, then updates once more after the loop so the
			// exporter's last state is also merged.
			while (!future.isDone()) {
				sleep(1000);
				updateProgress(exporter);
			}
			updateProgress(exporter);
			
			synchronized (_progressSync) {
				// check if an exception occurred -> cancel snapshot
				final Exception exception = _progress.getException();
				if (exception != null) {
					return false;
				}
			}
			// The loop has already waited for isDone, so get() returns without blocking.
			return future.get();
		} catch (final InterruptedException e) {
			// Both checked exceptions are wrapped in IllegalStateException, which leaves call()
			// after its finally block has marked the progress finished.
			throw new IllegalStateException("Error executing export - " + e, e);
		} catch (final ExecutionException e) {
			throw new IllegalStateException("Error executing export - " + e, e);
		}
	}

	private void updateProgress(final ProjectExporter exporter) {
		synchronized (_progressSync) {
			final ExportProgress progress = exporter.getProgress();
			_progress.setStatus(progress.getStatus());
			// The exporter's progress is halved and rounded, e.g. 80 becomes 40 and 25 becomes 13,
			// and the same halving applies to both runs.
			_progress.setProgress(Math.round(0.5f * progress.getProgress()));
			_progress.log(progress.getLog());
			final List<ExportFile> exportFiles = progress.getExportFiles();
			if (exportFiles != null) {
				for (final ExportFile file : exportFiles) {
					if (!_exportFiles.contains(file)) {
						_exportFiles.add(file);
					}
				}
			}
			_progress.setExportFiles(_exportFiles);
			// The reported value is added on every poll rather than assigned.
			_exportedBytes += progress.getExportedBytes();
			_progress.setExportedBytes(_exportedBytes);
			_progress.setException(progress.getException());
		}
	}

	/**
	 * Interruption is swallowed so that polling goes on until the export future is done.
	 */
	private static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// ignore
		}
	}

}

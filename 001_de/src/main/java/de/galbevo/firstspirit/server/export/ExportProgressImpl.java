package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Simple class to save the progress of an export task
 */
@SuppressWarnings({"UnnecessaryFullyQualifiedName", "UnnecessaryBoxing"})
public class ExportProgressImpl implements ExportProgress {
	///////////////////////////////////////////////////////////////////////////
	// Members

	/**
	 * List of the exported data
	 */
	private List<ExportFile> _exportFiles;

	/**
	 * Is the export already finished?
	 */
	private boolean _finished;

	/**
	 * Current status
	 */
	private String _status;

	/**
	 * Current exported bytes
	 */
	private long _exportedBytes;

	/**
	 * current log.
	 */
	private StringBuffer _log;

	/**
	 * Possible exception.
	 */
	private Exception _exception;

	/**
	 * The progress in %
	 */
	private int _operationProgress;

	///////////////////////////////////////////////////////////////////////////
	// Constructors

	/**
	 * Create a new progress instance and initialize all values
	 */
	public ExportProgressImpl() {
		// Defaults are an empty status, zero bytes, progress -1 (unknown), not finished and a null
		// file list, so getExportFiles returns null until a file is added.
		this("", 0L, -1, false, null);
	}

	/**
	 * Create a new progress instance and inherit all values from another progress instance
	 *
	 * @param progress The other progress instance to copy the values of
	 */
	public ExportProgressImpl(final ExportProgress progress) {
		// Copies the other instance's file list reference, not its contents, so both instances
		// share one list; log and exception start fresh and are not carried over.
		this(progress.getStatus(), progress.getExportedBytes(), progress.getProgress(), progress.isFinished(), progress.getExportFiles());
	}

	/**
	 * Create a new progress instance and initialize all values
	 *
	 * @param status           The current status
	 * @param exportedBytes    Already exported bytes
	 * @param progress         The progress in %
	 * @param finished         Is the current export already finished?
	 * @param exportFiles List of already exported data
	 */
	public ExportProgressImpl(final String status, final long exportedBytes, final int progress, final boolean finished,
	                      final List<ExportFile> exportFiles) {
		_status = status;
		_finished = finished;
		// The log always starts empty, whatever the source of the other values.
		_log = new StringBuffer();
		_exportedBytes = exportedBytes;
		_exportFiles = exportFiles;
		_operationProgress = progress;
	}

	///////////////////////////////////////////////////////////////////////////
	// Implemented methods

	/**
	 * returns exported bytes
	 */
	public long getExportedBytes() {
		return _exportedBytes;
	}

	/**
	 * Set exported bytes
	 */
	protected void setExportedBytes(final long exportedBytes) {
		_exportedBytes = exportedBytes;
	}

	/**
	 * Is the process finished?
	 * @return true, if finished
	 */
	public boolean isFinished() {
		return _finished;
	}

	/**
	 * Set process finished
	 * @param finished true, if finished
	 */
	protected void setFinished(final boolean finished) {
		_finished = finished;
	}

	/**
	 * returns status
	 */
	public String getStatus() {
		return _status;
	}

	/**
	 * set status
	 */
	protected void setStatus(final String status) {
		_status = status;
	}

	/**
	 * returns possible exception.
	 */
	public Exception getException() {
		return _exception;
	}

	/**
	 * sets exception.
	 */
	protected void setException(final Exception exception) {
		_exception = exception;
	}

	/**
	 * returns log.
	 */
	public String getLog() {
		return _log.toString();
	}

	/**
	 * Add an exported file to this progress instance
	 */
	protected void addExportFile(final ExportFile exportFile) {
		// The list may be null after the default constructor or setExportFiles(null), so it is
		// created on first add.
		if (_exportFiles == null) {
			_exportFiles = new ArrayList<ExportFile>();
		}
		// A null file is stored as an element like any other value.
		_exportFiles.add(exportFile);
	}

	/**
	 * Add multiple exported files to this progress instance
	 */
	protected void addExportFiles(final Collection<ExportFile> exportFiles) {
		if (_exportFiles == null) {
			_exportFiles = new ArrayList<ExportFile>();
		}
		// A null collection makes addAll throw; an empty one leaves the list unchanged but still
		// created.
		_exportFiles.addAll(exportFiles);
	}

	/**
	 * Set all exported files
	 */
	protected void setExportFiles(final List<ExportFile> exportFiles) {
		_exportFiles = exportFiles;
	}

	/**
	 * returns list of the export files.
	 */
	public List<ExportFile> getExportFiles() {
		// Returns the internal list itself, or null if no file was ever added, so callers see
		// later additions.
		return _exportFiles;
	}

	/**
	 * Appends the given string to log.
	 */
	protected void log(final String message) {
		_log.append(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// Implemented methods

	/**
	 * @see de.galbevo.firstspirit.access.export.ExportProgress#getProgress()
	 */
	public int getProgress() {
		// Range is 0 to 100, or -1 while the progress is unknown.
		return _operationProgress;
	}

	/**
	 * Sets the export progress in %, or -1
	 * @param progress export progress in %
	 */
	protected void setProgress(final int progress) {
		// No range check here, unlike the import progress; callers are expected to pass 0 to 100
		// or -1.
		_operationProgress = progress;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Log, exception and file list are left out of the text to keep it short.
		final StringBuilder result = new StringBuilder(this.getClass().getName() + '@' + Integer.toHexString(this.hashCode()));

		result.append("\n\tstatus: ").append(_status);
		result.append("\n\tfinished: ").append(_finished);
		result.append("\n\texported bytes: ").append(_exportedBytes);
		result.append("\n\toperation progress: ").append(_operationProgress);

		return result.toString();
	}
}

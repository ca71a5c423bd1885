package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.ImportProgress;

import java.io.Serializable;

/**
 * Simple class to save the progress of an import task
 *
 */
@SuppressWarnings("UnnecessaryFullyQualifiedName")
public class ImportProgressImpl implements Serializable, ImportProgress {
	///////////////////////////////////////////////////////////////////////////
	// Members

	/**
	 * Is the import already finished?
	 */
	private boolean _finished;

	/**
	 * Current status
	 */
	private String _status;

	/**
	 * The used project ID
	 */
	private long _projectId;

	/**
	 * Collected throwable instance
	 */
	private Throwable _throwable;

	/**
	 * Created in every constructor and never replaced, so the log only grows through log().
	 */
	private final StringBuffer _log;

	/**
	 * The progress in %
	 */
	private int _progress;

	/**
	 * Estimated overall progress as a float, kept separate from the integer percentage in
	 * _progress.
	 */
	private float _operationProgress;

	/**
	 * Count of unexpected errors that occurred during import
	 */
	private int _errors;

	///////////////////////////////////////////////////////////////////////////
	// Constructors

	/**
	 * Create a new progress instance and initialize all values
	 */
	public ImportProgressImpl() {
		// Defaults are project ID -1, an empty status, progress 0, operation progress -1
		// (unknown), not finished and no errors.
		this(-1L, "", 0, -1, false, 0);
	}

	/**
	 * Create a new progress instance and inherit all values from another progress instance
	 *
	 * @param progress The other progress instance to copy the values of
	 */
	public ImportProgressImpl(final ImportProgress progress) {
		// The throwable and log are not copied, so the new instance starts with neither.
		this(progress.getProjectId(), progress.getStatus(), progress.getProgress(), progress.getOperationProgress(), progress.isFinished(), progress.getErrorCount());
	}

	/**
	 * Create a new progress instance and initialize all values
	 *
	 * @param projectId    The used project ID
	 * @param status    The current status
	 * @param progress  The progress in %
	 * @param operationProgress The estimated progress in %
	 * @param finished  Is the current import already finished?
	 * @param errors Count of unexpected errors that occurred during import
	 */
	public ImportProgressImpl(final long projectId,
	                          final String status,
	                          final int progress,
	                          final float operationProgress,
	                          final boolean finished,
	                          final int errors) {
		// Unlike setProgress, the constructor does not range-check the progress, so copied values
		// are taken as they are.
		_projectId = projectId;
		_status = status;
		_finished = finished;
		_log = new StringBuffer();
		_progress = progress;
		_operationProgress = operationProgress;
		_errors = errors;
	}

	///////////////////////////////////////////////////////////////////////////
	// Getter methods

	/**
	 * @see de.galbevo.firstspirit.access.export.ImportProgress#getProgress()
	 */
	public int getProgress() {
		return _progress;
	}

	/**
	 * @see de.galbevo.firstspirit.access.export.ImportProgress#getOperationProgress()
	 */
	public float getOperationProgress() {
		return _operationProgress;
	}

	@Override
	public boolean isFinished() {
		return _finished;
	}

	@Override
	public String getStatus() {
		return _status;
	}

	@Override
	public Throwable getThrowable() {
		return _throwable;
	}

	@Override
	public String getLog() {
		return _log.toString();
	}

	@Override
	public long getProjectId() {
		return _projectId;
	}

	@Override
	public int getErrorCount() {
		return _errors;
	}

	///////////////////////////////////////////////////////////////////////////
	// Setter methods

	protected void setProgress(final int progress) {
		// Only 0 to 100 is accepted, so -1 cannot be set here even though operation progress may
		// hold it.
		if(progress < 0 || progress > 100) {
			throw new IllegalArgumentException("Wrong progress value: " + progress);
		}
		_progress = progress;
	}

	/**
	 * @param operationProgress total progress
	 */
	protected void setOperationProgress(final float operationProgress) {
		// Not range-checked; the value is stored as given.
		_operationProgress = operationProgress;
	}

	protected void setFinished(final boolean finished) {
		_finished = finished;
	}

	protected void setStatus(final String status) {
		_status = status;
	}

	/**
	 * Sets a throwable for this import progress instance
	 *
	 * @param throwable The throwable which should be saved for this progress instance
	 */
	protected void setThrowable(final Throwable throwable) {
		_throwable = throwable;
	}

	protected void log(final String message) {
		_log.append(message);
	}

	/**
	 * Sets the used project id
	 */
	protected void setProjectId(final long projectId) {
		_projectId = projectId;
	}

	/**
	 * Increase the error count by 1.
	 */
	protected void increaseErrorCount() {
		// Not guarded against overflow; past Integer.MAX_VALUE it wraps negative.
		_errors++;
	}

	///////////////////////////////////////////////////////////////////////////
	// Methods of the Object class

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The log and throwable are left out of the text.
		final StringBuilder result = new StringBuilder(this.getClass().getName() + '@' + Integer.toHexString(this.hashCode()));

		result.append("\n\tprojectId: ").append(_projectId);
		result.append("\n\tstatus: ").append(_status);
		result.append("\n\tfinished: ").append(_finished);
		result.append("\n\tprogress: ").append(_progress);
		result.append("\n\toperation progress: ").append(_operationProgress);
		result.append("\n\terrors: ").append(_errors);

		return result.toString();
	}
}

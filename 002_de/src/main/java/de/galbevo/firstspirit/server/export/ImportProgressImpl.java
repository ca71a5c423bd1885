package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.ImportProgress;

import java.io.Serializable;

/**
 * This is the actual implementation of a {@link de.galbevo.firstspirit.access.export.ImportProgress}.
 * <p>
 * This class provides the adjusting methods which are not available in the ImportProgress interface.
 * </p>
 */

public class ImportProgressImpl implements Serializable, ImportProgress {

    private long _projectId;
    private boolean _finished;
    private String _status;
    private StringBuffer _log;
    private Throwable _throwable;
    private int _progress;
    private float _operationProgress;
    private int _errors;


    /**
     * Creates a new ImportProgress instance.
     */
    public ImportProgressImpl() {
        // Defaults: no project (-1), empty status, 0 total progress, operation progress
        // unavailable (-1), not finished, no errors.
        this(-1L, "", 0, -1, false, 0);
    }

    /**
     * Creates a new ImportProgress instance.
     *
     * @param progress the ImportProgress to copy the values from.
     */
    public ImportProgressImpl(final ImportProgress progress) {
        // Copies only the values the interface exposes; the log and throwable of the source are
        // not carried over, so the copy starts with an empty log and no throwable.
        this(progress.getProjectId(), progress.getStatus(), progress.getProgress(), progress.getOperationProgress(), progress.isFinished(), progress.getErrorCount());
    }



    /**
     * creates a new ImportProgress instance
     *
     * @param projectId         the project id
     * @param status            the status the import is in
     * @param progress          the progress of the import on the total import task (0-100)
     * @param operationProgress the progress of the current operation of the total import task (0-100); a value of < 0 means that the information is unavailable
     * @param finished          sets the import as finished
     * @param errors            the error count
     */
    public ImportProgressImpl(final long projectId, final String status, final int progress, final float operationProgress, final boolean finished, final int errors) {
        _projectId = projectId;
        _status = status;
        _finished = finished;
        // The log always starts empty here, whatever constructor is used.
        _log = new StringBuffer();
        _progress = progress;
        _operationProgress = operationProgress;
        _errors = errors;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ImportProgress#getProgress()
     */
    @Override
    public int getProgress() {
        return _progress;
    }

    /**
     * sets the total import progress
     *
     * @param progress the progress (0-100)
     */
    protected void setProgress(final int progress) {
        // Only 0 to 100 inclusive is allowed; the constructors bypass this check and store any
        // value.
        if (progress < 0 || progress > 100) {
            throw new IllegalArgumentException("Wrong progress value: " + progress);
        }
        this._progress = progress;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ImportProgress#getOperationProgress()
     */
    @Override
    public float getOperationProgress() {
        return _operationProgress;
    }

    /**
     * sets the operation import progress
     *
     * @param operationProgress the progress (0-100); a value of < 0 means that the information is unavailable
     */
    protected void setOperationProgress(final float operationProgress) {
        // Unlike setProgress this is not range checked, because negative values mean
        // "unavailable".
        this._operationProgress = operationProgress;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ImportProgress#isFinished()
     */
    @Override
    public boolean isFinished() {
        return _finished;
    }

    /**
     * sets the finished flag
     *
     * @param finished the finished flag
     */
    protected void setFinished(final boolean finished) {
        _finished = finished;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ImportProgress#getStatus()
     */
    @Override
    public String getStatus() {
        return _status;
    }

    /**
     * sets the status to a certain value
     *
     * @param status the new status
     */
    protected void setStatus(final String status) {
        _status = status;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ImportProgress#getThrowable()
     */
    @Override
    public Throwable getThrowable() {
        return _throwable;
    }

    /**
     * sets the import exception
     *
     * @param throwable the exception
     */
    protected void setThrowable(final Throwable throwable) {
        _throwable = throwable;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ImportProgress#getLog()
     */
    @Override
    public String getLog() {
        return _log.toString();
    }

    /**
     * logs a certain message
     *
     * @param message the message to log
     */
    protected void log(final String message) {
        // Messages are joined with no separator; callers must supply their own line breaks.
        _log.append(message);
    }


    /**
     * @see de.galbevo.firstspirit.access.export.ImportProgress#getProjectId()
     */
    @Override
    public long getProjectId() {
        return _projectId;
    }

    /**
     * sets the project id
     *
     * @param projectId the project id
     */
    protected void setProjectId(final long projectId) {
        this._projectId = projectId;
    }



    /**
     * @see de.galbevo.firstspirit.access.export.ImportProgress#getErrorCount()
     */
    @Override
    public int getErrorCount() {
        return _errors;
    }

    /**
     * increases the error count
     */
    protected void increaseErrorCount() {
        // No upper bound; past Integer.MAX_VALUE the count wraps to negative.
        _errors++;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // The log and throwable are left out, so the output stays short however much has been
        // logged.
        final StringBuilder result = new StringBuilder(getClass().getName() + "@" + Integer.toHexString(hashCode()));
        result.append("\n\tprojectId: ").append(_projectId);
        result.append("\n\tstatus: ").append(_status);
        result.append("\n\tfinished: ").append(_finished);
        result.append("\n\tprogress: ").append(_progress);
        result.append("\n\toperation progress: ").append(_operationProgress);
        result.append("\n\terrors: ").append(_errors);

        return result.toString();
    }
}

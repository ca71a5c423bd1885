package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.access.ActionProgress;

/**
 * Holds status, progress, finished flag and an accumulated log; subclasses and setters change them
 * in place.
 */
public abstract class AbstractActionProgress implements ActionProgress {

    private static final long serialVersionUID = 4335260282190148521L;
    protected StringBuilder _log;
    protected String _status;
    protected int _progress;
    protected boolean _finished;

    protected AbstractActionProgress(String status, int progress, boolean finished) {
        _status = status;
        _progress = progress;
        _finished = finished;
        // Always starts with an empty log, so getLog never returns null.
        _log = new StringBuilder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLog() {
        // Returns a snapshot; later log calls do not change a string already returned.
        return _log.toString();
    }

    /**
     * Appends a message.
     *
     * @param log The new log.
     */
    void log(String log) {
        // Appends with no separator, so callers must add their own line breaks.
        _log.append(log);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStatus() {
        return _status;
    }

    /**
     * Sets the status message.
     *
     * @param status The new status message.
     */
    public void setStatus(String status) {
        _status = status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getProgress() {
        return _progress;
    }

    /**
     * Sets the current progress.
     *
     * @param progress The new progress.
     */
    public void setProgress(int progress) {
        // The value is stored as given, without any range check.
        _progress = progress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished() {
        return _finished;
    }

    /**
     * Sets the flag indicating that the action has been finished.
     *
     * @param finished The finished flag.
     */
    public void setFinished(boolean finished) {
        _finished = finished;
    }

}

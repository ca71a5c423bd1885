package de.galbevo.firstspirit.store.access.nexport;

/**
 * Progress callbacks for a named background action, in start, state or progress, then finish
 * order.
 */
public interface BackgroundActionListener {

    void actionStarted(String actionName);

    void setStateInfo(String actionName, String info);

    /**
     * Sets the progress state to a given percentage.
     *
     * @param actionName an identifier for the action
     * @param progress The percentage the process should be set to.
     */
    void setProgress(String actionName, int progress);

    void actionFinished(String actionName);
}

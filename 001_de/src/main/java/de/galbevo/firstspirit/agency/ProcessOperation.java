package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.io.ProgressListener;

/**
 * Runs a longer process (e.g. an upload) in the background while its progress is shown.
 */
public interface ProcessOperation {

    /**
     * The key under which this operation is requested from the operation agent.
     */
    OperationType<ProcessOperation> TYPE = new OperationType<ProcessOperation>() {};

    /**
     * @param title the title of the progress display
     */
    void setTitle(String title);

    /**
     * Starts the process.
     *
     * @param process the process to run
     * @param callback told whether the process succeeded, may be {@code null}
     */
    void perform(Process process, OutcomeCallback callback);

    /**
     * The work to do.
     */
    interface Process {

        /**
         * @return {@code true} if the user must wait for the process
         */
        boolean isBlocking();

        /**
         * Reports its progress in percent through the given Progress.
         */
        void execute(Progress progress) throws Exception;
    }

    /**
     * Takes the progress of a process in percent.
     */
    interface Progress extends ProgressListener {
    }
}

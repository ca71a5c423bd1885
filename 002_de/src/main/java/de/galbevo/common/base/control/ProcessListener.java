/*
 * Notified when a process starts, with its info, and when it finishes, without it.
 */
package de.galbevo.common.base.control;

public interface ProcessListener {

    void processStarted(ProcessInfo process);

    void processFinished();
}

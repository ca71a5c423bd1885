/*
 * Gives a running process a name, which is the only thing a ProcessListener sees when the process
 * starts.
 */
package de.galbevo.common.base.control;

public interface ProcessInfo {

    String getName();
}

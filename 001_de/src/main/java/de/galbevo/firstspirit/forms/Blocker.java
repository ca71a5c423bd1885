/*
 * Waits up to a given number of seconds, else throws TimeoutException.
 */
package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.common.TimeoutException;

public interface Blocker {

    void block(long maxAwaitSeconds) throws TimeoutException;
}

/*
 * Declares a start and stop pair for components that record client activity.
 */
package de.galbevo.firstspirit.client.recorder;

public interface Recorder {
	void start();

	void stop();
}

package de.galbevo.firstspirit.client.gui.applications;

import java.io.File;

/**
 * Application interface for browsing and previewing external resources.
 *
 */
public interface Engine {

	/**
	 * Provides the client home directory instance for the registered engine context.
	 *
	 * @param dir home directory
	 */
	void setClientHomeDir(File dir);
}

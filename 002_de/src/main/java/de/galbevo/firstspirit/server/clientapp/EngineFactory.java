package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.gui.applications.Engine;
import de.galbevo.firstspirit.io.ProgressListener;

/**
 * Generic factory for UI extenders.
 */
public interface EngineFactory<T extends Engine>
{
	/**
	 * @param host http client context
	 * @param progressListener listener for download progress
	 */
	void checkUpdateEngine(Host host, ProgressListener progressListener);

	/**
	 * May return null where an implementation has no engine available.
	 */
	T getEngine();
}

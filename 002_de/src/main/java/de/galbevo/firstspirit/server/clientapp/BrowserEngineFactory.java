/*
 * Fixes EngineFactory's type parameter to BrowserEngine, so implementations update with a host and
 * listener and return a BrowserEngine.
 */
package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.gui.applications.BrowserEngine;
import de.galbevo.firstspirit.io.ProgressListener;

/**
 * Factory for {@code BrowserEngine}.
 */
public interface BrowserEngineFactory
extends EngineFactory<BrowserEngine>
{
	@Override
	void checkUpdateEngine(Host host, ProgressListener progressListener);

	@Override
	BrowserEngine getEngine();
}

package de.galbevo.firstspirit.client.gui.applications;

/**
 * <p>
 * Browser factory controlling a specific browser implementation.
 *
 */
public class BrowserFactory {

	private final BrowserEngine _engine;
	private final Browser.Host _host;

	/**
	 * <p>
	 * Creates a new instance using the selected implementation and turn-key information from a display host component.
	 *
	 * @param implementation engine implementation to be used
	 * @param host display host with turn-key promotion
	 *
	 */
	public BrowserFactory(final BrowserEngine implementation, final Browser.Host host) {
		// Both arguments are checked once here so that create() never passes null to the engine.
		if (implementation == null) {
			throw new IllegalArgumentException("Browser engine null!");
		}
		if (host == null) {
			throw new IllegalArgumentException("Browser host null!");
		}
		_engine = implementation;
		_host = host;
	}

	/**
	 * <p>
	 * Returns a fresh browser instance.
	 *
	 * @return new browser instance
	 */
	public Browser create() {
		// Every call asks the engine for a new instance, and no instance is cached here.
		return _engine.createBrowser(_host);
	}
}

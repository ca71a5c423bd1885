package de.galbevo.firstspirit.client.gui.applications;

/**
 * <p>
 * Interface that controls and holds the underlying browser implementation.
 *
 */
public interface BrowserEngine extends Engine {

	/**
	 * Factory method for requesting new browser instances using a provided implementation.
	 *
	 * @param host display host with turn-key promotion
	 * @return new browser instance
	 */
	Browser createBrowser(Browser.Host host);
}

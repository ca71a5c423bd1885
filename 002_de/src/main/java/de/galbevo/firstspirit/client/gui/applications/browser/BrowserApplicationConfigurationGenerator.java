package de.galbevo.firstspirit.client.gui.applications.browser;

import de.galbevo.common.function.Generator;

/**
 * Factory contract behind BrowserApplicationConfiguration.GENERATOR.
 */
public interface BrowserApplicationConfigurationGenerator extends Generator<BrowserApplicationConfiguration> {
	/**
	 * Returns the BrowserConfiguration in its initial state.
	 * @return the initial configuration
	 */
	@Override
	BrowserApplicationConfiguration invoke();
}

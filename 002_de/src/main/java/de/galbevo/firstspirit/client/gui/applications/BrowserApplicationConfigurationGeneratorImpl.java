package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationConfigurationGenerator;

/**
 * Registered for {@link BrowserApplicationConfigurationGenerator}; each call gives a new
 * configuration in its initial state.
 */
public class BrowserApplicationConfigurationGeneratorImpl implements BrowserApplicationConfigurationGenerator {
	@Override
	public BrowserApplicationConfiguration invoke() {
		// A new instance for every call, so settings made by one caller never reach another.
		return new BrowserApplicationConfigurationImpl();
	}
}

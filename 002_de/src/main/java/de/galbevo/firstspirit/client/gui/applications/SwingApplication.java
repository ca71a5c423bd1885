/*
 * Method-less type whose TYPE opens Swing tabs configured by a SwingApplicationConfiguration.
 */
package de.galbevo.firstspirit.client.gui.applications;

public interface SwingApplication {

	ApplicationType<SwingApplication, SwingApplicationConfiguration> TYPE = new ApplicationType<SwingApplication, SwingApplicationConfiguration>() {
	};

}

/*
 * Adds nothing; all of its settings come from AbstractApplicationTabConfiguration, with T bound to
 * MultiApplicationConfiguration.
 */
package de.galbevo.firstspirit.client.gui.applications;

public class MultiApplicationConfigurationImpl extends AbstractApplicationTabConfiguration<MultiApplicationConfiguration> implements MultiApplicationConfiguration {

}

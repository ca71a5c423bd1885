/*
 * Adds a ComponentFactory to the shared tab settings. componentFactory stores it and returns this
 * for chaining, and getComponentFactory returns null until one has been set.
 */
package de.galbevo.firstspirit.client.gui.applications;

public class SwingApplicationConfigurationImpl extends AbstractApplicationTabConfiguration<SwingApplicationConfiguration> implements SwingApplicationConfiguration {
	private ComponentFactory _factory;

	@Override
	public SwingApplicationConfiguration componentFactory(final ComponentFactory componentFactory) {
		_factory = componentFactory;
		return this;
	}

	@Override
	public ComponentFactory getComponentFactory() {
		return _factory;
	}
}

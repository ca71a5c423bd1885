/*
 * Tab configuration for Swing applications, created fresh on each GENERATOR call. It carries a
 * ComponentFactory that creates the tab's component and later disposes of it.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.function.Generator;

import java.awt.Component;

public interface SwingApplicationConfiguration extends ApplicationTabConfiguration<SwingApplicationConfiguration> {

	Generator<SwingApplicationConfiguration> GENERATOR = new Generator<SwingApplicationConfiguration>() {
		@Override
		public SwingApplicationConfiguration invoke() {
			return new SwingApplicationConfigurationImpl();
		}
	};

	SwingApplicationConfiguration componentFactory(final ComponentFactory componentFactory);

	ComponentFactory getComponentFactory();

	/**
	 * dispose takes the same component type T that createComponent produces.
	 */
	interface ComponentFactory<T extends Component> {

		T createComponent();

		void dispose(final T componentToBeDisposed);

	}

}

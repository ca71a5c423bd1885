package de.galbevo.firstspirit.client.gui.applications.browser;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabConfiguration;

/**
 * Fluent configuration: the setters return the configuration itself so that calls can be chained.
 */
public interface BrowserApplicationConfiguration extends ApplicationTabConfiguration<BrowserApplicationConfiguration> {
	/**
	 * Shared generator resolved once through the factory registry; each invoke yields a
	 * configuration in its initial state.
	 */
	Generator<BrowserApplicationConfiguration> GENERATOR = FactoryRegistry.getFactory( BrowserApplicationConfigurationGenerator.class );

	/**
	 * When true, the tab icon is chosen according to the configured engine type.
	 */
	BrowserApplicationConfiguration useEngineTypeDependentIcon( boolean useEngineTypeDependentIcon );

	BrowserApplicationConfiguration showAddressBar( boolean show );

	/**
	 * Getter paired with the fluent setter showAddressBar(boolean).
	 */
	boolean showAddressBar();

	/**
	 * Sets the requested engine, which may be replaced at runtime if the environment does not
	 * support it.
	 */
	BrowserApplicationConfiguration engineType( EngineType engineType );

	/**
	 * Get the engine type which has been configured for the application.<br/>
	 * The return value is not automatically equal to the actual engine type
	 * being used when that engine type is not supported by the current runtime environment.
	 * Use {@link BrowserApplication#getEngineType()} to get the actual engine type on runtime instead.
	 *
	 * @return engine type
	 */
	EngineType getEngineType();
}

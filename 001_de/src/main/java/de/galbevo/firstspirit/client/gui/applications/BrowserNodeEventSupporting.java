package de.galbevo.firstspirit.client.gui.applications;

/**
 * Implemented by components that can supply builders for browser node handlers.
 */
public interface BrowserNodeEventSupporting {

	/**
	 * Creates a {@link BrowserNodeHandlerBuilder}
	 *
	 * @param <T> The type parameter of the builder
	 * @return A new builder
	 */
	<T> BrowserNodeHandlerBuilder<T> createNodeHandlerBuilder();
}

package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

/**
 * An interface to be implemented by components that offer access to their {@link SnippetProvider}.
 *
 */
public interface SnippetSupport {

	/**
	 * Retrieves the snippet provider from this component.
	 *
	 * @param context A context to use for initialization of the providers.
	 * @return The provider for accessing the snippet-store of this component.
	 */
	SnippetProvider getSnippetProvider(final BaseContext context);

}

/*
 * Builds snippet providers for store elements. An element that implements SnippetSupport supplies
 * its own provider, and that provider is wrapped in a FallbackSnippetProvider together with the
 * chosen fallback settings, so header and extract can still fall back to names and paths when the
 * element yields none. Type icons are never supplied.
 */
package de.galbevo.firstspirit.store.snippets;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;

/**
 * SnippetAgent implementation that retrieves all information via {@link de.galbevo.firstspirit.access.store.templatestore.SnippetSupport}
 * and otherwise returns no information.
 *
 */
public class DefaultSnippetAgentImpl implements SnippetAgent {

	protected final BaseContext _context;

	public DefaultSnippetAgentImpl(final BaseContext context) {
		_context = context;
	}

	@Override
	public Image<?> getTypeIcon(final IDProvider element) {
		return null;
	}

	@Override
	public SnippetProvider getSnippetProvider(final IDProvider element) {
		// A fresh default fallback is used, which has both the header fallback and the extract
		// fallback switched on.
		return getSnippetProvider(element, fallback());
	}

	@Override
	public SnippetProvider getSnippetProvider(final IDProvider element, final Fallback fallback) {
		final SnippetProvider snippetProvider;
		if (element instanceof SnippetSupport) {
			snippetProvider = ((SnippetSupport) element).getSnippetProvider(_context);
		} else {
			// The wrapper accepts a null provider and then answers only from its fallback
			// settings.
			snippetProvider = null;
		}
		// The fallback must be a FallbackImpl, such as one from fallback(), because the wrapper
		// casts it to that class.
		return new FallbackSnippetProvider(element, fallback, snippetProvider, _context);
	}

	@Override
	public Fallback fallback() {
		return FallbackSnippetProvider.fallback();
	}
}

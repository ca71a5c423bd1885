/*
 * Supplies the icon, thumbnail, header and extract for datasets by delegating to the snippet agent
 * of the stored context. The icon comes straight from the agent's type icon for the dataset. The
 * other three fetch a snippet provider for the dataset on each call and pass it the language after
 * ContextAgent.Util.ensureLanguage has handled it with the context.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

public class DatasetDataSnippetProvider implements DataSnippetProvider<Dataset> {

	private final BaseContext _context;

	/**
	 * Package-private, so only classes in this package can create it.
	 */
	DatasetDataSnippetProvider( final BaseContext context ) {
		_context = context;
	}

	@Override
	public Image<?> getIcon( final Dataset dataset ) {
		return _context.requireSpecialist( SnippetAgent.TYPE ).getTypeIcon( dataset );
	}

	@Override
	public Image<?> getThumbnail( final Dataset dataset, final Language language ) {
		final SnippetProvider provider = getSnippetProvider( dataset );
		// The same language handling is used by getHeader and getExtract.
		return provider.getThumbnail( ContextAgent.Util.ensureLanguage( _context, language ) );
	}

	@Override
	public String getHeader( final Dataset dataset, final Language language ) {
		final SnippetProvider provider = getSnippetProvider( dataset );
		return provider.getHeader( ContextAgent.Util.ensureLanguage( _context, language ) );
	}

	@Override
	public String getExtract( final Dataset dataset, final Language language ) {
		final SnippetProvider provider = getSnippetProvider( dataset );
		return provider.getExtract( ContextAgent.Util.ensureLanguage( _context, language ) );
	}

	/**
	 * Looked up anew on each call; being protected, a subclass can change the provider for
	 * thumbnail, header and extract all at once.
	 */
	protected SnippetProvider getSnippetProvider( final Dataset dataset ) {
		final SnippetAgent snippetAgent = _context.requireSpecialist( SnippetAgent.TYPE );
		return snippetAgent.getSnippetProvider( dataset );
	}
}

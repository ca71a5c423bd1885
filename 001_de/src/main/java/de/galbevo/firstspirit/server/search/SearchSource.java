package de.galbevo.firstspirit.server.search;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.server.search.pipeline.PipelineFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * Source of search results that also owns its index: setup, shutdown, full or per-element rebuild,
 * state queries, suggestions and flushing.
 */
public interface SearchSource extends PipelineFactory<SearchRequest, SearchResultDTO> {

	void init(final SearchEnvironment environment) throws IOException;

	void close();

	/**
	 * Rebuild the complete index.
	 * @return a Future object to query the not yet available rebuild result or to cancel the rebuild
	 */
	Future<?> rebuild();

	/**
	 * Rebuilds the index for the given element.
	 *
	 * @param idProvider the element to reindex
	 */
	void rebuild(final IDProvider idProvider);

	/**
	 * @return the state of the search source's index
	 */
	SearchManager.IndexingState getState();

	/**
	 * Returns suggested terms for the text, each paired with an integer, within the given language
	 * and project.
	 */
	Collection<Pair<String, Integer>> suggest(final String text, final String lang, final String projectName);

	void flush();

}

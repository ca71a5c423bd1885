package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.search.Result;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.search.query.factory.VisitableSelect;
import de.galbevo.firstspirit.server.search.Facets;
import de.galbevo.firstspirit.server.search.SearchHandle;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * Server version of the search manager.
 */
@PublicManager
public interface SearchManager {

  /**
   * Name under which this manager is registered and looked up; changing it breaks lookups that use
   * the name.
   */
  String NAME = "SearchManager";

  /**
   * Pass this as the language value to search across all languages instead of one.
   */
  String ANY_LANGUAGE = "ALL";


  /**
   * Executes a request using the search manager.
   *
   * @param handle  Used for locating the scope element.
   * @param request The request to execute.
   * @return The result handle.
   */
  @Deprecated
  SearchHandle search(Long handle, Request request);

  /**
   * Allows to search tasks only using {@link TaskQuery}
   *
   * @param handle Element handle
   * @param query Query to execute
   * @return {@link InputStream}
   * @throws IOException if an I/O-exception occurs
   */
  InputStream searchTasks(Long handle, TaskQuery query) throws IOException;

  /**
   * Retrieves a search result (from the {@link #search(Long, Request)} method)
   * given its result handle.
   *
   * @param handle The handle returned from a previous {@link #search(Long, Request)}
   *               call.
   * @return The result.
   */
  Result getResult(final SearchHandle handle);

  /**
   * Aborts a pending search.
   *
   * @param handle The search handle to abort.
   */
  void abortSearch(final SearchHandle handle);

  /**
   * Checks whether the specified search is still running.
   *
   * @param handle Handle to search
   * @return {@code true}, if search with given {@code handle} is still running
   */
  boolean isRunning(final SearchHandle handle);

  /**
   * Retrieves the facets of a search.
   *
   * @param handle The search handle.
   * @return The facets.
   */
  Facets getFacets(SearchHandle handle);

  /**
   * Reindexes the given scope element.
   *
   * @param scopeElementId The scope element id.
   */
  void reindex(final long scopeElementId);

  /**
   * Reindexes the given scope element immediately.
   *
   * @param scopeElementId The scope element id.
   */
  void reindexNow(final long scopeElementId);

  /**
   * Reindexes a single store element immediately.
   *
   * @param idable The store element to index.
   */
  void reindexNow(final IDProvider idable);

  /**
   * Gets the state of store indexing for a scope element.
   *
   * @param scopeElementId The scope element id.
   * @return The indexing state as an {@code de.galbevo.firstspirit.manager.SearchManager.IndexingState} object.
   */
  IndexingState getState(final long scopeElementId);

  /**
   * Sets the state of store indexing for a scope element.
   *
   * @param scopeElementId The scope element id.
   * @param state          The indexing state as an {@code de.galbevo.firstspirit.manager.SearchManager.IndexingState} object.
   */
  void setState(final long scopeElementId, final IndexingState state);

  /**
   * Gets suggestions from the search index.
   *
   * @param parentId The starting node for suggestion.
   * @param fragment The fragment with only partially entered search text.
   * @param language The language in which to get suggestions in.
   * @return      A list of possible search results.
   */
  List<String> getSuggestions(Long parentId, String fragment, String language);

  /**
   * Gets suggestions from the search index.
   *
   * @param parentId The starting node for suggestion.
   * @param fragment The fragment with only partially entered search text.
   * @param language The language in which to get suggestions in.
   * @param destination The name of a form field from which suggestions are sought.
   * @return      A list of possible search results.
   */
  List<String> getSuggestions(long parentId, String fragment, String language, String destination);



  /**
   * Starts a search for the given select clause.
   *
   * @param handle scopeElement to execute search for
   * @param select vSelect clause
   * @return SearchHandle for getting later results using {@link #next(long)}
   */
  SearchHandle nsearch(long handle, VisitableSelect<?, ?> select);

  /**
   * Retrieves the next set of results from an active query, identified by the passed handle.
   *
   * @param handle The handle of an active query
   * @return A {@code Collection} of SearchResultDTO
   */
  Collection<SearchResultDTO> next(long handle);

  /**
   * Closes the active query specified by the handle.
   *
   * @param handle The handle of an active query
   */
  void close(long handle);

  /**
   * Gets the File representing the index directory for a scope element.
   *
   * @param scopeId database ID of the scope element
   * @return File representing the index directory.
   */
  File getIndexDir(long scopeId);

  /**
   * Queries elements matching the given XPath expression.
   */
  SearchHandle queryElements(SearchSettings settings, String xPath);

  /**
   * Counts the amount of results for a given tag name when searching the given file type.
   *
   * @param scopeElementId The definite id of the scoping node
   * @param fileType       The type of files to look for
   * @param tagname        The name of the tag
   * @return the amount of results for the given tag
   *
   * @see Store.Type
   */
  long countTag(long scopeElementId, Store.Type fileType, String tagname);

  /**
   * Rough order of a scope's indexing life: not indexed, first full pass, incremental update,
   * done.
   */
  enum IndexingState {
    NOT_INDEXED, INITIAL_INDEXING, UPDATE_INDEXING, INDEXED
  }
}

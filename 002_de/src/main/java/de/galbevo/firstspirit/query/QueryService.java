package de.galbevo.firstspirit.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.manager.SearchSettings;

/**
 * A service interface for querying elements.
 */
public interface QueryService {

  /**
   * Creates a new {@link SearchSettings settings} instance with default settings.
   *
   * @return the new settings instance.
   */
  SearchSettings createSearchSettings();

  /**
   * Executes a search using the specified settings and returns a handle that can be iterated through for element results.
   *
   * @param settings the settings to be used in the context of this operation
   * @param query    the query string (in FSQL)
   * @return a non-null query handle
   * @throws QueryException if the handle cannot be created.
   */
  ElementQueryHandle queryElements(SearchSettings settings, String query) throws QueryException;

  /**
   * Executes a search and returns a handle that can be iterated through in order to retrieve
   * the found store elements.
   * <p>Uses default settings.
   *
   * @param query the query string (in FSQL)
   * @return a non-null query handle
   * @throws QueryException if the handle cannot be created.
   */
  ElementQueryHandle queryElements(String query) throws QueryException;

  /**
   * Thrown if a query or its results cannot be obtained.
   */
  class QueryException extends RuntimeException {
    /**
     * Unchecked, so failures while reading results or facets can surface from the handle's
     * getters, which declare no exceptions.
     */
    private static final long serialVersionUID = 1L;

    @HideJavaDoc
    public QueryException(final String s, final Throwable throwable) {
      super(s, throwable);
    }
  }
}

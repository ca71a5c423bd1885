package de.galbevo.firstspirit.query;

import de.galbevo.firstspirit.access.search.Result;
import de.galbevo.firstspirit.server.search.Facets;

/**
 * Interface for wrapping a query process.
 */
interface QueryProcess {

  /**
   * Gets the current results.
   *
   * @return the current result set.
   */
  Result getResult();

  /**
   * Retrieves the available facets from the server.
   *
   * @return the facets of the query results.
   */
  Facets getFacets();

  /**
   * Keeps this query process alive (in case it understands this concept).
   */
  void touch();

  /**
   * Aborts the query process as soon as possible.
   */
  void abort();
}

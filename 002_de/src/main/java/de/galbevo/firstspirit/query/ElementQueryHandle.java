package de.galbevo.firstspirit.query;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Set;

/**
 * Iterator like interface implementation for query results.
 * Supports fetching of query results and aborting queries, as well as gathering additional information (score, sort index, characteristics, progress).
 */
public interface ElementQueryHandle {

  /**
   * Retrieves the store element for the next hit.
   *
   * @return the store element or null, if the search is finished.
   */
  IDProvider getHit();

  /**
   * @return a cached score, maybe stale, for the last element provided.
   */
  float getScore();

  /**
   * @return a cached sort index, maybe stale, for the last element provided.
   */
  int getSortIndex();

  /**
   * Retrieves the store element for the current suspect.
   *
   * @return the IDProvider for the current suspect or null.
   */
  IDProvider getSuspect();

  /**
   * Returns the count of found elements.
   *
   * @return the count of found elements.
   */
  long getHitCount();

  /**
   * Returns the progress of the query.
   *
   * @return the progress of the query.
   */
  long getProgress();

  /**
   * Retrieves a set of facets for all query results.
   *
   * @return a set of facets for the query results.
   */
  Set<Facet> getFacets();

  /**
   * Returns true if search finished and all hits were delivered.
   *
   * @return true if search finished, otherwise false.
   */
  boolean isFinished();

  /**
   * Aborts the search if not done so far.
   */
  void abort();

  /**
   * A facet of the query results.
   */
  interface Facet {
    /**
     * The name of the facet.
     */
    String getName();

    /**
     * Lists all characteristics which are available within the hit set.
     */
    Set<ElementQueryHandle.Characteristic> getCharacteristics();
  }

  /**
   * A characteristic as part of a Facet. It represents the actual facet value and the matching hit count.
   */
  interface Characteristic {
    /**
     * The value of the characteristic.
     */
    String getValue();

    /**
     * The count of hits which relate to this value.
     */
    int getCount();
  }

}

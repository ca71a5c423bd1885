/*
 * Pipeline filter that passes each search result only the first time it is seen, using the DTO's
 * equals and hashCode; later equal results are dropped.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.FilterStage;

import java.util.HashSet;
import java.util.Set;

public class DistinctFilterStage extends FilterStage<SearchResultDTO> {

  /**
   * Grows for the lifetime of the stage, so one instance should serve one pipeline run.
   */
  private final Set<SearchResultDTO> _collected;

  public DistinctFilterStage() {
    _collected = new HashSet<>();
  }

  @Override
  protected boolean accept(SearchResultDTO dto) {
    if (!_collected.contains(dto)) {
      _collected.add(dto);
      return true;
    }
    return false;
  }
}

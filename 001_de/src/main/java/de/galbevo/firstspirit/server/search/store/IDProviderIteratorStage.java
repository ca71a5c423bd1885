/*
 * Pipeline stage that walks store elements of one child type and converts between elements and
 * search DTOs: datasets become content DTOs, everything else a plain store-element DTO, and DTOs
 * are turned back into elements through the environment's user service.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.StoreElementIteratorStage;

import java.util.Collections;

public class IDProviderIteratorStage<E extends IDProvider> extends StoreElementIteratorStage<E, SearchResultDTO> {

  private final SearchEnvironment _env;

  IDProviderIteratorStage(final SearchEnvironment env, Class<E> childType) {
    super(childType);
    _env = env;
  }

  /**
   * Starts iteration from a single given node instead of an empty set of start elements.
   */
  IDProviderIteratorStage(final SearchEnvironment env, Class<E> childType, IDProvider startNode) {
    super(childType, Collections.singleton(startNode));
    _env = env;
  }

  @Override
  protected StoreElementResultDTO toT(IDProvider element) {
    if (element instanceof Dataset) {
      return new ContentResultDTO((Dataset) element);
    }
    return new StoreElementResultDTO(element);
  }

  @Override
  protected E fromT(SearchResultDTO dto) {
    // Class.cast throws a ClassCastException if the resolved element is not of the child type, and
    // the DTO must be a StoreElementResultDTO.
    final IDProvider node = ((StoreElementResultDTO) dto).toStoreElement(_env.getUserService());
    return getChildType().cast(node);
  }
}

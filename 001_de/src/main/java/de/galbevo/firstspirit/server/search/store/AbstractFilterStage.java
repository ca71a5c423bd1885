package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.pipeline.FilterStage;

/**
 * An abstract filter.
 *
 * @param <R> the type of result to handle
 *
 */
public abstract class AbstractFilterStage<R> extends FilterStage<R> {

  //==[ Fields ]========================================================================================================

  /**
   * The search-context.
   */
  final SearchEnvironment _environment;

  //==[ Constructors ]==================================================================================================

  /**
   * Constructor.
   *
   * @param environment the search-context
   */
  public AbstractFilterStage(SearchEnvironment environment) {
    // The environment is kept, not a user-service, so each lookup asks the environment for its
    // current user-service.
    this._environment = environment;
  }

  //==[ Getters ]=======================================================================================================

  /**
   * @return the user-service
   */
  protected UserService getUserService() {
    return _environment.getUserService();
  }

  //==[ Helpers ]=======================================================================================================

  /**
   * @param dto the result
   *
   * @return the {@code StoreElement} for the result
   */
  protected IDProvider getStoreElement(final StoreElementResultDTO dto) {
    // The element is resolved freshly from the store on each call, so the result can be null if
    // the element no longer exists.
    return dto.toStoreElement(this.getUserService());
  }

}

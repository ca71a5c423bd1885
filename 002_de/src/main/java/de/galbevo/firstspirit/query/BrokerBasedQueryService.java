/*
 * Runs element queries against the server for one project and user. The constructor resolves the
 * search manager, the user id and the project id once and reuses them for every query. Each query
 * call sends the FSQL string through the search manager, wraps the returned server-side search
 * handle in a small query process, and passes it with the broker to an element query handle. That
 * handle then polls, keeps alive and aborts the server search through this process.
 */
package de.galbevo.firstspirit.query;

import de.galbevo.firstspirit.access.search.Result;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.server.search.Facets;
import de.galbevo.firstspirit.server.search.SearchHandle;

/**
 * Broker based query service, which delegates all invocations to the server via the {@link de.galbevo.firstspirit.manager.SearchManager}.
 */
public class BrokerBasedQueryService implements QueryService {

  private final SpecialistsBroker _broker;
  private final SearchManager _searchManager;
  private final long _userId;
  private final long _projectId;

  /**
   * Creates a broker based query service.
   *
   * @param connection        the connection to use.
   * @param specialistsBroker the broker providing the project context.
   */
  public BrokerBasedQueryService(final ServerConnection connection, final SpecialistsBroker specialistsBroker) {
    _broker = specialistsBroker;
    // The user id and project id are read here once, so every settings instance this service
    // creates carries the same two ids.
    _searchManager = connection.getManager(SearchManager.class);
    _userId = connection.getUser().getId();
    _projectId = _broker.requireSpecialist(ProjectAgent.TYPE).getId();
  }

  @Override
  public SearchSettings createSearchSettings() {
    return new SearchSettings(_projectId, _userId);
  }

  @Override
  public ElementQueryHandle queryElements(SearchSettings settings, final String query) throws QueryException {
    // Null settings fall back to the defaults, which is how the one-argument overload works.
    if (settings == null) {
      settings = createSearchSettings();
    }
    // The server call happens here, before any handle exists, so a failure here surfaces from this
    // method rather than from the handle.
    final SearchHandle searchHandle = _searchManager.queryElements(settings, query);
    return new BrokerBasedElementQueryHandle(_broker, new SearchManagerQueryProcess(_searchManager, searchHandle));
  }

  @Override
  public ElementQueryHandle queryElements(final String query) throws QueryException {
    return queryElements(null, query);
  }

  /**
   * Implementation for a search process based on a search manager together with a search handle on the server side.
   */
  private static class SearchManagerQueryProcess implements QueryProcess {

    private final SearchManager _searchManager;
    private final SearchHandle _searchHandle;

    SearchManagerQueryProcess(final SearchManager searchManager, final SearchHandle searchHandle) {
      this._searchManager = searchManager;
      this._searchHandle = searchHandle;
    }

    @Override
    public Result getResult() {
      return _searchManager.getResult(_searchHandle);
    }

    @Override
    public Facets getFacets() {
      return _searchManager.getFacets(_searchHandle);
    }

    @Override
    public void touch() {
      // The returned flag is discarded; only the call matters. The element handle makes it each
      // time it hands out a hit.
      _searchManager.isRunning(_searchHandle);
    }

    @Override
    public void abort() {
      _searchManager.abortSearch(_searchHandle);
    }

    @Override
    public String toString() {
      // The element handle puts this text into its failure messages, so it identifies the
      // server-side search in logs.
      return _searchHandle.toString();
    }
  }
}

package de.galbevo.firstspirit.query;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.search.Result;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.query.QueryService.QueryException;
import de.galbevo.firstspirit.server.search.FacetValue;
import de.galbevo.firstspirit.server.search.Facets;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implements an {@link ElementQueryHandle} based on a {@link QueryProcess}.
 */
class BrokerBasedElementQueryHandle implements ElementQueryHandle {

  private static final Class<?> LOGGER = BrokerBasedElementQueryHandle.class;

  /**
   * The time, in milliseconds, that must at least pass, before the server is queried again.
   */
  private static final int DELAY = 200;

  /**
   * The underlying query process.
   */
  private final QueryProcess _queryProcess;

  /**
   * The broker to connect the resulting elements with a context.
   */
  private final SpecialistsBroker _broker;

  /**
   * The timestamp of the time, when the last search request was sent to the server.
   */
  private long _lastRequest;

  /**
   * The result of the last request.
   */
  private Result _result;

  /**
   * The list containing all remaining result entries.
   */
  private LinkedList<ResultEntry> _results;

  /**
   * Flag indicating that this handle has been aborted.
   */
  private volatile boolean _aborted;

  /**
   * Cached score. May contain stale data.
   */
  private float _score;

  /**
   * Cached sort index for the last score.
   */
  private int _sortIndex;

  /**
   * Creates a handle based on an already running {@link QueryProcess}.
   *
   * @param broker       the broker that should be used to resolve the resulting store elements.
   * @param queryProcess the query process to use for the lookup.
   */
  BrokerBasedElementQueryHandle(final SpecialistsBroker broker, final QueryProcess queryProcess) {
    _broker = broker;
    _queryProcess = queryProcess;
    // Counting from creation means the first server request also waits for DELAY.
    _lastRequest = System.currentTimeMillis();
    // The stub holds no entries and is unfinished until aborted, so the first getResults call
    // always goes to the server.
    _result = new ResultStub();
    _results = new LinkedList<ResultEntry>();
    _score = -1f;
    _sortIndex = -1;
  }


  @Override
  public IDProvider getHit() {
    final LinkedList<ResultEntry> results = getResults();
    // The sort index is reset before every fetch, so a hit without an Integer sort index reports
    // -1 instead of the previous hit's value.
    _sortIndex = -1;
    if (results.isEmpty()) {
      // With no hit left, the score falls back to -1, the same value it has before the first hit.
      _score = -1f;
      return null;
    } else {
      // Keep the query process alive while hits are being fetched.
      _queryProcess.touch();

      final ResultEntry payload = results.removeFirst();
      _score = payload.getScore();

      final Object sortIndex = payload.getData(SearchResultDTO.SORT_INDEX_KEY);
      if (sortIndex instanceof Integer) {
        _sortIndex = (Integer) sortIndex;
      }

      return payload.toStoreElement(_broker);
    }
  }


  /**
   * @return a cached score, maybe stale, for the last element provided.
   */
  @Override
  public float getScore() {
    return _score;
  }

  /**
   * @return a cached sort index, maybe stale, for the last element provided.
   */
  @Override
  public int getSortIndex() {
    return _sortIndex;
  }


  @Override
  public IDProvider getSuspect() {
    final ResultEntry currentElement = getLatestResult().getCurrentElement();
    return currentElement == null ? null : currentElement.toStoreElement(_broker);
  }


  @Override
  public long getHitCount() {
    return getLatestResult().getCount();
  }


  @Override
  public long getProgress() {
    return getLatestResult().getProgress();
  }


  /**
   * Triggers a refill only when the buffer is empty, so the returned counts reflect the most
   * recently loaded batch.
   */
  private Result getLatestResult() {
    getResults();
    return _result;
  }


  /**
   * Refills the local buffer only once every buffered entry has been handed out and the server
   * result is not yet finished, so each server batch is fully drained before the next one is
   * requested.
   */
  private LinkedList<ResultEntry> getResults() {
    if (_results.isEmpty() && !_result.isFinished()) {
      final Result actualResult = loadResult();
      _results.addAll(actualResult.getResults());
    }
    return _results;
  }


  /**
   * While aborted, this returns an empty stub without contacting the server. The stub reports
   * itself finished once aborted, so callers stop polling.
   */
  private Result loadResult() {
    if (_aborted) {
      return new ResultStub();
    }

    // Throttles polling: if the previous request was 50 ms ago, this sleeps about 150 ms so that
    // requests are at least DELAY (200 ms) apart.
    final long nextExecutionTime = _lastRequest + DELAY;
    final long time = System.currentTimeMillis();
    if (nextExecutionTime > time) {
      try {
        Thread.sleep(nextExecutionTime - time);
      } catch (final InterruptedException ie) {
        // Restores the interrupt flag and then still queries the server, so an interrupt only
        // shortens the wait.
        Thread.currentThread().interrupt();
      }
    }

    try {
      _result = _queryProcess.getResult();
      // The timestamp is taken after the call returns, so the delay is measured from the end of
      // the previous request.
      _lastRequest = System.currentTimeMillis();
    } catch (final RuntimeException e) {
      final String message = "Cannot obtain search result for handle " + _queryProcess;
      Logging.logDebug(message, e, LOGGER);
      throw new QueryException(message, e);
    }
    return _result;
  }


  @Override
  public Set<Facet> getFacets() {
    try {
      final Facets facets = _queryProcess.getFacets();
      final HashSet<Facet> set = new HashSet<Facet>();
      for (final de.galbevo.firstspirit.server.search.Facet facet : facets.getFacets()) {
        set.add(new SimpleFacet(facet.getName(), facet.getValues()));
      }
      return set;
    } catch (final RuntimeException e) {
      final String message = "Cannot obtain facets for handle " + _queryProcess;
      Logging.logDebug(message, e, LOGGER);
      throw new QueryException(message, e);
    }
  }


  @Override
  public boolean isFinished() {
    // Finished only when the server is done or the handle is aborted, and every buffered hit has
    // been returned by getHit.
    return (_aborted || _result.isFinished()) && _results.isEmpty();
  }


  @Override
  public void abort() {
    // Only the first call forwards the abort to the query process; later calls do nothing.
    if (!_aborted) {
      _aborted = true;
      _queryProcess.abort();
    }
  }


  /**
   * A stub implementation, used as the initial seed of the {@link BrokerBasedElementQueryHandle#_result result field}.
   */
  private class ResultStub implements Result {

    private static final long serialVersionUID = 1L;

    @Override
    public List<ResultEntry> getResults() {
      return Collections.emptyList();
    }

    @Override
    public long getCount() {
      return 0;
    }

    @Override
    public long getExpectedCount() {
      return 0;
    }

    @Override
    public long getProgress() {
      return 0;
    }

    @Override
    public boolean isFinished() {
      // Reports finished only after abort, which stops getResults from reloading a handle that has
      // been aborted.
      return _aborted;
    }

    @Override
    public ResultEntry getCurrentElement() {
      return null;
    }
  }

  /**
   * A simple facet implementation.
   */
  private static class SimpleFacet implements Facet {

    private final String _name;
    private final Iterable<FacetValue> _values;
    private Set<Characteristic> _characteristics;

    SimpleFacet(final String name, final Iterable<FacetValue> values) {
      this._name = name;
      this._values = values;
    }

    @Override
    public String getName() {
      return _name;
    }

    @Override
    public Set<Characteristic> getCharacteristics() {
      // Characteristics are built lazily on first access and cached as an unmodifiable set; the
      // facet values are iterated only once.
      if (_characteristics == null) {
        final HashSet<Characteristic> characteristics = new HashSet<Characteristic>();
        for (final FacetValue facetValue : _values) {
          characteristics.add(new SimpleCharacteristic(facetValue.getValue(), facetValue.getCount()));
        }
        _characteristics = Collections.unmodifiableSet(characteristics);
      }
      return _characteristics;
    }
  }

  private static class SimpleCharacteristic implements Characteristic {

    private final String _value;
    private final int _count;

    SimpleCharacteristic(final String value, final int count) {
      this._value = value;
      this._count = count;
    }

    @Override
    public String getValue() {
      return _value;
    }

    @Override
    public int getCount() {
      return _count;
    }
  }
}

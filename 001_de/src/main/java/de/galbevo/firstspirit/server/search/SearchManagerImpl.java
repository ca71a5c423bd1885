/*
 * Runs searches over per-project search sources and manages those sources, index rebuilds, backup
 * pauses and a JMX view of indexing statistics. startManager creates the statistic counters, three
 * execution queues and a periodic timeout check, and registers this object for project events and
 * backups; stopManager undoes all of it. getSources opens a project's sources lazily and caches
 * them in _sources, and project unload, deactivate and delete events, backups and the JMX pause
 * close them again. Each search call builds a pipeline from the first source that accepts the
 * request, wraps it in a Process stored under a handle from a global counter, and clients poll it
 * through getResult or next until it finishes, is closed or expires. reindexNow queues at most one
 * RebuildProcess per project and waits on a shared RepairProcessStarter future, which runs the
 * queued rebuilds one after another on the default queue.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Counter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.search.Result;
import de.galbevo.firstspirit.access.search.ResultImpl;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.search.query.factory.VisitableSelect;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.backup.ServerBackupListener;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;
import de.galbevo.firstspirit.server.search.store.StoreElementResultDTO;
import de.galbevo.firstspirit.server.search.store.StoreSource;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Serves three roles: the search manager API, a listener for project events, and a backup listener
 * that pauses index access.
 */
public class SearchManagerImpl extends AbstractManager implements SearchManager, EventListener<ProjectEvent>, ServerBackupListener {
  /**
   * A Class, not a logger: it is passed as the logging category to every Logging call here.
   */
  private static final Class<SearchManagerImpl> LOGGER = SearchManagerImpl.class;

  private static final String INDEX_SUB_DIR = "index";

  /**
   * Object name used both to register and to unregister the Manager MBean, so the two calls must
   * stay in step.
   */
  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=SearchManager";

  // one minute
  private static final long SEARCH_TIMEOUT = 60000L;

  /**
   * Key of the project property that holds the persisted IndexingState; getState reads it only
   * when no sources are loaded, and setState writes it.
   */
  private static final String SEARCH_INDEX_STATE = "SearchIndexState";

  /**
   * number of suggestions returned at most
   */
  private static final int SUGGESTION_MAX_COUNT = 10;

  /**
   * Property names
   */
  private static final String PROPERTY_SEARCH_RELEVANCY_HIGH = "search.relevancyHigh";

  /**
   * Counter for unique searches
   */
  private static final AtomicLong SEARCH_COUNTER = new AtomicLong();

  /**
   * Search processes keyed by handle number. An entry stays until close, abortSearch, stopManager
   * or CheckTimeoutTask removes it; getResult never removes it, even after the search has
   * finished.
   */
  private final Map<Long, SearchProcess> _processes = new ConcurrentHashMap<>();

  /**
   * Open sources per project id. Entries are created only under the _sources monitor in getSources
   * and removed in closeSources; a missing entry means the project is not loaded or its sources
   * were closed.
   */
  private final Map<Long, List<SearchSource>> _sources = new ConcurrentHashMap<>();

  /**
   * Statistic counters, null until startManager creates them and removed again in stopManager.
   * Process.submit and the ServerEnvironemntImpl signal methods increment them, and the Manager
   * MBean reads them.
   */
  private Counter _documentsIndexed;
  private Counter _indexingStarted;
  private Counter _indexingSkipped;
  private Counter _searchStepsExecuted;
  /**
   * Handle of the periodic CheckTimeoutTask; stopManager cancels it and sets it to null.
   */
  private Future<?> _checkTimeoutTask;
  /**
   * The low and default queues reach the sources through ServerEnvironemntImpl, and the default
   * queue also runs rebuilds; the search queue runs the steps of search processes.
   */
  private ExecutionManager.Queue _lowQueue;
  private ExecutionManager.Queue _defaultQueue;
  private ExecutionManager.Queue _searchQueue;
  /**
   * While true, getSources returns an empty list. New searches then fail in createPipeline with
   * IllegalArgumentException, countTag returns -1 and rebuilds find nothing to rebuild.
   */
  private boolean _paused;
  /**
   * Incremented by every backupPrepare, so a timeout thread can tell whether a later backup has
   * replaced the one it was started for.
   */
  private final AtomicInteger _backupGeneration = new AtomicInteger();
  /**
   * Factor returned for Relevancy.HIGH, read once at startup from search.relevancyHigh; it is 2.0
   * when the property is blank or not a number.
   */
  private float _searchRelevancyHigh;
  /**
   * At most one pending or running rebuild per project: reindexNow uses putIfAbsent, so a second
   * request for the same project joins the first. An entry is removed when its task ends or when
   * its waiter is interrupted.
   */
  private final ConcurrentMap<Long, RebuildProcess> _rebuildProcesses = new ConcurrentHashMap<>();
  /**
   * Pending rebuilds in arrival order; RepairProcessStarter.initFuture takes the head.
   */
  private final LinkedBlockingQueue<RebuildProcess> _rebuildQueue = new LinkedBlockingQueue<>();
  /**
   * Holds the current RepairProcessStarter. When the rebuild it started ends, it is swapped for a
   * fresh one, so the next get() on the holder starts the next queued rebuild.
   */
  private final AtomicReference<Future<?>> _rebuildFutureHolder = new AtomicReference<>(new RepairProcessStarter());

  @Override
  public void startManager() {
    super.startManager();

    _documentsIndexed = getServerStatisticLogger().createCounter();
    _indexingStarted = getServerStatisticLogger().createCounter();
    _indexingSkipped = getServerStatisticLogger().createCounter();
    _searchStepsExecuted = getServerStatisticLogger().createCounter();
    // Only PROJECT events pass the filter, which is why onEvent can take a ProjectEvent.
    getEventManager().addEventListener(new TypeEventFilter(Event.EventType.PROJECT), this);
    // Runs CheckTimeoutTask repeatedly, with SEARCH_TIMEOUT passed as the rate.
    _checkTimeoutTask = getExecutionManager().scheduleAtFixedRate(new CheckTimeoutTask(), "SearchManager: check timeout", SEARCH_TIMEOUT);
    _lowQueue = getExecutionManager().createQueue("SearchManager.mediaIndexing", ExecutionManager.Queue.LOW);
    _defaultQueue = getExecutionManager().createQueue("SearchManager.dataIndexing", ExecutionManager.Queue.DEFAULT);
    _searchQueue = getExecutionManager().createQueue("SearchManager.searching", ExecutionManager.Queue.DEFAULT);

    _searchRelevancyHigh = getFloatProperty(PROPERTY_SEARCH_RELEVANCY_HIGH, 2.0f);

    registerMBean();

    // Registered after the queues and counters exist, because backupPrepare closes sources and
    // sources use those queues.
    getManager(BackupManager.class).addServerBackupListener(this);
  }

  @Override
  public void stopManager() {
    // Stops in roughly the reverse order of startManager: the backup listener goes first, then the
    // timeout task, then sources and processes, and finally counters, queues and the MBean.
    super.stopManager();

    getManager(BackupManager.class).removeServerBackupListener(this);
    // cancel(true) may interrupt a timeout check that is running at that moment.
    _checkTimeoutTask.cancel(true);
    _checkTimeoutTask = null;
    // Sources are closed before processes are aborted; closeSources closes every project's sources
    // and closeProcesses aborts every registered search.
    closeSources();
    closeProcesses();

    getServerStatisticLogger().removeCounter(_searchStepsExecuted);
    getServerStatisticLogger().removeCounter(_documentsIndexed);
    getServerStatisticLogger().removeCounter(_indexingStarted);
    getServerStatisticLogger().removeCounter(_indexingSkipped);
    getEventManager().removeEventListener(this);
    getExecutionManager().destroyQueue(_lowQueue, ExecutionManager.Shutdown.SHUTDOWN);
    getExecutionManager().destroyQueue(_defaultQueue, ExecutionManager.Shutdown.SHUTDOWN);
    // The search queue is destroyed with SHUTDOWN_NOW, while the two indexing queues get SHUTDOWN.
    getExecutionManager().destroyQueue(_searchQueue, ExecutionManager.Shutdown.SHUTDOWN_NOW);

    unregisterMBean();
  }

  @Override
  public String getName() {
    return "SearchManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return SearchManager.class;
  }

  @Override
  public Class<ExtendedClientHandler> getClientHandler() {
    return ExtendedClientHandler.class;
  }

  /**
   * Each call returns a new handler bound to the host and this manager.
   */
  @Override
  public ManagerCallHandler _getServerHandler() {
    return new ExtendedServerHandler(getHost(), this);
  }

  /**
   * A positive timeout starts a thread that clears the pause after that many milliseconds even if
   * backupDone is never called; with zero or less, searching stays paused until backupDone. A
   * later backupPrepare voids the earlier timeout.
   */
  @Override
  public void backupPrepare(final long backupTimeout) {
    // The generation is captured before pausing; the timeout thread below compares it with the
    // current value.
    final int generation = _backupGeneration.incrementAndGet();
    // The pause is set before the sources are closed, so getSources cannot reopen them while they
    // are being closed.
    _paused = true;
    closeSources(); // let's unlock index directories

    if (backupTimeout > 0L) {
      // Example: backupPrepare(5000) takes generation 3, and a second backupPrepare within five
      // seconds raises it to 4; the first thread wakes, sees 4 != 3, and leaves the pause alone.
      final Thread t = new Thread(() -> {
        try {
          Thread.sleep(backupTimeout);
        } catch (final InterruptedException e) {
          // An interrupt only cuts the sleep short; the generation check still runs, so the pause
          // may end early.
          Logging.logWarning("Timeout thread interrupted - " + e, e, LOGGER);
        }
        if (_backupGeneration.get() == generation) {
          backupDone();
        }
      });
      t.start();
    }
  }

  @Override
  public void backupDone() {
    // Only clears the flag; sources reopen lazily on the next getSources call.
    _paused = false;
  }

  public int getPriority() {
    return 100;
  }

  public boolean isRunning(final SearchHandle handle) {
    // An unknown or already removed handle gives false.
    final SearchProcess process = _processes.get(handle.getId());
    return process != null && process.isRunning();
  }

  /**
   * The Facets object is the one the process was built with: for queryElements with facet
   * collection it is the FacetStage's, otherwise a new empty Facets.
   */
  public Facets getFacets(final SearchHandle handle) {
    final SearchProcess process = _processes.get(handle.getId());
    if (process == null) throw new IllegalArgumentException("unkown handle " + handle);
    return process.getFacets();
  }

  /**
   * Legacy Request-based search; the handle wraps the number returned by oldSearch.
   */
  public SearchHandle search(final Long projectId, final Request request) {
    final long id = oldSearch(projectId, request);
    return new SearchHandle(id);
  }

  private long oldSearch(final Long projectId, final Request request) {
    // The counter is incremented before the pipeline is built, so a request that no source accepts
    // still uses up a number, but no process is registered for it.
    final long handle = SEARCH_COUNTER.incrementAndGet();
    final UserService userService = getReadOnlyUserService(projectId);
    final SearchRequest r = new SearchRequest(userService.getProject(), request);
    final Collection<PipelineStage<SearchResultDTO>> pipeline = createPipeline(r);
    final SearchProcess process = new Process(handle, new Facets(), pipeline);
    _processes.put(handle, process);
    return handle;
  }

  /**
   * The first source that returns a non-null pipeline wins. With no sources (paused, or the index
   * could not be opened) this always throws.
   */
  private Collection<PipelineStage<SearchResultDTO>> createPipeline(final SearchRequest request) {
    final List<SearchSource> sources = getSources(request.project.getId());
    for (final SearchSource source : sources) {
      final Collection<PipelineStage<SearchResultDTO>> result = source.createPipeline(request);
      if (result != null) return result;
    }
    throw new IllegalArgumentException("Unsupported search query: " + request);
  }

  /**
   * Task queries go to TaskManager and do not touch the search index.
   */
  public InputStream searchTasks(final Long projectId, final TaskQuery query) throws IOException {
    return getManager(TaskManager.class).getTasks(projectId, query);
  }

  /**
   * Returns the results polled since the previous call together with the current progress of the search.
   *
   * @param handle the handle returned by the search method.
   * @return the polled results; marked as finished once the search is no longer running.
   */
  @Override
  public Result getResult(final SearchHandle handle) {
    // next throws IllegalStateException for an unknown handle, so the else branch below runs only
    // if the process is removed, by close or expiry, after next has polled it.
    final Collection<SearchResultDTO> dtos = next(handle.getId());

    final ResultImpl result = new ResultImpl();

    final SearchProcess process = _processes.get(handle.getId());
    if (process != null) {
      // The current element and every polled result must be StoreElementResultDTO; any other type
      // fails with ClassCastException.
      final StoreElementResultDTO current = (StoreElementResultDTO)process.getCurrent();
      if (current != null) result.setCurrentElement(current.toResultEntry());
      result.setCount(process.getCount());
      result.setProgress(process.getProgress());
      for (final SearchResultDTO dto : dtos) {
        final StoreElementResultDTO resDTO = (StoreElementResultDTO)dto;
        result.addResult(resDTO.toResultEntry());
      }
      // The finished flag is checked after the batch is added, so the last results arrive together
      // with finished.
      if (!isRunning(handle)) {
        result.setFinished();
      }
    } else {
      result.setFinished();
    }
    return result;
  }

  public void abortSearch(final SearchHandle handle) {
    // Removes and aborts the process; a later getResult for this handle throws
    // IllegalStateException.
    close(handle.getId());
  }

  public List<String> getSuggestions(final Long projectId, final String word, final String lang) {
    // Suggests from the "content" index field.
    return getSuggestions(projectId, "content", word, lang);
  }

  /**
   * Merges suggestions from all store sources, ranks them by frequency and returns at most
   * SUGGESTION_MAX_COUNT words.
   */
  public List<String> getSuggestions(final long projectId, final String indexField, String word, final String lang) {
    final Map<String, Integer> suggestions = new HashMap<>();

    // A null word is treated as the empty prefix.
    if (word == null) {
      word = "";
    }
    // Lowercased with Locale.ROOT so that matching does not depend on the server's default locale.
    word = word.toLowerCase(Locale.ROOT);

    // Collect suggestions from all apt stores
    final List<SearchSource> sources = getSources(projectId);
    for (final SearchSource source : sources) {
      // Only StoreSource instances are asked; other sources add nothing.
      if (source instanceof StoreSource) {
        for (final Pair<String, Integer> pair : source.suggest(indexField, word, lang)) {
          final Integer freq = suggestions.get(pair.getKey());
          // A word reported by several sources keeps its highest frequency: "tree" with 3 from one
          // source and 5 from another ends with 5.
          suggestions.put(pair.getKey(), freq != null ? Math.max(pair.getValue(), freq) : pair.getValue());
        }
      }
    }

    // Sort entries by frequency
    final List<Map.Entry<String, Integer>> sorted = new ArrayList<>(suggestions.entrySet());
    // Descending, so the most frequent words come first.
    sorted.sort(new MapEntryValueComparator<Integer>().reversed());

    // Return at most SUGGESTION_MAX_COUNT suggestions, each one appended after the previous ones
    final LinkedList<String> result = new LinkedList<>();
    // Ties in frequency keep HashMap iteration order, because List.sort is stable and the HashMap
    // order is unspecified.
    for (final Iterator<Map.Entry<String, Integer>> it = sorted.iterator(); it.hasNext(); ) {
      if (result.size() >= SUGGESTION_MAX_COUNT) {
        break;
      }

      final Map.Entry<String, Integer> pair = it.next();
      result.addLast(pair.getKey());
    }
    return result;
  }

  /**
   * Starts the project's "Rebuild search index" schedule entry and returns without waiting for it.
   */
  @Override
  public void reindex(final long projectId) {
    final ScheduleManager scheduleManager = getManager(ScheduleManager.class);
    final ScheduleEntryDTO dto = scheduleManager.getScheduleEntryForProject(projectId, "Rebuild search index");
    if (dto == null) {
      // A project without that schedule entry is treated as an invalid id.
      throw new IllegalStateException("invalid project id " + projectId);
    }

    try {
      scheduleManager.start(dto);
    } catch (final ScheduleEntryRunningException e) {
      Logging.logInfo("schedule entry 'Rebuild search index' for project " + projectId + " already running", LOGGER);
    }
  }

  /**
   * Blocks until this project's rebuild has finished, was interrupted, or the loop sees its entry
   * gone.
   */
  @Override
  public void reindexNow(final long projectId) {
    RebuildProcess repairProcess = new RebuildProcess(projectId);
    // If a rebuild for the project is already pending or running, the caller waits on that one
    // instead of queueing another.
    if (_rebuildProcesses.putIfAbsent(projectId, repairProcess) == null) {
      _rebuildQueue.offer(repairProcess);
    } else {
      repairProcess = _rebuildProcesses.get(projectId);
    }

    // Each pass waits on whatever rebuild is current, possibly another project's; get() on a fresh
    // starter starts the next queued one. Example: queue [A, B] and a caller for B; the first pass
    // runs A, the second starts B and waits, and B's finally block removes B's entry, which ends
    // the loop.
    do {
      final Future<?> repairFuture = _rebuildFutureHolder.get();
      try {
        repairFuture.get();
      } catch (final InterruptedException e) {
        Logging.logInfo("rebuild search index of project id=" + projectId + " interrupted", LOGGER);
        _rebuildQueue.remove(repairProcess);
        _rebuildProcesses.remove(projectId, repairProcess);
        Logging.logInfo("rebuild search index for project id=" + projectId + " aborted!", LOGGER);
      } catch (final ExecutionException e) {
        Logging.logError(e.toString(), e, LOGGER);
      }
    } while (_rebuildProcesses.get(projectId) == repairProcess);
  }

  /**
   * Rebuilds a single element in every source of its project; while paused there are none.
   */
  public void reindexNow(final IDProvider element) {
    final List<SearchSource> sources = getSources(element.getProject().getId());
    for (final SearchSource source : sources) {
      source.rebuild(element);
    }
  }

  /**
   * Closes the project's sources and deletes its index directory, returning whether the delete
   * succeeded.
   */
  boolean deleteIndex(final long projectId) {
    final File indexDir = getIndexDir(projectId);
    final boolean success;
    // The close and the delete share the _sources lock, so getSources cannot reopen the index in
    // between.
    synchronized (_sources) {
      closeSources(projectId);
      success = FileUtilities.deleteTree(indexDir, Logger.LogLevel.TRACE);
    }

    if (success) {
      Logging.logInfo("deleted index dir " + indexDir, LOGGER);
    } else {
      Logging.logWarning("could not delete " + indexDir, LOGGER);
    }
    return success;
  }

  /**
   * With no loaded sources, the persisted property is returned. Otherwise any NOT_INDEXED source
   * wins at once, and any other non-INDEXED state replaces INDEXED, the last one found counting.
   * An empty cached list, as left by a failed open, gives INDEXED.
   */
  public IndexingState getState(final long projectId) {
    final List<SearchSource> sources = _sources.get(projectId);
    if (sources == null) {
      return (IndexingState)getManager(ProjectManager.class).getProperty(projectId, SEARCH_INDEX_STATE);
    } else {
      IndexingState result = IndexingState.INDEXED;
      for (final SearchSource source : sources) {
        final IndexingState state = source.getState();
        if (state == IndexingState.NOT_INDEXED) {
          return state;
        } else if (state != IndexingState.INDEXED) {
          result = state;
        }
      }
      return result;
    }
  }

  public void setState(final long projectId, final IndexingState state) {
    // Only INDEXED and NOT_INDEXED are persisted; any other state is dropped.
    if (state == IndexingState.INDEXED || state == IndexingState.NOT_INDEXED) {
      getManager(ProjectManager.class).setProperty(projectId, 0L, SEARCH_INDEX_STATE, state);
    }
  }

  /**
   * Package-level reads of the same counters that the Manager MBean exposes.
   */
  int getIndexingStarted() {
    return _indexingStarted.get();
  }

  int getIndexingSkipped() {
    return _indexingSkipped.get();
  }

  int getDocumentsIndexed() {
    return _documentsIndexed.get();
  }

  @Override
  public void onEvent(final ProjectEvent event) {
    switch (event.getOperation()) {
    case PROJECT_LOADED:
      // Opens the sources eagerly on load; the returned list is not needed here.
      getSources(event.getProjectId());
      break;
    case PROJECT_UNLOADED:
    case PROJECT_DEACTIVATED:
    case PROJECT_DELETED:
      closeSources(event.getProjectId());
      break;
    default:
      // ignore
    }
  }

  private void closeSources(final long projectId) {
    // lock because a concurrent indexing thread could lock the directory
    // again while we are deleting it. what not means that we need also to
    // lock while creating new SearchSources Object
    synchronized (_sources) {
      // The entry is removed before its sources are closed, so the next getSources creates new
      // sources instead of returning closed ones.
      final List<SearchSource> sourceList = _sources.remove(projectId);
      if (sourceList != null) {
        for (final SearchSource source : sourceList) {
          source.close();
        }
      }
    }
  }

  /**
   * Double-checked creation: an unlocked lookup first, then a second lookup and the creation under
   * the _sources monitor.
   */
  private List<SearchSource> getSources(final long projectId) {
    if (_paused) {
      return Collections.emptyList(); // currently backup running - no access to searchindex allowed
    }
    List<SearchSource> sourceList = _sources.get(projectId);
    if (sourceList != null) {
      return sourceList;
    }

    // we dont lock globaly but only below so it is possible that two threads
    // enter the body below so we again lookup using a synchronized block
    final UserService userService = getReadOnlyUserService(projectId);
    synchronized (_sources) {
      sourceList = _sources.get(projectId);
      if (sourceList != null) {
        return sourceList;
      }

      sourceList = createSearchSources(new ServerEnvironemntImpl(projectId, userService));
      // The list is cached even when empty after a failed open, so opening is retried only after
      // closeSources removes the entry.
      _sources.put(projectId, sourceList);
      return sourceList;
    }

  }

  private UserService getReadOnlyUserService(final long projectId) {
    return getManager(ServerStoreManager.class).getReadOnlyUserService(projectId);
  }

  /**
   * Builds a single StoreSource. If it asks for a reindex, the scheduled rebuild is started, which
   * does not wait for it to finish. An IOException is logged and yields an empty list.
   */
  private List<SearchSource> createSearchSources(final ServerEnvironemntImpl env) {
    try {
      final StoreSource storeSource = new StoreSource();
      storeSource.init(env);
      if (storeSource.shouldReindex()) {
        reindex(env.getProjectId());
      }
      // The index version is copied into the environment only after init, so during init
      // getIndexVersion still returns 0.
      env.setIndexVersion(storeSource.getIndexVersion());

      return Collections.<SearchSource>singletonList(storeSource);
    } catch (final IOException e) {
      Logging.logFatal("couldn't open search index for project " + env.getProjectId(), e, LOGGER);
      return Collections.emptyList();
    }
  }

  /**
   * Registration failures are logged and not rethrown, so the manager starts without its MBean.
   */
  private void registerMBean() {
    try {
      final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      final ObjectName name = new ObjectName(JMX_NAME);
      final Manager mbean = new Manager();
      mbs.registerMBean(mbean, name);
    } catch (final Exception e) {
      Logging.logError("couldn't register mbean!", e, EventManager.class);
    }
  }

  private void unregisterMBean() {
    try {
      final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      final ObjectName name = new ObjectName(JMX_NAME);
      mbs.unregisterMBean(name);
    } catch (final Exception e) {
      Logging.logError("couldn't unregister mbean!", e, EventManager.class);
    }
  }

  private EventManager getEventManager() {
    return getManager(EventManager.class);
  }

  private ExecutionManager getExecutionManager() {
    return getManager(ExecutionManager.class);
  }

  private ServerStatisticLogger getServerStatisticLogger() {
    return getManager(ServerStatisticLogger.class);
  }

  /**
   * The index lives in the "index" subdirectory of the project directory.
   */
  @Override
  public File getIndexDir(final long projectId) {
    final File prjPath = getManager(ProjectManager.class).getProjectDir(projectId);
    return new File(prjPath, INDEX_SUB_DIR);
  }

  /**
   * Reads a float server property, falling back to the given value if it is empty or not a number.
   */
  private float getFloatProperty(final String name, final float fallback) {
    final String property = getManager(ServerManager.class).getProperty(name);
    // The value is trimmed before parsing, e.g. " 1.5 " gives 1.5, while "abc" gives the fallback
    // and a debug message.
    final String trimmed = property.trim();
    if (!trimmed.isEmpty()) {
      try {
        return Float.parseFloat(trimmed);
      } catch (final NumberFormatException e) {
        if (Logging.isDebugEnabled(LOGGER)) Logging.logDebug("wrong numerical format for property " + name + ": '" + trimmed + '\'', LOGGER);
        return fallback;
      }
    }
    if (Logging.isDebugEnabled(LOGGER)) Logging.logDebug("numerical property not set: " + name, LOGGER);
    return fallback;
  }

  /**
   * Drops expired searches; whether a search has expired is decided by SearchProcess.isExpired.
   */
  private class CheckTimeoutTask implements Runnable {
    @Override
    public void run() {
      for (final Iterator<SearchProcess> it = _processes.values().iterator(); it.hasNext(); ) {
        final SearchProcess task = it.next();
        if (task.isExpired()) {
          // The process leaves the map before it is aborted, so a later poll reports its handle as
          // unknown instead of reaching an aborted process. The ConcurrentHashMap values iterator
          // supports this remove.
          it.remove();
          task.abort();
          if (Logging.isDebugEnabled(LOGGER)) Logging.logDebug("search-task " + task.getHandle() + " expired.", LOGGER);
        }
      }
    }
  }

  /**
   * JMX view of the counters, plus controls for pausing and for the index of each project.
   */
  public class Manager implements ManagerMBean {
    @Override
    public int getIndexingStarted() {
      return _indexingStarted.get();
    }

    @Override
    public int getIndexingSkipped() {
      return _indexingSkipped.get();
    }

    @Override
    public int getDocumentsIndexed() {
      return _documentsIndexed.get();
    }

    @Override
    public int getSearchStepsExecuted() {
      return _searchStepsExecuted.get();
    }

    @Override
    public void pause() {
      // Unlike backupPrepare, this does not change _backupGeneration, so a pending backup timeout
      // thread can still clear this pause.
      _paused = true;
      closeSources();
    }

    @Override
    public void resume() {
      _paused = false;
    }

    @Override
    public void rebuildIndex(final long projectId) {
      Logging.logInfo("rebuilding of search index for project " + projectId + " requested from mbean", LOGGER);
      // Goes through the schedule entry, so it returns before the rebuild finishes.
      reindex(projectId);
    }

    @Override
    public boolean clearIndex(final long projectId) {
      return deleteIndex(projectId);
    }

    @Override
    public boolean flushIndex(final long projectId) {
      // Reads _sources directly, so an unloaded project is not opened here and gives false; a
      // loaded project with an empty source list gives true.
      final List<SearchSource> searchSources = _sources.get(projectId);
      if (searchSources != null) {
        for (final SearchSource searchSource : searchSources) {
          searchSource.flush();
        }
        return true;
      }
      return false;
    }
  }

  /*****************************************************************************/
  /***********************/
  /**** new api impl *****/
  /***********************/

  /*****************************************************************************/
  public SearchHandle nsearch(final long projectId, final VisitableSelect<?, ?> request) {
    final long handle = SEARCH_COUNTER.incrementAndGet();
    Collection<PipelineStage<SearchResultDTO>> pipeline;
    pipeline = createPipeline(projectId, request);
    final SearchProcess process = new Process(handle, new Facets(), pipeline);
    _processes.put(handle, process);
    return new SearchHandle(handle);
  }

  /**
   * Same rule as the Request variant: the first non-null pipeline wins, and otherwise the call
   * throws.
   */
  private Collection<PipelineStage<SearchResultDTO>> createPipeline(final long projectId, final VisitableSelect<?, ?> request) {
    final List<SearchSource> sources = getSources(projectId);
    for (final SearchSource source : sources) {
      final Collection<PipelineStage<SearchResultDTO>> result = source.createPipeline(request);
      if (result != null) return result;
    }
    throw new IllegalArgumentException("Unsupported search query: " + request);
  }

  /**
   * Returns the results the process has polled; an unknown or removed handle throws
   * IllegalStateException.
   */
  public Collection<SearchResultDTO> next(final long handle) {
    final SearchProcess process = _processes.get(handle);
    if (process == null) {
      throw new IllegalStateException("search handle " + handle + " not found!");
    }
    return process.pollResults();
  }

  /**
   * Repeated calls, or calls with an unknown handle, do nothing.
   */
  public void close(final long handle) {
    final SearchProcess process = _processes.remove(handle);
    if (process != null) {
      process.abort();
    }
  }

  private void closeProcesses() {
    // Closes every registered process; the keys are handles. Iterating a ConcurrentHashMap key set
    // while close removes entries does not throw.
    for (final Long projectId : _processes.keySet()) {
      close(projectId);
    }
  }

  private void closeSources() {
    // Closes the sources of every loaded project.
    for (final Long projectId : _sources.keySet()) {
      closeSources(projectId);
    }
  }

  @Override
  public SearchHandle queryElements(final SearchSettings settings, final String query) {
    final long handle = SEARCH_COUNTER.incrementAndGet();
    final SearchProcess process;
    if (settings.getCollectFacets()) {
      final FacetStage facetStage = new FacetStage(settings, new Facets(), getReadOnlyUserService(settings.getProjectId()));
      // The source's pipeline is copied into an ArrayList so that appending the FacetStage does
      // not modify the source's collection; the facet stage always runs last.
      final Collection<PipelineStage<SearchResultDTO>> pipeline = new ArrayList<>(createQueryPipeline(settings, query));
      pipeline.add(facetStage);
      // The process shares the FacetStage's Facets object, so getFacets sees what the stage
      // collects.
      process = new Process(handle, facetStage.getFacets(), pipeline);
    } else {
      process = new Process(handle, new Facets(), createQueryPipeline(settings, query));
    }
    _processes.put(handle, process);
    return new SearchHandle(handle);
  }

  /**
   * The first source that returns a non-null pipeline for the query wins; otherwise the call
   * throws.
   */
  private Collection<PipelineStage<SearchResultDTO>> createQueryPipeline(final SearchSettings settings, final String query) {
    final List<SearchSource> sources = getSources(settings.getProjectId());
    for (final SearchSource source : sources) {
      final Collection<PipelineStage<SearchResultDTO>> result = source.createQueryPipeline(settings, query);
      if (result != null) return result;
    }
    throw new IllegalArgumentException("Unsupported search query: " + query);
  }

  @Override
  public long countTag(final long projectId, final Store.Type storetype, final String type) {
    // The first StoreSource answers; -1 means no store source is available, for instance while
    // paused or after a failed open.
    final List<SearchSource> sources = getSources(projectId);
    for (final SearchSource source : sources) {
      if (source instanceof StoreSource) {
        return ((StoreSource)source).countTag(storetype, type);
      }
    }
    return -1L; // no store source available
  }

  /**
   * Management interface of the search manager exposed via JMX.
   */
  public interface ManagerMBean {

    @ApiDoc(comment = "Indexing jobs queued within the last minute.", since = "4.0")
    public int getIndexingStarted();

    @ApiDoc(comment = "Duplicate indexing jobs which have been skipped within the last minute.", since = "5.1")
    int getIndexingSkipped();

    @ApiDoc(comment = "Documents indexed within the last minute.", since = "4.0")
    public int getDocumentsIndexed();

    @ApiDoc(comment = "Search steps executed within the last minute.", since = "4.1")
    public int getSearchStepsExecuted();

    @ApiDoc(comment = "Pause indexing - all incoming changes will be discarted. Use this only for debugging!", since = "4.1")
    public void pause();

    @ApiDoc(comment = "Resume indexing.", since = "4.1")
    public void resume();

    @ApiDoc(comment = "Rebuild index for the specified project.", since = "5.0.3")
    public void rebuildIndex(long projectId);

    @ApiDoc(comment = "Clear index for the specified project.", since = "5.0.3")
    public boolean clearIndex(long projectId);

    @ApiDoc(comment = "Flush index to disk for the specified project. Returns false if index of project is not loaded.", since = "5.1.409")
    public boolean flushIndex(long projectId);

  }

  /**
   * Compares map entries by their values in ascending order.
   */
  private static class MapEntryValueComparator<V extends Comparable<V>> implements Comparator<Map.Entry<?, V>> {
    @Override
    public int compare(final Map.Entry<?, V> l, final Map.Entry<?, V> r) {
      // Null values would throw NullPointerException here.
      return l.getValue().compareTo(r.getValue());
    }
  }

  /**
   * Binds SearchProcess to the search queue. Each submitted step increments _searchStepsExecuted
   * and runs on a thread named "Search-" plus the handle.
   */
  private class Process extends SearchProcess {
    Process(final long handle, final Facets facets, final Collection<PipelineStage<SearchResultDTO>> stages) {
      super(handle, facets, stages);
    }

    @Override
    protected Future<?> submit(final Runnable task) {
      _searchStepsExecuted.inc();
      return getExecutionManager().execute(task, "Search-" + getHandle(), _searchQueue);
    }
  }

  /**
   * Environment handed to a StoreSource: project, user service, queues, relevancy factors and
   * indexing counters, all tied to one project id.
   */
  private class ServerEnvironemntImpl implements SearchEnvironment {
    private final UserService _userService;
    private final long _projectId;
    private int _indexVersion;

    private ServerEnvironemntImpl(final long projectId, final UserService userService) {
      _projectId = projectId;
      _userService = userService;
    }

    @Override
    public long getProjectId() {
      return _projectId;
    }

    @Override
    public Project getProject() {
      return _userService.getProject();
    }

    @Override
    public UserService getUserService() {
      return _userService;
    }

    @Override
    public ManagerProvider getManagerProvider() {
      return getHost();
    }

    private void setIndexVersion(final int version) {
      _indexVersion = version;
    }

    @Override
    public int getIndexVersion() {
      return _indexVersion;
    }

    @Override
    public ExecutionManager.Queue getDefaultQueue() {
      return _defaultQueue;
    }

    @Override
    public ExecutionManager.Queue getLowQueue() {
      return _lowQueue;
    }

    @Override
    public float getRelevancyFactor(final Relevancy relevancy) {
      // NONE gives 0, HIGH gives the configured factor (2.0 by default), and any other value gives
      // 1.
      switch (relevancy) {
      case NONE:
        return 0;
      case HIGH:
        return _searchRelevancyHigh;
      default:
        return 1;
      }
    }

    @Override
    public void signalIndexingStarted() {
      // Indexing jobs started are counted in _indexingStarted.
      _indexingStarted.inc();
    }

    @Override
    public void signalIndexingFinished() {
      // Finished indexing counts as one indexed document in _documentsIndexed.
      _documentsIndexed.inc();
    }

    @Override
    public void signalIndexingSkipped() {
      // Skipped jobs are counted in _indexingSkipped.
      _indexingSkipped.inc();
    }

    @Override
    public void finished() {
      // Resets the project's stores 60 seconds later. allowProjectReset is checked when the task
      // runs, not when it is scheduled.
      final Runnable runnable = () -> {
        if (allowProjectReset()) {
          getManager(StoreManager.class).resetProjectStores(_projectId);
        }
      };
      final Date when = Date.from(Instant.now().plusSeconds(60));
      // The task name carries the project id and the due time.
      getExecutionManager().schedule(runnable, "ResetProjectStores-" + _projectId + '@' + when, when);
    }

    /**
     * The stores may be reset only while no archive clean-up is running for the project and the
     * project has no sessions.
     */
    boolean allowProjectReset() {
      if (getManager(ArchiveManager.class).isCleanUpRunning(_projectId)) {
        return false;
      } else return !getManager(SessionManager.class).hasSessions(_projectId);
    }
  }

  /**
   * A rebuild request for one project. It copies the requesting thread's logging infos when
   * created, so that the rebuild thread can log with them. Equality is by project id, so removing
   * from the queue or the map with an equal object matches any request for the same project.
   */
  private static final class RebuildProcess {
    private final long _projectId;
    private final Map<String, Object> _parentMDC;

    RebuildProcess(final long projectId) {
      _projectId = projectId;
      _parentMDC = ServerLogging.getCopyOfInfos();
    }

    long getProjectId() {
      return _projectId;
    }

    void forwardMDC() {
      ServerLogging.setInfos(_parentMDC);
    }

    void clearMDC() {
      ServerLogging.clearInfos();
    }

    @Override
    public int hashCode() {
      // Truncates the id to int; this is still consistent with equals, which compares the full
      // long.
      return (int)_projectId;
    }

    @Override
    public boolean equals(final Object o) {
      return o == this || o instanceof RebuildProcess && ((RebuildProcess)o)._projectId == _projectId;
    }
  }

  /**
   * A lazy Future: nothing is submitted until get or start is called, and the first such call
   * takes the head of _rebuildQueue. Before that, cancel, isCancelled and isDone return false.
   */
  private class RepairProcessStarter implements Future<Object> {
    private Future<?> _delegate;

    @Override
    public synchronized boolean cancel(final boolean mayInterruptIfRunning) {
      return _delegate != null && _delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public synchronized boolean isCancelled() {
      return _delegate != null && _delegate.isCancelled();
    }

    @Override
    public synchronized boolean isDone() {
      return _delegate != null && _delegate.isDone();
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
      // A waiter calling get starts the rebuild, which is what drives the queue forward.
      initFuture();
      return _delegate.get();
    }

    @Override
    public Object get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      initFuture();
      return _delegate.get(timeout, unit);
    }

    /**
     * Starts the rebuild, if it has not been started yet, without waiting for it.
     */
    public void start() {
      initFuture();
    }

    /**
     * Synchronized, so each starter submits at most one task.
     */
    private synchronized void initFuture() {
      if (_delegate == null) {
        final Future<?> starter = this;
        // Expects a queued rebuild: Queue.remove throws NoSuchElementException when the queue is
        // empty.
        final RebuildProcess repairProcess = _rebuildQueue.remove();
        final long projectId = repairProcess.getProjectId();
        final Runnable task = () -> {
          repairProcess.forwardMDC();
          try {
            // While paused this list is empty and the rebuild does nothing.
            final List<SearchSource> sources = getSources(projectId);
            for (final SearchSource source : sources) {
              // Sources are rebuilt one after another, and each rebuild is awaited before the next
              // begins.
              final Future<?> future = source.rebuild();
              future.get();
            }
          } catch (final InterruptedException e) {
            Logging.logInfo("rebuild search index of project id=" + projectId + " cancelled", LOGGER);
          } catch (final ExecutionException e) {
            Logging.logError("rebuild search index of project id=" + projectId + " failed - " + e, e, LOGGER);
          } finally {
            // Removing the entry ends the wait loop in reindexNow. compareAndSet installs the next
            // starter only if this one is still current, so no queued rebuild is skipped or
            // started twice.
            _rebuildProcesses.remove(projectId, repairProcess);
            _rebuildFutureHolder.compareAndSet(starter, new RepairProcessStarter());
            repairProcess.clearMDC();
          }
        };

        // The rebuild runs on the default indexing queue, in a thread whose name includes the
        // project id.
        _delegate = getExecutionManager().execute(task, "SearchManager:repair[p=" + projectId + ']', _defaultQueue);
      }
    }
  }

}

/*
 * Keeps a per-project graph of references between store elements and database entities (outgoing,
 * incoming, target, broken and external sets) in a ReferenceStorage cached in _projectsLoaded. The
 * store and content listeners registered in startManager compute deltas against the stored sets
 * through updateContentReferences and write only what changed. Full rebuilds are RepairProcess
 * objects queued per project and started one at a time by a RepairProcessStarter. RebuildIterator
 * splits each rebuild into element and entity-type jobs that write incoming, broken and external
 * sets into a temporary repository, which is copied back when the last job ends. Calculation state
 * and graph version are stored as project properties.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CompositeIterator;
import de.galbevo.common.util.Counter;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.event.ContentEvent;
import de.galbevo.firstspirit.server.event.ContentEventFilter;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;
import de.galbevo.firstspirit.server.storemanagement.ReadOnlyUserService;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.ReferencesContentMetaData;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.firstspirit.store.access.templatestore.TableTemplateImpl;
import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.Session;
import de.galbevo.or.impl.EntityImpl;
import de.galbevo.or.impl.TemporalSession;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

public class ReferenceManagerImpl extends AbstractManager implements ReferenceManager {

  private static final Class<?> LOGGER = ReferenceManagerImpl.class;

  /**
   * Project property key for the persisted State; getState reads and may rewrite it, and setState
   * writes it.
   */
  private static final String REF_CALCULATION_STATE = "ReferenceCalculationState";

  /**
   * Project property key for the graph version; rebuildOnDemand starts a rebuild when the stored
   * value is below VERSION_CURRENT, and updateRefVersion writes VERSION_CURRENT after a successful
   * rebuild or when a project is created.
   */
  private static final String REF_VERSION = "ReferenceGraphVersion";

  /**
   * unknown reference graph version.
   */
  private static final int VERSION_UNKNOWN = 0;

  /**
   * beginning from this version the schema-name is replaced by the schema-uid in content references.
   */
  private static final int VERSION_SCHEMA_UID_CONTENT_REF_TYPES = 2;

  /**
   * introduced incoming IdRefs to external IDs in gom content.
   */
  private static final int VERSION_GOM_REFERENCES = 3;

  /**
   * current reference graph version.
   */
  private static final int VERSION_CURRENT = VERSION_GOM_REFERENCES;

  /**
   * ObjectName for the Manager bean on the platform MBean server; registerMBean and
   * unregisterMBean must use the same name for the bean to be removed on stop.
   */
  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ReferenceManager";

  /**
   * Shared zero-length array meaning "no references", used for deletions and as the fallback of
   * getReferences; a zero-length array has no slots, so one instance can serve every caller.
   */
  private static final RefDTO[] EMPTY_REF_DTO_ARRAY = new RefDTO[0];

  /**
   * loaded references per project.
   */
  final private ConcurrentMap<Long, ReferenceStorage> _projectsLoaded;

  /**
   * When true, getReferenceStorage never calls rebuildOnDemand, so a newly created storage is
   * returned without checking graph version or calculation state.
   */
  final private boolean _junitMode;

  /**
   * Created in startManager and destroyed in stopManager; RebuildIterator, RepairElement and
   * RepairContent jobs all run on this queue, so rebuilds compete only with each other.
   */
  private ExecutionManager.Queue _executionQueue;

  /**
   * counter for the number of calculated contents per minute.
   */
  private Counter _refsCalculated;

  /**
   * The listeners are built once in the constructor so the same instances registered in
   * startManager can be removed again in stopManager.
   */
  private final EventListener<StoreEvent> _storeUpdater;
  private final EventListener<ContentEvent> _contentUpdater;
  private final EventListener<ProjectEvent> _projectListener;

  /**
   * Holds at most one RepairProcess per project id: putIfAbsent in _rebuildReferences adds it, and
   * it is removed when the process completes, never starts, or its waiting caller is interrupted;
   * getState reports a calculating state while an entry exists.
   */
  private final ConcurrentMap<Long, RepairProcess> _repairProcesses;

  /**
   * FIFO of processes not yet started; RepairProcessStarter.initFuture takes the head, so projects
   * are rebuilt in the order they were first requested.
   */
  private final LinkedBlockingQueue<RepairProcess> _repairQueue;

  /**
   * Holds the starter for the current or next rebuild; fireNext swaps in a fresh
   * RepairProcessStarter after each rebuild, so a Future read from here refers to the rebuild that
   * its first get launched.
   */
  private final AtomicReference<Future<?>> _repairFutureHolder;

  // constructor
  public ReferenceManagerImpl() {
    this(false);
  }

  /**
   * Only builds in-memory collaborators; manager lookups, the execution queue, the counter and
   * listener registration wait for startManager.
   */
  public ReferenceManagerImpl(final boolean junitMode) {
    _junitMode = junitMode;
    _projectsLoaded = new ConcurrentHashMap<Long, ReferenceStorage>();
    _contentUpdater = new ContentUpdater();
    _storeUpdater = new StoreUpdater();
    _projectListener = new ProjectListener();
    _repairProcesses = new ConcurrentHashMap<Long, RepairProcess>();
    _repairQueue = new LinkedBlockingQueue<RepairProcess>();
    // The first starter does nothing until get is called on it, which submits the head of
    // _repairQueue.
    _repairFutureHolder = new AtomicReference<Future<?>>(new RepairProcessStarter());
  }

  @Override
  public String getName() {
    return "ReferenceManager";
  }

  @Override
  public void startManager() {
    // Order matters: the queue and the counter must exist before listeners are registered, because
    // any event can reach updateContentReferences, which increments _refsCalculated, and repair
    // jobs run on _executionQueue.
    _executionQueue = getExecutionManager().createQueue("ReferenceManager", ExecutionManager.Queue.DEFAULT);
    final ServerStatisticLogger logger = getManager(ServerStatisticLogger.class);
    _refsCalculated = logger.createCounter();
    getEventManager().addEventListener(ContentEventFilter.onAny(), _contentUpdater);
    getEventManager().addEventListener(new TypeEventFilter(Event.EventType.STORE), _storeUpdater);
    getEventManager().addEventListener(new TypeEventFilter(Event.EventType.PROJECT), _projectListener);
    registerMBean();
    getManager(ProjectManager.class); // look up the managers once at start-up
    getManager(RepositoryManager.class); // see above...
    super.startManager();
  }

  @Override
  public void stopManager() {
    super.stopManager();
    // Every cached storage is closed and the map cleared; a later getReferenceStorage call creates
    // a fresh storage and may schedule a rebuild.
    for (Map.Entry<Long, ReferenceStorage> entry : _projectsLoaded.entrySet()) {
      entry.getValue().close();
    }
    _projectsLoaded.clear();
    getEventManager().removeEventListener(_projectListener);
    getEventManager().removeEventListener(_storeUpdater);
    getEventManager().removeEventListener(_contentUpdater);
    // The queue is destroyed with SHUTDOWN mode and the counter created in startManager is removed
    // from the statistic logger before the MBean is unregistered.
    getExecutionManager().destroyQueue(_executionQueue, ExecutionManager.Shutdown.SHUTDOWN);
    final ServerStatisticLogger logger = getManager(ServerStatisticLogger.class);
    logger.removeCounter(_refsCalculated);
    unregisterMBean();
  }

  @Override
  public Class<?> getManagerInterface() {
    return ReferenceManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return ExtendedClientHandler.class;
  }

  @Override
  public ManagerCallHandler _getServerHandler() {
    return new ExtendedServerHandler(getHost(), this);
  }

  /**
   * The query methods delegate to the project's storage; on first use getReferenceStorage creates
   * it and may schedule a rebuild.
   */
  public Set<RefDTO> getIncomingReferences(final long projectId, final long revId, final RefDTO[] targetRefs, final boolean release) {
    return getReferenceStorage(projectId).getIncomingReferences(revId, release, targetRefs);
  }

  public boolean hasIncomingReferences(final long projectId, final long revId, final RefDTO[] targetRefs, final boolean release) {
    return getReferenceStorage(projectId).hasIncomingReferences(revId, release, targetRefs);
  }

  public Set<RefDTO> getOutgoingReferences(final long projectId, final long revId, final RefDTO sourceRef, final boolean release) {
    // The storage returns an array, which is wrapped in a new HashSet so duplicates collapse and
    // the caller receives a modifiable set.
    return new HashSet<>(Arrays.asList(getReferenceStorage(projectId).getOutgoingReferences(revId, release, sourceRef)));
  }

  public Set<RefDTO> getBrokenReferences(final long projectId, final long revId, final boolean release) {
    return getReferenceStorage(projectId).getBrokenReferences(revId, release);
  }

  public Set<RefDTO> getExternalReferences(final long projectId, final long revId, final boolean release) {
    return getReferenceStorage(projectId).getExternalReferences(revId, release);
  }

  /**
   * Every element of the full external set is cast to ExternalRefDTO, so that set must contain
   * only ExternalRefDTO entries; entries of another type string are removed in place through the
   * iterator.
   */
  public Set<RefDTO> getExternalReferences(final long projectId, final long revId, final String type, final boolean release) {
    final Set<RefDTO> externalRefs = getExternalReferences(projectId, revId, release);
    for (Iterator<RefDTO> i = externalRefs.iterator(); i.hasNext(); ) {
      final ExternalRefDTO ref = (ExternalRefDTO)i.next();
      if (!ref.getType().equals(type)) {
        i.remove();
      }
    }
    return externalRefs;
  }

  /**
   * Does nothing unless the project's storage is loaded and the project is active. A deleted
   * element has its outgoing and target sets emptied; otherwise its references are recalculated
   * and incoming references of its targets are checked, and broken ones are dropped.
   */
  public void rebuildReferences(final long projectId, final Store.Type store, final long revId, final long id, final boolean release) {
    if (isActive(projectId)) {
      if (isDeleted(projectId, store, revId, id, release)) {
        elementDeleted(projectId, store, revId, id, release);
      } else {
        elementChanged(projectId, store, revId, id, release);
        repairIncomingReferences(projectId, store, revId, id, release);
      }
    }
  }

  private boolean isDeleted(final long projectId, final Store.Type store, final long revId, final long id, final boolean release) {
    // A missing element, an ElementNotFoundException and a parent id of -1 all count as deleted.
    try {
      final de.galbevo.firstspirit.server.storemanagement.Store storeImpl = getStoreManager().getStore(projectId, store.getName());
      final StoreElementDTO element = storeImpl.getElement(revId, id, release);
      return element == null || element.getParent() == -1L; // parent -1 marks a deleted element
    } catch (ElementNotFoundException e) {
      return true;
    }
  }

  public void rebuildReferences(final long projectId, long revId, final long schemaId, final Identifier identifier, final boolean release) {
    if (isActive(projectId)) {
      try {
        final ReadOnlyUserService userService = getStoreManager().getReadOnlyUserService(projectId);
        final SchemaImpl schema = (SchemaImpl)userService.getTemplateStore().getStoreElement(schemaId);
        // An unknown schema id is thrown as IllegalArgumentException instead of being logged,
        // unlike the IOException path below.
        if (schema == null) {
          throw new IllegalArgumentException("schema with id " + schemaId + " not found!");
        }
        final RepositoryManager repositoryMgr = getManager(RepositoryManager.class);
        final Session session;
        // A revId from 1 to Long.MAX_VALUE-1 opens a session on that revision; 0, negatives and
        // Long.MAX_VALUE use the latest revision, whose id then replaces revId for all writes.
        // Example: revId=Long.MAX_VALUE with latest revision 57 stores the references at 57.
        if (revId > 0 && revId < Long.MAX_VALUE) {
          final Revision revision = repositoryMgr.getRevision(projectId, revId);
          session = schema.createSession(release, revision);
        } else {
          revId = repositoryMgr.getLatestRevision(projectId).getId();
          session = schema.getSession(release);
        }

        final Entity entity = session.find(KeyValue.createKeyValue(session.getSchema(), identifier));
        // Missing entities and those in NOT_EXISTS or TEMPORAL_INVALID state are treated as
        // deleted, so their outgoing and target sets are emptied via removeContentReferences.
        if (entity == null || entity.getState() == Entity.PersistentState.NOT_EXISTS || entity.getState() == Entity.PersistentState.TEMPORAL_INVALID) {
          removeContentReferences(projectId, revId, release, schema, KeyValue.createKeyValue(session.getSchema(), identifier));
        } else {
          updateContentReferences(projectId, revId, schema, entity);
          repairIncomingReferences(projectId, revId, schema, entity);
        }
      } catch (final IOException e) {
        Logging.logError("TODO", e, LOGGER);
      }
    }
  }

  /**
   * Queues a full rebuild with no progress bean and does not wait for it; wait=false means
   * _rebuildReferences only fires the starter.
   */
  public void rebuildReferences(final long projectId, final Revision revision) {
    try {
      _rebuildReferences(projectId, null, false);
    } catch (InterruptedException e) {
      Logging.logInfo("Reference recalculation aborted!", LOGGER);
    }
  }

  @Override
  public void rebuildReferences(final long projectId, final RepairReferencesProgressBean progress, final boolean wait) throws InterruptedException {
    // With wait true this blocks until the project's process is no longer registered in
    // _repairProcesses, or throws InterruptedException after withdrawing the request.
    _rebuildReferences(projectId, progress, wait);
  }

  @Override
  public void waitUntilFinished(final long projectId) {
    // Returns at once when no rebuild is registered for the project.
    final RepairProcess process = _repairProcesses.get(projectId);
    if (process != null) {
      process.waitUntilFinished();
    }
  }

  private void _rebuildReferences(final long projectId, final RepairReferencesProgressBean progress, final boolean wait) throws InterruptedException {
    final Long key = projectId;
    RepairProcess repairProcess = new RepairProcess(projectId, progress);
    // A new RepairProcess is queued only when none is registered for the project; otherwise the
    // caller attaches to the existing one, and its own progress bean is not used.
    if (_repairProcesses.putIfAbsent(key, repairProcess) == null) {
      _repairQueue.offer(repairProcess);
    } else { // linked a existing repair process
      repairProcess = _repairProcesses.get(key);
    }
    // The starter read here may belong to a rebuild of another project that is already running.
    final Future<?> repairFuture = _repairFutureHolder.get();
    if (wait) {
      for (; ; ) {
        try {
          repairFuture.get();
        } catch (InterruptedException e) {
          // On interrupt the request is removed from the queue and from the map, but only if it is
          // still the registered process, then the exception is rethrown; a process that already
          // started is not stopped by this.
          Logging.logInfo("rebuild references of project id=" + projectId + " interrupted", LOGGER);
          _repairQueue.remove(repairProcess);
          _repairProcesses.remove(key, repairProcess);
          throw e;
        } catch (ExecutionException e) {
          Logging.logError(e.toString(), e, LOGGER);
        }
        // The loop ends once _repairProcesses no longer maps the project to this process, which
        // happens when the process completes.
        if (_repairProcesses.get(key) != repairProcess) {
          break;
        }
      }
    } else {
      // Without waiting, fire only triggers the starter so that a queued process begins if none is
      // running.
      fire(repairFuture);
    }
  }

  /**
   * A zero-timeout get makes RepairProcessStarter.initFuture submit the next rebuild and returns
   * at once; the TimeoutException from a still-running task is the normal outcome, and an
   * interrupt is ignored here.
   */
  private void fire(final Future<?> future) {
    try {
      future.get(0L, TimeUnit.NANOSECONDS); // fire start
    } catch (ExecutionException e) {
      Logging.logError(e.toString(), e, LOGGER);
    } catch (TimeoutException ignored) {
      // expected
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Future that lazily starts the next queued repair process.
   */
  private class RepairProcessStarter implements Future<Object> {
    /**
     * Stays null until initFuture submits a RebuildIterator; until then cancel, isCancelled and
     * isDone all return false.
     */
    private Future<?> _delegate;

    public synchronized boolean cancel(final boolean mayInterruptIfRunning) {
      return _delegate != null && _delegate.cancel(mayInterruptIfRunning);
    }

    public synchronized boolean isCancelled() {
      return _delegate != null && _delegate.isCancelled();
    }

    public synchronized boolean isDone() {
      return _delegate != null && _delegate.isDone();
    }

    /**
     * get itself is not synchronized, but initFuture is, so only the first caller submits the task
     * and every caller then waits on the same delegate.
     */
    public Object get() throws InterruptedException, ExecutionException {
      initFuture();
      _delegate.get();
      return null;
    }

    public Object get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      initFuture();
      _delegate.get(timeout, unit);
      return null;
    }

    @SuppressWarnings("unused")
    public void start() {
      initFuture();
    }

    private synchronized void initFuture() {
      if (_delegate == null) {
        // remove throws NoSuchElementException on an empty queue, so the first get on a starter
        // requires a process waiting in _repairQueue.
        final RepairProcess repairProcess = _repairQueue.remove();
        final long projectId = repairProcess.getProjectId();
        _delegate = getExecutionManager().execute(new RebuildIterator(repairProcess), "ReferenceManager:repair[p=" + projectId + ']', _executionQueue);
      }
    }
  }

  /**
   * Uses the revision the user service is bound to when it has one, otherwise the latest revision
   * id of that user service's project.
   */
  private long getRevisionId(final UserService userService) throws IOException {
    final Revision revision = userService.getRevision();
    return revision != null ? revision.getId() : getManager(RepositoryManager.class).getLatestRevision(userService.getProject().getId()).getId();
  }

  /**
   * Runs one full project rebuild: opens a system revision, waits until all earlier revisions are
   * closed, then schedules repair jobs on a user service bound to that revision and waits for
   * them.
   */
  private class RebuildIterator implements Runnable {
    /**
     * Poll interval while waiting for earlier revisions to close; each poll also touches the new
     * revision.
     */
    private static final int REVISION_SLEEP_TIME_MILLIS = 500;

    private final RepairProcess _repairProcess;

    RebuildIterator(RepairProcess repairProcess) {
      _repairProcess = repairProcess;
    }

    @Override
    public void run() {
      final long projectId = _repairProcess.getProjectId();
      final ProjectManager prjMgr = getManager(ProjectManager.class);
      final ProjectDTO pDTO = Objects.requireNonNull(prjMgr.getProject(projectId));

      // A server connection on a dummy session gives the rebuild its own user service; the
      // connection is closed by jobFinished or finishUnstarted.
      final ServerConnectionImpl connection = new ServerConnectionImpl(getHost(),
          getManager(SessionManager.class).getDummySession(pDTO, "ReferenceManager"), true);
      try {
        final ServerRepositoryManager repositoryManager = getRepositoryManager();
        final Revision revision = repositoryManager.createRevision(projectId, "SYSTEM", "rebuild reference graph");
        final long revisionId = revision.getId();
        // The rebuild must see a settled store: with a new revision 120 the loop waits until the
        // latest closed revision reaches 119, touching revision 120 every 500 ms.
        final long previousRevisionId = revisionId - 1;
        repositoryManager.getRevision(projectId, previousRevisionId);
        while (repositoryManager.getLatestClosedRevision(projectId).getId() < previousRevisionId) {
          try {
            Thread.sleep(REVISION_SLEEP_TIME_MILLIS);
          } catch (InterruptedException e) {
            // An interrupt while waiting aborts the new revision and ends the process before any
            // job is scheduled, which also lets the next queued project start.
            repositoryManager.abortRevision(projectId, revisionId, "Rebuild references interrupted");
            Logging.logError("couldn't recalculate references!", e, LOGGER);
            finishUnstarted(connection);
            return;
          }
          repositoryManager.touchRevision(projectId, revisionId);
        }

        // The user service is bound to the new revision, so every job reads the store and content
        // as of that revision.
        rebuild(connection.getUserService(pDTO).getProject().getUserService(revision), projectId, _repairProcess);
      } catch (IOException e) {
        Logging.logError("couldn't recalculate references!", e, LOGGER);
        // Once start has run, cleanup belongs to jobFinished; only a process that never reached
        // start is finished here.
        if (_repairProcess.getUserService() == null) {
          finishUnstarted(connection);
        }
      }
    }

    /**
     * Cleanup for a process that never reached start: the map entry is removed only if it is still
     * this process, waiters in waitUntilFinished are released, and the next queued project is
     * fired.
     */
    private void finishUnstarted(final ServerConnectionImpl connection) {
      IoUtil.safeClose(connection);
      _repairProcesses.remove(_repairProcess.getProjectId(), _repairProcess);
      _repairProcess.notifyFinished();
      fireNext();
    }

    /**
     * Replaces the used starter and fires the new one if another process is queued.
     */
    private void fireNext() {
      final RepairProcessStarter next = new RepairProcessStarter();
      // A new starter is installed even when the queue is empty; a later request then starts it
      // through its own fire or get.
      _repairFutureHolder.getAndSet(next);
      if (_repairQueue.peek() != null) { // auto-start repair process of next project to be calculated
        fire(next);
      }
    }

    private void rebuild(final UserService userService, final long projectId, final RepairProcess process) throws IOException {
      Logging.logInfo("reference calculation of project " + projectId + " started.", LOGGER);
      // The temporary repository receives incoming, broken and external sets; target and outgoing
      // sets are written straight to the project storage.
      final long tmpHandle = getRepositoryManager().getTemporaryRepository(projectId);
      final ReferenceStorage tempRefStorage = createReferenceStorage(tmpHandle);
      process.start(userService, tempRefStorage);

      // The scheduling phase counts as one job, so the job count cannot drop to zero and complete
      // the process while element and content jobs are still being submitted.
      process.addJob();
      try {
        // Seeds empty complete broken and external sets for current and release in the temporary
        // repository before any job writes there.
        final long tmpRevId = getRepositoryManager().createRevision(tmpHandle, null, null).getId();
        tempRefStorage.saveBrokenReferences(tmpRevId, false, ReferencesDTO.EMPTY_COMPLETE_REFERENCES);
        tempRefStorage.saveBrokenReferences(tmpRevId, true, ReferencesDTO.EMPTY_COMPLETE_REFERENCES);

        tempRefStorage.saveReferences(tmpRevId, ReferenceStorage.createExternalRefsKey(false), -1L, ReferencesDTO.EMPTY_COMPLETE_REFERENCES);
        tempRefStorage.saveReferences(tmpRevId, ReferenceStorage.createExternalRefsKey(true), -1L, ReferencesDTO.EMPTY_COMPLETE_REFERENCES);

        // Entity types are scheduled before store elements; if the project uses release, the same
        // pass runs again for release sessions and for the store types that support release.
        rebuildContentReferences(process, false);
        for (Store.Type type : Store.Type.values()) {
          rebuildRecursive(process, (DefaultStoreElement)userService.getStore(type, false));
        }

        if (userService.getProject().useRelease()) {
          rebuildContentReferences(process, true);
          for (Store.Type type : Store.Type.values()) {
            if (type.isReleaseSupported()) {
              rebuildRecursive(process, (DefaultStoreElement) userService.getStore(type, true));
            }
          }
        }
      } catch (RuntimeException | Error e) {
        // resist any job failure and try reschedule repair-process
        process.jobFailed(e);
      } finally {
        // The scheduling job is dropped first, then this worker blocks until the last job
        // completes the process, and only then is the next queued project started.
        process.jobFinished();
        process.waitUntilFinished();
        fireNext();
      }
    }

    /**
     * The root and every descendant from getChildren(..., true) become separate RepairElement
     * jobs; once the process is interrupted no further children are scheduled, though jobs already
     * submitted still run.
     */
    private void rebuildRecursive(final RepairProcess repairProcess, final DefaultStoreElement element) {
      rebuildElement(element, repairProcess);
      for (DefaultStoreElement child : element.getChildren(DefaultStoreElement.class, true)) {
        if (repairProcess.isInterrupted()) {
          break;
        }
        rebuildElement(child, repairProcess);
      }
    }

    /**
     * RepairElement registers its job in its constructor, before execute submits it, so the count
     * rises before the job can finish.
     */
    private void rebuildElement(final DefaultStoreElement element, final RepairProcess statistic) {
      getExecutionManager().execute(new RepairElement(element, statistic),
          "ReferenceManager:repair[p=" + element.getProject().getId() + '/' + element.getId() + ']', _executionQueue);
    }

    /**
     * One RepairContent job per entity type; scheduling stops when the process is interrupted.
     * Task names end in R for release and C for current.
     */
    private void rebuildContentReferences(final RepairProcess repairProcess, final boolean release) {
      for (Pair<EntityType, SchemaImpl> info : getEntityTypes(repairProcess.getUserService())) {
        if (repairProcess.isInterrupted()) {
          break;
        }
        final EntityType entityType = info.getKey();
        SchemaImpl schema = info.getValue();
        getExecutionManager().execute(new RepairContent(schema, entityType, repairProcess, release),
            "ReferenceManager:repair[p=" + repairProcess.getProjectId() + '/' + entityType.getName() + ',' + (release
                ? 'R'
                : 'C') + ']', _executionQueue);
      }
    }

    /**
     * A table template whose entity type cannot be resolved is logged and skipped, so one unusable
     * template does not end the rebuild.
     */
    private List<Pair<EntityType, SchemaImpl>> getEntityTypes(final UserService userService) {
      final List<Pair<EntityType, SchemaImpl>> infos = new LinkedList<Pair<EntityType, SchemaImpl>>();
      for (TableTemplateImpl tableTemplate : userService.getTemplateStore().getSchemes().getChildren(TableTemplateImpl.class, true)) {
        try {
          EntityType entityType = tableTemplate.getEntityType();
          infos.add(Pair.create(entityType, tableTemplate.getSchema()));
        } catch (RuntimeException e) {
          Logging.logError("unable to get entity type for table template " + tableTemplate.getUid() + " (project=" + userService.getProject().getId() + ')', e, LOGGER);
        }
      }
      return infos;
    }

    private boolean hasEditorAttributes(final EntityType entityType) {
      for (Attribute<?> attr : entityType.getAttributes()) {
        if (EditorWrapper.class.isAssignableFrom(attr.getType())) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Base for repair jobs: addJob in the constructor and jobFinished in run's finally keep the
   * process job count balanced, so each task created must also be run.
   */
  private abstract static class AbstractRepairTask implements Runnable {
    private final RepairProcess _process;

    private AbstractRepairTask(RepairProcess process) {
      _process = process;
      _process.addJob();
    }

    public RepairProcess getProcess() {
      return _process;
    }

    @Override
    public final void run() {
      try {
        // The process is registered as log listener while repair runs, so FATAL, ERROR and WARN
        // messages it receives in that time are counted in its totals.
        ServerLogging.addLogListener(_process);
        repair();
      } catch (RuntimeException | Error e) {
        // resist any job failure
        _process.jobFailed(e);
      } finally {
        _process.jobFinished();
        ServerLogging.removeLogListener(_process);
      }
    }

    protected abstract void repair();
  }

  private class RepairContent extends AbstractRepairTask {
    private final EntityType _entityType;
    private final SchemaImpl _schema;
    private final boolean _release;

    private RepairContent(SchemaImpl schema, EntityType entityType, RepairProcess process, boolean release) {
      super(process);
      _entityType = entityType;
      _schema = schema;
      _release = release;
    }

    @Override
    protected void repair() {
      final RepairProcess repairProcess = getProcess();
      final UserService userService = repairProcess.getUserService();
      // The session is bound to the rebuild revision and queries every entity of the type; an
      // IOException or RuntimeException ends only this type's job with a log entry, and the
      // session is closed in every case.
      final Session session = _schema.createSession(_release, repairProcess.getRevision());
      try {
        for (Entity entity : session.executeQuery(session.createSelect(_entityType.getName()))) {
          rebuildReferences(repairProcess, _schema, entity, _release);
        }
      } catch (IOException | RuntimeException e) {
        Logging.logError("error during content reference recalculation of entity-type '" + _entityType.getName() + '\'' + ", project=" + userService.getProject().getId() + ", schema='" + _schema.getUid() + "' !", e, LOGGER);
      } finally {
        session.close();
      }
    }
  }

  private class RepairElement extends AbstractRepairTask {
    private final DefaultStoreElement _element;

    private RepairElement(DefaultStoreElement element, RepairProcess process) {
      super(process);
      _element = element;
    }

    @Override
    protected void repair() {
      // Exceptions are only logged as warnings; only an Error reaches the base class and marks the
      // process failed.
      try {
        rebuildReferences(_element, getProcess());
      } catch (Exception e) {
        Logging.logWarning("couldn't repair references of " + _element, e, LOGGER);
      }
    }
  }

  /**
   * State of one project rebuild: outstanding job count, progress counters, log-level tallies, the
   * first failure, and the user service and temporary storage set by start. The call to
   * jobFinished that brings the count to zero logs the outcome, copies references back, updates
   * state and version, commits or aborts the revision and releases waiters.
   */
  class RepairProcess implements LogListener {
    private final RepairReferencesProgressBean _progress;
    private final long _projectId;
    /**
     * _elements counts objects processed, _repaired those whose rebuild reached its end without an
     * exception, and _queued the jobs still outstanding.
     */
    private final AtomicLong _elements;
    private final AtomicLong _queued;
    private final AtomicLong _repaired;
    private final AtomicInteger _fatals;
    private final AtomicInteger _errors;
    private final AtomicInteger _warnings;
    private long _startTime;
    private UserService _userService;
    private ReferenceStorage _refStorage;
    /**
     * Guarded by this object's monitor for wait and notifyAll, and volatile so unsynchronized
     * readers also see the change.
     */
    private volatile boolean _finished;
    private volatile boolean _interrupted;
    private final AtomicReference<Throwable> _failure;
    /**
     * Set by start when any project lists this project in its remote project configurations;
     * element rebuilds then keep valid incoming references from other projects instead of starting
     * those sets empty.
     */
    private boolean _remoteTarget;

    RepairProcess(final long projectId, final RepairReferencesProgressBean progress) {
      _projectId = projectId;
      _progress = progress;
      _elements = new AtomicLong();
      _queued = new AtomicLong();
      _repaired = new AtomicLong();
      _fatals = new AtomicInteger();
      _errors = new AtomicInteger();
      _warnings = new AtomicInteger();
      _finished = false;
      _interrupted = false;
      _failure = new AtomicReference<Throwable>();
    }

    /**
     * Only the element count is pushed to the bean; jobFinished calls this once per finished job.
     */
    public void refreshProgressBean() {
      if (_progress != null) {
        _progress.setCalculated(_elements.get());
      }
    }

    @Override
    public void addLogText(final LogLevel logLevel, final String source, final String message, final String[] stackTrace) {
      // Levels other than FATAL, ERROR and WARN are ignored.
      switch (logLevel) {
      case FATAL:
        _fatals.incrementAndGet();
        break;
      case ERROR:
        _errors.incrementAndGet();
        break;
      case WARN:
        _warnings.incrementAndGet();
        break;
      default:
        break;
      }
    }

    /**
     * Must run before any job, because jobs read the user service, its revision and the storage
     * set here. The scan over all projects stops at the first one that names this project as a
     * remote project.
     */
    void start(final UserService userService, final ReferenceStorage referenceStorage) {
      _userService = userService;
      _refStorage = referenceStorage;
      _startTime = System.nanoTime();
      final String thisProjectName = _userService.getProject().getName();
      for (ProjectDTO projectDTO : getManager(ProjectManager.class).getProjects()) {
        for (RemoteProjectConfiguration remoteConfig : projectDTO.getRemoteProjectConfigurations()) {
          if (thisProjectName.equals(remoteConfig.getProjectName())) {
            _remoteTarget = true;
          }
        }
        if (_remoteTarget) {
          break;
        }
      }
    }

    Throwable getThrowable() {
      return _failure.get();
    }

    int getFatals() {
      return _fatals.get();
    }

    int getErrors() {
      return _errors.get();
    }

    int getWarnings() {
      return _warnings.get();
    }

    AtomicLong elements() {
      return _elements;
    }

    void addJob() {
      _queued.incrementAndGet();
    }

    /**
     * Called once per repair job and once for the scheduling phase. Only the call that brings the
     * count to zero completes the process; other calls keep the rebuild revision alive while no
     * failure is recorded.
     */
    void jobFinished() {
      refreshProgressBean();
      final long jobCount = _queued.decrementAndGet();
      Throwable failure = _failure.get();
      boolean isFailed = failure != null;
      // Example: three jobs plus the scheduling phase make a count of 4; the fourth jobFinished
      // call sees 0 and runs completion.
      if (jobCount == 0L) {
        try {
          if (_interrupted) {
            Logging.logError("reference calculation of project " + _projectId + " aborted, " + repaired() + '/' + elements() + " objects repaired in " +
                StringUtil.getHumanReadableDuration(duration()) + " - " + failure, failure, LOGGER);
          } else if (isFailed) {
            Logging.logError("reference calculation of project " + _projectId + " finished with errors, " + repaired() + '/' + elements() + " objects repaired in " +
                StringUtil.getHumanReadableDuration(duration()) + " - " + failure, failure, LOGGER);
          } else {
            Logging.logInfo("reference calculation of project " + _projectId + " finished, " + repaired() + '/' + elements() + " objects repaired in " +
                StringUtil.getHumanReadableDuration(duration()) + '.', LOGGER);
          }
          // The temporary storage is closed before copyReferences reads the temporary repository
          // through the repository manager.
          _refStorage.close();
          // An interrupted rebuild leaves graph, state and version untouched, while a failed but
          // uninterrupted one is still copied and marked CALCULATED.
          if (!_interrupted) {
            copyReferences();
            setState(_projectId, State.CALCULATED);
            updateRefVersion(_projectId);
          }
          // The rebuild revision may already be closed; only while it is still UNCOMMITTED is it
          // committed, or aborted when the process was interrupted.
          Revision revision = getRevision();
          // commit only uncommitted revisions
          if (getRepositoryManager().getRevision(_projectId, revision.getId()).getState() == de.galbevo.storage.Revision.State.UNCOMMITTED) {
            long revisionId = revision.getId();
            try {
              if (_interrupted) {
                getRepositoryManager().abortRevision(_projectId, revisionId, "Rebuild references interrupted");
              } else {
                getRepositoryManager().commitRevision(_projectId, revisionId);
              }
            } catch (IOException e) {
              if (!_interrupted) {
                Logging.logError("cannot commit revision " + revisionId + " for rebuild references of project " + _projectId, e, LOGGER);
              }
            }
          } else {
            Logging.logInfo("rebuilding references of project " + _projectId + " takes too long, " + "revision " + revision.getId() + ": " + getRepositoryManager()
                .getRevision(_projectId, revision.getId()).getState(), LOGGER);
          }
          // The temporary repository is removed whatever the outcome; an IOException from here or
          // from the revision handling above is logged as a failure to remove it.
          getRepositoryManager().removeTemporaryRepository(getRepositoryManager().getTemporaryRepository(_projectId));
        } catch (IOException e) {
          Logging.logWarning("couldn't remove temporary repository of project " + _projectId, e, LOGGER);
        } finally {
          // The connection is closed, the process unregistered and waiters released even when
          // completion throws.
          IoUtil.safeClose(_userService.getConnection());
          _repairProcesses.remove(_projectId, this);
          notifyFinished();
        }
      } else {
        // While jobs remain and no failure is recorded, each finished job touches the rebuild
        // revision as the wait loop in RebuildIterator does; a RuntimeException from touching
        // becomes the process failure and stops further touches.
        if (!isFailed) {
          Revision revision = _userService.getRevision();
          if (revision != null) {
            try {
              getRepositoryManager().touchRevision(_userService.getProject().getId(), revision.getId());
            } catch (RuntimeException e) {
              jobFailed(e);
            } catch (IOException ignored) {
              // no chance: nothing we can do...
            }
          }
        }
      }
    }

    /**
     * Walks every file of the temporary repository and writes, per reference key and id, the union
     * of added references into the project storage at the rebuild revision. An IOException is only
     * logged, and jobFinished still sets the state to CALCULATED afterwards.
     */
    private void copyReferences() {
      try {
        final ServerRepositoryManager repMgr = getRepositoryManager();
        final long tempHandle = repMgr.getTemporaryRepository(_projectId);
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("copy references of project " + _projectId + " ...", LOGGER);
        }
        final long revisionId = getRevision().getId();
        CopyReferenceListener copyListener = new CopyReferenceListener(tempHandle, _projectId, revisionId);
        repMgr.iterateAllFiles(tempHandle, null, copyListener);
        copyListener.flush();
        Logging.logInfo("copy references of project " + _projectId + " finished, " + copyListener.countFiles() + " files processed, " + copyListener.countRefs() + " references in " + copyListener.countSaves() + " files copied.", LOGGER);
      } catch (IOException e) {
        Logging.logError("coping references of project " + _projectId + " failed", e, LOGGER);
      }
    }

    /**
     * Groups consecutive files that share type and id, so each group is written to the project
     * storage as one complete set.
     */
    private class CopyReferenceListener implements FileListener {
      private final long _tempHandle;
      private final long _projectId;
      private final long _revisionId;

      private long _countFiles;
      private long _countSaves;
      private long _countRefs;
      private long _lastId;
      private Type _lastType;
      private final List<RefDTO> _refs;

      private CopyReferenceListener(long tempHandle, long projectId, long revisionId) {
        _tempHandle = tempHandle;
        _projectId = projectId;
        _revisionId = revisionId;
        _lastId = -1L;
        _lastType = null;
        _refs = new ArrayList<RefDTO>();
      }

      @Override
      public boolean nextFile(final File file) {
        _countFiles += 1L;
        try {
          // Every 256th file (when the low eight bits of the count are all set, e.g. at 255 and
          // 511) the rebuild revision is fetched again.
          if ((((int)_countFiles) & 0xff) == 0xff) {
            getRepositoryManager().getRevision(_projectId, _revisionId); // quick check
          }
          Type type = file.getType();
          long id = file.getId();
          if (ReferenceUtil.isRefType(type)) {
            RepositoryManager repMgr = getRepositoryManager();
            InputStream in = repMgr.getContentStream(_tempHandle, file.getRevisionId(), type, id);
            ReferencesDTO refs = ReferenceUtil.loadReferences(in, type, id, file.getRevisionId());
            // A new type or id flushes the previous group first; for the first reference file
            // flush writes nothing because _lastType is still null.
            if (_lastId != id || !type.equals(_lastType)) {
              flush();
              _lastId = id;
              _lastType = type;
            }
            _refs.addAll(Arrays.asList(refs.getAddedRefs()));
          }
        } catch (RuntimeException | IOException e) {
          Logging.logError("Error!", e, LOGGER);
          return false;
        }
        return true;
      }

      /**
       * Saves the collected references as one complete set for the last key and id, then clears
       * the buffer; copyReferences calls it once more after the iteration to write the final
       * group.
       */
      private void flush() throws IOException {
        if (_lastType != null) {
          getReferenceStorage(_projectId).saveReferences(_revisionId, _lastType, _lastId, new ReferencesDTO(_refs));
          _countSaves++;
          _countRefs += _refs.size();
          _refs.clear();
        }
      }

      private long countFiles() {
        return _countFiles;
      }

      private long countRefs() {
        return _countRefs;
      }

      private long countSaves() {
        return _countSaves;
      }
    }

    /**
     * Only the first failure is kept and logged; an InterruptedException also marks the process
     * interrupted, which stops further scheduling and makes completion abort the revision and skip
     * the copy-back.
     */
    void jobFailed(final Throwable message) {
      if (_failure.compareAndSet(null, message)) {
        Logging.logError("failure in reference calculation of project id=" + _projectId + " - " + message, message, LOGGER);
      }
      if (message instanceof InterruptedException) {
        _interrupted = true;
      }
    }
    final boolean isInterrupted() {
      return _interrupted;
    }

    AtomicLong repaired() {
      return _repaired;
    }

    public UserService getUserService() {
      return _userService;
    }

    /**
     * Throws NullPointerException when the user service has no revision; the user service
     * RebuildIterator passes to start is bound to the rebuild revision.
     */
    public Revision getRevision() {
      return Objects.requireNonNull(_userService.getRevision());
    }

    public long getProjectId() {
      return _projectId;
    }

    public ReferenceStorage getStorage() {
      return _refStorage;
    }

    public long queueSize() {
      return _queued.get();
    }

    /**
     * Milliseconds elapsed since start, or 0 while start has not run.
     */
    long duration() {
      return isStarted() ? TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _startTime) : 0L;
    }

    boolean isStarted() {
      return _startTime > 0L;
    }

    /**
     * The project's stores are reset only when allowProjectReset permits it; waiters are released
     * in finally even if the reset throws.
     */
    private void notifyFinished() {
      try {
        if (allowProjectReset()) { // do not reset project while clean up is running!
          getManager(StoreManager.class).resetProjectStores(_projectId);
        }
      } finally {
        synchronized (this) {
          _finished = true;
          notifyAll();
        }
      }
    }

    /**
     * An interrupt while waiting is recorded as a failure, marks the process interrupted and
     * returns although the process has not finished.
     */
    void waitUntilFinished() {
      try {
        synchronized (this) {
          while (!_finished) {
            wait();
          }
        }
      } catch (InterruptedException e) {
        jobFailed(e);
        Logging.logWarning("reference calculation for project " + _projectId + " interrupted", LOGGER);
      }
    }

    /**
     * Looks up the project's temporary repository on each call, the same lookup rebuild makes
     * before start.
     */
    public long getHandle() {
      return getRepositoryManager().getTemporaryRepository(_projectId);
    }

    boolean isRemoteTarget() {
      return _remoteTarget;
    }

    /**
     * A reset is refused while an archive clean-up runs or while any session is open on the
     * project.
     */
    boolean allowProjectReset() {
      if (getManager(ArchiveManager.class).isCleanUpRunning(_projectId)) {
        return false; // do not reset project while clean up is running
      }
      // do not reset project when sessions are active
      return !getManager(SessionManager.class).hasSessions(_projectId);
    }
  }

  /**
   * Recomputes one store element's outgoing and target references and writes the deltas.
   * getReferences splits entries into current and release; the set matching the release flag is
   * stored under the element's current or release revision. For store types without release
   * support a current change also rewrites the element's references into release content. Returns
   * false when the element is missing or reading fails.
   */
  private boolean elementChanged(final long projectId, final Store.Type storeType, final long revId, final long id, final boolean release) {
    try {
      final IdRefDTO sourceRef = new IdRefDTO(storeType, id, IdRefDTO.IdType.STORE_ELEMENT_ID);
      final DefaultStoreElement element = (DefaultStoreElement)getStoreElement(projectId, revId, sourceRef, release);
      if (element != null) {
        final Pair<RefDTO[], RefDTO[]> currentAndReleaseRefs = getReferences(element);
        final RefDTO[] currentReferences = currentAndReleaseRefs.getKey();
        final RefDTO[] targetRefs = element.getTargetRefs();
        final long elementRevision = release ? element.getReleaseRevisionId() : element.getRevisionId();
        final RefDTO[] releaseReferences = currentAndReleaseRefs.getValue();
        updateContentReferences(projectId, elementRevision, release, sourceRef, targetRefs, release ? releaseReferences : currentReferences);
        if (!release && !element.getStore().getType().isReleaseSupported()) {
          // update references from current content to release content also for element type that does not support released elements
          updateContentReferences(projectId, elementRevision, true, sourceRef, targetRefs, releaseReferences);
        }
        return true;
      } else if (release) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("element not found: prj=" + projectId + ", store=" + storeType + "/R, id=" + id + ", rev=" + revId, LOGGER);
        }
      } else {
        Logging.logWarning("element not found: prj=" + projectId + ", store=" + storeType + "/C, id=" + id + ", rev=" + revId, LOGGER);
      }
    } catch (IOException e) {
      Logging.logError("couldn't get editor's references!", e, LOGGER);
    }
    return false;
  }

  /**
   * Unlike elementChanged, a missing element here is an IllegalArgumentException rather than a log
   * entry.
   */
  private void repairIncomingReferences(final long projectId, final Store.Type storeType, final long revId, final long id, final boolean release) {
    final IdRefDTO sourceRef = new IdRefDTO(storeType, id, IdRefDTO.IdType.STORE_ELEMENT_ID);
    final DefaultStoreElement element = (DefaultStoreElement)getStoreElement(projectId, revId, sourceRef, release);
    if (element == null) {
      throw new IllegalArgumentException("element not found: project " + projectId + ", element " + storeType + '/' + id + " (" + (release ? "release" : "current") + ')');
    }
    final RefDTO[] targetRefs = element.getTargetRefs();
    repairIncomingReferences(projectId, revId, sourceRef, release, targetRefs);
  }

  /**
   * An entity read in a current session that is also released is checked against the release graph
   * as well, reusing the same target references.
   */
  private void repairIncomingReferences(final long projectId, final long revId, final Schema schema, final Entity entity) {
    final boolean release = entity.getSession().isRelease();
    final ContentRefDTO sourceRef = new ContentRefDTO(schema, entity);
    final RefDTO[] targetRefs = ContentRefDTO.createTargetRefs(schema, entity);
    repairIncomingReferences(projectId, revId, sourceRef, release, targetRefs);
    if (!release && entity.isReleased()) {
      // check outgoing references to entities that are in the released state as well (target references are cloned)
      repairIncomingReferences(projectId, revId, sourceRef, true, targetRefs);
    }
  }

  /**
   * For each target reference the source exposes, incoming references whose source is broken or no
   * longer points back are removed and the incoming set is saved again; nothing happens without a
   * user service. Example: target T has incoming {A, B} and checkIncoming reports B, so {A} is
   * saved as T's incoming set.
   */
  private void repairIncomingReferences(final long projectId, final long revId, final RefDTO sourceRef, final boolean release, final RefDTO[] targetRefs) {
    final ReadOnlyUserService userService = getUserService(projectId);
    if (userService != null) {
      for (RefDTO targetRef : targetRefs) {
        final Set<Pair<RefDTO, Boolean>> brokenIncomingRefs = checkIncoming(userService, projectId, revId, release, targetRef);
        if (!brokenIncomingRefs.isEmpty()) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("broken incoming references found: " + brokenIncomingRefs, LOGGER);
          }
          final Set<RefDTO> inRefs = getReferenceStorage(projectId).getIncomingReferences(revId, release, targetRef);
          for (Pair<RefDTO, Boolean> brokenIncoming : brokenIncomingRefs) {
            final boolean removed = inRefs.remove(brokenIncoming.getKey());
            if (!removed && Logging.isDebugEnabled(LOGGER)) {
              Logging.logDebug("couldn't remove broken incoming reference: " + brokenIncoming.getKey(), LOGGER);
            }
          }
          try {
            getReferenceStorage(projectId).saveReferences(revId, targetRef.getIncomingKey(release), targetRef.getId(), new ReferencesDTO(inRefs));
          } catch (IOException e) {
            Logging.logWarning("couldn't save repaired incoming references due to an IOException!", e, LOGGER);
          }
        }
      }
    }
  }

  /**
   * Central incremental update. Target references are compared with those stored for revId-1 and
   * saved only if they differ. Outgoing references are compared with those stored at revId; on a
   * difference the full new set is saved and the incoming sets of added and removed targets are
   * patched. Broken and external sets are then updated from both deltas, and both return early
   * when nothing changed.
   */
  private void updateContentReferences(final long projectId, final long revId, final boolean release, final RefDTO sourceRef, final RefDTO[] newTargetRefs, final RefDTO[] newOutRefs) throws IOException {
    _refsCalculated.inc();
    // Example: a change at revision 42 compares with the target references loaded nearest to
    // revision 41 and writes the new set at 42.
    final RefDTO[] oldTargetRefs = getTargetRefs(projectId, revId - 1L, release, sourceRef);
    final ReferencesDTO deltaTargetRefs = ReferenceUtil.deltaOf(oldTargetRefs, newTargetRefs);
    if (deltaTargetRefs.hasReferences()) {
      getReferenceStorage(projectId).saveTargetRefs(revId, release, sourceRef, newTargetRefs);
    }
    final RefDTO[] oldOutRefs = getReferenceStorage(projectId).getOutgoingReferences(revId, release, sourceRef);
    final ReferencesDTO deltaOutRefs = ReferenceUtil.deltaOf(oldOutRefs, newOutRefs);
    if (deltaOutRefs.hasReferences()) {
      // Metadata is attached only for IdRefDTO sources that resolve to an AbstractStoreElement;
      // content sources are saved with null metadata.
      ContentMetaData<?> metaData = null;
      if (sourceRef instanceof IdRefDTO) {
        final IDProvider element = getStoreElement(projectId, revId, (IdRefDTO)sourceRef, release);
        if (element instanceof AbstractStoreElement) {
          final BasicElementInfo elementInfo = new BasicElementInfoImpl(element.getStore().getType(), ((AbstractStoreElement)element).getTagName(), element.getId(), element.getName(),
              revId);
          metaData = new ReferencesContentMetaData(elementInfo, deltaOutRefs);
        }
      }
      getReferenceStorage(projectId).saveReferences(revId, sourceRef.getOutgoingKey(release), sourceRef.getId(), new ReferencesDTO(newOutRefs), metaData);
      updateIncomingReferences(projectId, revId, sourceRef, deltaOutRefs, release);
    }
    updateBrokenReferences(projectId, revId, deltaTargetRefs, deltaOutRefs, release);
    updateExternalReferences(projectId, revId, deltaOutRefs, release);
  }

  //
  // recalculation

  private void rebuildReferences(final DefaultStoreElement element, final RepairProcess process) throws IOException {
    // Rebuild counterpart of elementChanged: the release flag comes from the element's store, and
    // for store types without release support the element is processed a second time with release
    // true.
    rebuildReferences(element, element.getStore().isRelease(), process);
    if (!element.getStore().getType().isReleaseSupported()) {
      // if store type does not allow references to the release-state we have to create references directly from the current content to the release content
      rebuildReferences(element, true, process);
    }
  }

  /**
   * Each element gets its own temporary revision. Target and outgoing sets go straight to the
   * project storage at the rebuild revision; incoming, broken and external sets go to the
   * temporary storage at the temporary revision for later copy-back.
   */
  private void rebuildReferences(final DefaultStoreElement element, final boolean release, final RepairProcess process) throws IOException {
    process.elements().incrementAndGet();
    _refsCalculated.inc();
    final long revId = process.getRevision().getId();
    final long tmpRevId = getRepositoryManager().createRevision(process.getHandle(), null, null).getId();
    final IdRefDTO sourceRef = new IdRefDTO(element);
    final long projectId = element.getProject().getId();
    final RefDTO[] targetRefs = element.getTargetRefs();
    getReferenceStorage(projectId).saveTargetRefs(revId, release, sourceRef, targetRefs);
    for (RefDTO targetRef : targetRefs) {
      // Incoming sets of the element's targets start empty and complete, unless the project is a
      // remote target, in which case still-valid incoming references from other projects are kept.
      final ReferencesDTO inRefs = process.isRemoteTarget() ? new ReferencesDTO(getValidRemoteIncomingReferences(projectId, targetRef, revId, release)) : //
          ReferencesDTO.EMPTY_COMPLETE_REFERENCES;
      process.getStorage().saveReferences(tmpRevId, targetRef.getIncomingKey(release), targetRef.getId(), inRefs);
    }
    final RefDTO[] storedOutRefs = getReferenceStorage(projectId).getOutgoingReferences(revId, release, sourceRef);
    final Pair<RefDTO[], RefDTO[]> current2ReleaseReferences = getReferences(element);
    final RefDTO[] currentOutRefs = release ? current2ReleaseReferences.getValue() : current2ReleaseReferences.getKey();
    // Outgoing references are rewritten only if they differ from the stored set, but incoming,
    // broken and external entries are always added from the full current set, because the
    // temporary graph starts empty.
    final ReferencesDTO deltaOutRefs = ReferenceUtil.deltaOf(storedOutRefs, currentOutRefs);
    if (deltaOutRefs.hasReferences()) {
      getReferenceStorage(projectId).saveReferences(revId, sourceRef.getOutgoingKey(release), sourceRef.getId(), new ReferencesDTO(currentOutRefs));
    }
    addIncomingReferences(projectId, tmpRevId, sourceRef, currentOutRefs, release, process.getStorage());
    addBrokenReferences(projectId, tmpRevId, currentOutRefs, release, process.getStorage());
    addExternalReferences(tmpRevId, currentOutRefs, release, process.getStorage());
    // A temporary revision that is no longer UNCOMMITTED is not committed; the element is only
    // logged as taking too long.
    if (getRepositoryManager().getRevision(process.getHandle(), tmpRevId).getState() == de.galbevo.storage.Revision.State.UNCOMMITTED) {
      getRepositoryManager().commitRevision(process.getHandle(), tmpRevId);
    } else {
      Logging.logInfo("rebuilding references of element " + element.getId() + " (project " + process.getProjectId() + ") " + "takes too long, revision " + tmpRevId + " timed out.", LOGGER);
    }
    // Counted as repaired only when every step above completed without an exception.
    process.repaired().incrementAndGet();
  }

  /**
   * Keeps an incoming reference only if it is remote, comes from another project, that project's
   * latest outgoing set (read at Long.MAX_VALUE) still has a reference matching the target, and
   * the entry built for the incoming reference is not broken. A project whose storage cannot be
   * obtained is skipped with a warning.
   */
  private RefDTO[] getValidRemoteIncomingReferences(final long projectId, final RefDTO targetRef, final long revId, final boolean release) {
    final Set<RefDTO> validRemoteInRefs = new HashSet<RefDTO>();
    for (RefDTO inRef : getReferenceStorage(projectId).getIncomingReferences(revId, release, targetRef)) {
      if (inRef.isRemote()) { // outgoing reference may be source of remote-incoming references
        final long remoteProjectId = inRef.getProjectId(getUserService(projectId));
        if (projectId != remoteProjectId) {
          final RefDTO remoteRef = inRef.getRemoteThis(remoteProjectId);
          try {
            RefDTO[] outRefs = getReferenceStorage(remoteProjectId).getOutgoingReferences(Long.MAX_VALUE, release, remoteRef);
            for (RefDTO outRef : outRefs) {
              if (outRef.matches(targetRef)) {
                final ReferenceEntry inRefEntry = ReferenceUtil.createReferenceEntry(getUserService(remoteProjectId), release, inRef);
                if (!inRefEntry.isBroken()) {
                  validRemoteInRefs.add(inRef);
                }
                break;
              }
            }
          } catch (IllegalArgumentException e) {
            // couldn't get reference-storage of remote project!
            Logging.logWarning("couldn't get reference storage of project " + remoteProjectId + ": " + e, LOGGER);
          }
        }
      }
    }
    return validRemoteInRefs.toArray(new RefDTO[validRemoteInRefs.size()]);
  }

  /**
   * Splits the element's reference entries into current (key) and release (value) by getRelease;
   * release entries are removed from the set getReferences returned through its iterator. Any
   * runtime failure, including parse and content errors, yields two empty arrays, so callers then
   * treat the element as having no outgoing references.
   */
  private Pair<RefDTO[], RefDTO[]> getReferences(final IDProvider element) {
    final long id = element.getId();
    try {
      final Set<ReferenceEntry> relRefs = new HashSet<ReferenceEntry>();
      final Set<ReferenceEntry> references = element.getReferences();
      final Iterator<ReferenceEntry> iterator = references.iterator();
      while (iterator.hasNext()) {
        ReferenceEntry entry = iterator.next();
        if (entry.getRelease()) {
          relRefs.add(entry);
          iterator.remove();
        }
      }
      return Pair.create(ReferenceUtil.toRefDTO(references), ReferenceUtil.toRefDTO(relRefs));
    } catch (NullPointerException e) {
      Logging.logWarning("Error calculating references " + id + " (project " + element.getProject().getId() + ')', e, LOGGER);
    } catch (ParsingError e) {
      Logging.logWarning("Error parsing template of element " + id + " (project " + element.getProject().getId() + "): " + e.getMessage(), LOGGER);
    } catch (ORException e) {
      Logging.logWarning("Content error, element " + id + " (project " + element.getProject().getId() + "): " + e.getMessage(), LOGGER);
    } catch (RuntimeException e) {
      Logging.logWarning("Error calculating references " + id + " (project " + element.getProject().getId() + ')', e, LOGGER);
    }
    return Pair.create(EMPTY_REF_DTO_ARRAY, EMPTY_REF_DTO_ARRAY);
  }

  /**
   * Entity counterpart of the element rebuild: same storage split and temporary revision, but
   * incoming sets of the entity's targets are reset to EMPTY_REFERENCES with no remote-target
   * handling.
   */
  private void rebuildReferences(final RepairProcess process, final Schema schema, final Entity entity, final boolean release) throws IOException {
    final long revId = process.getRevision().getId();
    final UserService userService = process.getUserService();
    process.elements().incrementAndGet();
    _refsCalculated.inc();
    final long projectId = userService.getProject().getId();
    final long tmpRevId = getRepositoryManager().createRevision(process.getHandle(), null, null).getId();

    final RefDTO sourceRef = ContentRefDTO.createSourceRefDTO(schema, entity);
    final RefDTO[] targetRefs = ContentRefDTO.createTargetRefs(schema, entity);
    // current target-refs
    getReferenceStorage(projectId).saveTargetRefs(revId, release, sourceRef, targetRefs);

    for (RefDTO targetRef : targetRefs) {
      process.getStorage().saveReferences(tmpRevId, targetRef.getIncomingKey(release), targetRef.getId(), ReferencesDTO.EMPTY_REFERENCES);
    }
    final RefDTO[] storedOutRefs = getReferenceStorage(projectId).getOutgoingReferences(revId, release, sourceRef);
    final RefDTO[] currentOutRefs = ReferenceUtil.toRefDTO(ReferenceUtil.getReferences(userService, entity));
    final ReferencesDTO deltaOutRefs = ReferenceUtil.deltaOf(storedOutRefs, currentOutRefs);
    if (deltaOutRefs.hasReferences()) {
      getReferenceStorage(projectId).saveReferences(revId, sourceRef.getOutgoingKey(release), sourceRef.getId(), new ReferencesDTO(currentOutRefs));
    }
    addIncomingReferences(projectId, tmpRevId, sourceRef, currentOutRefs, release, process.getStorage());
    addBrokenReferences(projectId, tmpRevId, currentOutRefs, release, process.getStorage());
    addExternalReferences(tmpRevId, currentOutRefs, release, process.getStorage());
    if (getRepositoryManager().getRevision(process.getHandle(), tmpRevId).getState() == de.galbevo.storage.Revision.State.UNCOMMITTED) {
      getRepositoryManager().commitRevision(process.getHandle(), tmpRevId);
    } else {
      Logging.logInfo("rebuilding references of entity " + entity.getKeyValue() + '/' + entity.getEntityType().getName() + " (project " + process.getProjectId() + ") " +
          "takes too long, revision " + tmpRevId + " timed out.", LOGGER);
    }
    process.repaired().incrementAndGet();
  }

  /**
   * Delta between stored outgoing references and a given current set; an empty delta means the
   * stored graph matches.
   */
  ReferencesDTO checkReferences(final long projectId, final long revId, final boolean release, final RefDTO sourceRef, final RefDTO[] currentRefs) {
    final RefDTO[] stored = getReferenceStorage(projectId).getOutgoingReferences(revId, release, sourceRef);
    return ReferenceUtil.deltaOf(stored, currentRefs);
  }

  /**
   * Reports outgoing references whose target project's incoming set lacks the source, checked both
   * directly and through the local reference of ProjectRefDTO, ContentRefDTO and
   * ProjectContentRefDTO entries. The target project's incoming set is read at the caller's revId.
   * References whose project resolves to an id of 0 or less are only logged.
   */
  Collection<RefDTO> checkOutgoing(final UserService userService, final long projectId, final long revId, final boolean release, final RefDTO sourceRef) {
    final Set<RefDTO> result = new HashSet<RefDTO>();
    for (RefDTO outRef : getReferenceStorage(projectId).getOutgoingReferences(revId, release, sourceRef)) {
      final long remoteProjectId = outRef.getProjectId(userService);
      if (remoteProjectId > 0L) {
        final Set<RefDTO> inRefs = getReferenceStorage(remoteProjectId).getIncomingReferences(revId, release, outRef);
        if (!inRefs.contains(sourceRef)) {
          boolean found = false;
          for (RefDTO inRef : inRefs) {
            if (inRef instanceof ProjectRefDTO) {
              if (((ProjectRefDTO)inRef).getIdRef().equals(sourceRef)) {
                found = true;
                break;
              }
            }
            else if (inRef instanceof ContentRefDTO) {
              ContentRefDTO contentRefDTO = (ContentRefDTO)inRef;
              if (contentRefDTO.getLocalRef().equals(sourceRef)) {
                found = true;
                break;
              }
            }
            else if (inRef instanceof ProjectContentRefDTO) {
              ProjectContentRefDTO remoteRefDTO = (ProjectContentRefDTO)inRef;
              if (remoteRefDTO.getLocalRef().equals(sourceRef)) {
                found = true;
                break;
              }
            }
          }

          if (!found) {
            result.add(outRef);
          }
        }
      } else {
        Logging.logWarning("checkOutgoing(): outgoing reference " + outRef + " couldn't be checked, project unknown!", LOGGER);
      }
    }
    return result;
  }

  ReferencesDTO checkTargetRefs(final long projectId, final long revId, final boolean release, final RefDTO sourceRef, final RefDTO[] targetRefs) throws IOException {
    return ReferenceUtil.deltaOf(getTargetRefs(projectId, revId, release, sourceRef), targetRefs);
  }

  /**
   * Reads target references through loadNearestReferences, so a revision without an entry of its
   * own yields the nearest stored entry as the storage defines it.
   */
  private RefDTO[] getTargetRefs(final long projectId, final long revId, final boolean release, final RefDTO sourceRef) throws IOException {
    return getReferenceStorage(projectId).loadNearestReferences(sourceRef.getTargetRefsKey(release), revId, sourceRef.getId()).getRefs();
  }

  /**
   * Returns incoming references to the target that no longer hold, each paired with true if its
   * entry is broken and false if the source no longer points at the target. Remote sources are
   * checked against their project's latest outgoing set with matches; local sources against their
   * outgoing set at revId with contains.
   */
  Set<Pair<RefDTO, Boolean>> checkIncoming(final UserService userService, final long projectId, final long revId, final boolean release, final RefDTO targetRef) {
    final Set<Pair<RefDTO, Boolean>> missing = new HashSet<Pair<RefDTO, Boolean>>();
    for (RefDTO inRef : getReferenceStorage(projectId).getIncomingReferences(revId, release, targetRef)) {
      final long inRefRemotePrjId = inRef.getProjectId(userService);
      if (inRefRemotePrjId > 0L) {
        final ReferenceEntry inRefEntry = ReferenceUtil.createReferenceEntry(getUserService(projectId), release, inRef);
        if (inRefEntry.isBroken()) {
          missing.add(Pair.create(inRef, true));
        } else if (inRefEntry.isRemote()) {
          final long remoteProjectId = inRefEntry.getProjectId();
          final RefDTO remoteRef = inRef.getRemoteThis(remoteProjectId);
          final List<RefDTO> outRefs = Arrays.asList(getReferenceStorage(remoteProjectId).getOutgoingReferences(Long.MAX_VALUE, release, remoteRef));
          boolean found = false;
          for (RefDTO outRef : outRefs) {
            if (outRef.matches(targetRef)) {
              final ReferenceEntry outRefEntry = ReferenceUtil.createReferenceEntry(getUserService(remoteProjectId), release, outRef);
              if (!outRefEntry.isBroken()) {
                found = true;
                break;
              }
            }
          }
          if (!found) {
            missing.add(Pair.create(inRef, false));
          }
        } else {
          final List<RefDTO> outRefs = Arrays.asList(getReferenceStorage(projectId).getOutgoingReferences(revId, release, inRef));
          if (!outRefs.contains(targetRef)) {
            missing.add(Pair.create(inRef, false));
          }
        }
      } else {
        Logging.logWarning("checkIncoming(): incoming reference " + inRef + " couldn't be checked, remote project unknown!", LOGGER);
      }
    }
    return missing;
  }

  /**
   * Union of the single-target check over all given targets; duplicate pairs collapse in the set.
   */
  Set<Pair<RefDTO, Boolean>> checkIncoming(final UserService userService, final long projectId, final long latestRevision, final boolean release, final RefDTO... targetRefs) {
    final Set<Pair<RefDTO, Boolean>> missing = new HashSet<Pair<RefDTO, Boolean>>();
    for (RefDTO targetRef : targetRefs) {
      missing.addAll(checkIncoming(userService, projectId, latestRevision, release, targetRef));
    }
    return missing;
  }

  /**
   * Non-temporal schemas are skipped entirely. Each identifier is looked up in a session bound to
   * the event's revision; missing entities and schema errors are logged per identifier and the
   * remaining identifiers are still processed.
   */
  private void contentChanged(final long projectId, final long revId, final long schemaId, final Iterator<? extends Identifier> identifiers) {
    try {
      final Revision revision = getManager(RepositoryManager.class).getRevision(projectId, revId);
      final ReadOnlyUserService userService = getStoreManager().getReadOnlyUserService(projectId);
      final SchemaImpl schema = (SchemaImpl)userService.getTemplateStore().getStoreElement(schemaId);
      if (!schema.getOrSchema().isTemporal()) {
        return; // Not needed for non temporal schemes
      }
      // The session is always current; updateContentReferences adds the release pass for entities
      // that are also released.
      final TemporalSession session = schema.createSession(false, revision);
      try {
        while (identifiers.hasNext()) {
          final Identifier identifier = identifiers.next();
          try {
            final EntityImpl entity = session.find(KeyValue.createKeyValue(session.getSchema(), identifier));
            if (entity != null) {
              updateContentReferences(projectId, revId, schema, entity);
            } else {
              Logging.logWarning("entity not found (p=" + projectId + ", schema=" + schema.getUid() + "): " + identifier, LOGGER);
            }
          } catch (SchemaException e) {
            Logging.logError("schema exception (p=" + projectId + ", schema " + schema.getUid() + "), entity: " + identifier, e, LOGGER);
          }
        }
      } finally {
        session.close();
      }
    } catch (IOException e) {
      Logging.logError("couldn't create/commit revision!", e, LOGGER);
    }
  }

  /**
   * Outgoing references are derived from the entity through the project's read-only user service;
   * without one nothing is updated. A current entity that is also released updates the release
   * graph too, with identical references.
   */
  private void updateContentReferences(final long projectId, final long revId, final Schema schema, final Entity entity) throws IOException {
    final ContentRefDTO sourceRef = ContentRefDTO.createSourceRefDTO(schema, entity);
    final RefDTO[] newTargetRefs = ContentRefDTO.createTargetRefs(schema, entity);
    ReadOnlyUserService userService = getUserService(projectId);
    if (userService != null) {
      final RefDTO[] newOutRefs = ReferenceUtil.toRefDTO(ReferenceUtil.getReferences(userService, entity));
      final boolean release = entity.getSession().isRelease();
      updateContentReferences(projectId, revId, release, sourceRef, newTargetRefs, newOutRefs);
      if (!release && entity.isReleased()) {
        updateContentReferences(projectId, revId, true, sourceRef, newTargetRefs, newOutRefs);
      }
    }
  }

  /**
   * A deletion is an update to empty target and outgoing sets, so incoming references of former
   * targets are withdrawn and broken and external sets adjusted through the same delta path.
   */
  private void elementDeleted(final long projectId, final Store.Type storeType, final long revId, final long id, final boolean release) {
    try {
      final IdRefDTO sourceRef = new IdRefDTO(storeType, id, IdRefDTO.IdType.STORE_ELEMENT_ID);
      updateContentReferences(projectId, revId, release, sourceRef, EMPTY_REF_DTO_ARRAY, EMPTY_REF_DTO_ARRAY);
      if (!storeType.isReleaseSupported()) {
        // if store type does not allow references to the release-state we have to delete references from the current content to the release content
        updateContentReferences(projectId, revId, true, sourceRef, EMPTY_REF_DTO_ARRAY, EMPTY_REF_DTO_ARRAY);
      }
    } catch (IOException e) {
      Logging.logError("couldn't get editor's references!", e, LOGGER);
    }
  }

  /**
   * Key values are built from the schema of a current session bound to the event revision, while
   * references are removed for the release flag the event carries.
   */
  private void contentDeleted(final long projectId, final long revId, final long schemaId, final Iterator<Identifier> identifiers, final boolean release) {
    try {
      final Revision revision = getManager(RepositoryManager.class).getRevision(projectId, revId);
      final ReadOnlyUserService userService = getStoreManager().getReadOnlyUserService(projectId);
      final SchemaImpl schema = (SchemaImpl)userService.getTemplateStore().getStoreElement(schemaId);
      if (schema != null) {
        final TemporalSession session = schema.createSession(false, revision);
        final de.galbevo.or.impl.schema.SchemaImpl orSchema = session.getSchema();
        try {
          while (identifiers.hasNext()) {
            Identifier identifier = identifiers.next();
            final KeyValue keyValues = KeyValue.createKeyValue(orSchema, identifier);
            removeContentReferences(projectId, revId, release, schema, keyValues);
          }
        } finally {
          session.close();
        }
      } else {
        Logging.logError("couldn't calculate references: schema " + schemaId + " (project " + projectId + ") not found!", LOGGER);
      }
    } catch (IOException e) {
      Logging.logError("couldn't calculate references!", e, LOGGER);
    }
  }

  private void removeContentReferences(final long projectId, final long revId, final boolean release, final SchemaImpl schema, final KeyValue keyValues)
      throws IOException {
    // note: incoming references are not deleted!
    final ContentRefDTO sourceRef = new ContentRefDTO(schema.getUid(), keyValues.getEntityTypeName(), keyValues);
    updateContentReferences(projectId, revId, release, sourceRef, EMPTY_REF_DTO_ARRAY, EMPTY_REF_DTO_ARRAY);
  }

  /**
   * Maps a handle to a project id by absolute value, e.g. -17 and 17 both give 17.
   */
  private long getProjectId(final long handle) {
    return Math.abs(handle);
  }

  /**
   * A removed external reference leaves the set only when no incoming references remain for it;
   * added ones always join. The external set, keyed with id -1, is loaded nearest to revId,
   * patched, and saved only if addAll or removeAll changed it. Example: stored {X}, added {Y}, X
   * removed with no incoming left, gives {Y}.
   */
  private void updateExternalReferences(final long projectId, final long revId, final ReferencesDTO deltaOutRefs, final boolean release) throws IOException {
    if (!deltaOutRefs.hasReferences()) {
      return;
    }
    Collection<RefDTO> added = null;
    Collection<RefDTO> removed = null;
    for (RefDTO removedOutRef : deltaOutRefs.getDeletedRefs()) {
      if (removedOutRef instanceof ExternalRefDTO && !getReferenceStorage(projectId).hasIncomingReferences(revId, release, removedOutRef)) {
        if (removed == null) {
          removed = new LinkedList<RefDTO>();
        }
        removed.add(removedOutRef);
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("updateExtRefs(): external reference removed: " + removedOutRef, LOGGER);
        }
      }
    }
    for (RefDTO newOutRef : deltaOutRefs.getAddedRefs()) {
      if (newOutRef instanceof ExternalRefDTO) {
        if (added == null) {
          added = new LinkedList<RefDTO>();
        }
        added.add(newOutRef);
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("updateExtRefs(): external reference added: " + newOutRef, LOGGER);
        }
      }
    }
    if (added != null || removed != null) {
      final Set<RefDTO> externalRefs = new HashSet<RefDTO>(Arrays.asList(getReferenceStorage(projectId).loadNearestReferences(ReferenceStorage.createExternalRefsKey(release), revId, -1L).getRefs()));
      final boolean someAdded = added != null && externalRefs.addAll(added);
      final boolean someRemoved = removed != null && externalRefs.removeAll(removed);
      if (someAdded || someRemoved) {
        getReferenceStorage(projectId).saveReferences(revId, ReferenceStorage.createExternalRefsKey(release), -1L, new ReferencesDTO(externalRefs));
      }
    }
  }

  /**
   * Rebuild variant: saves only this source's external references into the temporary storage;
   * CopyReferenceListener later unions the added references of files sharing key and id.
   */
  private void addExternalReferences(final long revId, final RefDTO[] outRefs, final boolean release, final ReferenceStorage storage) throws IOException {
    final Set<RefDTO> externalRefs = new HashSet<RefDTO>();
    for (RefDTO newOutRef : outRefs) {
      if (newOutRef instanceof ExternalRefDTO) {
        externalRefs.add(newOutRef);
      }
    }
    if (!externalRefs.isEmpty()) {
      storage.saveReferences(revId, ReferenceStorage.createExternalRefsKey(release), -1L, new ReferencesDTO(externalRefs));
    }
  }

  /**
   * Works out which references enter or leave the broken set from both deltas and saves them as
   * one delta of removals and additions. Removed outgoing references leave only if nothing else
   * points at them; added outgoing ones join if their entry is broken; a removed target joins for
   * each local user, while remote users trigger an update in the remote project; added targets
   * always leave.
   */
  public void updateBrokenReferences(final long projectId, final long revId, final ReferencesDTO deltaTargetRefs, final ReferencesDTO deltaOutRefs, final boolean release) throws IOException {
    if (!deltaOutRefs.hasReferences() && !deltaTargetRefs.hasReferences()) {
      return;
    }
    boolean changed = false;
    final Set<RefDTO> addBrokenRefs = new HashSet<RefDTO>();
    final Set<RefDTO> removeBrokenRefs = new HashSet<RefDTO>();
    for (RefDTO removedOutRef : deltaOutRefs.getDeletedRefs()) {
      if (!getReferenceStorage(projectId).hasIncomingReferences(revId, release, removedOutRef)) {
        removeBrokenRefs.add(removedOutRef);
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("broken outgoing reference removed: " + removedOutRef, LOGGER);
        }
        changed = true;
      }
    }
    // getProjectId turns a possibly negative handle into the project id used for the user-service
    // lookup.
    final ReadOnlyUserService us = getUserService(getProjectId(projectId));
    for (RefDTO newOutRef : deltaOutRefs.getAddedRefs()) {
      if (ReferenceUtil.createReferenceEntry(us, release, newOutRef).isBroken()) {
        addBrokenRefs.add(newOutRef);
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("updateBrokenRefs(): broken outgoing reference added: " + newOutRef, LOGGER);
        }
        changed = true;
      }
    }
    for (RefDTO removedTargetRef : deltaTargetRefs.getDeletedRefs()) {
      final Set<RefDTO> inRefs = getReferenceStorage(projectId).getIncomingReferences(revId, release, removedTargetRef);
      if (!inRefs.isEmpty()) {
        for (RefDTO usage : inRefs) {
          if (usage.isRemote()) {
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("updateBrokenRefs(): broken target reference, check usage: " + usage, LOGGER);
            }
            final long remotePrjId = usage.getProjectId(us);
            final Collection<RefDTO> outRefs = getOutgoingReferences(remotePrjId, Long.MAX_VALUE, usage.getLocalRef(), release);
            // Recursive call on the remote project: the using source's current outgoing references
            // are passed as newly added, so those now pointing at the removed target are evaluated
            // as broken there.
            updateBrokenReferences(remotePrjId, getRevisionId(getUserService(remotePrjId)), ReferencesDTO.EMPTY_COMPLETE_REFERENCES, new ReferencesDTO(Collections.<RefDTO>emptyList(), outRefs), release);
            changed = true;
          } else {
            addBrokenRefs.add(removedTargetRef);
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("updateBrokenRefs(): broken target reference added: " + removedTargetRef, LOGGER);
            }
            changed = true;
          }
        }
      }
    }
    for (RefDTO newTargetRef : deltaTargetRefs.getAddedRefs()) {
      removeBrokenRefs.add(newTargetRef);
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("updateBrokenRefs(): broken target reference removed: " + newTargetRef, LOGGER);
      }
      changed = true;
    }
    // changed alone is not enough, because the remote branch sets it without adding anything to
    // the local sets.
    if (changed && (!removeBrokenRefs.isEmpty() || !addBrokenRefs.isEmpty())) {
      final ReferencesDTO newBrokenRefs = new ReferencesDTO(removeBrokenRefs, addBrokenRefs);
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("updateBrokenRefs(): save (rev=" + revId + "): " + newBrokenRefs, LOGGER);
      }
      getReferenceStorage(projectId).saveBrokenReferences(revId, release, newBrokenRefs);
    }
  }

  /**
   * Rebuild variant that only adds, since the temporary graph starts empty; each broken outgoing
   * reference is saved as an addition.
   */
  private void addBrokenReferences(final long projectId, final long revId, final RefDTO[] outRefs, final boolean release, final ReferenceStorage storage) throws IOException {
    boolean changed = false;
    final Set<RefDTO> addBrokenRefs = new HashSet<RefDTO>();
    final ReadOnlyUserService us = getUserService(projectId);
    for (RefDTO newOutRef : outRefs) {
      if (ReferenceUtil.createReferenceEntry(us, release, newOutRef).isBroken()) {
        addBrokenRefs.add(newOutRef);
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("addBrokenRefs(): broken outgoing reference added: " + newOutRef, LOGGER);
        }
        changed = true;
      }
    }
    if (changed && !addBrokenRefs.isEmpty()) {
      final ReferencesDTO newBrokenRefs = new ReferencesDTO(Collections.<RefDTO>emptyList(), addBrokenRefs);
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("addBrokenRefs(): save (rev=" + revId + "): " + newBrokenRefs, LOGGER);
      }
      storage.saveBrokenReferences(revId, release, newBrokenRefs);
    }
  }

  /**
   * Patches the incoming set of every target in the outgoing delta. Remote targets are written to
   * their own project's storage at that project's latest revision using the source's remote form;
   * local ones at revId. The stored incoming entry is itself a delta: deleting the source adds it
   * to deleted and drops it from added, and adding does the reverse, so the last change wins.
   */
  private void updateIncomingReferences(final long projectId, final long revId, final RefDTO sourceRef, final ReferencesDTO deltaOutRefs, final boolean release) throws IOException {
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("updateInRefs(): update " + (release ? "release" : "current") + " incoming references, " + sourceRef + " (rev=" + revId + ") is deleted from: " + Arrays.toString(deltaOutRefs.getDeletedRefs()) + ", " + "and added in: " + Arrays.toString(deltaOutRefs.getAddedRefs()), LOGGER);
    }
    final UserService userService = getUserService(projectId);
    final RefDTO remoteSourceRef = sourceRef.getRemoteThis(projectId);
    for (RefDTO delRef : deltaOutRefs.getDeletedRefs()) {
      final long delRefProjId = delRef.getProjectId(userService);
      final long projectRevId = delRef.isRemote() ? getRepositoryManager().getLatestRevision(delRefProjId).getId() : revId;
      ReferencesDTO refs = null;
      RefDTO delInRef = delRef.isRemote() ? remoteSourceRef : sourceRef;
      if (delInRef != null) {
        refs = getReferenceStorage(delRefProjId).loadReferences(delRef.getIncomingKey(release), projectRevId, delRef.getId());
        // With no stored entry, a delta that only deletes the source is saved.
        if (refs.isEmpty()) {
          refs = new ReferencesDTO(new RefDTO[]{delInRef}, EMPTY_REF_DTO_ARRAY);
        } else {
          // Example: stored incoming of T has added {S} and deleted {}; deleting S saves added {}
          // and deleted {S}. If S is already in deleted, nothing is saved.
          final Set<RefDTO> delRefs = new HashSet<RefDTO>(Arrays.asList(refs.getDeletedRefs()));
          if (delRefs.add(delInRef)) {
            final Set<RefDTO> addedRefs = new HashSet<RefDTO>(Arrays.asList(refs.getAddedRefs()));
            addedRefs.remove(delInRef); // removed-reference masks added-reference (result same as set false)
            refs = new ReferencesDTO(delRefs, addedRefs);
          } else {
            refs = null; // state unchanged
          }
        }
      } else {
        Logging.logWarning("updateInRefs(): remote incoming references of this type (" + sourceRef + ") aren't supported!", LOGGER);
      }
      if (refs != null) {
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("updateInRefs(): save " + (release ? "release" : "current") + " incoming references of " + delRef + " (rev=" + projectRevId + ") to: " + refs, LOGGER);
        }
        getReferenceStorage(delRefProjId).saveReferences(projectRevId, delRef.getIncomingKey(release), delRef.getId(), refs);
      }
    }
    for (RefDTO newRef : deltaOutRefs.getAddedRefs()) {
      final long newRefProjId = newRef.getProjectId(userService);
      if (newRefProjId > 0L) {
        final long projectRevId = newRef.isRemote() ? getRepositoryManager().getLatestRevision(newRefProjId).getId() : revId;
        final ReferenceStorage newRefStorage = getReferenceStorage(newRefProjId);
        ReferencesDTO refs = null;
        final RefDTO newInRef = newRef.isRemote() ? remoteSourceRef : sourceRef;
        if (newInRef != null) {
          refs = newRefStorage.loadReferences(newRef.getIncomingKey(release), projectRevId, newRef.getId());
          if (refs.isEmpty()) {
            refs = new ReferencesDTO(ReferenceUtil.EMPTY_REFDTO_ARRAY, new RefDTO[]{newInRef});
          } else {
            final Set<RefDTO> addRefs = new HashSet<RefDTO>(Arrays.asList(refs.getAddedRefs()));
            if (addRefs.add(newInRef)) {
              final Set<RefDTO> delRefs = new HashSet<RefDTO>(Arrays.asList(refs.getDeletedRefs()));
              delRefs.remove(newInRef); // removed-reference masks added-reference (result same as set false)
              refs = new ReferencesDTO(delRefs, addRefs);
            } else {
              refs = null; // state unchanged
            }
          }
        } else {
          Logging.logWarning("updateInRefs(): remote incoming references of this type (" + sourceRef + ") aren't supported!", LOGGER);
        }
        if (refs != null) {
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("updateInRefs(): save " + (release ? "release" : "current") + " incoming references of " + newRef + " (rev=" + projectRevId + ") to: " + refs, LOGGER);
          }
          newRefStorage.saveReferences(projectRevId, newRef.getIncomingKey(release), newRef.getId(), refs);
        }
      } else {
        Logging.logWarning("updateInRefs(): reference " + sourceRef + " -> " + newRef + " can't be added as incoming reference, project is unknown!", LOGGER);
      }
    }
  }

  /**
   * Rebuild variant of the add half of updateIncomingReferences.
   */
  private void addIncomingReferences(final long projectId, final long revId, final RefDTO sourceRef, final RefDTO[] addedRefs, final boolean release, final ReferenceStorage storage) throws IOException {
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("addInRefs(): update " + (release ? "release" : "current") + " incoming references, " + sourceRef + " (rev=" + revId + "): " + Arrays.toString(addedRefs), LOGGER);
    }
    final UserService userService = getUserService(projectId);
    final RefDTO remoteSourceRef = sourceRef.getRemoteThis(projectId);
    for (RefDTO addedRef : addedRefs) {
      final long newRefProjId = addedRef.getProjectId(userService);
      if (newRefProjId > 0L) {
        // Storage is chosen by comparing project ids, not by isRemote: targets in this project go
        // to the temporary storage at the temporary revision, targets in other projects straight
        // to their storage at their latest revision.
        final boolean useRemoteStorage = newRefProjId != projectId;
        final long projectRevId = useRemoteStorage ? getRepositoryManager().getLatestRevision(newRefProjId).getId() : revId;
        final ReferenceStorage newRefStorage = useRemoteStorage ? getReferenceStorage(newRefProjId) : storage;
        ReferencesDTO refs = null;
        final RefDTO newInRef = addedRef.isRemote() ? remoteSourceRef : sourceRef;
        if (newInRef != null) {
          refs = newRefStorage.loadReferences(addedRef.getIncomingKey(release), projectRevId, addedRef.getId());
          if (refs.isEmpty()) {
            refs = new ReferencesDTO(ReferenceUtil.EMPTY_REFDTO_ARRAY, new RefDTO[]{newInRef});
          } else {
            final Set<RefDTO> addRefs = new HashSet<RefDTO>(Arrays.asList(refs.getAddedRefs()));
            if (addRefs.add(newInRef)) {
              final Set<RefDTO> delRefs = new HashSet<RefDTO>(Arrays.asList(refs.getDeletedRefs()));
              delRefs.remove(newInRef); // removed-reference masks added-reference (result same as set false)
              refs = new ReferencesDTO(delRefs, addRefs);
            } else {
              refs = null; // state unchanged
            }
          }
        } else {
          Logging.logWarning("addInRefs(): remote incoming references of this type (" + sourceRef + ") aren't supported!", LOGGER);
        }
        if (refs != null) {
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("addInRefs(): save " + (release ? "release" : "current") + " incoming references of " + addedRef + " (rev=" + projectRevId + ") to: " + refs, LOGGER);
          }
          newRefStorage.saveReferences(projectRevId, addedRef.getIncomingKey(release), addedRef.getId(), refs);
        }
      } else {
        Logging.logWarning("addInRefs(): reference " + sourceRef + " -> " + addedRef + " can't be added as incoming reference, project is unknown!", LOGGER);
      }
    }
  }

  //
  // internal API

  ReferenceStorage getReferenceStorage(final long prjId) {
    // Creates storages lazily: putIfAbsent picks one winner, a losing thread closes the storage it
    // built and uses the winner's, and only the winner runs rebuildOnDemand, so one load requests
    // at most one rebuild.
    ReferenceStorage storage = _projectsLoaded.get(prjId);
    if (storage == null) {
      final ReferenceStorage newStorage = createReferenceStorage(prjId);
      final ReferenceStorage existingStorage = _projectsLoaded.putIfAbsent(prjId, newStorage);
      if (existingStorage == null) {
        if (!_junitMode) {
          rebuildOnDemand(prjId);
        }
        return newStorage;
      } else { // some one was faster putting the storage into the map
        newStorage.close();
        return existingStorage;
      }
    } else {
      return storage;
    }
  }

  private ReferenceStorage createReferenceStorage(final long prjId) {
    return new ReferenceStorage(prjId, getHost());
  }

  /**
   * Starts a rebuild if the stored version is below VERSION_CURRENT (e.g. 2 < 3) or no calculation
   * is recorded; NOT_CALCULATED is persisted first, so a restart before the rebuild completes
   * still triggers it again.
   */
  private void rebuildOnDemand(final long projectId) {
    if (getRefVersion(projectId) < VERSION_CURRENT || getState(projectId) == State.NOT_CALCULATED) {
      Logging.logWarning("old/missing reference graph detected for project " + projectId + " => start recalculation...", LOGGER);
      setState(projectId, State.NOT_CALCULATED);
      startRepairReferenceTask(projectId);
    }
  }

  /**
   * Queues a full rebuild without waiting; the looked-up user service is only asserted to be
   * non-null.
   */
  private void startRepairReferenceTask(final long projectId) {
    final ReadOnlyUserService userService = getUserService(projectId);
    assert userService != null;
    rebuildReferences(projectId, null);
  }

  /**
   * Requires both a loaded storage and an active project record, so events for projects whose
   * storage was never loaded are ignored.
   */
  private boolean isActive(final long projectId) {
    ProjectDTO project = getManager(ProjectManager.class).getProject(projectId);
    return _projectsLoaded.containsKey(projectId) && project != null && project.isActive();
  }

  /**
   * Resolves the element by store type, release flag and id through the read-only user service,
   * returning null when no user service can be obtained.
   */
  private IDProvider getStoreElement(final long projectId, final long revId, final IdRefDTO sourceRef, final boolean release) {
    final ReadOnlyUserService userService = getUserService(projectId);
    if (userService == null) {
      return null;
    }
    final IDProvider element = userService.getStore(sourceRef.getStoreType(), release).getStoreElement(sourceRef.getId());
    return element;
  }

  private ServerRepositoryManager getRepositoryManager() {
    return (ServerRepositoryManager)getManager(RepositoryManager.class);
  }

  private ServerStoreManager getStoreManager() {
    return (ServerStoreManager)getManager(StoreManager.class);
  }

  private EventManager getEventManager() {
    return getManager(EventManager.class);
  }

  private ExecutionManager getExecutionManager() {
    return getManager(ExecutionManager.class);
  }

  // reference-graph persistence

  public int getRefVersion(final long projectId) {
    // A missing property counts as VERSION_UNKNOWN (0), which is below every real version and so
    // makes rebuildOnDemand start a rebuild.
    final Integer version = (Integer)getManager(ProjectManager.class).getProperty(projectId, REF_VERSION);
    return version != null ? version : VERSION_UNKNOWN;
  }

  public void updateRefVersion(final long projectId) {
    getManager(ProjectManager.class).setProperty(projectId, -1L, REF_VERSION, VERSION_CURRENT); // always use current version for this project
  }

  public State getState(final long projectId) {
    State state = (State)getManager(ProjectManager.class).getProperty(projectId, REF_CALCULATION_STATE);
    if (state == State.INITIAL_CALCULATING) { // reset a persisted calculating state
      state = State.NOT_CALCULATED;
      getManager(ProjectManager.class).setProperty(projectId, -1L, REF_CALCULATION_STATE, state);
    }
    if (state == null) { // no state stored yet: derive it from the project
      final ProjectDTO dto = getManager(ProjectManager.class).getProject(projectId);
      state = dto != null && dto.getReferencesCalculated() ? State.CALCULATED : State.NOT_CALCULATED;
      getManager(ProjectManager.class).setProperty(projectId, -1L, REF_CALCULATION_STATE, state);
    }
    // While a repair process is registered, the persisted value is reported as INITIAL_CALCULATING
    // if it is NOT_CALCULATED and as UPDATE_CALCULATING otherwise; this view is never persisted.
    if (_repairProcesses.containsKey(projectId)) {
      return state == State.NOT_CALCULATED ? State.INITIAL_CALCULATING : State.UPDATE_CALCULATING;
    }
    return state;
  }

  @Override
  public void setState(final long projectId, final State state) {
    // Calculating states exist only in getState's view; with assertions enabled, persisting one
    // fails here.
    assert !state.isCalculating() : "temporary calculation state can't be persisted!";
    getManager(ProjectManager.class).setProperty(projectId, -1L, REF_CALCULATION_STATE, state);
  }

  private void registerMBean() {
    try {
      // The Manager is wrapped in a DocumentedMBean against ManagerMBean; a registration failure
      // is logged and start-up continues.
      ManagementFactory.getPlatformMBeanServer().registerMBean(new DocumentedMBean(new Manager(), ManagerMBean.class), new ObjectName(JMX_NAME));
    } catch (Exception e) {
      Logging.logError("couldn't register mbean!", e, LOGGER);
    }
  }

  private void unregisterMBean() {
    try {
      final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      final ObjectName name = new ObjectName(JMX_NAME);
      mbs.unregisterMBean(name);
    } catch (Exception e) {
      Logging.logError("couldn't unregister mbean!", e, LOGGER);
    }
  }

  /**
   * Returns null after logging when the store manager throws IllegalStateException; callers either
   * check for null or pass it on.
   */
  private ReadOnlyUserService getUserService(final long projectId) {
    try {
      return getStoreManager().getReadOnlyUserService(projectId);
    } catch (IllegalStateException e) {
      // readonly userservice could not revive project
      Logging.logError("couldn't get user-service: " + e, LOGGER);
      return null;
    }
  }
  
  //
  // inner classes
  //

  private class ProjectListener implements EventListener<ProjectEvent> {

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public void onEvent(final ProjectEvent event) {
      final long projectId = event.getProjectId();
      // Created projects get the current version, so no rebuild is triggered for them; loading or
      // activating creates the storage and may start a rebuild; unloading, deactivation and
      // deletion drop and close it, after which isActive returns false.
      switch (event.getOperation()) {
      case PROJECT_CREATED:
        updateRefVersion(projectId);
        break;
      case PROJECT_ACTIVATED:
      case PROJECT_LOADED:
        getReferenceStorage(projectId);
        break;
      case PROJECT_UNLOADED:
      case PROJECT_DEACTIVATED:
      case PROJECT_DELETED:
        final ReferenceStorage existingStorage = _projectsLoaded.remove(projectId);
        if (existingStorage != null) { // project not loaded yet?
          existingStorage.close();
        }
        break;
      }
    }
  }

  private class StoreUpdater implements EventListener<StoreEvent> {
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public void onEvent(final StoreEvent event) {
      // Insert, change and release events recompute the element's references, with a RELEASED
      // event processed as a release update even when its own release flag is false; a delete
      // empties them. Events of inactive or unloaded projects are ignored.
      switch (event.getOperation()) {
      case ELEMENT_INSERTED:
      case ELEMENT_CHANGED:
      case ELEMENT_RELEASED:
        if (isActive(event.getProjectId())) { // only recalculate references of active projects
          ReferenceManagerImpl.this.elementChanged(event.getProjectId(), event.getStoreType(), event.getRevisionId(), event.getId(), event.isRelease() || event.getOperation() == StoreEvent.Operation.ELEMENT_RELEASED); // recalculate that might be currently released as well
        }
        break;
      case ELEMENT_DELETED:
        if (isActive(event.getProjectId())) { // only recalculate references of active projects
          ReferenceManagerImpl.this.elementDeleted(event.getProjectId(), event.getStoreType(), event.getRevisionId(), event.getId(), event.isRelease());
        }
        break;
      }
    }
  }

  private class ContentUpdater implements EventListener<ContentEvent> {
    @Override
    public void onEvent(final ContentEvent event) {
      // Created and changed identifiers are handled in one pass by chaining their iterators;
      // deletions are handled separately with the event's release flag, whereas contentChanged
      // always reads through a current session.
      final Iterator<Identifier> created = event.getCreated().iterator();
      Iterator<Identifier> changed = event.getChanged().iterator();
      Iterator<Identifier> deleted = event.getDeleted().iterator();
      if (created.hasNext() || changed.hasNext()) {
        ReferenceManagerImpl.this.contentChanged(event.getProjectId(), event.getRevisionId(), event.getSchemaId(), new CompositeIterator<Identifier>(created, changed));
      }
      if (deleted.hasNext()) {
        ReferenceManagerImpl.this.contentDeleted(event.getProjectId(), event.getRevisionId(), event.getSchemaId(), deleted, event.isRelease());
      }
    }
  }

  /**
   * JMX view whose totals are summed over _repairProcesses at call time, so queued and running
   * projects are both included.
   */
  public class Manager implements ManagerMBean {
    @Override
    public int getCalculationRate() {
      return _refsCalculated.get();
    }

    @Override
    public int getActiveRecalculations() {
      return _repairProcesses.size();
    }

    @Override
    public long getActiveRepaired() {
      long result = 0L;
      for (RepairProcess statistic : _repairProcesses.values()) {
        result += statistic.repaired().get();
      }
      return result;
    }

    @Override
    public long getActiveCalculated() {
      long result = 0L;
      for (RepairProcess statistic : _repairProcesses.values()) {
        result += statistic.elements().get();
      }
      return result;
    }

    @Override
    public long getActiveQueued() {
      long total = 0L;
      for (RepairProcess statistic : _repairProcesses.values()) {
        total += statistic.queueSize();
      }
      return total;
    }

    @Override
    public String getActiveDuration() {
      long total = 0L;
      for (RepairProcess statistic : _repairProcesses.values()) {
        total += statistic.duration();
      }
      // Sum of each process's elapsed time; processes not yet started contribute 0.
      return StringUtil.getHumanReadableDuration(total);
    }

    @Override
    public void startRecalculation(final long projectId) {
      // Unknown ids are rejected; otherwise a rebuild is queued, or the request attaches to the
      // one already registered for the project.
      if (getManager(ProjectManager.class).getProject(projectId) == null) {
        throw new IllegalArgumentException("invalid project id " + projectId);
      }
      startRepairReferenceTask(projectId);
    }

    @Override
    public void updateProjectReferences() {
      // Runs rebuildOnDemand for every project the project manager lists, whether its storage is
      // loaded or not.
      for (ProjectDTO prj : getManager(ProjectManager.class).getProjects()) {
        rebuildOnDemand(prj.getID());
      }
    }
  }

  public interface ManagerMBean {
    @ApiDoc(comment = "Number of objects for which references where calculated in the last minute.", since = "4.0")
    int getCalculationRate();

    @ApiDoc(comment = "Number of currently running recalculations.", since = "4.2")
    int getActiveRecalculations();

    @ApiDoc(comment = "Total number of repaired objects in all currently running recalculations.", since = "4.2")
    long getActiveRepaired();

    @ApiDoc(comment = "Total number of calculated objects in all currently running recalculations.", since = "4.2")
    long getActiveCalculated();

    @ApiDoc(comment = "Total number of queued objects in all currently running recalculations.", since = "4.2")
    long getActiveQueued();

    @ApiDoc(comment = "Total duration of all currently running recalculations.", since = "4.2")
    String getActiveDuration();

    @ApiDoc(comment = "Starts reference recalculation with latest closed revision for the specified project id.", since = "4.2.305")
    void startRecalculation(final long projectId);

    @ApiDoc(comment = "Starts reference recalculation for all projects with old reference graph versions.", since = "4.2.433")
    void updateProjectReferences();
  }
}

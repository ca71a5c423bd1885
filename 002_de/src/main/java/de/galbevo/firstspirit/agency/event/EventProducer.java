/*
 * Collects store, content and revision events for one project, groups the ones the filter accepts
 * by revision, and passes each revision's group to the consumer as a single RevisionEvent once
 * that revision is no longer uncommitted. register builds the producer and attaches three
 * type-filtered listeners. Each listener path ends in the shared handlers, which fire a revision's
 * group when it is closed and then run checkTimeouts. Pending groups live in a concurrent map
 * keyed by RevisionId. A group older than EVENT_TIMEOUT is fired even if its revision never
 * closes. Revisions and user services are cached per revision id, and close clears the caches and
 * unregisters the listeners.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.event.EventInfo;
import de.galbevo.firstspirit.event.IDProviderChange;
import de.galbevo.firstspirit.event.RevisionEvent;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.event.ContentEvent;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.or.schema.Identifier;
import de.galbevo.storage.Revision;
import de.galbevo.storage.RevisionImpl;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

class EventProducer implements Closeable
{
  /**
   * Passed to every Logging call as the logger key.
   */
  private static final Class<?> LOGGER = EventProducer.class;
  
  /**
   * A pending group whose first event is older than this is fired by checkTimeouts even though its
   * revision is still uncommitted.
   */
  static final Duration EVENT_TIMEOUT = Duration.ofMinutes(5L);
  /**
   * Minimum gap between two timeout scans; calls to checkTimeouts in between return without
   * scanning.
   */
  private static final Duration TIMEOUT_CHECK_CYCLE = Duration.ofSeconds(60);

  private final RepositoryManager _repositoryManager;
  private final EventManager _eventManager;
  private final long _projectId;
  private final Predicate<EventInfo> _eventFilter;
  private final Consumer<RevisionEvent> _eventConsumer;

  private final GidProvider _gidProvider;
  private final CachingFactory<Long, RevisionImpl> _revisions;
  private final CachingFactory<Long, UserService> _userServices;
  /**
   * Pending event infos per revision, merged by addOpenEvent and taken out as a whole by
   * fireEvents.
   */
  private final Map<RevisionId, List<EventInfo>> _openEvents;
  /**
   * Earliest instant for the next timeout scan; it is atomic so that only one of several racing
   * callers performs each scan.
   */
  private final AtomicReference<Instant> _nextTimoutCheck;

  /**
   * Unregisters the three listeners; set by registerEventListeners and set back to null by close.
   */
  private Closeable _listenerCloseable;

  private EventProducer(final ServerConnection connection, final long projectId, final Predicate<EventInfo> eventFilter, final Consumer<RevisionEvent> eventConsumer)
  {
    _repositoryManager = connection.getManager(RepositoryManager.class);
    _eventManager = connection.getManager(EventManager.class);
    _projectId = projectId;
    _gidProvider = new GidProvider(connection, _projectId);
    _eventFilter = eventFilter;
    _eventConsumer = eventConsumer;

    _revisions = CachingFactory.create(revisionId -> {
      try
      {
        // The platform revision is unwrapped to its storage revision, which is the type the cache
        // holds.
        final de.galbevo.firstspirit.storage.RevisionImpl revision = _repositoryManager.getRevision(_projectId, revisionId);
        return revision.getStorageRevision();
      }
      catch (IllegalArgumentException e)
      {
        // An unknown revision id becomes a placeholder in COMMITTED state that carries the error
        // message, so isClosed treats it as closed and its events fire at once.
        return new RevisionImpl(revisionId, -1L, "Dummy" + revisionId, e.getMessage(), Revision.State.COMMITTED);
      }
      catch (IOException e)
      {
        // The checked IOException is wrapped because the loader lambda cannot throw it.
        throw new IllegalStateException("Error loading revision " + revisionId + " - " + e, e);
      }
    }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.SOFT, 128);

    _userServices = CachingFactory.create(revisionId -> {
      // The project is looked up each time a user service is created, not once per producer.
      final Project project = connection.getProjectById(_projectId);
      if (project == null)
      {
        throw new IllegalStateException("Project not found: " + _projectId);
      }

      return project.getUserService(new de.galbevo.firstspirit.storage.RevisionImpl(_projectId, _revisions.get(revisionId), _repositoryManager));
    }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.WEAK);

    _openEvents = new ConcurrentHashMap<>();
    // The first timeout scan cannot run until one full check cycle after construction.
    _nextTimoutCheck = new AtomicReference<>(Instant.now().plus(TIMEOUT_CHECK_CYCLE));
  }

  @SuppressWarnings("JavaDoc")
  public static EventProducer register(final ServerConnection connection, final long projectId, final Predicate<EventInfo> eventFilter, final Consumer<RevisionEvent> eventConsumer)
  {
    // Listeners are attached only after the constructor returns, so no callback can reach a partly
    // built producer.
    final EventProducer producer = new EventProducer(connection, projectId, eventFilter, eventConsumer);
    producer.registerEventListeners();
    return producer;
  }

  @SuppressWarnings("RedundantThrows")
  @Override
  public void close()
  {
    if (Logging.isDebugEnabled(LOGGER))
    {
      Logging.logDebug("Closing EventProducer @" + Integer.toHexString(hashCode()), LOGGER);
    }
    _revisions.clear();
    _userServices.clear();
    _openEvents.clear();

    // The null check makes a second close a no-op for the listeners.
    if (_listenerCloseable != null)
    {
      IoUtil.safeClose(_listenerCloseable);
      _listenerCloseable = null;
    }
  }

  private void registerEventListeners()
  {
    // Typing each method reference selects the matching onEvent overload; the same three instances
    // are captured so unregistering removes exactly them.
    final EventListener<StoreEvent> storeEvents = this::onEvent;
    final EventListener<ContentEvent> contentEvents = this::onEvent;
    final EventListener<de.galbevo.firstspirit.server.event.RevisionEvent> revisionEvents = this::onEvent;

    _eventManager.addEventListener(new TypeEventFilter<>(Event.EventType.STORE), storeEvents);
    _eventManager.addEventListener(new TypeEventFilter<>(Event.EventType.CONTENT), contentEvents);
    _eventManager.addEventListener(new TypeEventFilter<>(Event.EventType.REVISION), revisionEvents);

    _listenerCloseable = () -> EventUtil.safeUnregister(_eventManager, storeEvents, contentEvents, revisionEvents);
  }

  private void onEvent(final StoreEvent event)
  {
    // Events of other projects and store-loaded notifications are dropped before any event info is
    // built.
    if (_projectId != event.getProjectId() ||
        event.getOperation() == StoreEvent.Operation.STORE_LOADED)
    {
      return;
    }

    onEvent(new EventInfoImpl(event, _gidProvider));
  }

  private void onEvent(final ContentEvent event)
  {
    // Only commits count. One commit yields up to four infos, one each for created, changed,
    // deleted and released entities.
    if (_projectId != event.getProjectId() ||
        event.getOperation() != ContentEvent.Operation.COMMIT)
    {
      return;
    }
    
    onEvent(event, EventInfo.EventType.ENTITY_CREATED, event.getCreated());
    onEvent(event, EventInfo.EventType.ENTITY_CHANGED, event.getChanged());
    onEvent(event, EventInfo.EventType.ENTITY_DELETED, event.getDeleted());
    onEvent(event, EventInfo.EventType.ENTITY_RELEASED, event.getReleased());
  }

  private void onEvent(final ContentEvent event, final EventInfo.EventType eventType, final Iterable<Identifier> entites)
  {
    // An empty category produces no info.
    if (!entites.iterator().hasNext())
    {
      return;
    }

    onEvent(new EventInfoImpl(event, eventType, _gidProvider, entites));
  }

  private void onEvent(final EventInfoImpl info)
  {
    // Infos the filter rejects are dropped, but the timeout check still runs for them.
    if (_eventFilter.test(info))
    {
      // The key is stamped with the current time. The map keeps its existing key on later events,
      // so a group's age counts from its first event.
      final RevisionId revisionId = new RevisionId(info.getRevisionId());
      // Goes through the revision cache and can load from the repository.
      final Revision revision = getRevision(info.getRevisionId());

      addOpenEvent(revisionId, info);

      if (EventUtil.isClosed(revision))
      {
        fireEvents(revisionId);
      }
    }

    checkTimeouts();
  }

  private void onEvent(final de.galbevo.firstspirit.server.event.RevisionEvent event)
  {
    if (_projectId != event.getProjectId())
    {
      return;
    }

    final Revision revision = event.getRevision();
    final RevisionId revisionId = new RevisionId(revision.getId());

    // Caches the revision carried by the event, so later lookups see this state and not an older
    // cached one.
    _revisions.put(revision.getId(), (RevisionImpl)revision);

    if (EventUtil.isClosed(revision))
    {
      fireEvents(revisionId);
    }

    checkTimeouts();
  }

  void addOpenEvent(final RevisionId revisionId, final EventInfoImpl info)
  {
    // compute runs atomically for this key. Earlier infos that match per EventUtil.isSame are
    // replaced by the new info, which for entity events first absorbs their entities. For example,
    // two ENTITY_CHANGED infos for one node end up as one info holding both entity sets.
    _openEvents.compute(revisionId, (pr, existing) -> {
      final List<EventInfo> events = existing != null ? existing : new ArrayList<>();

      if (info.getEventType().isEntity())
      {
        events.stream()
                .filter(ei -> EventUtil.isSame(info, ei))
                .forEach(info::addEntities);
      }

      events.removeIf(ei -> EventUtil.isSame(info, ei));
      events.add(info);
      return events;
    });
  }

  private Revision getRevision(final long revisionId)
  {
    return _revisions.get(revisionId);
  }

  private UserService getUserService(final long revisionId)
  {
    return _userServices.get(revisionId);
  }

  private void fireEvents(final RevisionId revisionId)
  {
    // remove is atomic, so if a timeout scan and a revision event race for the same revision, only
    // one of them gets the group and fires it.
    final List<EventInfo> elementEvents = _openEvents.remove(revisionId);

    if (elementEvents != null)
    {
      // The event gets lookup functions rather than values, so revisions and user services are
      // loaded only when the consumer asks for them.
      final RevisionEventImpl event = new RevisionEventImpl(revisionId.getRevisionId(), this::getRevision, this::getUserService);

      elementEvents.forEach(info -> addChanges(event, info));

      _eventConsumer.accept(event);
    }
  }

  private void addChanges(final RevisionEventImpl event, final EventInfo info)
  {
    // An element event becomes one change. An entity event becomes one change per dataset.
    if (info.getEventType().isElement())
    {
      event.add(new IDProviderChangeImpl(info, event));
    }
    else
    {
      event.add(getEntityChanges(event, info));
    }
  }

  private Collection<IDProviderChange> getEntityChanges(final RevisionEventImpl event, final EventInfo info)
  {
    final LazyDatasetList datasets = new LazyDatasetList(event, info);
    final List<IDProviderChange> changes = new ArrayList<>(datasets.size());

    for (int i = 0; i < datasets.size(); ++i)
    {
      // Each change keeps its index and accessors into the lazy list instead of a resolved
      // dataset.
      changes.add(new DatasetChangeImpl(info, i, event, datasets::getId, datasets::get));
    }

    return changes;
  }

  @SuppressWarnings("WeakerAccess")
  void forceTimeoutCheck()
  {
    // Moves the check time into the past so that the next checkTimeouts call scans.
    _nextTimoutCheck.set(Instant.now().minusSeconds(1));
  }

  @SuppressWarnings("WeakerAccess")
  void checkTimeouts()
  {
    final Instant now = Instant.now();
    final Instant checkTime = _nextTimoutCheck.get();

    // compareAndSet lets only the caller that read this checkTime schedule the next cycle and
    // scan; the others skip.
    if (now.isAfter(checkTime) && _nextTimoutCheck.compareAndSet(checkTime, now.plus(TIMEOUT_CHECK_CYCLE)))
    {
      final Instant timeout = now.minus(EVENT_TIMEOUT);

      // Iterating the concurrent map's key view while fireEvents removes entries does not throw.
      _openEvents.keySet().stream()
              .filter(revisionId -> revisionId.getTimestamp().isBefore(timeout))
              .forEach(this::fireEvents);
    }
  }

  /**
   * Equality and hash use only the revision number; the timestamp is only read by the timeout
   * scan.
   */
  static class RevisionId
  {
    private final long _revisionId;
    private final Instant _timestamp;

    RevisionId(final long revisionId)
    {
      this(revisionId, Instant.now());
    }

    RevisionId(final long revisionId, final Instant timestamp)
    {
      _revisionId = revisionId;
      _timestamp = timestamp;
    }

    @SuppressWarnings("WeakerAccess")
    public long getRevisionId()
    {
      return _revisionId;
    }

    public Instant getTimestamp()
    {
      return _timestamp;
    }

    @Override
    public int hashCode()
    {
      return Long.hashCode(_revisionId);
    }

    @Override
    public boolean equals(final Object obj)
    {
      if (obj == this)
      {
        return true;
      }

      if (obj instanceof RevisionId)
      {
        return _revisionId == ((RevisionId) obj).getRevisionId();
      }

      return false;
    }

    @Override
    public String toString()
    {
      return "{revisionId=" + _revisionId +
              '}';
    }
  }
}

/*
 * Runs one event bus agent per server connection: getAgent creates it on first use and registers
 * it as a client service on that connection. Posts go to the connection's EventBusManager. For
 * each bus with local listeners, the agent registers an EventReceivers group with that manager.
 * The group queues incoming events and hands them, on a shared executor, to weakly held consumers.
 * Groups whose listeners have all been garbage collected are dropped during register and
 * unregister, and close shuts down the executor and clears every group.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.common.Collectable;
import de.galbevo.common.WeakConsumerWrapper;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.EventBusAgent;
import de.galbevo.firstspirit.client.nio.QueueWorker;
import de.galbevo.firstspirit.client.nio.QueueWorkerMBeanImpl;
import de.galbevo.firstspirit.event.BusEventReceiver;
import de.galbevo.firstspirit.event.BusIdentifier;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventBusManager;
import de.galbevo.firstspirit.manager.PushMessageManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;

import java.io.Closeable;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/**
 * The default implementation of the {@link EventBusAgent} interface.
 *
 */
public class EventBusService implements EventBusAgent, Closeable {

  /**
   * Class used as the log category and as the source of the executor thread name.
   */
  private static final Class<?> LOGGER = EventBusAgent.class;
  private static final String NAME = LOGGER.getSimpleName();
  private static final String THREAD_NAME = NAME + ".Executor";
  private final ServerConnection _connection;
  private final Map<BusIdentifier<? extends Serializable>, EventReceivers> _eventReceivers;
  private final ExecutorService _executor;

  private EventBusService(final ServerConnection connection) {
    _connection = connection;
    _eventReceivers = new ConcurrentHashMap<>();
    _executor = EventUtil.createThreadPoolExecutor(THREAD_NAME);
    EventUtil.addCloseable(connection, this);
  }

  /**
   * Synchronized so that two concurrent first calls cannot both create and register an agent for
   * the same connection; later calls return the instance already registered.
   */
  public static synchronized EventBusAgent getAgent(final Connection connection) {
    if (!(connection instanceof ServerConnection)) {
      throw new IllegalArgumentException("Illegal connection instance, ServerConnection expected: " + connection);
    }
    final ServerConnection serverConnection = (ServerConnection) connection;
    EventBusAgent agent = serverConnection.getClientService(EventBusAgent.class);
    if (agent == null) {
      agent = new EventBusService(serverConnection);
      serverConnection.registerClientService(EventBusAgent.class, agent);
    }
    return agent;
  }

  @Override
  public void close() {
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("Closing EventBusAgent @" + Integer.toHexString(hashCode()), LOGGER);
    }
    _connection.unregisterClientService(this);
    // The executor is shut down before the groups are closed, so their workers accept no new tasks
    // while their queues are cleared.
    EventUtil.shutdown(_executor);
    _eventReceivers.values().forEach(EventReceivers::close);
    _eventReceivers.clear();
  }

  @Override
  public <T extends Serializable> void post(final BusIdentifier<T> bus, final T data) {
    Objects.requireNonNull(bus, "Event bus is null!");
    Objects.requireNonNull(data, "Event data is null!");
    // Delivery to local listeners goes through the manager, which calls back into the
    // EventReceivers registered in createReceivers.
    getEventBusManager().post(bus, data);
    // The listener count comes from size(), which also counts weak references that were collected
    // but not yet swept.
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("Event posted - " + bus + ' ' + data + ", " + _eventReceivers.size() + " buses, " + size() +
        " registered listeners, @" + Integer.toHexString(hashCode()), LOGGER);
    }
  }

  @Override
  public <T extends Serializable> void register(final BusIdentifier<T> bus, final Consumer<T> listener) {
    Objects.requireNonNull(bus, "Event bus is null!");
    Objects.requireNonNull(listener, "Event consumer is null!");
    // compute runs atomically per key, so creating the group, registering it with the manager and
    // adding the listener happen once even when two threads register on a new bus at the same
    // time.
    final EventReceivers receivers = _eventReceivers.compute(bus, (b, group) -> {
      final EventReceivers result = group != null ? group : createReceivers(bus);
      result.register(listener);
      return result;
    });
    // Sweeps every bus; isCollected first drops stale weak references inside each group, and
    // groups left empty are removed from the map.
    cleanUp();
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("Listener added - " + bus + ' ' + listener + ", " + receivers.size() + " listeners on that bus, " +
        _eventReceivers.size() + " buses, @" + Integer.toHexString(hashCode()), LOGGER);
    }
    TrackingUtil.track(_connection, UsageTrackingPoint.EVENT_BUS_AGENT, HitCategory.API, listener.getClass().getName());
  }

  @Override
  public <T extends Serializable> void unregister(final BusIdentifier<T> bus, final Consumer<T> listener) {
    Objects.requireNonNull(bus, "Event bus is null!");
    Objects.requireNonNull(listener, "Event consumer is null!");
    // getReceivers creates and registers a group if the bus has none, so unregistering on an
    // unknown bus leaves an empty group, which the following cleanUp removes from the map.
    final EventReceivers receivers = getReceivers(bus);
    receivers.unregister(listener);
    cleanUp();
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("Listener removed - " + bus + ' ' + listener + ", " + receivers.size() + " listeners on that bus, " +
        _eventReceivers.size() + " buses, @" + Integer.toHexString(hashCode()), LOGGER);
    }
  }

  /**
   * Returns the live map, not a copy.
   */
  Map<BusIdentifier<? extends Serializable>, EventReceivers> getAllEventReceivers() {
    return _eventReceivers;
  }

  void cleanUp() {
    // Returning null from computeIfPresent removes the entry; the key set of a ConcurrentHashMap
    // tolerates removal while it is being iterated.
    _eventReceivers.keySet().forEach(key -> _eventReceivers.computeIfPresent(key, (k, group) -> group.isCollected() ? null : group));
  }

  void sync() {
    final PushMessageManager pushMessageManager = _connection.getManager(PushMessageManager.class);
    // Polls in 10 ms steps until no push messages are open and no group has queued or running
    // work; there is no timeout, so it waits as long as events keep arriving.
    while (pushMessageManager.hasOpenPushMessages(null) || _eventReceivers.values().stream().anyMatch(EventReceivers::isProcessing)) {
      LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
    }
  }

  private <T extends Serializable> EventReceivers getReceivers(final BusIdentifier<T> bus) {
    return _eventReceivers.computeIfAbsent(bus, b -> createReceivers(bus));
  }

  private <T extends Serializable> EventReceivers createReceivers(final BusIdentifier<T> bus) {
    final EventReceivers receivers = new EventReceivers(_executor, bus);
    // The raw cast bridges the bus's type parameter to the group, which accepts any Serializable.
    getEventBusManager().register((BusIdentifier) bus, receivers);
    return receivers;
  }

  private EventBusManager getEventBusManager() {
    return _connection.getManager(EventBusManager.class);
  }

  private int size() {
    return _eventReceivers.values().stream().mapToInt(EventReceivers::size).sum();
  }

  @SuppressWarnings("squid:S2142")
  static class EventReceivers implements BusEventReceiver<Serializable>, Closeable, Collectable {

    private final Queue<WeakConsumerWrapper<Serializable>> _receivers = new ConcurrentLinkedQueue<>();
    private final QueueWorker<Serializable> _queue;
    private final BusIdentifier<?> _bus;

    EventReceivers(final Executor executor, final BusIdentifier<?> bus) {
      _queue = new QueueWorker<>(executor, this::process, "name=" + EventBusService.LOGGER.getSimpleName() + ",instance=" + Integer.toHexString(executor.hashCode()) +
        '-' + bus);
      _bus = bus;
      // Registered for monitoring; close unregisters it.
      QueueWorkerMBeanImpl.register(_queue);
    }

    @Override
    public void accept(final Serializable event) {
      try {
        _queue.add(event);
        final long backlog = _queue.getStats().getBacklog();
        // Warns when the backlog is an exact multiple of 100, for example at 100, 200 and 300, not
        // on every event above a limit.
        if (backlog % 100L == 0) {
          Logging.logWarning("Event processing backlog detected on bus '" + _bus + "': " + backlog, LOGGER);
        }
      } catch (final RejectedExecutionException e) {
        // Once the executor is shut down, add throws; the event is then dropped and logged only at
        // debug level.
        Logging.logDebug("Rejecting event on bus '" + _bus.identifier() + "', executor is shut down - " + e, LOGGER);
      }
    }

    @Override
    public void close() {
      QueueWorkerMBeanImpl.unregister(_queue);
      // Clearing each reference makes get return null on any wrapper still held elsewhere.
      _receivers.forEach(Reference::clear);
      _receivers.clear();
      _queue.clear();
    }

    int size() {
      return _receivers.size();
    }

    void register(final Consumer<? extends Serializable> receiver) {
      cleanUp();
      // Dropping an existing wrapper for the same consumer keeps each consumer at most once and
      // moves it to the end of the delivery order.
      _receivers.removeIf(reference -> receiver.equals(reference.get()));
      _receivers.add(new WeakConsumerWrapper<>((Consumer<Serializable>) receiver));
    }

    void unregister(final Consumer<? extends Serializable> receiver) {
      cleanUp();
      _receivers.removeIf(reference -> receiver.equals(reference.get()));
    }

    void process(final Serializable event) {
      // Iteration over the concurrent queue is weakly consistent, so a listener added or removed
      // during delivery may or may not see this event. A RuntimeException from one listener is
      // logged and does not stop the others.
      for (WeakConsumerWrapper<Serializable> receiver : _receivers) {
        try {
          receiver.accept(event);
        } catch (final RuntimeException e) {
          Logging.logWarning("Unhandled exception in event listener '" + receiver.get() + "' on bus '" + _bus + "' - " + e, e, LOGGER);
        }
      }
    }

    @Override
    public boolean isCollected() {
      // Sweeps first, so a group whose listeners were all collected reports true.
      cleanUp();
      return _receivers.isEmpty();
    }

    boolean isProcessing() {
      // Busy means the worker has queued or running events; sync polls this.
      return !_queue.isIdle();
    }

    Queue<WeakConsumerWrapper<Serializable>> getReceivers() {
      return _receivers;
    }

    void cleanUp() {
      if (Logging.isDebugEnabled(LOGGER)) {
        // The debug pass only logs; the removal below runs either way.
        _receivers.stream().filter(WeakConsumerWrapper::isCollected).forEach(receiver ->
          Logging.logDebug("Removing collected listener '" + receiver + "' on bus '" + _bus + '\'', LOGGER));
      }
      _receivers.removeIf(WeakConsumerWrapper::isCollected);
    }
  }
}

/*
 * Keeps one event agent per project connection, which getAgent finds or creates and registers. The
 * first addListener registers an EventProducer whose callbacks are accept and onEvent. accept lets
 * an event through if any listener's filter wants it. onEvent hands the event to every
 * FilterListener. Each one keeps only the changes its own filter accepts, copies the event with
 * those changes, and queues the copy on a QueueWorker that runs on the shared executor. Listeners
 * are held weakly, and entries whose filter or listener has been garbage collected are purged on
 * each add and remove. close tears down the executor, the listeners and the producer.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.common.Collectable;
import de.galbevo.common.HardReference;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.agency.IDProviderEventAgent;
import de.galbevo.firstspirit.client.io.ProjectClientService;
import de.galbevo.firstspirit.client.io.ProjectConnection;
import de.galbevo.firstspirit.client.nio.QueueWorker;
import de.galbevo.firstspirit.client.nio.QueueWorkerMBeanImpl;
import de.galbevo.firstspirit.event.EventInfo;
import de.galbevo.firstspirit.event.IDProviderChange;
import de.galbevo.firstspirit.event.RevisionEvent;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Asynchronous {@link IDProviderEventAgent} implementation to subscribe and unsubscribe listeners, and to
 * dispatch all incoming revision events asynchronously to all listeners.
 */
public class IDProviderEventService implements IDProviderEventAgent, ProjectClientService, Closeable {

    /**
     * A class used as the logging category. Its simple name also prefixes the executor name and
     * each queue name.
     */
    private static final Class<?> LOGGER = IDProviderEventAgent.class;

    private static final String NAME = LOGGER.getSimpleName();

    private final ServerConnection _connection;

    private final long _projectId;

    private final ExecutorService _executor;

    /**
     * A concurrent key set, so the producer callbacks can iterate it while listeners are added or
     * removed without a ConcurrentModificationException.
     */
    private final Set<FilterListener> _listeners;

    /**
     * Null until the first addListener and again after close. It is read and written only inside
     * the synchronized init and close methods.
     */
    private EventProducer _producer;

    private IDProviderEventService(final ProjectConnection projectConnection) {
        _connection = projectConnection;
        _projectId = projectConnection.getProjectId();
        _listeners = ConcurrentHashMap.newKeySet();
        // For project id 42 the executor is named "IDProviderEventAgent.Project42.Executor".
        _executor = EventUtil.createThreadPoolExecutor(NAME + ".Project" + _projectId + ".Executor");

        EventUtil.addCloseable(_connection, this);
    }

    /**
     * Static synchronization serialises the lookup-and-register step for callers of this method,
     * so concurrent callers for one connection receive the same instance.
     */
    public static synchronized IDProviderEventAgent getAgent(final UserService userService) {
        final Connection connection = userService.getConnection();
        if (!(connection instanceof ProjectConnection)) {
            throw new IllegalArgumentException("Illegal connection instance, ProjectConnection expected: " + connection);
        }

        final ProjectConnection projectConnection = (ProjectConnection) connection;
        IDProviderEventAgent agent = projectConnection.getClientService(IDProviderEventAgent.class);
        if (agent == null) {
            agent = new IDProviderEventService(projectConnection);
            projectConnection.registerClientService(IDProviderEventAgent.class, agent);
        }

        return agent;
    }

    /**
     * The producer is closed last, so until then it may still call onEvent. By that point the
     * listener set is empty, so such calls reach no listener.
     */
    @Override
    public void close() {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Closing IDProviderEventAgent @" + Integer.toHexString(hashCode()), LOGGER);
        }

        _connection.unregisterClientService(this);

        EventUtil.shutdown(_executor);
        _listeners.forEach(FilterListener::close);
        _listeners.clear();
        closeEventProducer();
    }

    @Override
    public boolean addListener(final Predicate<EventInfo> filter, final Consumer<RevisionEvent> listener) {
        // The producer is registered lazily, so an agent that never gets a listener never
        // subscribes to revision events.
        initEventProducer();
        removeCollected();

        // A pair counts as a duplicate only if both the filter and the listener are equal by
        // equals. In that case nothing is added and false is returned.
        if (_listeners.stream().anyMatch(fl -> fl.equals(filter, listener))) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Listener not added, already registered - " + filter + ' ' + listener + ", " + _listeners.size() + " registered listeners, @" + Integer.toHexString(hashCode()), LOGGER);
            }

            return false;
        }

        // The listener is held only weakly. The caller must keep a strong reference to it, or the
        // entry is dropped by a later removeCollected.
        _listeners.add(new FilterListener(_executor, filter, listener));
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Listener added - " + filter + ' ' + listener + ", " + _listeners.size() + " registered listeners, @" + Integer.toHexString(hashCode()), LOGGER);
        }

        TrackingUtil.track(_connection, UsageTrackingPoint.ID_PROVIDER_EVENT_AGENT, HitCategory.API, filter.getClass().getName() + ' ' + listener.getClass().getName());
        return true;
    }

    @Override
    public boolean removeListener(final Consumer<RevisionEvent> listener) {
        removeCollected();

        // Removes every entry whose listener equals the given one, whatever its filter. The result
        // is true if at least one entry was removed.
        boolean success = removeAndClose(fl -> listener.equals(fl.getListener()));
        if (Logging.isDebugEnabled(LOGGER)) {
            if (success) {
                Logging.logDebug("Listener removed - " + listener + ", " + _listeners.size() + " registered listeners, @" + Integer.toHexString(hashCode()), LOGGER);
            } else {
                Logging.logDebug("Listener not removed, not registered - " + listener + ", " + _listeners.size() + " registered listeners, @" + Integer.toHexString(hashCode()), LOGGER);
            }
        }

        return success;
    }

    /**
     * The debug pass only logs. Removal happens afterwards in a separate pass, so an entry
     * collected in between is removed without being logged.
     */
    public void removeCollected() {
        if (Logging.isDebugEnabled(LOGGER)) {
            _listeners.stream()
                    .filter(FilterListener::isCollected)
                    .forEach(listener -> Logging.logDebug("Removing collected listener: " + listener.getIdentifier() + ", @" + Integer.toHexString(hashCode()), LOGGER));
        }

        removeAndClose(FilterListener::isCollected);
    }

    /**
     * Removes every entry matching the given predicate and closes it, which unregisters its queue
     * MBean and drops any pending events.
     */
    private boolean removeAndClose(final Predicate<FilterListener> predicate) {
        return _listeners.removeIf(fl -> {
            if (predicate.test(fl)) {
                fl.close();
                return true;
            }
            return false;
        });
    }

    public int getListenerCount() {
        return _listeners.size();
    }

    /**
     * True when every queue is idle, which includes the case of no listeners at all, because
     * allMatch on an empty stream is true.
     */
    public boolean isIdle() {
        return _listeners.stream().allMatch(FilterListener::isIdle);
    }

    /**
     * Acts as the producer's pre-filter. It is true if any listener's filter accepts the info, and
     * false when there are no listeners.
     */
    public boolean accept(final EventInfo info) {
        return _listeners.stream().anyMatch(fl -> fl.accept(info));
    }

    public void onEvent(final RevisionEvent event) {
        _listeners.forEach(fl -> fl.onEvent(event));
    }

    /**
     * Synchronized so that concurrent first calls register only one producer.
     */
    private synchronized void initEventProducer() {
        if (_producer == null) {
            _producer = EventProducer.register(_connection, _projectId, this::accept, this::onEvent);
        }
    }

    private synchronized void closeEventProducer() {
        if (_producer != null) {
            IoUtil.safeClose(_producer);
            _producer = null;
        }
    }

    private static class FilterListener implements Closeable, Collectable {

        private final String _identifier;

        private final Reference<Predicate<EventInfo>> _filter;

        private final Reference<Consumer<RevisionEvent>> _listener;

        private final QueueWorker<RevisionEvent> _queue;

        /**
         * When the filter is the listener itself, both references are weak. Otherwise the filter
         * is held strongly, so a filter referenced only by this entry stays alive as long as the
         * entry does.
         */
        FilterListener(final Executor executor, final Predicate<EventInfo> filter, final Consumer<RevisionEvent> listener) {
            // a filter that is the listener itself is held weakly, any other filter strongly
            if (filter == listener) {
                _filter = new WeakReference<>(filter);
            } else {
                _filter = new HardReference<>(filter);
            }

            _listener = new WeakReference<>(listener);
            // Computed eagerly, so the identifier can still be logged after the references have
            // been cleared.
            _identifier = filter.toString() + '-' + listener.toString();
            // The queue calls process for each queued event on the shared executor. Its name
            // includes the executor's hash and the identifier.
            _queue = new QueueWorker<>(executor, this::process, "name=" + LOGGER.getSimpleName() + ",instance=" + Integer.toHexString(executor.hashCode()) + '-' + _identifier);
            QueueWorkerMBeanImpl.register(_queue);
        }

        @Override
        public void close() {
            QueueWorkerMBeanImpl.unregister(_queue);
            _filter.clear();
            _listener.clear();
            _queue.clear();
        }

        @Override
        public boolean isCollected() {
            // Also true after close, because close clears both references.
            return getFilter() == null || getListener() == null;
        }

        String getIdentifier() {
            return _identifier;
        }

        Predicate<EventInfo> getFilter() {
            return _filter.get();
        }

        Consumer<RevisionEvent> getListener() {
            return _listener.get();
        }

        /**
         * A cleared filter rejects every info. An exception thrown by the filter is logged and
         * treated as a rejection.
         */
        boolean accept(final EventInfo info) {
            final Predicate<EventInfo> filter = _filter.get();
            if (filter != null) {
                try {
                    return filter.test(info);
                } catch (final RuntimeException e) {
                    Logging.logWarning("Unhandled exception in event filter '" + filter + "' for event '" + info + "' - " + e, e, LOGGER);
                    return false;
                }
            }

            return false;
        }

        boolean accept(final RevisionEvent event) {
            return getAcceptedChanges(event).findAny().isPresent();
        }

        void onEvent(final RevisionEvent event) {
            if (!accept(event)) {
                return;
            }

            // If an event has changes A, B and C and the filter accepts only B, the queued copy
            // holds just [B]. The filter runs twice for each accepted change: once in accept and
            // once here.
            _queue.add(RevisionEventImpl.clone(event, getAcceptedChanges(event).collect(Collectors.toList())));
        }

        /**
         * Listener exceptions are logged and swallowed, so a failing call does not stop later
         * queued events. Events for a collected listener are skipped.
         */
        void process(final RevisionEvent event) {
            final Consumer<RevisionEvent> listener = _listener.get();
            if (listener != null) {
                try {
                    listener.accept(event);
                } catch (final RuntimeException e) {
                    Logging.logWarning("Unhandled exception in event listener '" + listener + "' for event '" + event + "' - " + e, e, LOGGER);
                }
            }
        }

        boolean isIdle() {
            return _queue.isIdle();
        }

        /**
         * This overload does not replace Object.equals. It compares the given filter and listener,
         * using their equals, with the current referents.
         */
        boolean equals(final Predicate<EventInfo> filter, final Consumer<RevisionEvent> listener) {
            return filter.equals(getFilter()) && listener.equals(getListener());
        }

        /**
         * The stream is lazy, and each call evaluates the filter again on every change.
         */
        Stream<? extends IDProviderChange> getAcceptedChanges(final RevisionEvent event) {
            return event.getChanges().stream().filter(change -> accept(change.getEventInfo()));
        }

    }

}

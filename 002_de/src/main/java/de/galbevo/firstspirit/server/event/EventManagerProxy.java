/*
 * Connects client code to the server's event manager: init builds a dynamic proxy to the server
 * side, fireEvent and listener registration go through it, and each added listener is stored in
 * the registry with a queue handle the server returns. Events are pulled, not pushed: the shared
 * EventPolling daemon thread calls pollEvents on every registered proxy each cycle, and sync lets
 * a caller poll on demand. The _polling flag lets only one thread fetch and dispatch at a time.
 * The server handler must be set, normally by init, before any other call, and close stops
 * polling.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.ThreadFactoryProvider;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.proxy.EventListenerEntry;
import de.galbevo.firstspirit.server.event.proxy.EventListenerRegistry;
import de.galbevo.firstspirit.server.event.proxy.EventTuple;
import de.galbevo.firstspirit.server.event.proxy.EventTupleRequest;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Local proxy for the EventManager running on the server. Events can be
 * posted as well as listeners registered using this class.
 */
public final class EventManagerProxy implements EventManager, ManagerCallHandler, Closeable {
  private static final Class<?> LOGGER = EventManagerProxy.class;

  /**
   * The default delay in milliseconds when polling events from the server.
   */
  public static final long DEFAULT_DELAY = 2000;

  /**
   * A proxy is dropped from polling once its counter exceeds this, which is the seventh failed
   * cycle in a row when the counter starts at zero.
   */
  private static final int MAX_ERROR_COUNT = 5;
  /**
   * Keyed by caller with weak keys, and the values are weak references too, so the cache alone
   * keeps neither a caller nor its proxy alive.
   */
  private static final Cache<ManagerCaller, Reference<EventManagerProxy>> INSTANCES = new WeakKeyCache<>();
  /**
   * One shared poller for every proxy in the class loader, created when the class is initialized.
   */
  static final EventPolling POLLING = new EventPolling();
  static final String POLL_THREAD_NAME = "EventManagerProxy";

  private final ConcurrentMap<EventListener<?>, Integer> _queue = new ConcurrentHashMap<>();
  private final EventListenerRegistry _listeners = new EventListenerRegistry();
  /**
   * Set while a thread is inside pollEvents; the compare-and-set on it is what keeps polls from
   * overlapping.
   */
  private final AtomicBoolean _polling = new AtomicBoolean(false);
  /**
   * Both times are set to the clock at the end of a server poll, even when that poll returns no
   * events, and are only read by toString.
   */
  private final AtomicLong _lastPollTime = new AtomicLong(0);
  private final AtomicLong _lastReceivedEventTime = new AtomicLong(0);
  /**
   * Last event dispatched by the latest poll, or null when that poll delivered none.
   */
  private final AtomicReference<Event> _lastReceivedEvent = new AtomicReference<>(null);

  /**
   * Holds the thread that owns _polling, so a listener calling sync on that same thread sees
   * pollEvents succeed instead of waiting forever.
   */
  private Thread _pollingThread;
  private ServerEventManager _serverEventMgr;

  /**
   * Updated only by the EventPolling thread and reset to zero after each successful poll.
   */
  private int _errorCounter;
  private volatile boolean _closed;

  @Override
  public void close() {
    // After this, the poller drops the proxy and any later pollEvents throws IOError; the
    // INSTANCES entry stays until the caller itself is closed.
    POLLING.unregister(this);
    _closed = true;
  }

  final boolean isClosed() {
    return _closed;
  }

  /**
   * Returns the singleton instance of this manager proxy for the specified caller.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Object init(ManagerProvider managerProvider, ManagerCaller managerCaller) {
    final Reference<EventManagerProxy> ref = INSTANCES.get(managerCaller);
    // A cleared reference is treated like a missing entry, so a fresh proxy is set up below.
    final EventManagerProxy instance = ref != null ? ref.get() : null; // ref may have been collected
    if (instance != null) {
      return instance;
    }

    final ExtendedClientHandler handler = new ExtendedClientHandler();
    handler.init(managerProvider, managerCaller);

    final RemoteManagerCaller caller = new RemoteManagerCaller(managerCaller, "EventManager", handler);
    // Calls on the proxy are forwarded through the caller to the server's "EventManager".
    setServerHandler((ServerEventManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServerEventManager.class}, caller));
    // INSTANCES holds only a weak reference to this proxy
    final WeakReference<EventManagerProxy> thisRef = new WeakReference<>(this);
    // setIfAbsent returns the stored reference, which is thisRef only if this call won the race.
    Reference<EventManagerProxy> result = INSTANCES.setIfAbsent(managerCaller, thisRef);
    // Loops because another thread could store a reference that is then cleared; it ends once a
    // live proxy or thisRef is in the cache.
    while (result != thisRef && result.get() == null) {
      // the cached proxy was collected while its caller stayed open: replace the stale entry
      INSTANCES.remove(managerCaller, result);
      result = INSTANCES.setIfAbsent(managerCaller, thisRef);
    }
    if (result == thisRef) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("event-polling added for " + managerCaller + ": " + result, LOGGER);
      }
      // Ties the cache entry's life to the caller: closing the caller removes it.
      managerCaller.registerCloseable(new Closeable() {
        @Override
        public void close() {
          INSTANCES.remove(managerCaller);
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("event-polling removed for " + managerCaller, LOGGER);
          }
        }
      });
      // Only the proxy that won the cache slot is polled, so a losing instance built above is
      // never registered.
      POLLING.register(result);
    }

    return result.get(); // return the cached instance
  }

  @Override
  public Object callManager(String name, Method method, Object[] args, ClassLoader classLoader, CallContext context) throws Throwable {
    throw new UnsupportedOperationException("callManager");
  }

  @Override
  public void fireEvent(Event event) {
    _serverEventMgr.fireEvent(event);
  }

  @Override
  public <T extends Event> void addEventListener(EventFilter<T> filter, EventListener<T> listener) {
    // Each listener may hold one queue handle; a second add of the same listener throws.
    if (_listeners.contains(listener)) {
      throw new IllegalStateException("event listener " + listener + " already added (filter=" + filter + ')');
    }

    // The server creates a queue for the filter and returns its handle, which later polls use to
    // fetch that queue's events.
    final int handleId = _serverEventMgr.addEventQueue(filter);

    _listeners.add(new EventListenerEntry(listener, handleId));
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("added event listener '" + listener + "', filter=" + filter + ", handle=" + handleId, LOGGER);
    }
  }

  @Override
  public <T extends Event> void addCollectableEventListener(EventFilter<T> filter, EventListener<T> listener, Object referent) {
    // Wraps the listener together with the referent before it is registered like any other
    // listener.
    addEventListener(filter, new WeakRefEventListener<>(listener, referent));
  }

  @Override
  public void removeEventListener(EventListener<?> listener) {
    // Only a listener the registry knew causes a server call, so removing an unknown listener does
    // nothing.
    final EventListenerEntry entry = _listeners.remove(listener);
    if (entry != null) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("removing event listener=" + listener + ", handle=" + entry.getQueueHandle(), LOGGER);
      }
      _serverEventMgr.removeEventQueue(entry.getQueueHandle());
    }
  }

  /**
   * Polls and dispatches pending events, waiting while another thread is polling.
   */
  @Override
  public void sync() {
    try {
      // pollEvents returns false only while another thread is polling, so this waits in 50 ms
      // steps until that poll ends and then polls once itself.
      while (!pollEvents()) {
        Thread.sleep(50);
      }
    }
    catch (InterruptedException ignored) {
      // Restores the interrupt flag and returns without polling.
      Thread.currentThread().interrupt();
    }
  }

  private boolean pollEvents() {
    if (!_polling.compareAndSet(false, true)) {
      // True on the owning thread, which happens when a listener calls sync during dispatch; the
      // nested call then returns at once.
      return _pollingThread == Thread.currentThread();
    }

    try {
      _pollingThread = Thread.currentThread();
      // Checked after taking the flag; the finally block still clears it when this throws.
      if (isClosed()) {
        throw new IOError("closed");
      }

      // Drops registry entries reported as collected and frees their server queues before polling.
      removeCollectedEventListeners();

      // With this feature on, the tuple protocol is used; otherwise the per-handle protocol below
      // runs only when listeners exist, so no server call is made then.
      if (TsFeatures.TS_213380.isEnabled()) {
        pollEventTuples();
      }
      else if (!_listeners.isEmpty()) {
        final int[] ids = _listeners.getQueueHandles();
        final boolean doLog = Logging.isTraceEnabled(LOGGER); // cache result for speed
        // order is preserved:
        final Event[][] events = _serverEventMgr.getNextEvents(ids);
        final long lastPollTime = System.currentTimeMillis();
        _lastPollTime.set(lastPollTime);
        _lastReceivedEventTime.set(lastPollTime);

        Event lastReceivedEvent = null;
        // events[i] belongs to ids[i]: with ids {4, 9}, events[1] holds queue 9's events.
        for (int eventsIndex = 0; eventsIndex < events.length; eventsIndex++) {
          final int queueHandle = ids[eventsIndex];
          final EventListenerEntry entry = _listeners.get(queueHandle);
          if (entry == null) {
            // listener removed in the meantime => silently ignore event
          }
          else {
            final EventListener<?> listener = entry.getListener();
            // A null array means the server no longer knows the handle, so the local entry is
            // removed without a server call.
            if (events[eventsIndex] != null) {
              for (final Event event : events[eventsIndex]) {
                if (doLog) {
                  Logging.logTrace("queue[" + queueHandle + "]: received event " + event + " for " + listener, LOGGER);
                }
                lastReceivedEvent = event;
                onEvent(listener, event);
              }
            }
            else {
              Logging.logDebug("unknown queue handle removed: " + listener, LOGGER);
              _listeners.remove(entry);
            }
          }
        }
        // Stores the last event over all queues in dispatch order.
        _lastReceivedEvent.set(lastReceivedEvent);
      }
    }
    finally {
      _pollingThread = null;
      _polling.set(false);
    }

    return true;
  }

  private void pollEventTuples() {
    // The registry builds one request per entry; each tuple returned carries a queue handle, a
    // tuple id and its events.
    final List<EventTupleRequest> requests = _listeners.createPollRequests();
    final List<EventTuple> eventTuples = _serverEventMgr.pollEvents(requests);
    final long lastPollTime = System.currentTimeMillis();
    _lastPollTime.set(lastPollTime);
    _lastReceivedEventTime.set(lastPollTime);

    Event lastReceivedEvent = null;
    for (EventTuple eventTuple : eventTuples) {
      final int queueHandle = eventTuple.getQueueHandle();
      final EventListenerEntry entry = _listeners.get(queueHandle);
      if (entry == null) {
        // listener removed in the meantime => silently ignore event
      }
      else {
        // The tuple id is recorded on the entry for every known handle, before the unknown-queue
        // check.
        entry.setLastTupleId(eventTuple.getId());
        final EventListener<?> listener = entry.getListener();

        // The server reports a queue it no longer has; the entry is removed locally only.
        if (eventTuple.isUnknownQueue()) {
          Logging.logDebug("unknown queue handle removed: " + listener, LOGGER);
          _listeners.remove(entry);
        }
        else {
          for (Event event : eventTuple.getEvents()) {
            lastReceivedEvent = event;
            onEvent(listener, event);
          }
        }
      }
    }

    _lastReceivedEvent.set(lastReceivedEvent);
  }

  private void removeCollectedEventListeners() {
    _listeners.getCollectedEntries().forEach(entry -> {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("removing collected listener=" + entry.getListener(), LOGGER);
      }
      _listeners.remove(entry);
      _serverEventMgr.removeEventQueue(entry.getQueueHandle());
    });
  }

  @SuppressWarnings("unchecked")
  private void onEvent(EventListener listener, Event event) {
    // Any Throwable is logged and swallowed, so one failing listener neither stops the other
    // listeners nor aborts the poll.
    try {
      listener.onEvent(event);
    }
    catch (Throwable e) {
      Logging.logError("failure in event listener " + listener + " / " + event, e, LOGGER);
    }
  }

  void setServerHandler(ServerEventManager serverEventManager) {
    _serverEventMgr = serverEventManager;
  }

  ServerEventManager getServerHandler() {
    // Unlike fireEvent and the listener methods, which use the field directly, this getter fails
    // fast before init.
    if (_serverEventMgr == null) {
      throw new IllegalStateException("not initialized");
    }
    return _serverEventMgr;
  }

  EventListenerRegistry getListeners() {
    return _listeners;
  }

  int getListenerCount() {
    return _listeners.size();
  }

  int getErrorCounter() {
    return _errorCounter;
  }

  void increaseErrorCounter() {
    _errorCounter++;
  }

  void resetErrorCounter() {
    _errorCounter = 0;
  }

  /**
   * Returns this manager proxy in a human readable format.
   */
  @Override
  public String toString() {
    return getClass().getSimpleName()
            + '@' + Integer.toHexString(System.identityHashCode(this))
            + "{last poll=" + _lastPollTime.get()
            + ", last received=" + _lastReceivedEventTime.get() + " / " + _lastReceivedEvent.get()
            + '}';
  }

  /**
   * Runs one daemon thread that polls every registered proxy, then sleeps for the rest of the
   * delay.
   */
  static final class EventPolling implements Runnable {
    private static final Class<?> LOGGER = EventPolling.class;

    /**
     * Holds weak references, so a proxy that is no longer used elsewhere can be collected and is
     * then pruned on the next cycle.
     */
    private final Queue<Reference<EventManagerProxy>> _queue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
    private Thread _pollThread;

    EventPolling() {
      // With this feature off, the thread starts at once and runs until interrupted; with it on,
      // the thread starts on the first register and exits when the queue empties.
      if (!TsFeatures.TS_204764.isEnabled()) {
        ensurePollThread();
      }
    }

    @Override
    public void run() {
      // Spreads first runs over the delay; the delay must be positive here, since Random.nextInt
      // rejects a bound of zero or less.
      LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(new Random().nextInt((int) getDelay()))); // Schedule first run randomly
      while (!Thread.currentThread().isInterrupted()) {
        if (TsFeatures.TS_204764.isEnabled() && _queue.isEmpty()) {
          break;
        }

        final long startTime = System.currentTimeMillis();

        // Iterating a LinkedBlockingQueue tolerates the removals made inside this loop.
        for (Reference<EventManagerProxy> proxyRef : _queue) {
          final EventManagerProxy proxy = proxyRef.get();
          if (proxy == null || proxy.isClosed()) {
            // ensure reference is removed
            unregister(proxyRef);
          }
          else {
            try {
              // A false result means another thread was polling; the counter is then left as it
              // is.
              if (proxy.pollEvents()) {
                proxy.resetErrorCounter();
              }
            }
            catch (Throwable e) {
              cannotPoll(proxy, proxyRef, e);
            }
          }
        }

        // Keeps cycles about one delay apart: with delay 2000 and a 300 ms poll it parks 1700 ms,
        // and after a 2500 ms poll it does not park.
        final long executionTime = System.currentTimeMillis() - startTime;
        final long pauseTime = getDelay();
        if (pauseTime > executionTime) {
          LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(pauseTime - executionTime));
        }
      }
    }

    private void cannotPoll(EventManagerProxy proxy, Reference<EventManagerProxy> proxyRef, Throwable e) {
      // With this feature on, failures are only logged and the proxy is never dropped.
      if (TsFeatures.TS_204764.isEnabled()) {
        Logging.logError("EventPolling failed for " + proxy, e, LOGGER);
      }
      else if (proxy.getErrorCounter() > MAX_ERROR_COUNT) {
        unregister(proxyRef);
        Logging.logDebug("max error count exceeded, will stop polling events - " + e, LOGGER);
      }
      else if (!proxy.isClosed()) {
        proxy.increaseErrorCounter();
        Logging.logDebug(e.toString(), LOGGER);
      }
    }

    private static long getDelay() {
      // Read each cycle, so a change to the property applies on the next pause; a missing or
      // non-numeric value gives DEFAULT_DELAY.
      final String delay = System.getProperty("EventPolling.delay");

      try {
        return delay != null ? Long.parseLong(delay) : DEFAULT_DELAY;
      }
      catch (NumberFormatException e) {
        return DEFAULT_DELAY;
      }
    }

    private void register(Reference<EventManagerProxy> proxy) {
      _queue.add(proxy);
      // Restarts the thread if it has exited, such as after an empty queue with the feature on.
      ensurePollThread();
    }

    private void ensurePollThread() {
      if (_pollThread == null || !_pollThread.isAlive()) {
        final ThreadFactory threadFactory = ThreadFactoryProvider.getThreadFactory();
        _pollThread = threadFactory.newThread(this);
        // As a daemon, the thread does not keep the JVM running.
        _pollThread.setDaemon(true);
        _pollThread.setName(POLL_THREAD_NAME);
        _pollThread.start();
      }
    }

    private void unregister(Reference<EventManagerProxy> ref) {
      _queue.remove(ref);
    }

    private void unregister(EventManagerProxy proxy) {
      remove(proxy);
    }

    /**
     * Compares by identity and removes cleared references found on the way.
     */
    boolean isRegistered(EventManagerProxy proxy) {
      final Iterator<Reference<EventManagerProxy>> it = _queue.iterator();
      while (it.hasNext()) {
        final Reference<EventManagerProxy> reference = it.next();
        final EventManagerProxy current = reference.get();
        if (current == null) {
          // collected while in queue
          it.remove();
        }
        else if (current == proxy) {
          return true;
        }
      }
      return false;
    }

    /**
     * Removes every reference to this proxy, not just the first, and prunes cleared references
     * too.
     */
    boolean remove(EventManagerProxy proxy) {
      boolean removed = false;
      final Iterator<Reference<EventManagerProxy>> it = _queue.iterator();
      while (it.hasNext()) {
        final Reference<EventManagerProxy> reference = it.next();
        final EventManagerProxy current = reference.get();
        if (current == null) {
          // collected while in queue
          it.remove();
        }
        else if (current == proxy) {
          it.remove();
          removed = true;
        }
      }
      return removed;
    }
  }
}

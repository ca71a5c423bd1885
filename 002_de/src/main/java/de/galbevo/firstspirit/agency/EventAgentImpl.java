/*
 * Relays events between callers and the server's EventManager. Filters and listeners are kept as
 * handlers in a concurrent set. updateListeners collects the event types the filters ask for and,
 * when that set changes, registers this object with EventManager again, once per type. Incoming
 * events are matched to handlers and delivered on one single-thread executor, and outgoing events
 * are fired on another. Listeners are held weakly, so any pass over the handlers drops those whose
 * referents are gone, and that also triggers a new registration.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.HardReference;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.DelegatingManagerProvider;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventAgentImpl
	implements EventAgent, EventListener<Event> {
  private static final String EXECUTOR_THREAD_NAME = "EventAgent.Executor";
	
  private final EventManager _eventManager;
  private final ConcurrentHashSet<EventHandler<Event>> _handlers;
  private final ExecutorService _incomingEventExecutor;
  private final ExecutorService _outgoingEventExecutor;
  /**
   * Types now registered with EventManager; it is null until the first updateListeners, so the
   * first call always registers.
   */
  private Set<Event.EventType> _types;
  
  @SuppressWarnings("unchecked")
  EventAgentImpl(Connection connection)
	{
    // Only server connections whose root manager provider is a ManagerHost are accepted; anything
    // else throws at construction.
    if (!(connection instanceof AbstractServerConnection)) {
      throw new IllegalArgumentException("Illegal connection type, server-side use only: "+ connection);
    }
    final AbstractServerConnection serverConnection = (AbstractServerConnection) connection;
    if (!(DelegatingManagerProvider.Util.getRootManagerProvider(serverConnection.getManagerProvider()) instanceof ManagerHost)) {
      throw new IllegalArgumentException("Illegal connection type, server-side use only: "+ connection);
    }
    final ThreadFactory threadFactory = ConfigurableThreadFactory.create(EXECUTOR_THREAD_NAME, true, true);
    // With one thread each, listeners get events in the order they arrive, and fireEvent calls
    // reach EventManager in call order without blocking the caller.
    _incomingEventExecutor = Executors.newSingleThreadExecutor(threadFactory);
    _outgoingEventExecutor = Executors.newSingleThreadExecutor(threadFactory);
    _eventManager = serverConnection.getManager(EventManager.class);
    _handlers = new ConcurrentHashSet<EventHandler<Event>>();
	}

  /**
   * This method is called by the EventManager.
   * It will then distribute the event to all registered listeners.
   *
   * @param event The {@link Event} that has been thrown
   */
  @Override
  public void onEvent(final Event event) {
    final boolean updateListeners = iterateHandlers(new HandlerListener() {
      @Override
      public void next(EventHandler<Event> handler, final EventFilter<Event> filter, final EventListener<Event> listener) {
        // Checking the type first avoids calling acceptEvent for events of other types.
        if (filter.getType() == event.getType()) {
          if (filter.acceptEvent(event)) {
            _incomingEventExecutor.execute(new Runnable() {
              @Override
              public void run() {
                listener.onEvent(event);
              }
            });
          }
        }
      }
    });
    // true means handlers whose referents were collected were pruned, so the types that no one
    // listens to any more are removed from the registration.
    if (updateListeners) {
      updateListeners();
    }
  }

  @Override
  public void fireEvent(final Event event) {
    _outgoingEventExecutor.execute(new Runnable() {
      @Override
      public void run() {
        _eventManager.fireEvent(event);
      }
    });
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T extends Event> boolean addEventListener(EventFilter<T> filter, EventListener<T> listener) {
    final EventHandler<Event> handler = new EventHandler<Event>((EventFilter) filter, (EventListener) listener);
    // add returns false if a handler with equal filter and listener already exists, and then the
    // registration is left unchanged.
    final boolean added = _handlers.add(handler);
    if (added) {
      updateListeners();
    }
    return added;
  }

  @Override
  public boolean removeEventListener(final EventListener<?> listener) {
    final AtomicBoolean removed = new AtomicBoolean();
    final boolean updateListeners = iterateHandlers(new HandlerListener() {
      @Override
      public void next(final EventHandler<Event> h, final EventFilter<Event> f, final EventListener<Event> l) {
        // Every handler with this listener is removed, whatever its filter.
        if (listener.equals(l)) {
          _handlers.remove(h);
          removed.set(true);
        }
      }
    });
    if (updateListeners || removed.get()) {
      updateListeners();
    }
    return removed.get();
  }

  @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
  private synchronized void updateListeners() {
    final Set<Event.EventType> types = EnumSet.noneOf(Event.EventType.class);
    iterateHandlers(new HandlerListener() {
      @Override
      public void next(EventHandler<Event> handler, EventFilter<Event> filter, EventListener<Event> listener) {
        types.add(filter.getType());
      }
    });
    // EventManager is only called when the type set differs: handlers for types A, A and B give
    // {A, B}, so adding another A listener changes nothing.
    if (_types == null || !types.equals(_types)) {
      _eventManager.removeEventListener(this);
      _types = types;
      for (Event.EventType type : _types) {
        final TypeEventFilter<Event> remoteFilter = new TypeEventFilter<Event>(type);
        _eventManager.addEventListener(remoteFilter, this);
      }
    }
  }

  private boolean iterateHandlers(HandlerListener handlerListener) {
    boolean changed = false;
    final Iterator<EventHandler<Event>> iterator = _handlers.iterator();
    while (iterator.hasNext()) {
      final EventHandler<Event> handler = iterator.next();
      final EventFilter<Event> filter = handler.getFilter();
      final EventListener<Event> listener = handler.getListener();
      // A null filter or listener means the referent was collected or null was passed; the handler
      // is removed and the caller is told to update.
      if ((filter == null) || (listener == null)) {
        iterator.remove();
        changed = true;
      } else {
        handlerListener.next(handler, filter, listener);
      }
    }

    return changed;
  }

  private static class EventHandler<T extends Event> {
    private final Reference<EventFilter<T>> _filter;
    private final Reference<EventListener<T>> _listener;
    private final int _hash;

    EventHandler(EventFilter<T> filter, EventListener<T> listener) {
      // When one object is both filter and listener, the filter is held weakly too, so that it
      // does not keep the listener alive; otherwise the filter is kept in a HardReference.
      if (filter == listener) {
        _filter = new WeakReference<EventFilter<T>>(filter);
      } else {
        _filter = new HardReference<EventFilter<T>>(filter);
      }
      _listener = new WeakReference<EventListener<T>>(listener);
      // Computed once at construction from filter and listener, with -1 for a null.
      _hash = (filter != null ? filter.hashCode() : -1) ^ (listener != null ? listener.hashCode() : -1);
    }

    public EventFilter<T> getFilter() {
      return _filter.get();
    }

    public EventListener<T> getListener() {
      return _listener.get();
    }

    @Override
    public int hashCode() {
      // The hash is computed once at construction, so it stays the same after garbage
      // collection.
      return _hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof EventHandler) {
        final EventHandler<?> handler = (EventHandler) obj;
        // Compares the current referents, so two handlers whose referents were both collected are
        // equal.
        return NullSafe.equal(getFilter(), handler.getFilter()) && NullSafe.equal(getListener(), handler.getListener());
      }
      return false;
    }
  }

  private static interface HandlerListener {
    void next(EventHandler<Event> handler, EventFilter<Event> filter, EventListener<Event> listener);
  }
	
}

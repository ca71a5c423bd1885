/*
 * Dispatches server events to listeners registered per event type. Each listener is stored with
 * its filter in a queue for the filter's type. fireEvent skips types with no listeners, records
 * the event text in a ten-slot history and hands the event to every live, connected listener whose
 * filter accepts it. Push listeners also get a numeric handle mapped to a weak reference, so
 * clients can remove them by handle. A task scheduled every minute drops collected or closed
 * listeners, and a JMX bean exposes counters and dumps. startManager must run before listeners are
 * added or events fired, because it creates the queues and counters.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.common.ApiDoc;
import de.galbevo.common.Collectable;
import de.galbevo.common.NotAuthorized;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Counter;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.client.push.RemoteConnectionProxy;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

/**
 * {@link EventManager}-Implementierung.
 *
 * @see Event
 *
 */
public final class EventManagerImpl extends AbstractManager implements PushEventManager
{
	/**
	 * Class used as the logging category for every log call here.
	 */
	private static final Class<?> LOGGER = EventManagerImpl.class;

	/**
	 * Registered in startManager and unregistered in stopManager, both skipped in in-memory mode.
	 */
	private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=EventManager";

	/** Event-Filter. */
	private final Map<Event.EventType, Collection<FilterListener<?>>> _filters;

	/**
	 * Always holds ten entries: the constructor fills it with ten empty strings, and each fired
	 * event offers one and polls one.
	 */
	private final Queue<String> _lastFiredEvents;

	/**
	 * Maps each handle returned by addPushEventListener to a weak reference on its listener;
	 * entries whose referent is cleared are dropped by the private removePushEventListener.
	 */
	private final Map<Long, WeakReference<PushEventListener<?>>> _pushListeners;
	/**
	 * incrementAndGet makes the first handle 1; stopManager resets the counter to 0, so handles
	 * start again at 1 after a restart.
	 */
	private final AtomicLong _pushListenerHandles;

	/** Bereinigung schwacher Referenzen. */
	private ScheduledFuture<?> _cleaner;

	/** Statistik des EventManager */
	private Counter _fired, _sent;
	/**
	 * When true, no MBean is registered or unregistered.
	 */
	private final boolean _inMemoryMode;

	public EventManagerImpl()
	{
		// Defaults to normal mode, in which the MBean is registered.
		this(false);
	}

	public EventManagerImpl( boolean inMemoryMode )
	{
		_inMemoryMode = inMemoryMode;
		// Stays empty until startManager puts in a queue for every type; until then _filters.get
		// returns null.
		_filters = new EnumMap<Event.EventType, Collection<FilterListener<?>>>( Event.EventType.class );
		_lastFiredEvents = new ConcurrentLinkedQueue<String>();
		for ( int i = 0; i < 10; i++ )
		{
			_lastFiredEvents.add(""); // populate with empty strings
		}

		_pushListeners = new ConcurrentHashMap<>();
		_pushListenerHandles = new AtomicLong();
	}

	/**
	 * Runs delivery with the logging context cleared, then restores the caller's context in
	 * finally, even when delivery throws.
	 */
	public void fireEvent( final Event event )
	{
		// Events whose type has no registered listener are dropped without touching the history or
		// the fired counter.
		if ( hasListeners( event ) )
		{
			final Map<String,Object> mdcInfos = ServerLogging.getCopyOfInfos();
			try
			{
				ServerLogging.clearInfos();
				// Offer first, then poll, so the oldest entry falls out: after eleven fires the
				// history holds fires two to eleven.
				_lastFiredEvents.offer( event.toString() );
				_lastFiredEvents.poll();
				fireEventNow( event );
				// Counted only after delivery returns; failures of single listeners are caught
				// inside fireEventNow and do not prevent this count.
				_fired.inc();
			}
			finally
			{
				ServerLogging.setInfos( mdcInfos );
			}
		}
	}

	/**
	 * Wraps filter and listener in a FilterListener and appends it to the queue of the filter's
	 * type, then announces LISTENER_ADDED to the listeners of the event-manager type. Adding the
	 * same listener twice keeps two entries.
	 */
	public <T extends Event> void addEventListener( final EventFilter<T> filter, final EventListener<T> listener )
	{
		// Listener anmelden
		_filters.get( filter.getType() ).add( new FilterListener<T>( filter, listener ) );

		// Listener hinzugefügt
		fireEvent( new EventManagerEventImpl( EventManagerEvent.Operation.LISTENER_ADDED, filter.getType() ) );
	}

	/**
	 * Registers a WeakRefEventListener around the listener and referent; if that wrapper reports
	 * itself collected through Collectable, isDead lets it be removed.
	 */
	public <T extends Event> void addCollectableEventListener( final EventFilter<T> filter, final EventListener<T> listener, final Object referent )
	{
		addEventListener( filter, new WeakRefEventListener<T>( listener, referent ) );
	}

	/**
	 * Scans the queues of all types, so a listener registered for several types or several times
	 * is removed everywhere, with one LISTENER_REMOVED event per removed entry.
	 */
	public void removeEventListener( final EventListener<?> listener )
	{
		for ( final Collection<FilterListener<?>> fls : _filters.values() )
		{
			// Listener deregistrieren
			for ( final Iterator<FilterListener<?>> it = fls.iterator(); it.hasNext(); )
			{
				final FilterListener<?> fl = it.next();
				if ( fl.getEventListener().equals( listener ) )
				{
					// The iterator of ConcurrentLinkedQueue supports remove and does not throw
					// when other threads add entries during the scan.
					it.remove();

					// for push listener, delete handle
					removePushEventListener( listener );

					// Listener entfernt
					fireEvent( new EventManagerEventImpl( EventManagerEvent.Operation.LISTENER_REMOVED, fl.getEventFilter().getType() ) );
				}
			}
		}
	}

	public void sync()
	{
		// nothing to do
	}

	@Override
	public void sync(final CallContext callContext)
	{
		sync();
	}

	@Override
	public final String getName()
	{
		return "EventManager";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startManager()
	{
		// Statistiken
		final ServerStatisticLogger serverStatisticLogger = getHost().getManager( ServerStatisticLogger.class );
		// The counters exist only from here on; fireEvent and fireEventNow increment them.
		_fired = serverStatisticLogger.createCounter();
		_sent = serverStatisticLogger.createCounter();

		// Event-Arrays initialisieren
		for ( final Event.EventType eventType : Event.EventType.values() )
		{
			// Every type gets a queue, which hasListeners, addEventListener and fireEventNow all
			// rely on.
			_filters.put( eventType, new ConcurrentLinkedQueue<FilterListener<?>>() );
		}

		// Bereinigung schwacher Listener
		_cleaner = getHost().getManager( ExecutionManager.class ).scheduleAtFixedRate( this::cleanUpListeners, "clean orphaned listeners", 60000 );

		if ( !_inMemoryMode )
		{
			try
			{
				// MBean
				getMBeanServer().registerMBean( new DocumentedMBean( new Manager(), ManagerMBean.class ), new ObjectName( JMX_NAME ) );
			}
			catch ( InstanceAlreadyExistsException e )
			{
				// A bean already registered under this name is only logged at debug level; any
				// other failure is logged as an error and startup continues either way.
				Logging.logDebug( "could not register mbean " + JMX_NAME + " - instance already exists", e, LOGGER );
			}
			catch ( Exception e )
			{
				Logging.logError( "could not register mbean " + JMX_NAME, e, LOGGER );
			}
		}

		// The superclass start runs last, after the queues, counters and cleanup task are in
		// place.
		super.startManager();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopManager()
	{
		super.stopManager();

		// verbleibende push listener löschen
		_pushListeners.values().forEach( reference -> {
			// References already cleared are skipped; live push listeners go through
			// removeEventListener, which also fires LISTENER_REMOVED for them.
			final PushEventListener<?> listener = reference.get();
			if ( listener != null )
			{
				removeEventListener( listener );
			}
		} );
		_pushListeners.clear();
		// The next handle after a restart is 1 again.
		_pushListenerHandles.set( 0 );

		// Cleanup beenden
		_cleaner.cancel( true );
		// Fired while the queues are still filled, so listeners of the event-manager type still
		// receive one LISTENER_REMOVED per type.
		for ( final Event.EventType eventType : _filters.keySet() )
		{
			// alle Listener nun beendet
			fireEvent( new EventManagerEventImpl( EventManagerEvent.Operation.LISTENER_REMOVED, eventType ) );
		}

		// Listener entfernen
		for ( final Collection<FilterListener<?>> filterListeners : _filters.values() )
		{
			// The queues are emptied but kept, so each type still maps to a queue and fireEvent
			// afterwards returns early.
			filterListeners.clear();
		}

		// Statistik
		final ServerStatisticLogger serverStatisticLogger = getHost().getManager( ServerStatisticLogger.class );
		// Since every queue is empty after stop, fireEvent never reaches these removed counters.
		serverStatisticLogger.removeCounter( _fired );
		serverStatisticLogger.removeCounter( _sent );

		// MBean entfernen
		if ( !_inMemoryMode )
		{
			try
			{
				// Failures are only logged; stopping continues.
				getMBeanServer().unregisterMBean( new ObjectName( JMX_NAME ) );
			}
			catch ( Exception e )
			{
				Logging.logError( "couldn't unregister mbean!", e, LOGGER );
			}
		}
	}

	@Override
	public Class<?> getManagerInterface()
	{
		return EventManager.class;
	}

	@Override
	public Class<? extends ManagerCallHandler> getClientHandler()
	{
		// Client side of this manager is PushEventManagerProxy.
		return PushEventManagerProxy.class;
	}

	@Override
	protected ManagerCallHandler _getServerHandler()
	{
		return new ExtendedServerHandler( getHost(), this );
	}

	@NotAuthorized
	public <T extends Event> long addPushEventListener( final EventFilter<T> filter, final PushEventListener<T> listener )
	{
		// Handles grow from 1 and are not reused until stopManager resets the counter.
		final long handle = _pushListenerHandles.incrementAndGet();
		_pushListeners.put( handle, new WeakReference<PushEventListener<?>>( listener ) );
		// The listener is registered like any other; the weak reference serves only to resolve the
		// handle later.
		addEventListener( filter, listener );
		return handle;
	}

	@NotAuthorized
	public boolean removePushEventListener( final long handle )
	{
		// Dead entries are pruned from the filter queues before the handle is looked up.
		cleanUpListeners(); // drop dead listeners first
		final WeakReference<PushEventListener<?>> reference = _pushListeners.remove( handle );
		if ( reference != null )
		{
			final PushEventListener<?> listener = reference.get();
			if ( listener != null )
			{
				// removeEventListener also runs the private removal, so other handles mapped to
				// the same listener go as well.
				removeEventListener( listener );
				return true;
			}
		}

		// A known handle whose listener was already collected still yields true, so only an
		// unknown handle, for example one never issued, yields false.
		return reference != null;
	}

	private void removePushEventListener( final EventListener<?> listener )
	{
		// Drops every entry whose referent equals the listener or has been cleared;
		// removeEventListener calls this for any listener, push or not.
		_pushListeners.values().removeIf( reference -> {
			final PushEventListener<?> pushListener = reference.get();
			return pushListener == null || pushListener.equals( listener );
		} );
	}

	public int getPushListenerCount()
	{
		// Includes entries whose referent was cleared but not yet dropped.
		return _pushListeners.size();
	}

	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private void fireEventNow( final Event event )
	{
		// Walks only the queue of the event's type; the weakly consistent iterator may or may not
		// show listeners added during delivery.
		for ( final Iterator<FilterListener<?>> it = _filters.get( event.getType() ).iterator(); it.hasNext(); )
		{
			final FilterListener<?> fl = it.next();
			final EventListener<Event> listener = fl.getEventListener();

			// Listener gestorben?
			if ( isDead( listener ) )
			{
				// Dead listeners are removed as they are met and never receive the event.
				it.remove();
				continue;
			}

			// A disconnected remote listener is skipped but kept, unlike a closed one, which
			// isDead removes.
			if ( isOffline( listener ) )
			{
				if ( Logging.isDebugEnabled( LOGGER ) )
				{
					Logging.logDebug( "Event listener '" + listener + "' is offline, ignoring event: " + event, LOGGER );
				}
				continue;
			}

			// Event verschicken
			try
			{
				// Exceptions from the filter are caught by the same handlers as those from the
				// listener.
				if ( fl.getEventFilter().acceptEvent( event ) )
				{
					// Counted before onEvent, so deliveries whose listener then throws are
					// included.
					_sent.inc();
					listener.onEvent( event );
				}
			}
			catch ( IOError e )
			{
				// IO-Fehler nur als Warnung protokollieren
				Logging.logWarning( "Event listener '" + listener + "' IO problem detected! - " + e, LOGGER );
			}
			catch ( RuntimeException e )
			{
				// Any other runtime failure is logged as an error, and delivery goes on with the
				// next entry.
				final String msg = "Error occured during event handling! - " + e;
				Logging.logError( msg, e, LOGGER );
			}
		}
	}

	private boolean hasListeners( final Event event )
	{
		// Needs startManager to have created the queue for this type.
		return !_filters.get( event.getType() ).isEmpty();
	}

	private void cleanUpListeners()
	{
		for ( final Collection<FilterListener<?>> filterListeners : _filters.values() )
		{
			// Runs every 60000 ms from the scheduled task and before a push handle is removed.
			filterListeners.removeIf( filterListener -> isDead( filterListener.getEventListener() ) );
		}
	}

	private static boolean isOffline( final EventListener<?> listener )
	{
		// Only RemoteConnectionProxy listeners that report not connected count as offline; every
		// other listener counts as online.
		if ( listener instanceof RemoteConnectionProxy )
		{
			if ( !( (RemoteConnectionProxy) listener ).isConnected() )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Prüft, ob der Listener eingesammelt oder seine Remote-Verbindung geschlossen ist.
	 */
	private static boolean isDead( final EventListener<?> listener )
	{
		if ( listener instanceof Collectable )
		{
			if ( ( (Collectable) listener ).isCollected() )
			{
				if ( Logging.isDebugEnabled( LOGGER ) )
				{
					Logging.logDebug( "Removing collected weak listener: " + listener, LOGGER );
				}
				return true;
			}
		}
		// A closed remote connection counts as dead and leads to removal, while a merely
		// unconnected one only skips delivery.
		if ( listener instanceof RemoteConnectionProxy )
		{
			if ( ( (RemoteConnectionProxy) listener ).isClosed() )
			{
				if ( Logging.isDebugEnabled( LOGGER ) )
				{
					Logging.logDebug( "Removing disconnected remote listener: " + listener, LOGGER );
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Kombination aus Filter und Listener.
	 * 
	 * @param <T> Event
	 */
	private static class FilterListener<T extends Event>
	{

		/** Filter. */
		private final EventFilter<T> _filter;

		/** Listener. */
		private final EventListener<T> _listener;

		/**
		 * Initialisiert den Eintrag.
		 * 
		 * @param filter Filter
		 * @param listener Listener
		 */
		FilterListener( final EventFilter<T> filter, final EventListener<T> listener )
		{
			// A null filter or listener fails at registration with a NullPointerException and
			// these messages.
			_filter = java.util.Objects.requireNonNull( filter, "Event filter null!" );
			_listener = java.util.Objects.requireNonNull( listener, "Event listener null!" );
		}

		/**
		 * Liefert den Filter.
		 *
		 * @return Filter
		 */
		@SuppressWarnings( "unchecked" )
		EventFilter<Event> getEventFilter()
		{
			// The cast relies on the entry sitting in the queue of its filter's type, so only
			// events of that type are passed in.
			return (EventFilter<Event>) _filter;
		}

		/**
		 * Liefert den Listener.
		 *
		 * @return Listener
		 */
		@SuppressWarnings( "unchecked" )
		EventListener<Event> getEventListener()
		{
			return (EventListener<Event>) _listener;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals( final Object obj )
		{
			// Equality and hash use only the listener, ignoring the filter.
			return obj instanceof FilterListener<?> && ( (FilterListener<?>) obj ).getEventListener().equals( _listener );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode()
		{
			return _listener.hashCode();
		}
	}

	/**
	 * Management Info.
	 */
	public interface ManagerMBean
	{

		/**
		 * Statistik.
		 *
		 * @return Anzahl durchschnittlicher gefeuerter Events in der letzten Minute
		 */
		@ApiDoc( comment = "Average number of fired events during the last minute", since = "4.0" )
		int getEventsFired();

		/**
		 * Statistik.
		 *
		 * @return Anzahl durchschnittlich verschickter Events in der letzten Minute
		 */
		@ApiDoc( comment = "Average number of events sent during the last minute", since = "4.0" )
		int getEventsSent();

		/**
		 * Statistik.
		 *
		 * @return Anzahl registrierter Listener
		 */
		@ApiDoc( comment = "Number of event listeners", since = "4.0" )
		int getEventListeners();

		/**
		 * Statistik.
		 *
		 * @return letzten 10 Events
		 */
		@ApiDoc( comment = "Last fired events", since = "4.2" )
		String[] getLastFiredEvents();

		/**
		 * Anzahl Push-Listener.
		 *
		 * @return Anzahl Listener im PushEventManager
		 */
		@ApiDoc( comment = "Number of push event listeners", since = "5.2.190300" )
		long getPushListenerCount();

		/**
		 * Listener-Dump fuer Debugging.
		 *
		 * @return dump
		 */
		@ApiDoc( comment = "Dump event listeners", since = "5.2.190400" )
		String dumpEventListeners();

		/**
		 * Push-Listener-Dump fuer Debugging.
		 *
		 * @return dump
		 */
		@ApiDoc( comment = "Dump push event listeners", since = "5.2.190300" )
		String dumpPushListeners();
	}

	/**
	 * Manager.
	 */
	public class Manager implements ManagerMBean
	{

		@Override
		public int getEventsFired()
		{
			return _fired.get();
		}

		@Override
		public int getEventsSent()
		{
			return _sent.get();
		}

		@Override
		public int getEventListeners()
		{
			// Sums over all types, so a listener registered for two types counts twice.
			int size = 0;
			for ( final Collection<FilterListener<?>> fls : _filters.values() )
			{
				size += fls.size();
			}
			return size;
		}

		@Override
		@findbugs.SuppressWarnings( "ITA_INEFFICIENT_TO_ARRAY" )
		public String[] getLastFiredEvents()
		{
			// Contains empty strings from the prefill until ten events have been fired.
			return _lastFiredEvents.toArray( Objects.EMPTY_STRING_ARRAY );
		}

		@Override
		public long getPushListenerCount()
		{
			// Includes entries whose referent was cleared but not yet dropped.
			return _pushListeners.size();
		}

		@Override
		public String dumpEventListeners()
		{
			final StringBuilder result = new StringBuilder();
			// EnumMap iterates in enum order: one line per type, each listener indented by two
			// spaces, then a blank line.
			_filters.forEach( ( type, listeners ) -> {
				result.append( type ).append( '\n' );
				listeners.forEach( listener -> result.append( "  " ).append( listener.getEventListener() ).append( '\n' ) );
				result.append( '\n' );
			} );
			return result.toString();
		}

		@Override
		public String dumpPushListeners()
		{
			// Cleared references are skipped; entries are joined by newlines without a trailing
			// one, giving an empty string when none remain.
			return _pushListeners.values().stream()
							.map( Reference::get )
							.filter( java.util.Objects::nonNull )
							.map( Object::toString )
							.collect( Collectors.joining( "\n" ) );
		}
	}
}

/*
 * Builds a client-side proxy that serves methods declared by CachingServerManager from local
 * caches and sends every other ServerManager call to the remote server. The first init creates a
 * remote ServerManager proxy through RemoteManagerCaller, passes it with the EventManager to the
 * second init, and wraps the resulting cache in a second proxy. The second init stores the remote
 * manager in _serverManager, which the cache reads from and writes through, and registers a
 * listener that empties the cache on each configuration-changed event. Property, logo and UID
 * conversion table lookups fill the cache on first use, and setters write to the server before the
 * cache.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.ConfigurationChangedEventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ServerEvent;
import de.galbevo.firstspirit.server.io.CallContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides a {@link CachingServerManager} on top of the remote {@link ServerManager}.
 * Cached values are cleared whenever the configuration changes.
 *
 * @see de.galbevo.firstspirit.manager.ServerManager
 */
public class ServerManagerProxy implements ManagerCallHandler {
	/** String indicating null, because we can not put null in _propertyCache due to NPE in ConcurrentHashMap.put */
	@findbugs.SuppressWarnings("DM_STRING_CTOR")
	private static final String NULL_STRING = new String("");
	/** byte array indicating null, because we can not put null in _logoCache due to NPE in ConcurrentHashMap.put */
	private static final byte[] NULL_BYTES = new byte[0];
	/**
	 * Set by the first init; the outer proxy's handler reads this field on every call, so it
	 * always uses the cache from the latest init.
	 */
	private CachingServerManagerImpl _cachingServerManager;
	/**
	 * Remote manager the cache reads from and writes through; it is set before the cache is
	 * created.
	 */
	private ServerManager _serverManager;

	public Object init( final ManagerProvider managerProvider, final ManagerCaller managerCaller ) {
		final ExtendedClientHandler handler = new ExtendedClientHandler();
		handler.init( managerProvider, managerCaller );
		// we need to get the server manager directly...
		final ServerManager serverManager = (ServerManager)Proxy.newProxyInstance( getClass().getClassLoader(),
			new Class[] {ServerManager.class}, new RemoteManagerCaller( managerCaller, "ServerManager", handler ) );

		// Hooks the new cache to the provider's EventManager, so configuration changes clear it.
		_cachingServerManager = init( serverManager, managerProvider.<EventManager>getManager( EventManager.class ) );
		return Proxy.newProxyInstance( getClass().getClassLoader(),
			new Class[] {CachingServerManager.class, ServerManager.class},
			new InvocationHandler(){
				public Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {
					final Class classOfMethod = method.getDeclaringClass();
					// Reflective calls wrap what the target throws, so the catch rethrows the
					// cause and callers see the original exception.
					try {
						if (classOfMethod == Object.class) {
							// equals, hashCode and toString run against this InvocationHandler
							// instance, with no remote call.
							return method.invoke( this, args );
						} else if (classOfMethod == CachingServerManager.class) {
							return method.invoke( _cachingServerManager, args );
						}
					} catch( InvocationTargetException e ) {
						// unwrap
						throw e.getCause();
					}
					// Every other method, including the ServerManager ones, goes out through the
					// extended handler under the manager name, with no serialization class loader
					// and no call context.
					return handler.callManager( "ServerManager", method, args, null, null );
				}
			} );
	}

	public CachingServerManagerImpl init( final ServerManager serverManager, final EventManager eventManager ) {
		_serverManager = serverManager;
		final CachingServerManagerImpl cachingServerManager = new CachingServerManagerImpl();
		// The listener captures this cache instance, so each init's cache is cleared on its own.
		eventManager.addEventListener( new ConfigurationChangedEventFilter(), new EventListener<ServerEvent>() {
			public void onEvent( final ServerEvent event ) {
				cachingServerManager.clear();
			}
		} );
		return cachingServerManager;
	}

	public Object callManager( final String managerName, final Method method, final Object[] args,
							   final ClassLoader serializationClassLoader, final CallContext context ) throws Throwable {
		return new UnsupportedOperationException();
	}

	public final class CachingServerManagerImpl implements CachingServerManager {

		/**
		 * Missing keys are cached as the NULL_STRING marker, so an unknown key is asked for only
		 * once until clear.
		 */
		private final Map<String, String> _propertyCache;
		/**
		 * Keyed by logo size; NULL_BYTES marks sizes for which the server returned no image.
		 */
		private final Map<Integer, byte[]> _logoCache;
		/**
		 * Loaded lazily on first request; clear resets it to null so the next call reloads it.
		 */
		private ConversionTable _uidConversionTable;

		private CachingServerManagerImpl() {
			_propertyCache = new ConcurrentHashMap<String, String>();
			_logoCache = new ConcurrentHashMap<Integer, byte[]>();
			_uidConversionTable = null;
		}

		/**
		 * Throws when the server has no such property, including when that absence is already
		 * cached.
		 */
		public String getProperty( final String key ) {
			final String value = _getProperty( key );
			if( value == null ) {
				throw new IllegalArgumentException( "unknown property '" + key + "'!" );
			}
			return value;
		}

		public String getProperty( final String key, final String defaultValue ) {
			final String value = _getProperty( key );
			return value == null ? defaultValue : value;
		}

		public void setProperty( final String key, Object value ) {
			setProperty( key, value != null ? value.toString() : "" );
		}

		/**
		 * The server is written first, so if the remote call throws, the cache keeps its old
		 * value.
		 */
		public void setProperty( final String key, final String value ) {
			_serverManager.setProperty( key, value );
			_propertyCache.put( key, value );
		}

		public void setProperty( final String key, final boolean value ) {
			setProperty( key, String.valueOf( value ) );
		}

		public void setProperty( final String key, final int value ) {
			setProperty( key, String.valueOf( value ) );
		}

		public void setProperty( final String key, final long value ) {
			setProperty( key, String.valueOf( value ) );
		}

		/**
		 * Same order as the single setter: the remote write comes first, then the cache takes all
		 * pairs.
		 */
		public void setProperties( final Map<String, String> keyValuePairs ) {
			_serverManager.setProperties( keyValuePairs );
			_propertyCache.putAll( keyValuePairs );
		}

		@findbugs.SuppressWarnings( "ES_COMPARING_STRINGS_WITH_EQ" )
		private String _getProperty( final String key ) {
			// A cache miss asks the server once and stores the answer; later calls for the key
			// stay local until clear.
			String value = _propertyCache.get( key );
			if( value == null ) {
				try {
					value = _serverManager.getProperty( key );
					_propertyCache.put( key, value );
				} catch( ManagerNotFoundException e ) {
					// A missing remote manager is not treated as an absent property and surfaces
					// as an IllegalStateException.
					throw new IllegalStateException( e );
				} catch( IllegalArgumentException e ) {
					// IllegalArgumentException is thrown if no Server property with key exists
					_propertyCache.put( key, NULL_STRING );
				}
			}
			// Identity comparison, so only the cached marker instance turns into null.
			return NULL_STRING == value ? null : value;
		}

		public ConversionTable getUIDConversionTable() {
			if( _uidConversionTable == null ) {
				_uidConversionTable = _serverManager.getUIDConversionTable();
			}
			return _uidConversionTable;
		}

		/**
		 * Example: the first getLogoImage(32) asks the server; if it returns null, NULL_BYTES is
		 * cached and null is returned, and the next call for 32 returns null without a remote
		 * call.
		 */
		public byte[] getLogoImage( final int size ) {
			byte[] image = _logoCache.get( size );
			if( image == null ) {
				image = _serverManager.getLogoImage( size );
				if( image == null ) {
					image = NULL_BYTES;
				}
				_logoCache.put( size, image );
			}
			return image == NULL_BYTES ? null : image;
		}

		/**
		 * Called by the configuration-change listener; after it, every lookup goes to the server
		 * again.
		 */
		public void clear() {
			_propertyCache.clear();
			_logoCache.clear();
			_uidConversionTable = null;
		}
	}
}

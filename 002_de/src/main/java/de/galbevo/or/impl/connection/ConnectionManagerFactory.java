/*
 * Keeps one shared connection manager per distinct pool configuration and counts how many callers
 * hold it. getConnectionManager builds the configuration's identity from five settings. On a miss
 * it creates, initialises and registers a manager, backed either by the DataSource found under
 * jdbc.JNDI or by a DBConnectionManager, and every call adds one to the usage count. Each deinit
 * on the returned manager subtracts one, and the one that brings the count to zero unregisters the
 * manager and shuts the pool down; removeConnectionManager and deinit close pools whatever the
 * count. Registry changes and counter updates all synchronise on the map, and the JMX Manager sums
 * statistics over the registered pools.
 */
package de.galbevo.or.impl.connection;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.or.ConnectionManager;
import de.galbevo.or.DBConnection;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.openmbean.CompositeData;

/**
 * Factory for connection managers.
 */
public class ConnectionManagerFactory
{
	public static final String JMX_NAME = "de.galbevo.or:type=ConnectionPool";

	private static final Class<?> LOGGER = ConnectionManagerFactory.class;

	/**
	 * Registry keyed by pool identity; its monitor also guards every usage counter, while the JMX
	 * Manager iterates it without that lock and sees a weakly consistent view.
	 */
	private static final Map<ConnectionPoolId, DelegatingConnectionManager> CONNECTION_MANAGERS =
		new ConcurrentHashMap<ConnectionPoolId, DelegatingConnectionManager>();

	/**
	 * Get the connection manager by properties.
	 *
	 * @param classLoader the classloader
	 * @param config the properties which will be passed to {@link ConnectionManager#init(Map properties, Layer layer)}
	 * @param layer the layer instance
	 * @return the connection manager
	 */
	public static ConnectionManager getConnectionManager(final ClassLoader classLoader, final Map<String, String> config, final Layer layer)
	{
		return getConnectionManager(classLoader, new ConnectionPoolId(config), config, layer);
	}

	private static ConnectionManager getConnectionManager(final ClassLoader classLoader, final ConnectionPoolId id, final Map<String, String> props, final Layer layer)
	{
		synchronized(CONNECTION_MANAGERS)
		{
			// Create-or-reuse runs under the registry lock, so two callers with equal
			// configurations get the same instance: two calls with the same name, URL, schema,
			// user and module yield one manager with a usage count of 2.
			DelegatingConnectionManager result = CONNECTION_MANAGERS.get(id);
			if (result == null)
			{
				Logging.logInfo("Create a new Connection pool for " + id, LOGGER);
				final ConnectionManager newInstance;
				final String jndiName = props.get("jdbc.JNDI");
				// The implementation is chosen from jdbc.JNDI alone, so a config holding both
				// jdbc.URL and jdbc.JNDI gets a DataSource-backed manager even though its identity
				// uses the URL.
				if (jndiName == null || jndiName.isEmpty())
				{
					newInstance = new DBConnectionManager(classLoader);
				}
				else
				{
					newInstance = new DSConnectionManager();
				}
				result = new DelegatingConnectionManager(newInstance, id);
				// Initialisation comes before registration, so if init throws an unchecked
				// exception nothing is stored and the count is not raised.
				result.init(props, layer);
				CONNECTION_MANAGERS.put(id, result);
			}
			result.incUsageCounter();
			return result;
		}
	}

	/**
	 * Deinitialize the factory and force close all connections and all connection pools.
	 */
	public static void deinit()
	{
		synchronized(CONNECTION_MANAGERS)
		{
			// Every pool is closed whatever its usage count and removed through the iterator;
			// managers already handed out keep referring to their closed delegates.
			final Iterator<Map.Entry<ConnectionPoolId, DelegatingConnectionManager>> it = CONNECTION_MANAGERS.entrySet().iterator();
			while (it.hasNext())
			{
				final Map.Entry<ConnectionPoolId, DelegatingConnectionManager> entry = it.next();
				entry.getValue().forceClose();
				it.remove();
			}
		}
	}

	/**
	 * Remove a connection manager from the pool and force the closing of all connections.
	 *
	 * @param config the properties identfies the connection manager
	 */
	public static void removeConnectionManager(final Map<String, String> config)
	{
		final ConnectionPoolId id = new ConnectionPoolId(config);
		synchronized(CONNECTION_MANAGERS)
		{
			// Only the five identity settings of config matter here; a config that matches no
			// registered pool does nothing.
			final DelegatingConnectionManager connectionManager = CONNECTION_MANAGERS.remove(id);
			if (connectionManager != null)
			{
				connectionManager.forceClose();
			}
		}
	}

	/**
	 * The ID to identify a connection pool.
	 */
	private static class ConnectionPoolId
	{
		private final String _name;
		private final String _connectionString;
		private final String _schema;
		private final String _user;
		private final String _module;
		private final int _hash;

		private ConnectionPoolId(final Map<String, String> config)
		{
			// The connection string is jdbc.URL, or jdbc.JNDI when StringUtil.isEmpty rejects the
			// URL; settings outside the five read here take no part in identity.
			String connectionString = config.get("jdbc.URL");
			if (StringUtil.isEmpty(connectionString))
			{
				connectionString = config.get("jdbc.JNDI");
			}
			_connectionString = connectionString;
			_name = config.get("name");
			_schema = config.get("jdbc.SCHEMA");
			_user = config.get("jdbc.USER");
			_module = config.get("module");
			// The hash combines the same five fields that equals compares, keeping the two
			// consistent, and is computed once because the fields are final.
			int h = HashCodeBuilder.hash(-349531779, _name);
			h = HashCodeBuilder.hash(h, _connectionString);
			h = HashCodeBuilder.hash(h, _schema);
			h = HashCodeBuilder.hash(h, _user);
			h = HashCodeBuilder.hash(h, _module);
			_hash = h;
		}

		@Override
		public int hashCode()
		{
			return _hash;
		}

		@Override
		public boolean equals(final Object o)
		{
			// Requires the exact class, so an instance of any other class never equals an id.
			return o != null && ConnectionPoolId.class == o.getClass() && equals((ConnectionPoolId)o);
		}

		private boolean equals(final ConnectionPoolId poolId)
		{
			return Objects.equal(_name, poolId._name) && Objects.equal(_connectionString, poolId._connectionString) &&
				Objects.equal(_schema, poolId._schema) && Objects.equal(_user, poolId._user) &&
					Objects.equal(_module, poolId._module);
		}

		@Override
		public String toString()
		{
			return getClass().getSimpleName() + '{' + _connectionString + ";schema=" + _schema + ";user=" + _user + ";module=" + _module + '}';
		}
	}

	/**
	 * Delegating connection manager that inc and dec a usage counter.
	 * If the counter is 0 then the connection pool will be closed.
	 * Also this instance can be forced the close by {@link #forceClose()}.
	 */
	private static class DelegatingConnectionManager implements ConnectionManager
	{
		private final ConnectionManager _delegate;
		private final ConnectionPoolId _id;
		/**
		 * Guarded by the registry map's monitor; counts getConnectionManager calls not yet matched
		 * by a deinit.
		 */
		private int _usageCounter;

		DelegatingConnectionManager(final ConnectionManager delegate, final ConnectionPoolId id)
		{
			_delegate = delegate;
			_id = id;
		}

		void incUsageCounter()
		{
			synchronized(CONNECTION_MANAGERS)
			{
				_usageCounter++;
			}
		}

		@Override
		public void init(final Map<String, String> properties, final Layer layer)
		{
			_delegate.init(properties, layer);
		}

		@Override
		public void deinit()
		{
			final boolean noMoreUsages;
			synchronized(CONNECTION_MANAGERS)
			{
				// The pool is unregistered when the count reaches 0. A deinit after a forceClose
				// drives it below 0, and that case is ignored because the pool is already closed.
				_usageCounter--;
				noMoreUsages = _usageCounter == 0;
				if (noMoreUsages)
				{
					CONNECTION_MANAGERS.remove(_id);
				}
			}
			// The delegate is shut down outside the registry lock and after its entry is gone, so
			// a concurrent getConnectionManager with the same identity builds a fresh pool instead
			// of reusing this one.
			if (noMoreUsages)
			{
				Logging.logInfo("close of connection pool for " + _id, LOGGER);
				_delegate.deinit();
			}
		}

		@Override
		public DBConnection getConnection() throws ORException
		{
			return _delegate.getConnection();
		}

		DBConnectionManager.ManagerMBean getManagerMBean()
		{
			// Only DBConnectionManager delegates expose pool statistics; DataSource-backed ones
			// give null, which the JMX Manager skips.
			if (_delegate instanceof DBConnectionManager)
			{
				return ((DBConnectionManager)_delegate).getManagerMBean();
			}
			return null;
		}

		String getMBeanName()
		{
			if (_delegate instanceof DBConnectionManager)
			{
				return ((DBConnectionManager)_delegate).getMBeanName();
			}
			return "?";
		}

		void forceClose()
		{
			Logging.logInfo("force close of connection pool for " + _id, LOGGER);
			synchronized(CONNECTION_MANAGERS)
			{
				// Zeroing the count makes a later deinit go below zero instead of reaching zero,
				// so the delegate is not deinitialised twice; both callers remove the registry
				// entry themselves, and here the delegate is deinitialised while the lock is held.
				_usageCounter = 0;
				_delegate.deinit();
			}
		}
	}

	/**
	 * JMX mbean to manage all connection pools.
	 */
	public static class Manager implements ManagerMBean
	{
		@Override
		public int getConnectionPoolCount()
		{
			// Counts only pools whose delegate provides statistics, so DataSource-backed pools are
			// left out.
			int counter = 0;
			for (final DelegatingConnectionManager manager: CONNECTION_MANAGERS.values())
			{
				if (manager.getManagerMBean() != null)
				{
					counter++;
				}
			}
			return counter;
		}

		@Override
		public CompositeData[] getConnectionPools()
		{
			final List<CompositeData> datas = new ArrayList<CompositeData>();
			for (final DelegatingConnectionManager manager: CONNECTION_MANAGERS.values())
			{
				final DBConnectionManager.ManagerMBean mBean = manager.getManagerMBean();
				if (mBean != null)
				{
					// Each pool becomes one CompositeData row holding its MBean name followed by
					// its getter values.
					datas.add(DBConnectionMBeanUtil.getCompositeData(manager.getMBeanName(), mBean));
				}
			}
			return datas.toArray(new CompositeData[datas.size()]);
		}

		@Override
		public int getPoolSize()
		{
			// Like the other aggregate getters, sums over statistics-providing pools only, as a
			// point-in-time total taken without locking.
			int sum = 0;
			for (final DelegatingConnectionManager manager: CONNECTION_MANAGERS.values())
			{
				final DBConnectionManager.ManagerMBean mBean = manager.getManagerMBean();
				if (mBean != null)
				{
					sum += mBean.getPoolSize();
				}
			}
			return sum;
		}

		@Override
		public int getOpenConnections()
		{
			int sum = 0;
			for (final DelegatingConnectionManager manager: CONNECTION_MANAGERS.values())
			{
				final DBConnectionManager.ManagerMBean mBean = manager.getManagerMBean();
				if (mBean != null)
				{
					sum += mBean.getOpenConnections();
				}
			}
			return sum;
		}

		@Override
		public int getUsedConnections()
		{
			int sum = 0;
			for (final DelegatingConnectionManager manager: CONNECTION_MANAGERS.values())
			{
				final DBConnectionManager.ManagerMBean mBean = manager.getManagerMBean();
				if (mBean != null)
				{
					sum += mBean.getUsedConnections();
				}
			}
			return sum;
		}

		@Override
		public void flushConnections()
		{
			// Pools are flushed one after another; a pool registered while the loop runs may be
			// missed.
			for (final DelegatingConnectionManager manager: CONNECTION_MANAGERS.values())
			{
				final DBConnectionManager.ManagerMBean mBean = manager.getManagerMBean();
				if (mBean != null)
				{
					mBean.flushConnections();
				}
			}
		}
	}

	/**
	 * JMX mbean to manage all connection pools.
	 *
	 * @since 5.2.902
	 */
	public static interface ManagerMBean
	{
		@ApiDoc(comment = "Count of opened connection pools", since = "5.2.902")
		int getConnectionPoolCount();

		@ApiDoc(comment = "Get a collection of opened connection pools", since = "5.2.902")
		CompositeData[] getConnectionPools();

		@ApiDoc(comment = "Get sum of all connections pools sizes", since = "5.2.902")
		int getPoolSize();

		@ApiDoc(comment = "Count of all open and initialized connections", since = "5.2.902")
		int getOpenConnections();

		@ApiDoc(comment = "Count of all used connections", since = "5.2.902")
		int getUsedConnections();

		@ApiDoc(comment = "Close all unused connections", since = "5.2.902")
		void flushConnections();
	}
}

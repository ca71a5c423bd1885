/*
 * Pools JDBC connections for one layer, handing out proxies that track lock state, creation time
 * and last use. init reads the jdbc.* properties, fills a deque with _maxPoolSize holders, opens
 * the first _minPoolSize of them, starts a reaper task and registers a JMX bean; getConnection
 * needs init to have run, and deinit ends the pool. A lease polls a holder, locks its proxy and
 * records it in _usedConnections. release removes the proxy from that set and puts a holder back,
 * so the slot is restored. The reaper closes stale, idle or failing idle connections and reopens
 * enough to reach the minimum, and the JMX bean can resize the pool or retune timeouts while it
 * runs.
 */
package de.galbevo.or.impl.connection;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.InterruptedError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.or.ConnectionLifecycle;
import de.galbevo.or.ConnectionManager;
import de.galbevo.or.DBConnection;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.ORLogging;
import de.galbevo.or.impl.PropertiesUtil;
import de.galbevo.or.impl.SQLUtil;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * DBConnectionManager with limited pool size and lifetime for connections.
 */
public class DBConnectionManager extends ORLogging implements ConnectionPool, ConnectionManager {
	/**
	 * Logging category passed to Logging.logInfo when session parameters are set.
	 */
	private static final Class<DBConnectionManager> LOGGER = DBConnectionManager.class;

	private static final int DEF_MIN_POOL_SIZE = 5;
	/**
	 * Used when jdbc.POOLCYCLE is missing, zero or negative.
	 */
	private static final int DEF_POOL_CHECK_INTERVAL = 90 * 1000; // the interval when connection pool should be checked (in ms)
	/**
	 * Applied only when the configured jdbc.POOLTIMEOUT is below the check interval; init then
	 * takes the larger of this and the interval plus one second.
	 */
	private static final int DEF_POOL_TIMEOUT = 3 * 60 * 1000; // 3 minutes
	private static final int DEF_CREATE_RETRY_ON_ERROR = 5; // the number of retries when a db connection could not be created
	private static final int DEF_CREATE_PAUSE_ON_ERROR = 500; // a pause between retries when a db connection could not be created
	/**
	 * Milliseconds that getConnection(int) waits in poll for a free holder before it gives up.
	 */
	private static final int DEF_FETCH_CONNECTION_TIMEOUT = 5 * 60 * 1000; // 5 Minutes
	/**
	 * Margin added to the minimum when jdbc.POOLMAX is not above it, e.g. the default minimum 5
	 * gives a maximum of 9. It is also the smallest maximum that init and adjustPoolSize accept.
	 */
	private static final int DELTA_FOR_MAX_POOL_SIZE = 4;

	private static final String LAYER_NAME_KEY = "name";
  /**
   * Prefix of the JMX object name; init appends _mBeanName. The feature flag picks a name-key form
   * or a type-key form, e.g. bean name "a" gives "...:type=ConnectionPool,name=a" or
   * "...ConnectionPool:type=a". deinit builds the same name to unregister the bean.
   */
  private static String JMX_NAME;
  static {
    final boolean ts_198971 = TsFeatures.TS_198971.isEnabled();
    if (ts_198971) {
      JMX_NAME = "de.galbevo.or:type=ConnectionPool,name=";
    } else {
      JMX_NAME = "de.galbevo.or.ConnectionPool:type=";
    }
  }

	/**
	 * Idle holders. Released and still-open connections go to the head so they are reused first;
	 * empty placeholders go to the tail. Its size counts free slots, not open connections.
	 */
	private final LinkedBlockingDeque<ConnectionHolder> _connections;
    /**
     * Proxies currently leased. Membership decides whether release accepts a connection, and its
     * size counts toward the minimum in adjustMinConnections.
     */
    private final ConcurrentHashSet<DBConnection> _usedConnections;

	private final ClassLoader _classLoader;
	/**
	 * Set once by deinit through compareAndSet; after that createConnection throws and release
	 * shuts down every returned connection.
	 */
	private final AtomicBoolean _shutDown;

	private String _mBeanName;
	private String _databaseUrl;
	private Properties _connectionProperties;
	private String _checkStatement;
	private int _minPoolSize;
	private int _maxPoolSize;
	private long _poolCheckInterval;
	/**
	 * Maximum idle time in ms since a proxy's last-usage timestamp, enforced only by the reaper on
	 * idle holders.
	 */
	private long _poolTimeout;
	/**
	 * Maximum age in ms since creation; zero or less disables the age checks in release,
	 * getConnection(int) and shutdownIfNecessary.
	 */
	private long _connectionTimeout;
	/**
	 * Number of SQL failures getConnection(int) tolerates before it throws.
	 */
	private int _retryOnCreateError;
	private long _pauseOnCreateError;
	private long _fetchConnectionTimeout;
	private ReaperTaskImpl _reaperTask;
	/**
	 * Stays null when jdbc.DRIVER is absent, and createConnection then goes through DriverManager.
	 */
	private Driver _driver;
	/**
	 * java.sql.Connection isolation constant applied to new connections and again on each lease.
	 */
	private int _isolation;
	private ManagerMBean _managerMBean;
	/**
	 * When true, an SQLException while opening the initial connections leaves init as an
	 * ORException; otherwise it is logged and init goes on.
	 */
	private boolean _failOnInitializationError;

	public DBConnectionManager() {
		// Null makes the constructor below fall back to this class's own loader.
		this(null);
	}

	public DBConnectionManager(ClassLoader classLoader) {
        // Loader used to load the jdbc.DRIVER class in init.
        _classLoader = classLoader != null ? classLoader : getClass().getClassLoader();
        _connections = new LinkedBlockingDeque<>();
        _usedConnections = new ConcurrentHashSet<>();
        _shutDown = new AtomicBoolean(false);
    }

	public void setFailOnInitializationError(boolean failOnInitializationError) {
		_failOnInitializationError = failOnInitializationError;
	}

	@Override
	public void release(DBConnection connection) {
		// Only a leased connection is taken back: a second release of the same connection finds
		// it no longer in the used set and is ignored, so no second holder shares it.
		if (connection != null && _usedConnections.remove(connection)) {
			// Example: with the default 30-minute age limit, a connection created 31 minutes ago
			// fails this test and is shut down instead of pooled.
			if (!_shutDown.get() && (_connectionTimeout <= 0 || getCreationTime(connection) + _connectionTimeout >= System.currentTimeMillis()) && !isClosed(connection)) {
				// offer connection as first element to get it again
				_connections.addFirst(new ConnectionHolder(connection.getPlainSqlConnection()));
				try {
					// The connection was locked when it was leased in getConnection(int);
					// unlocking here makes it leasable again. A connection created fresh there
					// was never locked and lands in the catch, which is only traced.
					connection.unlock();
				} catch (RuntimeException e) {
					trace("ignoring duplicate unlock", e);
				}
			} else {
				// add dummy to keep pool size
				_connections.add(new ConnectionHolder());
				// obsolete or already closed connection
				connection.shutdown();
			}
		}
	}

    @Override
    public void init(Map<String, String> properties, Layer layer) {
        _mBeanName = properties.get(LAYER_NAME_KEY);
        if (_mBeanName == null) {
            // Without a name property, the bean name is the layer id plus this instance's identity
            // hash in hex.
            _mBeanName = layer.getId() + '-' + Integer.toHexString(System.identityHashCode(DBConnectionManager.this));
        }
        _databaseUrl = properties.get("jdbc.URL");
        String user = properties.get("jdbc.USER");
        String password = properties.get("jdbc.PASSWORD");
        _connectionProperties = SQLConnectionUtil.createConnectionProperties(user, password, properties);
        _checkStatement = properties.get("jdbc.CHECKSTATEMENT");
        // The minimum is at least 1, e.g. POOLMIN=0 gives 1.
        _minPoolSize = Math.max(PropertiesUtil.getInt(properties, "jdbc.POOLMIN", DEF_MIN_POOL_SIZE), 1);
        int value = PropertiesUtil.getInt(properties, "jdbc.POOLMAX", _minPoolSize + DELTA_FOR_MAX_POOL_SIZE);
        // Example: POOLMIN 5 with POOLMAX 5 gives 9 and a warning, while POOLMAX 12 is kept.
        if (value <= _minPoolSize) {
            _maxPoolSize = _minPoolSize + DELTA_FOR_MAX_POOL_SIZE;
            warning("jdbc.POOLMAX=" + value + " too low, fallback to " + _maxPoolSize);
        } else if (value < DELTA_FOR_MAX_POOL_SIZE) {
            _maxPoolSize = DELTA_FOR_MAX_POOL_SIZE;
            warning("jdbc.POOLMAX=" + value + " too low, fallback to " + _maxPoolSize);
        } else {
            _maxPoolSize = value;
        }
        // Seconds times 1000; a missing, zero or negative value selects the 90-second default.
        value = PropertiesUtil.getInt(properties, "jdbc.POOLCYCLE", 0) * 1000;
        if (value > 0) {
            _poolCheckInterval = value;
        } else {
            _poolCheckInterval = DEF_POOL_CHECK_INTERVAL;
        }
        value = PropertiesUtil.getInt(properties, "jdbc.POOLTIMEOUT", 0) * 1000;
        // The idle timeout must exceed the check interval. Example: an unset value reads as 0, so
        // with a 90 s interval the timeout is max(180000, 91000) = 180000 ms, and with POOLCYCLE
        // 300 it becomes 301000 ms.
        if (value < _poolCheckInterval) {
            _poolTimeout = Math.max(DEF_POOL_TIMEOUT, _poolCheckInterval + 1000L);
        } else {
            _poolTimeout = value;
        }
        // A missing or negative value ends as -1 and then 30 minutes. An explicit 0 stays 0 and
        // turns the age limit off.
        _connectionTimeout = Math.max(PropertiesUtil.getInt(properties, "jdbc.CONNECTIONTIMEOUT", -1) * 1000, -1);
        if (_connectionTimeout < 0) {
            _connectionTimeout = 30 * 60 * 1000L; // 30 minutes
        }
        _retryOnCreateError = PropertiesUtil.getInt(properties, "jdbc.CONNECTIONRETRY", DEF_CREATE_RETRY_ON_ERROR);
        // Taken as milliseconds with no conversion, unlike the second-based values above; the same
        // holds for the fetch timeout below.
        _pauseOnCreateError = PropertiesUtil.getInt(properties, "jdbc.CONNECTIONRETRYCYCLE", DEF_CREATE_PAUSE_ON_ERROR);
        _fetchConnectionTimeout = PropertiesUtil.getInt(properties, "jdbc.FETCH_CONNECTION_TIMEOUT", DEF_FETCH_CONNECTION_TIMEOUT);
        _isolation = getTransactionIsolation(properties, layer);

        String driver = properties.get("jdbc.DRIVER");
        if (driver != null) {
            try {
                // Loaded and initialized through the pool's class loader and instantiated
                // directly, so createConnection calls this driver instead of DriverManager.
                _driver = (Driver)Objects.classForName(driver, true, _classLoader).newInstance();
                if (isInfoEnabled()) {
                    info("Driver: " + _driver.getClass().getClassLoader().toString());
                    info("Connection manager: " + getClass().getClassLoader().toString());
                    info(_driver.getClass().getName() + ": Major " + _driver.getMajorVersion() + ", minor " + _driver.getMinorVersion() + ", jdbc compliant = " + _driver.jdbcCompliant());
                }
                // A driver that rejects the URL ends init before holders, reaper or bean exist.
                // The deque stays empty, so every getConnection waits out the fetch timeout and
                // then throws.
                if (!_driver.acceptsURL(_databaseUrl)) {
                    error("Invalid driver '" + driver + '\'');
                    return;
                }
            } catch (ClassNotFoundException e) {
                fatal("JDBC-driver '" + driver + "' not found, classloader " + _classLoader, e);
            } catch (Exception e) {
                // Any other failure to load the driver also ends init here.
                fatal("Unable to load JDBC-driver '" + driver + '\'', e);
                return;
            }
        }

        try {
            // Creates _maxPoolSize holders and opens only the first _minPoolSize; the rest stay
            // empty until leased. Example: min 5 and max 9 give five open and four empty holders.
            // An exception stops the loop, so only the holders made so far are in the deque.
            for (int i = 0; i < _maxPoolSize; i++) {
                ConnectionHolder connectionHolder = new ConnectionHolder();
                _connections.add(connectionHolder);
                if (i < _minPoolSize) {
                    // create minimum connections
                    connectionHolder.getConnection();
                }
            }
        } catch (SQLException e) {
            if (_failOnInitializationError) {
                throw new ORException(e);
            }
            error("SQL-Exception! " + _databaseUrl, e);
        }

        // The reaper's init receives the ReaperPool and schedules the first check one interval
        // later.
        _reaperTask = new ReaperTaskImpl();
        ReaperPool.addTask(_reaperTask);
        try {
            _managerMBean = new Manager();
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // The bean is wrapped in DocumentedMBean with the ManagerMBean interface. A
            // registration failure is only warned about, and the pool works without it.
            mBeanServer.registerMBean(new DocumentedMBean(_managerMBean, ManagerMBean.class), new ObjectName(JMX_NAME + _mBeanName));
        } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | MalformedObjectNameException | RuntimeException e) {
            warning("Unable to register MBean - " + e);
        }

        if (isInfoEnabled()) {
            info("Created connection pool with " + _minPoolSize + " initial connections, maximum pool size is " + _maxPoolSize);
        }
    }

	@Override
	public void deinit() {
		if (_shutDown.compareAndSet(false, true)) {
			try {
				final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
				final ObjectName name = new ObjectName(JMX_NAME + _mBeanName);
				if (mBeanServer.isRegistered(name)) {
					mBeanServer.unregisterMBean(name);
				}
			} catch (MalformedObjectNameException | InstanceNotFoundException | MBeanRegistrationException | RuntimeException e) {
				warning("Unable to unregister MBean - " + e);
			}
			_managerMBean = null;
			final ReaperTaskImpl reaperTask = _reaperTask;
			if (reaperTask != null) {
				reaperTask.shutdown();
			}
			_reaperTask = null;

			// connections in pool
			for (ConnectionHolder connectionHolder : _connections) {
				connectionHolder.shutdown();
			}
			for (DBConnection usedConnection : _usedConnections) {
				// Leased connections whose lock fails are left open here; release shuts them down
				// later because _shutDown is now set.
				if (lock(usedConnection)) {
					usedConnection.shutdown();
				}
			}
		}
	}

	String getMBeanName() {
		return _mBeanName;
	}

	ManagerMBean getManagerMBean() {
		return _managerMBean;
	}

    public final int getUsedConnections() {
        return _usedConnections.size();
    }

	@Override
	public DBConnection getConnection() throws ORException {
		try {
			final DBConnection connection = getConnection(0);
            // Registered as used before autocommit and isolation are set; a failure below
            // discards it and restores its pool slot.
            _usedConnections.add(connection);
			try {
				if (connection.getAutoCommit()) {
					connection.setAutoCommit(false);
				}
				connection.setTransactionIsolation(_isolation);
			} catch (SQLException e) {
				_usedConnections.remove(connection);
				// The broken connection is not pooled, so an empty holder stands in for its slot.
				_connections.add(new ConnectionHolder());
				connection.shutdown();
				throw e;
			}
			return connection;
		} catch (SQLException e) {
			throw new ORException(e);
		}
	}

	/**
	 * Counts idle holders, open or empty; leased connections are not included.
	 */
	public int getPoolSize() {
		return _connections.size();
	}

	/**
	 * Counts only idle holders that currently hold a connection.
	 */
	int getOpenConnections() {
		int count = 0;
		for (ConnectionHolder connectionHolder : _connections) {
			if (connectionHolder.isOpen()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The property name becomes the session parameter name, e.g. nls.sort with value v runs "ALTER
	 * SESSION SET NLS_SORT=v". A missing or empty value runs nothing.
	 */
	private void setSessionParameter(final Connection connection, final String name) throws SQLException {
		final String value = _connectionProperties.getProperty(name, "");
		if (!value.isEmpty()) {
			final Statement statement = connection.createStatement();
			final String parameter = name.toUpperCase(Locale.ROOT).replace(".", "_");
			Logging.logInfo("Session parameter '" + parameter + "' is set to '" + value + '\'', LOGGER);
			statement.execute("ALTER SESSION SET " + parameter + '=' + value);
			statement.close();
		}
	}

	/**
	 * Opens a raw JDBC connection with the loaded driver or DriverManager, sets isolation, applies
	 * the NLS session parameters for Oracle thin URLs, and returns the proxy. It throws
	 * IllegalStateException after deinit, and also when the driver returns null, which JDBC
	 * drivers do for URLs they do not handle.
	 */
	private DBConnection createConnection() throws SQLException {
		if (_shutDown.get()) {
			throw new IllegalStateException("connection pool is closed");
		}
		final Connection connection;
		if (_driver != null) {
			connection = _driver.connect(_databaseUrl, _connectionProperties);
		} else {
			connection = DriverManager.getConnection(_databaseUrl, _connectionProperties);
		}
		if (connection == null) {
			throw new IllegalStateException("cannot connect to " + _databaseUrl + " - wrong or missing driver");
		}
		// set transaction isolation
		connection.setTransactionIsolation(_isolation);
		if (_databaseUrl != null && _databaseUrl.startsWith("jdbc:oracle:thin:")) {
			setSessionParameter(connection, "nls.sort");
			setSessionParameter(connection, "nls.comp");
		}
		return wrap(connection);
	}

	/**
	 * The ConnectionInvocationHandler holds the raw connection and this manager; the static
	 * helpers below cast the proxy's handler back to reach its state.
	 */
	private DBConnection wrap(final Connection connection) {
		return (DBConnection) Proxy.newProxyInstance(DBConnection.class.getClassLoader(), new Class[]{DBConnection.class}, new ConnectionInvocationHandler(connection, this));
	}

	/**
	 * A valid jdbc.isolation property wins; a missing or unknown value falls back to the layer's
	 * default level.
	 */
	private int getTransactionIsolation(Map<String, String> properties, Layer layer) {
		String propertyIsolation = properties.get("jdbc.isolation");
		Layer.TransactionIsolationLevel transactionIsolationLevel = decodeTransactionIsolation(propertyIsolation);
		if (transactionIsolationLevel == null) {
			transactionIsolationLevel = layer.getDefaultTransactionIsolationLevel();
			info("Using default transaction isolation '" + transactionIsolationLevel + "'.");
		}
		return transactionIsolationLevel.getConnectionConstant();
	}

	private Layer.TransactionIsolationLevel decodeTransactionIsolation(String propertyIsolation) {
		if (propertyIsolation != null) {
			// Input is trimmed and uppercased before valueOf, e.g. " x " is looked up as "X"; an
			// unknown name is warned about and yields null.
			String isolation = propertyIsolation.trim().toUpperCase(Locale.ENGLISH);
			try {
				return Layer.TransactionIsolationLevel.valueOf(isolation);
			} catch (IllegalArgumentException e) {
				warning("Unknown transaction isolation '" + propertyIsolation + "', supported values are: " + EnumSet.allOf(Layer.TransactionIsolationLevel.class));
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Each of these helpers assumes the proxy came from wrap; the lock helpers cast the same
	 * handler to ConnectionLifecycle.
	 */
	private static boolean isClosed(final DBConnection connection) {
		return ((ConnectionInvocationHandler) Proxy.getInvocationHandler(connection)).isClosed();
	}

	private static long getCreationTime(final DBConnection connection) {
		return ((ConnectionInvocationHandler) Proxy.getInvocationHandler(connection)).getCreationTime();
	}

	/**
	 * Last-usage time read by shutdownIfNecessary; a value of 0 skips the idle check there.
	 */
	private static long getTimestamp(final DBConnection connection) {
		return ((ConnectionInvocationHandler) Proxy.getInvocationHandler(connection)).getTimestamp();
	}

	private static boolean isLocked(final DBConnection connection) {
		return ((ConnectionLifecycle) Proxy.getInvocationHandler(connection)).isLocked();
	}

	private static boolean lock(final DBConnection connection) {
		return ((ConnectionLifecycle) Proxy.getInvocationHandler(connection)).lock();
	}

	private static void unlock(final DBConnection connection) {
		((ConnectionLifecycle) Proxy.getInvocationHandler(connection)).unlock();
	}

	/**
	 * Loops until it can return a connection. It polls a holder for up to _fetchConnectionTimeout,
	 * then returns either that holder's locked proxy or a new connection in place of a closed or
	 * too old one, or requeues the holder when locking fails. counter carries over SQL failures
	 * between passes.
	 */
	private DBConnection getConnection(int counter) {
		try {
			while (true) {
				final ConnectionHolder connectionHolder = _connections.poll(_fetchConnectionTimeout, TimeUnit.MILLISECONDS);
				if (connectionHolder == null) {
					// Every slot stayed leased for the whole wait.
					throw new ORException("no free connection in pool (jdbc.POOLMAX=" + _maxPoolSize + ')');
				}

				try {
					final DBConnection connection = connectionHolder.getConnection();
					if (isClosed(connection)) {
						// This holder is not requeued; the slot comes back when the new connection
						// is released.
						return createConnection();
					} else if (_connectionTimeout > 0 && getCreationTime(connection) + _connectionTimeout < System.currentTimeMillis()) {
						// The old connection is shut down only if it can be locked; a new one is
						// returned either way.
						if (lock(connection)) {
							connection.shutdown();
						}
						return createConnection();
					} else if (!lock(connection)) {
						// The holder goes to the tail and the loop polls again without counting a
						// failure.
						_connections.add(connectionHolder);
					} else {
						if (isTraceEnabled()) {
							trace("connection leased from pool: " + Integer.toHexString(connection.hashCode()) + ", PoolSize: " + (_connections.size() - 1));
						}
						return connection;
					}
				} catch (SQLException e) {
					// counter counts SQL failures across loop passes; with the default of 5
					// retries the sixth failure ends in IllegalStateException. The polled holder
					// goes back to the pool, so the pool keeps its slot; each retry first sleeps
					// _pauseOnCreateError ms.
					_connections.add(connectionHolder);
					counter++;
					if (counter <= _retryOnCreateError) {
						warning("Retry (counter: " + counter + ") to create a new connection due to " + e + ", PoolSize: " + (_connections.size() - 1), e);
						// DB down?
						if (_pauseOnCreateError > 0) {
							Thread.sleep(_pauseOnCreateError);
						}
					} else {
						throw new IllegalStateException(e + " [no database?]", e);
					}
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the unchecked error, so callers up the stack
			// can still see it.
			Thread.currentThread().interrupt();
			throw new InterruptedError();
		}
	}

    /**
     * Works on a snapshot. Each holder still in the deque is taken out, shut down (only if its
     * lock succeeds) and put back empty at the tail; holders leased in the meantime fail remove
     * and are left alone. Then connections are reopened up to the minimum.
     */
    private void flushConnections() {
        final ArrayList<ConnectionHolder> unusedConnections = new ArrayList<>(_connections);
        for (ConnectionHolder connectionHolder : unusedConnections) {
            if (_connections.remove(connectionHolder)) {
                connectionHolder.shutdown();
                _connections.add(connectionHolder); // will be initialized if necessary
            }
        }
        adjustMinConnections();
    }

    /**
     * Runs after a JMX size change. It raises the minimum to at least 5, repairs the maximum as
     * init does, then adds empty holders or removes them from the head until the deque size equals
     * the maximum. Example: setMaxConnections(3) with minimum 5 yields a maximum of 9.
     */
    private void adjustPoolSize() {
        _minPoolSize = Math.max(_minPoolSize, DEF_MIN_POOL_SIZE);
        if (_maxPoolSize <= _minPoolSize) {
            _maxPoolSize = _minPoolSize + DELTA_FOR_MAX_POOL_SIZE;
        } else if (_maxPoolSize < DELTA_FOR_MAX_POOL_SIZE) {
            _maxPoolSize = DELTA_FOR_MAX_POOL_SIZE;
        }

        while (_connections.size() < _maxPoolSize) {
            _connections.add(new ConnectionHolder());
        }
        while (_connections.size() > _maxPoolSize) {
            // Removal starts at the head, where recently released open connections sit, and each
            // removed holder is shut down.
            final ConnectionHolder connectionHolder = _connections.poll();
            if (connectionHolder == null) {
                break;
            }
            connectionHolder.shutdown();
        }

        adjustMinConnections();
    }

    /**
     * Leased connections count toward the minimum. Example: with 2 leased and minimum 5, the first
     * 3 idle holders are made open, and holders that are already open count without a new
     * connection. The first SQLException stops the loop and is logged.
     */
    private void adjustMinConnections() {
        try {
            int i = _usedConnections.size();
            for (ConnectionHolder connectionHolder : _connections) {
                if (i < _minPoolSize) {
                    // create minimum connections
                    connectionHolder.getConnection();
                    ++i;
                } else {
                    break;
                }
            }
        } catch (SQLException e) {
            error("SQL-Exception! " + _databaseUrl, e);
        }
    }

    // internal classes

    private final class ReaperTaskImpl implements ReaperTask {
		/**
		 * Volatile so that clearing it in shutdown is seen by a later schedule call on another
		 * thread.
		 */
		private volatile ReaperPool _reaperPool;

		@Override
		public void init(ReaperPool executor) {
			_reaperPool = executor;
			if (isTraceEnabled()) {
				trace("started, will check every " + (_poolCheckInterval / 1000.) + " second, maximum busy time for connections is " + (_poolTimeout / 1000.) + " seconds");
			}
			schedule(_poolCheckInterval);
		}

		public void shutdown() {
			final ReaperPool reaperPool = _reaperPool;
			if (reaperPool != null) {
				reaperPool.removeTask(this);
			}
			_reaperPool = null;
		}

		private void schedule(final long delay) {
			final ReaperPool reaperPool = _reaperPool;
			if (reaperPool != null) {
				reaperPool.schedule(this, delay);
			}
		}

		@Override
		public void run() {
			if (isTraceEnabled()) {
				trace("started, will check every " + (_poolCheckInterval / 1000.) + " second, maximum busy time for connections is " + (_poolTimeout / 1000.) + " seconds");
			}
			checkPool();
		}

		/**
		 * Takes a snapshot and pulls out each holder that is still idle, then checks it. Open
		 * holders go back to the head, emptied ones to the tail, so the slot count is unchanged.
		 * Leased connections are not in the deque and are not checked. Then the pool is topped up
		 * to the minimum.
		 */
		private void checkPool() {
			int checkedConnections = 0;
            int usedConnectionCount = _usedConnections.size();
			// connections in pool
            final ArrayList<ConnectionHolder> unusedConnections = new ArrayList<>(_connections);
			for (ConnectionHolder connectionHolder : unusedConnections) {
                if (_connections.remove(connectionHolder)) {
                    checkedConnections++;
                    connectionHolder.shutdownIfNecessary();
                    if (connectionHolder.isOpen()) {
                        _connections.addFirst(connectionHolder);
                    } else {
                        _connections.add(connectionHolder); // dummy to retain pool size
                    }
                }
			}

			if (isTraceEnabled()) {
				trace("checked  " + checkedConnections + " connections, " + usedConnectionCount + " busy connections not checked");
			}

            adjustMinConnections();
			// _poolCheckInterval is read anew on each run, so a JMX change applies from the next
			// scheduling.
			schedule(_poolCheckInterval);
		}
	}

	/**
	 * One pool slot: a null _connection means empty and is opened lazily by getConnection. The
	 * methods are synchronized so that opening and closing the same slot do not interleave.
	 */
	private class ConnectionHolder {
		private DBConnection _connection;

		ConnectionHolder() {
		}

		ConnectionHolder(final Connection connection) {
			if (connection != null) {
				_connection = wrap(connection);
			}
		}

		/**
		 * Opens on first call; if createConnection throws, the slot stays empty and the
		 * SQLException passes up.
		 */
		synchronized DBConnection getConnection() throws SQLException {
			if (_connection == null) {
				_connection = createConnection();
			}
			return _connection;
		}

		/**
		 * Closes only when the lock succeeds, so a connection locked elsewhere stays open; the
		 * finally block unlocks the proxy even if closing throws.
		 */
		synchronized void shutdown() {
			final DBConnection connection = _connection;
			if (connection != null && lock(connection)) {
				try {
					_shutdown();
				} finally {
					unlock(connection);
				}
			}
		}

		/**
		 * Unlocked variant for callers that already hold the proxy's lock.
		 */
		private void _shutdown() {
			if (_connection != null) {
				_connection.shutdown();
				_connection = null;
			}
		}

		synchronized boolean isUsed() {
			return _connection != null && isLocked(_connection);
		}

		synchronized boolean isOpen() {
			return _connection != null;
		}

		/**
		 * Checks run in this order: already closed, then too old, then idle too long, then the
		 * check statement. Example: with a pool timeout of 180000 ms, a connection last used 200 s
		 * ago is dropped. A connection whose lock fails is left for the next run.
		 */
		synchronized void shutdownIfNecessary() {
			final DBConnection connection = _connection;
			if (connection != null) {
				if (isClosed(connection)) {
					trace("remove closed connection");
					// Goes through shutdown(), which takes the lock itself.
					shutdown();
				} else if (lock(connection)) {
					try {
						final long lastUsage = getTimestamp(connection);
						if (_connectionTimeout > 0 && getCreationTime(connection) + _connectionTimeout < System.currentTimeMillis()) {
							trace("remove too old connection");
							_shutdown();
						} else if (lastUsage != 0 && System.currentTimeMillis() - lastUsage > _poolTimeout) {
							trace("remove connection due timeout");
							_shutdown();
						} else if (_checkStatement != null && !_checkStatement.isEmpty()) {
							PreparedStatement statement = null;
							try {
								statement = connection.prepareStatement(_checkStatement);
								statement.execute();
							} catch (SQLException e) {
								if (isDebugEnabled()) {
									debug("remove connection, check statement failed: '" + _checkStatement + "' - " + e);
								}
								_shutdown();
							} finally {
								SQLUtil.finallyClose(statement);
							}
						}
					} finally {
						// Uses the local reference, so the proxy is unlocked even after _shutdown
						// has cleared the field.
						connection.unlock();
					}
				}
			}
		}
	}

	/**
	 * JMX view of the pool. Only the two size setters trigger adjustPoolSize; the other setters
	 * store values as given, and each value takes effect the next time the pool reads it.
	 */
	public class Manager implements ManagerMBean {
		public String getDatabaseURL() {
			return _databaseUrl;
		}

		public int getMinConnections() {
			return _minPoolSize;
		}

		public void setMinConnections(int minConnections) {
			DBConnectionManager.this._minPoolSize = minConnections;
			adjustPoolSize();
		}

		public int getMaxConnections() {
			return _maxPoolSize;
		}

		public void setMaxConnections(int maxConnections) {
			_maxPoolSize = maxConnections;
			adjustPoolSize();
		}

		public int getPoolSize() {
			return DBConnectionManager.this.getPoolSize();
		}

		public int getOpenConnections() {
			return DBConnectionManager.this.getOpenConnections();
		}

		public int getUsedConnections() {
			return DBConnectionManager.this.getUsedConnections();
		}

		public String getDriver() {
			return _driver.getClass().getName();
		}

		public void flushConnections() {
            DBConnectionManager.this.flushConnections();
		}

		public long getPoolTimeoutMillis() {
			return _poolTimeout;
		}

		public void setPoolTimeoutMillis(long millis) {
			_poolTimeout = millis;
		}

		public long getConnectionTimeoutMillis() {
			return _connectionTimeout;
		}

		public void setConnectionTimeoutMillis(long millis) {
			_connectionTimeout = millis;
		}

		public long getPoolCheckIntervalMillis() {
			return _poolCheckInterval;
		}

		public void setPoolCheckIntervalMillis(long millis) {
			_poolCheckInterval = millis;
		}

		public int getConnectionRetryCount() {
			return _retryOnCreateError;
		}

		public void setConnectionRetryCount(int count) {
			_retryOnCreateError = count;
		}

		public long getConnectionRetryCycleMillis() {
			return _pauseOnCreateError;
		}

		public void setConnectionRetryCycleMillis(long millis) {
			_pauseOnCreateError = millis;
		}

		public long getFetchConnectionTimeoutMillis() {
			return _fetchConnectionTimeout;
		}

		public void setFetchConnectionTimeoutMillis(long millis) {
			_fetchConnectionTimeout = millis;
		}

		public int getIsolationLevel() {
			return _isolation;
		}

		public void setIsolationLevel(int level) {
			// Affects later leases, since getConnection applies _isolation each time, and
			// connections opened afterwards.
			_isolation = level;
		}
	}

	/**
	 * Management interface that init registers through DocumentedMBean, together with a Manager
	 * instance.
	 */
	public interface ManagerMBean {
		@ApiDoc(comment = "JDBC database connection URL", since = "5.2.426")
		String getDatabaseURL();

		@ApiDoc(comment = "Minimum count of open and initialized connections in pool", since = "5.2.426")
		int getMinConnections();

		@ApiDoc(comment = "Minimum count of open and initialized connections in pool", since = "5.2.426")
		void setMinConnections(int minConnections);

		@ApiDoc(comment = "Maximum connection count in pool", since = "5.2.426")
		int getMaxConnections();

		@ApiDoc(comment = "Maximum connection count in pool", since = "5.2.426")
		void setMaxConnections(int maxConnections);

		@ApiDoc(comment = "Size of connection pool", since = "5.2.426")
		int getPoolSize();

		@ApiDoc(comment = "Count of open and initialized connections in pool", since = "5.2.426")
		int getOpenConnections();

		@ApiDoc(comment = "Count of used connections", since = "5.2.426")
		int getUsedConnections();

		@ApiDoc(comment = "Driver name", since = "5.2.426")
		String getDriver();

		@ApiDoc(comment = "Close all unused connections", since = "5.2.426")
		void flushConnections();

		@ApiDoc(comment = "Maximum connection busy time in milliseconds", since = "5.2.426")
		long getPoolTimeoutMillis();

		@ApiDoc(comment = "Maximum connection busy time in milliseconds", since = "5.2.426")
		void setPoolTimeoutMillis(long millis);

		@ApiDoc(comment = "Maximum connection age in milliseconds", since = "5.2.426")
		long getConnectionTimeoutMillis();

		@ApiDoc(comment = "Maximum connection age in milliseconds", since = "5.2.426")
		void setConnectionTimeoutMillis(long millis);

		@ApiDoc(comment = "Interval in which to check the pool constraints in milliseconds", since = "5.2.426")
		long getPoolCheckIntervalMillis();

		@ApiDoc(comment = "Interval in which to check the pool constraints in milliseconds", since = "5.2.426")
		void setPoolCheckIntervalMillis(long millis);

		@ApiDoc(comment = "The number of retries when a connection error occurred", since = "5.2.426")
		int getConnectionRetryCount();

        @ApiDoc(comment = "The number of retries for opening a new connection when a connection error occurred", since = "5.2.426")
        void setConnectionRetryCount(int count);

        @ApiDoc(comment = "The time to pause before retry opening a new connection when a connection error occurred in milliseconds", since = "5.2.426")
        long getConnectionRetryCycleMillis();

        @ApiDoc(comment = "The time to pause before retry opening a new connection when a connection error occurred in milliseconds", since = "5.2.426")
        void setConnectionRetryCycleMillis(long millis);

		@ApiDoc(comment = "The time to wait on a connection becoming available in milliseconds", since = "5.2.426")
		long getFetchConnectionTimeoutMillis();

        @ApiDoc(comment = "The time to wait on a connection becoming available in milliseconds", since = "5.2.426")
        void setFetchConnectionTimeoutMillis(long millis);

        @ApiDoc(comment = "JDBC transaction isolation level (see https://docs.oracle.com/javase/8/docs/api/java/sql/Connection.html#setTransactionIsolation-int- for valid values) ", since = "5.2.426")
        int getIsolationLevel();

        @ApiDoc(comment = "JDBC transaction isolation level (see https://docs.oracle.com/javase/8/docs/api/java/sql/Connection.html#setTransactionIsolation-int- for valid values) ", since = "5.2.426")
        void setIsolationLevel(int level);
	}

}

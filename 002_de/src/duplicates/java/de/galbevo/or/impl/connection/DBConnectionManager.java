/*
 * Pools JDBC connections for a layer. init reads the jdbc.* properties and loads an optional
 * driver. It then fills a deque with one ConnectionHolder slot per allowed connection and opens
 * the minimum count, registers a reaper task and registers a JMX MBean. getConnection takes a slot
 * from the deque, replaces closed or too old connections, locks the proxy and records it as used;
 * release puts the connection back at the front or puts an empty slot in its place. The idle
 * deque, the used set and each proxy's lock state are shared by callers, the reaper and the MBean,
 * and the lock decides who may lease or shut down a connection.
 */
package de.galbevo.or.impl.connection;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.InterruptedError;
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
 * Connection pool of a layer. {@link #init(Map, Layer)} instantiates the database driver and opens the
 * initial connections to the database.
 * <p>
 * Some options can be set with a property class.
 * <dl>
 * <dt>jdbc.DRIVER</dt>
 * <dd>Driver class name.</dd>
 * <dt>jdbc.URL</dt>
 * <dd>JDBC connection URL.</dd>
 * <dt>jdbc.USER</dt>
 * <dd>Database user id</dd>
 * <dt>jdbc.PASSWORD</dt>
 * <dd>User password</dd>
 * <dt>jdbc.CHECKSTATEMENT</dt>
 * <dd>Statement to check the idle connections in the pool</dd>
 * <p>
 * <dt>jdbc.POOLMIN</dt>
 * <dd>minimal pool connection size [Default = 5]</dd>
 * <dt>jdbc.POOLMAX</dt>
 * <dd>maximal pool connection size [Default = POOLMIN + 4]</dd>
 * <dt>jdbc.isolation</dt>
 * <dd>Transaction isolation level (see {@link Connection#setTransactionIsolation(int)} for valid values) [Default = default of the layer]</dd>
 * <dt>jdbc.FETCH_CONNECTION_TIMEOUT</dt>
 * <dd>Maximum time in milliseconds to wait for a connection to become available [Default = 300000]</dd>
 * <p>
 * <dt>jdbc.CONNECTIONTIMEOUT</dt>
 * <dd>Seconds to live for a connection in the pool until a new connection is opened [Default 30 minutes]</dd>
 * <dt>jdbc.CONNECTIONRETRY</dt>
 * <dd>The number of retries when a connection
 * error occurred while create a new connection. [Default = 5]</dd>
 * <dt>jdbc.CONNECTIONRETRYCYCLE</dt>
 * <dd>The time to pause before retrying opening
 * a new connection when a connection error occurred while create a new connection. [Default = 300]</dd>
 * <p>
 * <p>
 * A reaper process searches the idle connections of the pool for connections with no new activity
 * within the time of <i>poolTimeout</i>. The interval of this process is set
 * by <i>poolCheckInterval</i> [Default = 90 Seconds].<br>
 * The <i>poolTimeout</i> is at least 180 Seconds by default.
 */
public class DBConnectionManager extends ORLogging implements ConnectionPool, ConnectionManager {

    /**
     * Intervals and timeouts are in milliseconds; the retry pause of 300 is also milliseconds,
     * since it goes straight to Thread.sleep.
     */
    private static final int DEF_MIN_POOL_SIZE = 5;
    private static final int DEF_POOL_CHECK_INTERVAL = 90000;
    private static final int DEF_POOL_TIMEOUT = 180000;
    private static final int DEF_CREATE_RETRY_ON_ERROR = 5;
    private static final int DEF_CREATE_PAUSE_ON_ERROR = 300;
    private static final int DEF_FETCH_CONNECTION_TIMEOUT = 300000;

    /**
     * Gap between minimum and default maximum, and the lowest maximum accepted, e.g. a minimum of
     * 5 gives a default maximum of 9.
     */
    private static final int DELTA_FOR_MAX_POOL_SIZE = 4;

    private static final String LAYER_NAME_KEY = "name";

    /**
     * Prefix of the JMX ObjectName, fixed once at class load by a feature flag; init and deinit
     * both append _mBeanName to it, so registration and unregistration always use the same name.
     */
    private static String JMX_NAME;

    static {
        if (TsFeatures.TS_198971.isEnabled()) {
            JMX_NAME = "de.galbevo.or:type=ConnectionPool,name=";
        } else {
            JMX_NAME = "de.galbevo.or.ConnectionPool:type=";
        }
    }


    /**
     * Idle slots; a holder may be empty (no open connection). Leasing removes a holder, so the
     * size counts idle slots only. Open, recently released holders go to the head and empty ones
     * to the tail, and poll takes from the head.
     */
    private final LinkedBlockingDeque<ConnectionHolder> _connections;
    /**
     * Proxies currently leased; release only accepts a connection that is still in this set.
     */
    private final ConcurrentHashSet<DBConnection> _usedConnections;
    private final ClassLoader _classLoader;
    /**
     * Set once by deinit; afterwards createConnection refuses and release stops putting
     * connections back.
     */
    private final AtomicBoolean _shutDown;

    // configuration:

    private String _mBeanName;
    private String _databaseUrl;
    private Properties _connectionProperties;
    private String _checkStatement;
    private int _minPoolSize;
    private int _maxPoolSize;
    private long _poolCheckInterval;
    private long _poolTimeout;
    private long _connectionTimeout;
    private int _retryOnCreateError;
    private long _pauseOnCreateError;
    /**
     * Milliseconds getConnection(int) waits on the deque before giving up.
     */
    private long _fetchConnectionTimeout;

    // runtime:

    private ReaperTaskImpl _reaperTask;
    private Driver _driver;
    /**
     * JDBC isolation constant applied when a connection is created and again on every lease.
     */
    private int _isolation;
    private ManagerMBean _managerMBean;
    /**
     * False by default, so init logs a failure to open the initial connections and goes on.
     */
    private boolean _failOnInitializationError;

    /**
     * Creates a new <i>DBConnectionManager</i>.
     */
    public DBConnectionManager() {
        this(null);
    }

    /**
     * Creates a new <i>DBConnectionManager</i>.
     *
     * @param classLoader used to load JDBC driver
     */
    public DBConnectionManager(ClassLoader classLoader) {
        // Without a class loader, the driver is loaded by the loader of this class.
        _classLoader = (classLoader != null) ? classLoader : getClass().getClassLoader();
        _connections = new LinkedBlockingDeque<ConnectionHolder>();
        _usedConnections = new ConcurrentHashSet<DBConnection>();
        _shutDown = new AtomicBoolean(false);
    }

    /**
     * Sets whether the initialization fails if the initial connections cannot be created.
     *
     * @param failOnInitializationError error if failed to create the initial connections
     */
    public void setFailOnInitializationError(boolean failOnInitializationError) {
        _failOnInitializationError = failOnInitializationError;
    }

    /**
     * Returns the connection to the available connection pool.
     *
     * @param connection the returned connection
     */
    public void release(final DBConnection connection) {
        // Only a leased connection is taken back: a second release of the same connection finds
        // it no longer in the used set and is ignored, so no second holder shares it.
        if (connection != null && _usedConnections.remove(connection)) {
            // Requeue only while the pool is running, the connection is not older than
            // _connectionTimeout (or age checks are off at <= 0), and it is not closed. E.g.
            // created at t=1000 with the 1,800,000 ms default, it is requeued up to t=1,801,000
            // and shut down after that.
            if (!_shutDown.get() && ((_connectionTimeout <= 0) || (getCreationTime(connection) + _connectionTimeout >= System.currentTimeMillis())) && !isClosed(connection)) {
                // The plain JDBC connection gets a fresh proxy from wrap. addFirst makes it the
                // next one leased, ahead of empty slots.
                _connections.addFirst(new ConnectionHolder(connection.getPlainSqlConnection()));
                try {
                    // Unlock after the holder is queued; a connection created fresh in
                    // getConnection(int) was never locked, throws here and is only traced, so the
                    // holder stays in the pool.
                    connection.unlock();
                } catch (RuntimeException e) {
                    trace("ignoring duplicate unlock", e);
                }
            } else {
                // An empty holder takes the place of the discarded connection, so the slot count
                // stays the same.
                _connections.add(new ConnectionHolder());
                connection.shutdown();
            }
        }
    }

    /**
     * Initialize method for this module. Will be calling with every property.
     *
     * @param properties the configured parameters for this module
     * @param layer the parent <code>Layer</code> of this module
     */
    public void init(Map<String, String> properties, Layer layer) {
        // Without a "name" property, the MBean name is the layer id plus this instance's identity
        // hash in hex, e.g. "L1-1b6d3586".
        _mBeanName = properties.get(LAYER_NAME_KEY);
        if (_mBeanName == null) {
            _mBeanName = layer.getId() + '-' + Integer.toHexString(System.identityHashCode(this));
        }

        _databaseUrl = properties.get("jdbc.URL");
        _connectionProperties = new Properties();

        // The user is set before the pass-through loop, so a jdbc.property.user entry overrides
        // it.
        String strValue = properties.get("jdbc.USER");
        if (strValue != null) {
            _connectionProperties.setProperty("user", strValue);
        }

        // Pass-through driver properties: "jdbc.property.ssl" becomes "ssl". Only the name is
        // logged, never the value.
        for(Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            if(key.startsWith("jdbc.property.")) {
                String property = key.substring("jdbc.property.".length());
                _connectionProperties.setProperty(property, entry.getValue());

                if(isDebugEnabled()) {
                    debug("setting connection property '" + property + '\'');
                }
            }
        }

        // The password is set after the loop, so it overrides a jdbc.property.password entry.
        strValue = properties.get("jdbc.PASSWORD");
        if (strValue != null) {
            _connectionProperties.setProperty("password", strValue);
        }

        _checkStatement = properties.get("jdbc.CHECKSTATEMENT");

        // The minimum is at least 1, even if configured as 0 or negative.
        _minPoolSize = Math.max(PropertiesUtil.getInt(properties, "jdbc.POOLMIN", DEF_MIN_POOL_SIZE), 1);

        // A maximum at or below the minimum falls back to minimum + 4, e.g. min 5, max 3 gives 9.
        // With min 1 and max 2, the second branch gives 4.
        int value = PropertiesUtil.getInt(properties, "jdbc.POOLMAX", (_minPoolSize + DELTA_FOR_MAX_POOL_SIZE));

        if (value <= _minPoolSize) {
            _maxPoolSize = _minPoolSize + DELTA_FOR_MAX_POOL_SIZE;
            warning("jdbc.POOLMAX=" + value + " too low, fallback to " + _maxPoolSize);
        } else if (value < DELTA_FOR_MAX_POOL_SIZE) {
            _maxPoolSize = DELTA_FOR_MAX_POOL_SIZE;
            warning("jdbc.POOLMAX=" + value + " too low, fallback to " + _maxPoolSize);
        } else {
            _maxPoolSize = value;
        }

        // POOLCYCLE is in seconds; zero, negative or absent gives 90000 ms.
        value = PropertiesUtil.getInt(properties, "jdbc.POOLCYCLE", 0) * 1000;
        if (value > 0) {
            _poolCheckInterval = value;
        } else {
            _poolCheckInterval = DEF_POOL_CHECK_INTERVAL;
        }

        // A POOLTIMEOUT below the check interval (including absent, read as 0) becomes max(180000,
        // interval + 1000). E.g. interval 90000 gives 180000, and interval 300000 gives 301000.
        value = PropertiesUtil.getInt(properties, "jdbc.POOLTIMEOUT", 0) * 1000;
        if (value < _poolCheckInterval) {
            _poolTimeout = Math.max(DEF_POOL_TIMEOUT, _poolCheckInterval + 1000);
        } else {
            _poolTimeout = value;
        }

        // Seconds become milliseconds clamped at -1. A negative value becomes 30 minutes, while 0
        // stays 0 and turns age checks off, since every check needs > 0.
        _connectionTimeout = Math.max(PropertiesUtil.getInt(properties, "jdbc.CONNECTIONTIMEOUT", -1) * 1000, -1);

        if (_connectionTimeout < 0) {
            _connectionTimeout = 1800 * 1000;  // 30 Minuten
        }

        // Retry count and pause are taken as given; a pause of 0 or less retries without sleeping.
        _retryOnCreateError = PropertiesUtil.getInt(properties, "jdbc.CONNECTIONRETRY", DEF_CREATE_RETRY_ON_ERROR);
        _pauseOnCreateError = PropertiesUtil.getInt(properties, "jdbc.CONNECTIONRETRYCYCLE", DEF_CREATE_PAUSE_ON_ERROR);
        _fetchConnectionTimeout = PropertiesUtil.getInt(properties, "jdbc.FETCH_CONNECTION_TIMEOUT", DEF_FETCH_CONNECTION_TIMEOUT);

        _isolation = getTransactionIsolation(properties, layer);
        // Create a new instance of the JDBC-driver if the driver property is set

        strValue = properties.get("jdbc.DRIVER");
        if (strValue != null) {
            try {
                _driver = (Driver) Objects.classForName(strValue, true, _classLoader).newInstance();

                if (isInfoEnabled()) {
                    //noinspection UnnecessaryToStringCall
                    info("Driver: " + _driver.getClass().getClassLoader().toString());
                    //noinspection UnnecessaryToStringCall
                    info("Connection manager: " + getClass().getClassLoader().toString());
                    info(_driver.getClass().getName() + ": Major " + _driver.getMajorVersion() + ", minor " + _driver.getMinorVersion() + ", jdbc compliant = " + _driver.jdbcCompliant());
                }

                // Die URL akzeptieren?
                if (!_driver.acceptsURL(_databaseUrl)) {
                    error("Invalid driver '" + strValue + '\'');
                    return;
                }
            } catch (ClassNotFoundException ex) {
                fatal("JDBC-driver '" + strValue + "' not found, classloader " + _classLoader, ex);
            } catch (Exception ex) {
                // Any other load failure also returns before the pool is built.
                fatal("Unable to load JDBC-driver '" + strValue + '\'', ex);
                return;
            }
        }

        // Create pool
        try {
            // initialize complete pool

            for (int i = 0; i < _maxPoolSize; i++) {
                ConnectionHolder connectionHolder = new ConnectionHolder();
                _connections.add(connectionHolder);

                // open min count connections
                if (i < _minPoolSize) {
                    connectionHolder.getConnection();
                }
            }
        } catch (SQLException ex) {
            // With failOnInitializationError, the exception leaves init before the reaper and
            // MBean are set up.
            if (_failOnInitializationError) {
                throw new ORException(ex);
            }
            error("SQL-Exception! " + _databaseUrl, ex);
        }

        // The task schedules its first check when its init is called with the ReaperPool.
        _reaperTask = new ReaperTaskImpl();
        ReaperPool.addTask(_reaperTask);

        try {
            _managerMBean = new Manager();
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // A registration failure is only logged; the pool works without the MBean.
            mBeanServer.registerMBean(new DocumentedMBean(_managerMBean, ManagerMBean.class), new ObjectName(JMX_NAME + _mBeanName));
        } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | MalformedObjectNameException | RuntimeException e) {
            warning("Unable to register MBean - " + e);
        }

        if (isInfoEnabled()) {
            info("Created connection pool with " + _minPoolSize + " initial connections, maximum pool size is " + _maxPoolSize);
        }
    }

    /**
     * Shutdown method for this module. Will be call before unloading module.
     */
    public void deinit() {
        // compareAndSet makes the shutdown run once; later or concurrent calls do nothing.
        if (_shutDown.compareAndSet(false, true)) {
            try {
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = new ObjectName(JMX_NAME + _mBeanName);
                if (mBeanServer.isRegistered(name)) {
                    mBeanServer.unregisterMBean(name);
                }
            } catch (MalformedObjectNameException | InstanceNotFoundException | MBeanRegistrationException | RuntimeException e) {
                warning("Unable to unregister MBean - " + e);
            }
            _managerMBean = null;

            // Copied to a local so the null check and the call see the same reference.
            ReaperTaskImpl reaperTask = _reaperTask;
            if (reaperTask != null) {
                reaperTask.shutdown();
            }
            _reaperTask = null;
            // close connections

            for (ConnectionHolder connectionHolder : _connections) {
                connectionHolder.shutdown();
            }
            for (DBConnection connection : _usedConnections) {
                if (lock(connection)) {
                    connection.shutdown();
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

    /**
     * Returns the number of used (open) connections.
     * 
     * @return number of active connections
     */
    public final int getUsedConnections() {
        // Counts leased connections, which are not part of getPoolSize.
        return _usedConnections.size();
    }

    /**
     * Returns a connection from the connection pool
     *
     * @return an available connection
     * @throws ORException an exception if there is no open connection
     */
    public DBConnection getConnection() throws ORException {
        // Leases a connection, records it as used, turns auto-commit off and sets the isolation on
        // each lease. Connections from the pool may have been changed by their previous user.
        try {
            DBConnection connection = getConnection(0);
            // The connection is tracked as used before it is configured; a failing
            // configuration discards it and restores its pool slot.
            _usedConnections.add(connection);
            try {
                if (connection.getAutoCommit()) {
                    connection.setAutoCommit(false);
                }
                connection.setTransactionIsolation(_isolation);
            } catch (SQLException e) {
                // Undo the lease: drop it from the used set, restore an empty slot and close the
                // connection, then rethrow to be wrapped below.
                _usedConnections.remove(connection);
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
     * The normal size of the open connection pool.
     *
     * @return pool size
     */
    public int getPoolSize() {
        // Counts idle slots, empty or open; leased connections are not included.
        return _connections.size();
    }

    /**
     * count of open connections (at least normally)
     * @return count of open connections
     */
    int getOpenConnections() {
        // Counts holders that hold a connection object; it does not check whether that connection
        // is closed.
        int count = 0;
        for(ConnectionHolder connection : _connections) {
            if(connection.isOpen()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Opens a raw JDBC connection and wraps it in a DBConnection proxy; it refuses once deinit has
     * run.
     */
    private DBConnection createConnection() throws SQLException {
        if (_shutDown.get()) {
            throw new IllegalStateException("connection pool is closed");
        }

        Connection connection;
        if (_driver != null) {
            connection = _driver.connect(_databaseUrl, _connectionProperties);
        } else {
            connection = DriverManager.getConnection(_databaseUrl, _connectionProperties);
        }
        // Driver.connect returns null when the driver does not handle the URL, which is reported
        // here as an IllegalStateException.
        if (connection != null) {
            connection.setTransactionIsolation(_isolation);
            return wrap(connection);
        }

        throw new IllegalStateException("cannot connect to " + _databaseUrl + " - wrong or missing driver");
    }

    private DBConnection wrap(Connection connection) {
        // Each DBConnection is a dynamic proxy whose ConnectionInvocationHandler holds the
        // creation time, the last-use timestamp, the closed flag and the lock that the static
        // helpers below read.
        return (DBConnection) Proxy.newProxyInstance(DBConnection.class.getClassLoader(), new Class[]{DBConnection.class}, new ConnectionInvocationHandler(connection, this));
    }

    /**
     * Read the desired transaction isolation from the properties.
     *
     * @param properties The properties read from the layer.
     * @param layer The layer for which to read the isolation.
     * @return The transaction isolation that should be used.
     */
    private int getTransactionIsolation(Map<String, String> properties, Layer layer) {
        // A missing or unknown jdbc.isolation falls back to the layer's default level.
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
            // Matching ignores surrounding blanks and case, e.g. " x " is looked up as the
            // constant "X".
            String isolation = propertyIsolation.trim().toUpperCase(Locale.ENGLISH);
            try {
                return Layer.TransactionIsolationLevel.valueOf(isolation);
            } catch (IllegalArgumentException e) {
                // the caller falls back to the default isolation of the layer
                warning("Unknown transaction isolation '"
                    + propertyIsolation
                    + "', supported values are: " + EnumSet.allOf(Layer.TransactionIsolationLevel.class));
            }
        }
        return null;
    }

    /**
     * These helpers cast the invocation handler, so they work only on proxies created by wrap.
     */
    private static boolean isClosed(DBConnection connection) {
        return ((ConnectionInvocationHandler) Proxy.getInvocationHandler(connection)).isClosed();
    }

    private static long getCreationTime(DBConnection connection) {
        return ((ConnectionInvocationHandler) Proxy.getInvocationHandler(connection)).getCreationTime();
    }

    private static long getTimestamp(DBConnection connection) {
        return ((ConnectionInvocationHandler) Proxy.getInvocationHandler(connection)).getTimestamp();
    }

    private static boolean isLocked(DBConnection connection) {
        return ((ConnectionLifecycle) Proxy.getInvocationHandler(connection)).isLocked();
    }

    private static boolean lock(DBConnection connection) {
        return ((ConnectionLifecycle) Proxy.getInvocationHandler(connection)).lock();
    }

    private static void unlock(DBConnection connection) {
        ((ConnectionLifecycle) Proxy.getInvocationHandler(connection)).unlock();
    }

    /**
     * Leases a connection, retrying failed connects. counter is the number of failures so far;
     * getConnection() passes 0.
     */
    private DBConnection getConnection(int counter) {
        try {
            //noinspection InfiniteLoopStatement
            while (true) {
                // Waits up to _fetchConnectionTimeout for an idle slot; null means none became
                // free in time.
                ConnectionHolder connectionHolder = _connections.poll(_fetchConnectionTimeout, TimeUnit.MILLISECONDS);
                if (connectionHolder == null) {
                    throw new ORException("no free connection in pool (jdbc.POOLMAX=" + _maxPoolSize + ')');
                }

                try {
                    // Opens the slot's connection lazily if it is empty; a failed connect ends up
                    // in the catch below.
                    DBConnection connection = connectionHolder.getConnection();
                    // The polled holder is not put back; release, or the failure path in
                    // getConnection(), adds a holder later, so the slot count is restored then.
                    if (isClosed(connection)) {
                        // remove closed connection
                        return createConnection();
                    }
                    // An expired connection is closed only if it can be locked, and is replaced by
                    // a fresh, unlocked one.
                    if ((_connectionTimeout > 0) && (getCreationTime(connection) + _connectionTimeout < System.currentTimeMillis())) {
                        if (lock(connection)) {
                            connection.shutdown();
                        }
                        return createConnection();
                    }
                    // lock fails when another user holds the connection, so the holder goes to the
                    // tail and the next slot is tried.
                    if (!lock(connection)) {
                        // connection in use, return back and read next
                        _connections.add(connectionHolder);
                        continue;
                    }

                    if (isTraceEnabled()) {
                        trace("connection leased from pool: " + Integer.toHexString(connection.hashCode()) + ", PoolSize: " + (_connections.size() - 1));
                    }
                    return connection;
                } catch (SQLException e) {
                    // On a failed connect the polled holder is requeued, so the pool keeps its
                    // slot.
                    _connections.add(connectionHolder);
                    // With the default of 5 retries, failures 1 to 5 each sleep 300 ms and retry,
                    // and the sixth failure throws. That makes up to 6 attempts.
                    counter++;
                    if (counter <= _retryOnCreateError) {
                        warning("Retry (counter: " + counter + ") to create a new connection due to " + e + ", PoolSize: " + (_connections.size() - 1));
                        if (_pauseOnCreateError > 0) {
                            Thread.sleep(_pauseOnCreateError);
                        }
                        continue;
                    }
                    throw new IllegalStateException(e + " [no database?]", e);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked error.
            Thread.currentThread().interrupt();
            throw new InterruptedError();
        }
    }

    /**
     * Closes every idle connection that can be locked and then reopens up to the minimum. Holders
     * leased during the flush fail the remove and are skipped.
     */
    private void flushConnections() {
        ArrayList<ConnectionHolder> unusedConnections = new ArrayList<ConnectionHolder>(_connections);
        for (ConnectionHolder connectionHolder : unusedConnections) {
            // Removing the holder first keeps getConnection from leasing it while it is being
            // closed; it goes back empty at the tail.
            if (_connections.remove(connectionHolder)) {
                connectionHolder.shutdown();
                _connections.add(connectionHolder);
            }
        }
        adjustMinConnections();
    }

    /**
     * Applies MBean changes. The minimum is raised to at least DEF_MIN_POOL_SIZE, e.g.
     * setMinConnections(2) gives 5. The maximum then gets the same fallbacks as in init.
     */
    private void adjustPoolSize() {
        _minPoolSize = Math.max(_minPoolSize, DEF_MIN_POOL_SIZE);
        if (_maxPoolSize <= _minPoolSize) {
            _maxPoolSize = _minPoolSize + DELTA_FOR_MAX_POOL_SIZE;
        } else if (_maxPoolSize < DELTA_FOR_MAX_POOL_SIZE) {
            _maxPoolSize = DELTA_FOR_MAX_POOL_SIZE;
        }

        // The target is compared with idle slots only. Growing adds empty holders; shrinking polls
        // from the head and closes those connections if lockable.
        while (_connections.size() < _maxPoolSize) {
            _connections.add(new ConnectionHolder());
        }
        while (_connections.size() > _maxPoolSize) {
            ConnectionHolder connectionHolder = _connections.poll();
            if (connectionHolder == null) {
                break;
            } else {
                connectionHolder.shutdown();
            }
        }
        adjustMinConnections();
    }

    /**
     * Counts leased connections toward the minimum and opens idle holders in deque order until it
     * is reached. E.g. min 5 with 2 leased keeps or opens the first 3 idle holders.
     */
    private void adjustMinConnections() {
        try {
            int i = _usedConnections.size();
            for (ConnectionHolder connectionHolder : _connections) {
                if (i < _minPoolSize) {
                    connectionHolder.getConnection();
                    i++;
                } else {
                    return;
                }
            }
        } catch (SQLException e) {
            error("SQL-Exception! " + _databaseUrl, e);
        }
    }

    /**
     * Periodic check of idle connections. It reschedules itself after each run until shutdown
     * clears _reaperPool.
     */
    private final class ReaperTaskImpl implements ReaperTask {
        /**
         * Volatile because the ReaperPool thread and deinit both read and write it; null makes
         * schedule do nothing.
         */
        private volatile ReaperPool _reaperPool;

        public void init(ReaperPool executor) {
            _reaperPool = executor;
            if (isTraceEnabled()) {
                trace("started, will check every " + (DBConnectionManager.this._poolCheckInterval / 1000.0) + " second, maximum busy time for connections is " + (DBConnectionManager.this._poolTimeout / 1000.0) + " seconds");
            }
            schedule(DBConnectionManager.this._poolCheckInterval);
        }
        public void shutdown() {
            ReaperPool reaperPool = _reaperPool;
            if (reaperPool != null) {
                reaperPool.removeTask(this);
            }
            _reaperPool = null;
        }
        private void schedule(long delay) {
            ReaperPool reaperPool = _reaperPool;
            if (reaperPool != null) {
                reaperPool.schedule(this, delay);
            }
        }

        @SuppressWarnings( { "ReuseOfLocalVariable" })
        public void run() {
            if (isTraceEnabled()) {
                trace("started, will check every " + (_poolCheckInterval / 1000.0) + " second, maximum busy time for connections is " + (_poolTimeout / 1000.0) + " seconds");
            }
            checkPool();
        }

        private void checkPool() {
            int checkedConnections = 0;
            int usedConnectionCount = _usedConnections.size();

            // Works on a snapshot; a holder that fails the remove was leased meanwhile and is
            // skipped, so busy connections are never checked.
            ArrayList<ConnectionHolder> unusedConnections = new ArrayList<ConnectionHolder>(_connections);
            for (ConnectionHolder connectionHolder : unusedConnections) {
                if (_connections.remove(connectionHolder)) {
                    checkedConnections++;
                    // Outside the deque during the check, so getConnection cannot lease the holder
                    // meanwhile.
                    connectionHolder.shutdownIfNecessary();
                    // Holders still open go to the front to be leased first, and emptied ones go
                    // to the tail.
                    if (connectionHolder.isOpen()) {
                        _connections.addFirst(connectionHolder);
                    } else {
                        _connections.add(connectionHolder);
                    }
                }
            }

            if (isTraceEnabled()) {
                trace("checked  " + checkedConnections + " connections, " + usedConnectionCount + " busy connections not checked");
            }
            adjustMinConnections();
            // Reads the interval again on each run, so setPoolCheckIntervalMillis takes effect
            // after the next check.
            schedule(_poolCheckInterval);
        }
    }

    /**
     * One pool slot holding at most one proxy, opened lazily. Its methods are synchronized, so the
     * reaper, flush and getConnection do not open or close the same slot at once.
     */
    private class ConnectionHolder {
        private DBConnection _connection;

        ConnectionHolder() {
        }

        ConnectionHolder(Connection connection) {
            if (connection != null) {
                _connection = wrap(connection);
            }
        }

        /**
         * If createConnection throws, the slot stays empty and can be retried later.
         */
        synchronized DBConnection getConnection() throws SQLException {
            if (_connection == null) {
                _connection = createConnection();
            }
            return _connection;
        }

        /**
         * Closes the connection only if it can be locked, so one locked by a user stays open. The
         * lock is released in finally even if closing fails.
         */
        synchronized void shutdown() {
            DBConnection connection = _connection;
            if (connection != null) {
                if (lock(connection)) {
                    try {
                        _shutdown();
                    } finally {
                        DBConnectionManager.unlock(connection);
                    }
                }
            }
        }

        /**
         * Caller must hold the holder's monitor and the connection's lock. Clearing the field
         * marks the slot empty.
         */
        private void _shutdown() {
            if (_connection != null) {
                _connection.shutdown();
                _connection = null;
            }
        }

        synchronized boolean isUsed() {
            return ((_connection != null) && isLocked(_connection));
        }

        synchronized boolean isOpen() {
            return (_connection != null);
        }

        /**
         * Order of checks: an already closed connection is cleared; otherwise, under lock, it
         * closes when too old, then when idle longer than _poolTimeout (a timestamp of 0 skips
         * this), then when the check statement fails. E.g. with 180000 ms, a connection last used
         * 200000 ms ago is closed.
         */
        synchronized void shutdownIfNecessary() {
            DBConnection connection = _connection;
            if (connection != null) {
                if (isClosed(connection)) {
                    // shutdown re-enters this holder's monitor, which Java allows for the same
                    // thread.
                    trace("remove closed connection");
                    shutdown();
                } else {
                    if (lock(connection)) {
                        try {
                            long lastUsage = getTimestamp(connection);

                            if ((_connectionTimeout > 0) && (getCreationTime(connection) + _connectionTimeout < System.currentTimeMillis())) {
                                trace("remove too old connection");
                                _shutdown();
                            } else if ((lastUsage != 0) && (System.currentTimeMillis() - lastUsage > _poolTimeout)) {
                                trace("remove connection due timeout");
                                _shutdown();
                            } else if ((_checkStatement != null) && !_checkStatement.isEmpty()) {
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
                            // Unlocks through the proxy reference captured before _shutdown
                            // cleared the field.
                            connection.unlock();
                        }
                    }
                }
            }
        }
    }

    /**
     * Administration MBean.
     * 
     * <b>Warning!</b> For internal use only!
     * <br/>
     * This interface might change or disappear any time without warning!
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

    /**
     * MBean Impl inner class
     * <b>Warning!</b> For internal use only!
     * <br/>
     * This interface might change or disappear any time without warning!
     */
    public class Manager implements ManagerMBean {

        /*
         *
         * ManagerMBean Implementation
         *
         */

        public String getDatabaseURL() {
            return _databaseUrl;
        }

        public int getMinConnections() {
            return _minPoolSize;
        }

        /**
         * Stores the value, then adjustPoolSize applies the minimum of 5 and resizes the pool.
         */
        public void setMinConnections(int minConnections) {
            _minPoolSize = minConnections;
            adjustPoolSize();
        }

        public int getMaxConnections() {
            return _maxPoolSize;
        }

        /**
         * Stores the value, then adjustPoolSize corrects it against the minimum and grows or
         * shrinks the idle slots.
         */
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

        /**
         * Closes idle, lockable connections and refills up to the minimum.
         */
        public void flushConnections() {
            DBConnectionManager.this.flushConnections();
        }

        public long getPoolTimeoutMillis() {
            return _poolTimeout;
        }

        /**
         * Stored as given, without init's minimum; it is read at the next reaper check.
         */
        public void setPoolTimeoutMillis(long millis) {
            _poolTimeout = millis;
        }

        public long getConnectionTimeoutMillis() {
            return _connectionTimeout;
        }

        /**
         * A value of 0 or less turns off the age checks in release, getConnection(int) and the
         * reaper.
         */
        public void setConnectionTimeoutMillis(long millis) {
            _connectionTimeout = millis;
        }

        public long getPoolCheckIntervalMillis() {
            return _poolCheckInterval;
        }

        /**
         * Used when the reaper schedules its next run, not for the run already pending.
         */
        public void setPoolCheckIntervalMillis(long millis) {
            _poolCheckInterval = millis;
        }

        public int getConnectionRetryCount() {
            return _retryOnCreateError;
        }

        /**
         * Read as the retry limit on each failed connect in getConnection(int).
         */
        public void setConnectionRetryCount(int count) {
            _retryOnCreateError = count;
        }

        public long getConnectionRetryCycleMillis() {
            return _pauseOnCreateError;
        }

        /**
         * Sleep in milliseconds between connect retries; 0 or less retries without sleeping.
         */
        public void setConnectionRetryCycleMillis(long millis) {
            _pauseOnCreateError = millis;
        }

        public long getFetchConnectionTimeoutMillis() {
            return _fetchConnectionTimeout;
        }

        /**
         * Applies to the next wait for an idle slot.
         */
        public void setFetchConnectionTimeoutMillis(long millis) {
            _fetchConnectionTimeout = millis;
        }

        public int getIsolationLevel() {
            return _isolation;
        }

        /**
         * Applied on the next lease and to newly created connections; connections currently leased
         * keep their level.
         */
        public void setIsolationLevel(int level) {
            _isolation = level;
        }
    }
}

/*
 * Runs the server's non-blocking TCP endpoint: it binds listening sockets, accepts client
 * connections, reads and writes their data on two separate selector threads, and runs decoded
 * requests on execution queues. init must supply the ManagerHost before startManager is called,
 * because startManager takes the port, host, execution queue, statistics counters, backup and
 * event hooks from it. Each accepted socket gets a ClientRequestHandler stored under a random
 * UUID. Handlers ask for more reading or writing through selectRead and selectWrite, which queue
 * the request and wake the matching selector. Message type bytes are mapped to shared
 * MessageHandler instances. Requests from users who are not server admins are rejected while a
 * backup is paused, and a connection's channels are closed when its session is removed.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Counter;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.GaugeImpl;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.io.InetAddressUtil;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCallSignature;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.nio.SocketUtil;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.backup.ServerBackupListener;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.SessionEvent;
import de.galbevo.firstspirit.server.io.handler.AuthAppPassword;
import de.galbevo.firstspirit.server.io.handler.AuthChallenge;
import de.galbevo.firstspirit.server.io.handler.AuthResponse;
import de.galbevo.firstspirit.server.io.handler.CloseChannel;
import de.galbevo.firstspirit.server.io.handler.CompactCall;
import de.galbevo.firstspirit.server.io.handler.DummyEcho;
import de.galbevo.firstspirit.server.io.handler.DummyRandom;
import de.galbevo.firstspirit.server.io.handler.FindManager;
import de.galbevo.firstspirit.server.io.handler.FindManagerHandler;
import de.galbevo.firstspirit.server.io.handler.ManagerCall;
import de.galbevo.firstspirit.server.io.handler.MessageHandler;
import de.galbevo.firstspirit.server.io.handler.OpenChannel;
import de.galbevo.firstspirit.server.io.handler.Ping;
import de.galbevo.firstspirit.server.io.handler.PushResponse;
import de.galbevo.firstspirit.server.io.handler.ReconnectAuthChallenge;
import de.galbevo.firstspirit.server.io.handler.SetCallerInfo;
import de.galbevo.firstspirit.server.io.handler.SetConnectionInfo;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import static de.galbevo.common.base.Logging.isDebugEnabled;
import static de.galbevo.common.base.Logging.isTraceEnabled;
import static de.galbevo.common.base.Logging.logDebug;
import static de.galbevo.common.base.Logging.logError;
import static de.galbevo.common.base.Logging.logInfo;
import static de.galbevo.common.base.Logging.logTrace;
import static de.galbevo.common.base.Logging.logWarning;

public class NIOSocketServer implements CMSManager, ServerBackupListener, EventListener<SessionEvent> {

  // timeout after which unused connections are cleaned up
  private static final long CONNECTION_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
  public static final String NAME = "NIOSocketServer";
  /**
   * Name used both to register the JMX bean in startManager and to unregister it in stopManager,
   * so both must build the same ObjectName.
   */
  public static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=" + NAME;
  /**
   * Matches the JMX attribute that standard MBean naming derives from the getPreviewServerCount
   * getter of ManagerMBean.
   */
  public static final String JMX_PROPERTY_PREVIEW_SERVER_COUNT = "PreviewServerCount";
  /**
   * Passed to every logging call as the category, so all messages from this class and its inner
   * classes share one logger.
   */
  private static final Class<?> LOGGER = NIOSocketServer.class;

  static {
    // check for socket timeout property
    String timeoutProperty = System.getProperty("socketTimeout");
    if (timeoutProperty != null) {
      // The property is given in seconds and is scaled to milliseconds, so "30" sets a timeout of
      // 30000.
      try {
        int timeout = Integer.parseInt(timeoutProperty);
        IOUtil.setTimeout(timeout * 1000); // timeout in millis
      } catch (RuntimeException e) {
        Logging.logError("cannot set 'socketTimeout' from system " +
          " property, value was '" + timeoutProperty + "' - " + e, LOGGER);
      }
    }
  }

  /**
   * Supplies the two longs that make up each connection UUID in createClientRequestHandler.
   */
  private static final SecureRandom RANDOM = CryptoUtilities.getSecureRandom();
  /**
   * Maps a protocol message type byte to a single handler instance that getMessageHandler returns
   * for every connection. The map is filled only during class initialization and is only read
   * afterwards.
   */
  private static final Map<Byte, MessageHandler> HANDLERS;

  static {
    HANDLERS = new HashMap<>();
    HANDLERS.put(FSProtocol.MESSAGE_DUMMY_RANDOM, new DummyRandom());
    HANDLERS.put(FSProtocol.MESSAGE_DUMMY_ECHO, new DummyEcho());
    HANDLERS.put(FSProtocol.MESSAGE_PING, new Ping());
    HANDLERS.put(FSProtocol.MESSAGE_FIND_MANAGER, new FindManager());
    HANDLERS.put(FSProtocol.MESSAGE_FIND_MANAGER_HANDLER, new FindManagerHandler());
    HANDLERS.put(FSProtocol.MESSAGE_MANAGER_CALL, new ManagerCall());
    HANDLERS.put(FSProtocol.MESSAGE_COMPACT_MANAGER_CALL, new CompactCall());
    HANDLERS.put(FSProtocol.MESSAGE_AUTH_CHALLENGE, new AuthChallenge());
    HANDLERS.put(FSProtocol.MESSAGE_AUTH_RESPONSE, new AuthResponse());
    HANDLERS.put(FSProtocol.MESSAGE_RECONNECT_AUTH_CHALLENGE, new ReconnectAuthChallenge());
    HANDLERS.put(FSProtocol.MESSAGE_OPEN_CHANNEL, new OpenChannel());
    HANDLERS.put(FSProtocol.MESSAGE_CLOSE_CHANNEL, new CloseChannel());
    HANDLERS.put(FSProtocol.MESSAGE_SET_CONNECTION_INFO, new SetConnectionInfo());
    HANDLERS.put(FSProtocol.MESSAGE_AUTH_APP_PASSWORD, new AuthAppPassword());
    HANDLERS.put(FSProtocol.MESSAGE_PUSH_RESPONSE, new PushResponse());
    HANDLERS.put(FSProtocol.MESSAGE_CALLER_INFO, new SetCallerInfo());
  }

  /**
   * Call id to signature lookup. getCallId fills it with ids taken from _maxCallId, which start at
   * 0, and getManagerCallSignature reads it.
   */
  private final ConcurrentMap<Integer, ManagerCallSignature> _callIdCache;
  /**
   * Live connections keyed by their random UUID. Entries are added on accept and removed by
   * removeClientRequestHandler, by the idle sweep, or all at once in stopManager.
   */
  private final Map<UUID, ClientRequestHandler> _connections;
  /**
   * One listening channel per bound address. It supplies the address list in challenge strings,
   * and its channels are closed on stop.
   */
  private final Queue<ServerSocketChannel> _acceptChannels;
  private final AtomicInteger _maxCallId;
  /**
   * Incremented for each challenge, so two challenges built in the same millisecond still differ.
   */
  private final AtomicLong _authChallengeCounter;

  private String _host;
  private int _port;
  private ExecutionManager.Queue _executionQueue;
  private ManagerHost _managerHost;
  /**
   * Volatile because isStarted may be called from other threads while start or stop runs.
   */
  private volatile boolean _isStarted;
  /**
   * Read on the reader thread in accept, so accept can refuse new sockets as soon as stopManager
   * begins.
   */
  private volatile boolean _shuttingDown;
  private AcceptReadSelector _reader;
  private WriteSelector _writer;
  /**
   * Set by backupPrepare and cleared by backupDone. execute reads it to limit which requests may
   * run during a backup.
   */
  private boolean _paused;
  /**
   * Each backupPrepare takes the next generation number, and a timeout thread resumes only if its
   * number is still the current one.
   */
  private final AtomicInteger _backupGeneration = new AtomicInteger();
  /**
   * Time of the last idle sweep. Only cleanClientRequestHandler reads and updates it, on the
   * reader thread.
   */
  private long _lastConnectionCleaning;


  /**
   * Replaced with GaugeImpl objects in stopManager, so inc and get calls that arrive after stop
   * still have an object to use.
   */
  private Counter _connectionsCreated;
  private Counter _requestsExecuted;

  public NIOSocketServer() {
    // Host null and port -1 mean that startManager reads both from the ServerManager
    // configuration.
    this(null, -1);
  }

  /**
   * A port of 0 binds a random free port, which addAcceptChannel then writes back into _port and
   * the server property.
   */
  public NIOSocketServer(String host, int port) {
    _host = host;
    _port = port;
    _callIdCache = new ConcurrentHashMap<>();
    _maxCallId = new AtomicInteger();
    _authChallengeCounter = new AtomicLong();
    _connections = new ConcurrentHashMap<>();
    _acceptChannels = new ConcurrentLinkedQueue<>();
    _isStarted = false;
    _shuttingDown = false;
    _paused = false;
  }

  @Override
  public void startManager() {
    if (isStarted()) {
      throw new IllegalStateException(NAME + " already started!");
    }

    try {
      _shuttingDown = false;
      final ServerManager serverManager = (ServerManager) _managerHost.getManager("ServerManager");

      // -1 marks "not given", so the configured socket port is used. An explicit port, including
      // 0, is kept as it is.
      if (_port == -1) {
        _port = serverManager.getIntProperty(ServerManager.PROP_SOCKET_PORT);
      }

      final String socketHost = serverManager.getProperty("SOCKET_HOST");

      // An explicit constructor host takes precedence. The SOCKET_HOST property is used only when
      // no host was given and the property is not empty.
      if (_host == null && !StringUtil.isEmpty(socketHost)) {
        _host = socketHost;
      }

      if (_host != null) {
        Logging.logInfo("Starting " + NAME + " on " + this._host + ':' + this._port, LOGGER);
      } else {
        Logging.logInfo("Starting " + NAME + " on port " + this._port, LOGGER);
      }

      // Both selectors must exist before binding, because addAcceptChannel registers every
      // listening channel on the reader's Selector.
      _reader = new AcceptReadSelector();
      _writer = new WriteSelector();

      if (_host != null) {
        Collection<InetAddress> hostAddresses;
        // With host "localhost" and port 0, only the loopback address is bound. When several
        // addresses are bound with port 0, the first bind picks the random port and stores it in
        // _port, so the remaining addresses bind that same port.
        if (_port == 0 && "localhost".equals(_host)) {
          // Special case: "localhost" for random port, use loopback interface
          hostAddresses = Collections.singleton(InetAddress.getLoopbackAddress());
        } else {
          hostAddresses = InetAddressUtil.getHostAddresses(_host);
        }
        for (InetAddress address : hostAddresses) {
          Logging.logInfo("binding to " + address, LOGGER);
          _reader.addAcceptChannel(address);
        }
      } else {
        // bind to all interfaces
        _reader.addAcceptChannel(null);
      }

      // Non-daemon threads keep the JVM alive until stopManager closes them.
      _reader.setDaemon(false);
      _writer.setDaemon(false);
      _reader.start();
      _writer.start();

      // get execution queue
      _executionQueue = _managerHost.getManager(ExecutionManager.class).createQueue(NAME, ExecutionManager.Queue.BOUNDED);

      // add backup listener
      _managerHost.getManager(BackupManager.class).addServerBackupListener(this);

      // Two separate counters: one is incremented in accept, the other in execute. The JMX bean
      // reads both.
      _connectionsCreated = getManager(ServerStatisticLogger.class).createCounter();
      _requestsExecuted = getManager(ServerStatisticLogger.class).createCounter();
      // Set half a timeout into the future, so the first sweep needs time minus this value above 5
      // minutes, which is no sooner than 7.5 minutes after start.
      _lastConnectionCleaning = System.currentTimeMillis() + CONNECTION_TIMEOUT / 2;

      // SessionLogoutFilter lets only SESSION_REMOVED events with a real session id reach onEvent.
      _managerHost.getManager(EventManager.class).addEventListener(new SessionLogoutFilter(), this);

      // A failure to register the JMX bean is logged but does not stop the server from starting.
      try {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(JMX_NAME);
        mbs.registerMBean(new DocumentedMBean(new Manager(), ManagerMBean.class), name);
      } catch (Exception e) {
        Logging.logError("couldn't register mbean!", e, LOGGER, false);
      }

      // Set last, so isStarted reports true only after the sockets, threads, queue, listeners and
      // JMX step have all run.
      _isStarted = true;
    } catch (IOException e) {
      String message = "Error starting " + NAME + " (host=" + _host + ", port=" + _port + ") - " + e;
      System.err.println(message);
      Logging.logFatal(message, e, LOGGER, false);
      throw new AbortException(message, e);
    }
  }

  @Override
  public void stopManager() {
    // Set first so that the reader thread's accept rejects any connection arriving while the
    // shutdown is in progress.
    _shuttingDown = true;
    _connectionsCreated = new GaugeImpl();
    _requestsExecuted = new GaugeImpl();

    // close all open channel sockets and shutdown all selectors
    _managerHost.getManager(BackupManager.class).removeServerBackupListener(this);
    _managerHost.getManager(EventManager.class).removeEventListener(this);

    try {
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = new ObjectName(JMX_NAME);
      mbs.unregisterMBean(name);
    } catch (Exception e) {
      Logging.logError("couldn't unregister mbean!", e, LOGGER);
    }

    try {
      Logging.logDebug("Shutting down " + NAME + "...", LOGGER);

      // close all connections
      for (ClientRequestHandler handler : _connections.values()) {
        // Each connection is closed and then destroyed before the selectors go away, so no
        // selector thread works on a handler that is being torn down.
        IoUtil.safeClose(handler);
        handler.destroy();
      }

      _connections.clear();

      // Closing a selector thread interrupts it and closes its Selector. select then returns or
      // throws ClosedSelectorException, and its run loop ends.
      IoUtil.safeClose(_reader, _writer);
      // Once these are null, selectRead and selectWrite do nothing, so late requests from handlers
      // are dropped.
      _reader = null;
      _writer = null;

      // close all registered channels
      for (ServerSocketChannel channel : _acceptChannels) {
        // An IOException from any close is rethrown as IOError, and the steps after it, including
        // clearing _isStarted, do not run.
        channel.close();
      }

      _acceptChannels.clear();
      // SHUTDOWN_NOW is used so that queued requests do not outlive the server's sockets.
      _managerHost.getManager(ExecutionManager.class)
        .destroyQueue(_executionQueue, ExecutionManager.Shutdown.SHUTDOWN_NOW);
      _isStarted = false;
      Logging.logDebug(NAME + " shut down", LOGGER);
    } catch (IOException e) {
      throw new IOError("Error stopping " + NAME + " - " + e, e);
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void init(ManagerHost managerHost) {
    this._managerHost = managerHost;
  }

  @Override
  public boolean isStarted() {
    return this._isStarted;
  }

  @Override
  public Class<?> getManagerInterface() {
    return null;
  }

  public ClassLoader getClassLoader() {
    try {
      // Prefers the module manager's server class loader. requireNonNull turns a null loader into
      // a NullPointerException, and only a missing ModuleManager falls back to the thread's
      // context loader.
      return Objects.requireNonNull(getManager(ModuleManager.class).getServerClassLoader());
    } catch (ManagerNotFoundException e) {
      return Thread.currentThread().getContextClassLoader();
    }
  }

  public String getHost() {
    return this._host;
  }

  public int getPort() {
    return this._port;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return null;
  }

  @Override
  public ManagerCallHandler getServerHandler() {
    return null;
  }

  public ManagerCallSignature getManagerCallSignature(Integer callId) {
    // Returns null for an id that getCallId never assigned.
    return this._callIdCache.get(callId);
  }

  /**
   * Scans the cache for an equal signature and returns its existing entry. Otherwise it assigns
   * the next id. For example, signatures A, B, A get ids 0, 1 and then 0 again. The entry returned
   * for a new id is read-only.
   */
  public Map.Entry<Integer, ManagerCallSignature> getCallId(final ManagerCallSignature signature) {
    for (Map.Entry<Integer, ManagerCallSignature> entry : this._callIdCache.entrySet()) {
      if (entry.getValue().equals(signature)) {
        return entry;
      }
    }

    final Integer callId = this._maxCallId.getAndIncrement();
    this._callIdCache.put(callId, signature);

    return new Map.Entry<Integer, ManagerCallSignature>() {
      @Override
      public Integer getKey() {
        return callId;
      }

      @Override
      public ManagerCallSignature getValue() {
        return signature;
      }

      @Override
      public ManagerCallSignature setValue(final ManagerCallSignature value) {
        throw new UnsupportedOperationException();
      }
    };
  }

  public Object getManager(final String name) {
    return this._managerHost.getManager(name);
  }

  @SuppressWarnings("unchecked")
  public <T> T getManager(final Class<T> manager) {
    return this._managerHost.getManager(manager);
  }

  @Override
  public void onEvent(SessionEvent event) {
    if (isDebugEnabled(LOGGER)) {
      logDebug("Closing channels for session " + event.getSessionId(), LOGGER);
    }
    // event is called on session close - close all channels for the session
    _connections.values().forEach(c -> c.getConnectionChannels().closeFsSession(event.getSessionId()));
  }

  String getAuthChallenge() {
    return this._authChallengeCounter.incrementAndGet() + "-" + System.currentTimeMillis() + '@' + getChannelSocketInfo();
  }

  void selectRead(final SelectionKey key) {
    // After stopManager the reader is null, and the request is ignored.
    if (_reader != null) {
      _reader.selectRead(key);
    }
  }

  void selectWrite(final ClientRequestHandler client) {
    // After stopManager the writer is null, and the request is ignored.
    if (_writer != null) {
      _writer.selectWrite(client);
    }
  }

  protected void execute(final UserDTO user, final Runnable command, final String name, final byte priority) {
    // Counted before routing, so requests later rejected during a backup are also counted.
    this._requestsExecuted.inc();

    // Prioritized requests go to the HIGH queue even while paused. During a pause, a null user or
    // a server admin also runs on HIGH, and any other user gets RejectedExecutionException.
    // Otherwise requests use the bounded queue created in startManager.
    if (priority == FSProtocol.EXEC_PRIORITIZED) {
      this._managerHost.getManager(ExecutionManager.class).execute(command, name, ExecutionManager.Queue.HIGH);
    } else {
      // whilst backup, permit only server admins to access the server!
      if (this._paused) {
        if (user == null || user.isServerAdmin()) {
          this._managerHost.getManager(ExecutionManager.class).execute(command, name, ExecutionManager.Queue.HIGH);
        } else {
          throw new RejectedExecutionException();
        }
      } else {
        _managerHost.getManager(ExecutionManager.class).execute(command, name, _executionQueue);
      }
    }
  }

  @Override
  public void backupPrepare(final long backupTimeout) {
    logInfo("pausing execution", LOGGER);
    // The generation is taken before pausing. For example, backupPrepare(60000) takes generation 1
    // and a later backupPrepare(0) takes generation 2. When the first thread wakes, it sees 2 and
    // leaves the pause in place.
    final int generation = _backupGeneration.incrementAndGet();
    _paused = true;
    // A positive timeout starts a thread that ends the pause after that many ms, even if it is
    // interrupted early; with 0 or less the pause lasts until backupDone is called. A later
    // backupPrepare voids the earlier timeout.
    if (backupTimeout > 0) {
      Thread t = new Thread(() -> {
        try {
          Thread.sleep(backupTimeout);
        } catch (InterruptedException e) {
          logWarning("Timeout thread interrupted - " + e, e, LOGGER);
        }
        if (_backupGeneration.get() == generation) {
          backupDone();
        }
      });

      t.start();
    }
  }

  @Override
  public void backupDone() {
    // Ends the pause at once. Requests submitted after this go to the bounded queue again.
    _paused = false;
  }

  public int getPriority() {
    return 1100;
  }

  private ClientRequestHandler createClientRequestHandler(SelectionKey readKey, SocketChannel channel) {
    // The id is built directly from two random longs rather than by a UUID factory method.
    final UUID id = new UUID(RANDOM.nextLong(), RANDOM.nextLong());
    final ClientRequestHandler client = new ClientRequestHandler(this, readKey, channel, id);
    final ClientRequestHandler old = this._connections.put(id, client);
    // On a collision the earlier handler is put back and the new one is refused. The exception
    // reaches the reader loop, which passes the listening key to closeKey, and cancelKey then
    // keeps that key registered for OP_ACCEPT.
    if (old != null) {
      this._connections.put(id, old);
      throw new IllegalStateException("Connection id " + id + " already exists");
    }

    return client;
  }

  public ClientRequestHandler getClientRequestHandler(final UUID id) {
    return this._connections.get(id);
  }

  public void removeClientRequestHandler(final UUID id) {
    // The handler is removed before it is closed, so lookups by id stop finding it first.
    ClientRequestHandler client = this._connections.remove(id);
    IoUtil.safeClose(client);
  }

  // JMX method
  private int getConnectionCount() {
    // Counts every registered handler, including ones that are closed but not yet swept.
    return _connections.size();
  }

  public int getPreviewServerCount() {
    // Counts distinct fingerprints among open preview-server connections, so two connections from
    // the same web server count once. Connections without a fingerprint are skipped.
    Set<String> previewServer = new HashSet<>();

    for (ClientRequestHandler handler : _connections.values()) {
      if (handler.isOpen()) {
        CallerInfo callerInfo = handler.getCallerInfo();
        if (callerInfo != null && callerInfo.isPreviewServer()) {
          String webServer = callerInfo.getWebServerFingerprint();
          if (webServer != null) {
            previewServer.add(webServer);
          }
        }
      }
    }

    return previewServer.size();
  }

  private String getChannelSocketInfo() {
    // Joins the local address of each listener with commas, in the order the listeners were bound.
    StringBuilder sb = new StringBuilder();
    for (ServerSocketChannel channel : _acceptChannels) {
      if (sb.length() > 0) sb.append(',');
      sb.append(channel.socket().getLocalSocketAddress().toString());
    }
    return sb.toString();
  }

  static MessageHandler getMessageHandler(byte messageType) {
    // An unmapped byte raises IllegalArgumentException instead of returning null.
    MessageHandler handler = HANDLERS.get(messageType);
    if (handler == null) {
      throw new IllegalArgumentException("Illegal message type: " + messageType);
    }
    return handler;
  }

  private static void closeKey(SelectionKey key, Throwable cause) {
    // Keys that carry a connection handler are closed through that handler with the cause.
    // Listening keys, keys not yet given a handler, and null go to cancelKey.
    if (key != null && (key.attachment() instanceof ClientRequestHandler)) {
      ((ClientRequestHandler) key.attachment()).close(cause);
    } else {
      cancelKey(key);
    }
  }

  static void cancelKey(SelectionKey key) {
    // A listening key is not cancelled; its interest is reset to OP_ACCEPT so the server keeps
    // accepting. Other valid keys are cancelled. Null or invalid keys are ignored, and a key
    // cancelled concurrently raises CancelledKeyException, which is swallowed here.
    try {
      if (key != null && key.isValid()) {
        if ((key.interestOps() & SelectionKey.OP_ACCEPT) > 0) {
          key.interestOps(SelectionKey.OP_ACCEPT);
        } else {
          key.cancel();
        }
      }
    } catch (CancelledKeyException e) {
      // key already cancelled
    }
  }

  /**
   * One thread serves both accepting and reading on a single Selector. It also reads keys that
   * handlers have requested through selectRead.
   */
  private class AcceptReadSelector extends Thread implements Closeable {

    private final Selector _readSelector;
    /**
     * A concurrent set, because handler threads add to it while the selector thread drains it.
     */
    private final Set<SelectionKey> _readSelections = Collections.newSetFromMap(new ConcurrentHashMap<>());

    AcceptReadSelector() throws IOException {
      // The base-36 identity hash distinguishes the threads of different server instances.
      super(AcceptReadSelector.class.getSimpleName() + '-' + Integer.toString(System.identityHashCode(NIOSocketServer.this), 36));
      _readSelector = Selector.open();
    }

    @Override
    public void run() {
      try {
        // Reused batch of keys to read in this round. Being a set, it reads a key once even when
        // that key is both ready and requested.
        Set<SelectionKey> readKeys = new HashSet<>();
        while (!isInterrupted()) {
          try {
            // select blocks until a channel is ready or selectRead or close wakes it. A wakeup
            // returns 0, which skips straight to the requested keys.
            if (_readSelector.select() > 0) {

              final Iterator<SelectionKey> iterator = _readSelector.selectedKeys().iterator();
              while (iterator.hasNext()) {
                SelectionKey key = null;
                try {
                  key = iterator.next();
                  // The Selector does not clear its selected set, so without this removal a key
                  // would be reported again on the next round.
                  iterator.remove();

                  if (!key.isValid()) {
                    closeKey(key, new CallerStack());
                    continue;
                  }

                  if (key.isAcceptable()) this.accept((ServerSocketChannel) key.channel());
                  // Reads are deferred until every ready key has been handled, so accepts in a
                  // batch run before any reads.
                  if (key.isReadable()) readKeys.add(key);
                } catch (CancelledKeyException cse) {
                  closeKey(key, cse);
                } catch (IOException ioe) {
                  if (isTraceEnabled(LOGGER)) {
                    logDebug("Client IO error: " + key.attachment() + " - " + ioe, ioe, LOGGER);
                  } else if (isDebugEnabled(LOGGER)) {
                    logDebug("Client IO error: " + key.attachment() + " - " + ioe, LOGGER);
                  }
                  closeKey(key, ioe);
                } catch (Throwable t) {
                  logWarning("Client request error - " + t, t, LOGGER);
                  closeKey(key, t);
                }
              }
            }

            readKeys.addAll(_readSelections);

            if (isTraceEnabled(LOGGER)) logTrace(readKeys.size() + " read selections", LOGGER);

            for (SelectionKey key : readKeys) {
              // Removing the key before the read means a selectRead issued during the read adds it
              // again for the next round instead of being erased.
              _readSelections.remove(key); // remove before read
              if (key.isValid()) {
                try {
                  this.read(key);
                } catch(CancelledKeyException | ClosedChannelException cse) {
                  closeKey(key, cse);
                } catch (InterruptedIOException ie) {
                  logDebug("Read selector interrupted", ie, LOGGER);
                  closeKey(key, ie);
                  // Setting the flag lets the rest of the batch finish, and the while condition
                  // then ends the loop.
                  interrupt();
                } catch (IOException ioe) {
                  if (isTraceEnabled(LOGGER)) {
                    logDebug("Client IO error: " + key.attachment() + " - " + ioe, ioe, LOGGER);
                  } else if (isDebugEnabled(LOGGER)) {
                    logDebug("Client IO error: " + key.attachment() + " - " + ioe, LOGGER);
                  }
                  closeKey(key, ioe);
                } catch (Throwable t) {
                  logWarning("Client request error - " + t, t, LOGGER);
                  closeKey(key, t);
                }
              } else {
                closeKey(key, new CallerStack());
              }
            }

            // Emptied so that keys from this round are not read again unless they are ready or
            // requested again.
            readKeys.clear();
          } catch (ClosedSelectorException cse) {
            // Raised after close() has closed the Selector. This is the normal exit.
            break;
          } catch (IOException e) {
            // Other selector-level IOExceptions and Errors are logged and the loop carries on.
            logWarning("Read selector error - " + e, e, LOGGER);
          } catch (Error error) {
            logError("Read selector error - " + error, error, LOGGER);
          }
        }
      } finally {
        // Logged on any exit, including a normal shutdown, with a note when the thread was
        // interrupted.
        logWarning("Read selector died" + (this.isInterrupted() ? " (interrupted)" : ""), LOGGER);
      }
    }

    /**
     * Runs on the starting thread before the selector thread starts. With port 0 the chosen port
     * is published to _port and to the ServerManager property, so later addresses and clients use
     * the same port.
     */
    void addAcceptChannel(InetAddress address) throws IOException {
      ServerSocketChannel channel;

      if (_port != 0) {
        channel = createChannel(address, _port);
      } else {
        channel = createChannelWithRandomPort(address);
        _port = channel.socket().getLocalPort();
        getManager(ServerManager.class).setProperty(ServerManager.PROP_SOCKET_PORT, Integer.toString(_port));
        Logging.logInfo("Using local port " + _port, LOGGER);
      }

      // Listening channels register only for OP_ACCEPT, and cancelKey relies on that to tell them
      // apart from client keys.
      channel.register(this._readSelector, SelectionKey.OP_ACCEPT);
      _acceptChannels.add(channel);
    }

    private ServerSocketChannel createChannel(InetAddress address, final int port) throws IOException {
      ServerSocketChannel channel = ServerSocketChannel.open();
      channel.configureBlocking(false);
      if (address != null) {
        channel.socket().bind(new InetSocketAddress(address, port));
      } else {
        // bind to all interfaces
        channel.socket().bind(new InetSocketAddress(port));
      }
      return channel;
    }

    private ServerSocketChannel createChannelWithRandomPort(InetAddress address) throws IOException {
      final ServerSocketChannel channel = ServerSocketChannel.open();
      channel.configureBlocking(false);

      // bind to port 0 to get a random port
      while (true) {
        try {
          if (address != null) {
            channel.socket().bind(new InetSocketAddress(address, 0));
          } else {
            // bind to all interfaces
            channel.socket().bind(new InetSocketAddress(0));
          }

          return channel;
        } catch (BindException e) {
          logWarning("failed to bind to random port, retring..", LOGGER);
        }
      }
    }

    void selectRead(SelectionKey key) {
      // The key is added before the wakeup, so the woken loop finds it in _readSelections.
      this._readSelections.add(key);
      this._readSelector.wakeup();
    }

    void accept(ServerSocketChannel acceptChannel) throws IOException {
      // During shutdown this throws CancelledKeyException, and the loop's closeKey keeps the
      // listening key with OP_ACCEPT.
      if (_shuttingDown) {
        throw new CancelledKeyException();
      }
      final SocketChannel channel = acceptChannel.accept();
      channel.configureBlocking(false);
      SocketUtil.setupSocket(channel.socket());

      // The key is registered before the handler exists because the handler takes the key, and the
      // handler is attached afterwards.
      final SelectionKey key = channel.register(this._readSelector, SelectionKey.OP_READ);

      final ClientRequestHandler client = createClientRequestHandler(key, channel);
      key.attach(client);
      _connectionsCreated.inc();
      // The idle sweep runs only here, so it happens only when new connections arrive.
      cleanClientRequestHandler();
    }

    void read(SelectionKey key) throws IOException {
      ((ClientRequestHandler) key.attachment()).read();
    }

    void cleanClientRequestHandler() {
      final long time = System.currentTimeMillis();
      // Runs at most once per CONNECTION_TIMEOUT. A handler idle for 6 minutes that is closed or
      // not connected is removed and destroyed. One that is open and connected stays, however long
      // it has been idle.
      if (time - _lastConnectionCleaning > CONNECTION_TIMEOUT) {
        _lastConnectionCleaning = time;

        for (ClientRequestHandler client : _connections.values()) {
          final boolean timeout = (time - client.getLastUsed() > CONNECTION_TIMEOUT);
          if (timeout && (!client.isOpen() || !client.isConnected())) {
            removeClientRequestHandler(client.getConnectionId());
            client.destroy();
          }
        }
      }
    }

    @Override
    public void close() throws IOException {
      // Interrupting first makes the loop's while condition stop the thread once the closed
      // Selector makes select return.
      interrupt();
      _readSelector.close();
    }

  }

  /**
   * Separate thread with its own Selector, on which client channels register write interest
   * through setWriteInterest.
   */
  private class WriteSelector extends Thread implements Closeable {

    private final Selector _writeSelector;
    /**
     * Clients waiting to have write interest registered. It is a concurrent set because handler
     * threads add to it.
     */
    private final Set<ClientRequestHandler> _writeSelections = Collections.newSetFromMap(new ConcurrentHashMap<>());

    WriteSelector() throws IOException {
      super(WriteSelector.class.getSimpleName() + '-' + Integer.toString(System.identityHashCode(NIOSocketServer.this), 36));
      _writeSelector = Selector.open();
    }

    @Override
    public void run() {
      try {
        while (!isInterrupted()) {
          try {
            SelectionKey key = null;
            // Woken by selectWrite so that newly queued clients are registered without waiting for
            // readiness.
            int i = this._writeSelector.select();
            if (isTraceEnabled(LOGGER)) logTrace(i + " write selections", LOGGER);
            if (i > 0) {
              final Iterator<SelectionKey> iterator = this._writeSelector.selectedKeys().iterator();
              while (iterator.hasNext()) {
                try {
                  key = iterator.next();
                  iterator.remove();

                  if (key.isValid()) {
                    // Writes only when the channel is writable. Readable or other readiness on
                    // this selector is ignored.
                    if (key.isWritable()) write(key);
                  } else {
                    closeKey(key, new CallerStack());
                  }
                } catch (CancelledKeyException | ClosedChannelException cse) {
                  closeKey(key, cse);
                } catch (InterruptedIOException ie) {
                  logDebug("Write selector interrupted", ie, LOGGER);
                  closeKey(key, ie);
                  interrupt();
                } catch (IOException ioe) {
                  if (isTraceEnabled(LOGGER)) {
                    logDebug("Client IO error: " + key.attachment() + " - " + ioe, ioe, LOGGER);
                  } else if (isDebugEnabled(LOGGER)) {
                    logDebug("Client IO error: " + key.attachment() + " - " + ioe, LOGGER);
                  }
                  closeKey(key, ioe);
                } catch (Throwable t) {
                  logWarning("Client request error - " + t, t, LOGGER);
                  closeKey(key, t);
                }
              }
            }

            // Registration is done here, between select calls, rather than on the requesting
            // thread, so it does not contend with a select already blocked on this Selector.
            final Iterator<ClientRequestHandler> it = this._writeSelections.iterator();
            while (it.hasNext()) {
              ClientRequestHandler client = it.next();
              // Removed before registration, so a selectWrite that arrives during setWriteInterest
              // queues the client for the next round.
              it.remove();
              try {
                // If setWriteInterest throws ClosedChannelException, key still holds the value from
                // the loop above, so the client itself is closed.
                key = client.setWriteInterest(this._writeSelector);

                // close the key if it is no longer valid
                if (!key.isValid()) {
                  closeKey(key, new CallerStack());
                }
              } catch (ClosedChannelException e) {
                client.close(e);
              }
            }
          } catch (ClosedSelectorException cse) {
            break;
          } catch (IOException e) {
            logWarning("Write selector error - " + e, e, LOGGER);
          } catch (Error error) {
            logError("Write selector error - " + error, error, LOGGER);
          }
        }
      } finally {
        logWarning("Write selector died" + (this.isInterrupted() ? " (interrupted)" : ""), LOGGER);
      }
    }

    void write(SelectionKey key) throws IOException {
      // After the handler writes, interest is cleared when it has nothing left to send, so select
      // stops reporting the channel as writable. The key stays registered for setWriteInterest to
      // reuse.
      final ClientRequestHandler handler = (ClientRequestHandler) key.attachment();
      handler.write();

      if (!handler.hasWriteInterest() && key.interestOps() > 0) {
        if (isTraceEnabled(LOGGER)) logTrace("Clear write interest " + handler, LOGGER);
        key.interestOps(0);
      }
    }

    void selectWrite(ClientRequestHandler client) {
      // The client is added before the wakeup, so the woken loop registers it in this round.
      this._writeSelections.add(client);
      this._writeSelector.wakeup();
    }

    @Override
    public void close() throws IOException {
      // Interrupts and then closes the Selector, which ends the run loop.
      interrupt();
      _writeSelector.close();
    }
  }

  /**
   * Passes only SESSION_REMOVED events whose session id is not -1, which is the id onEvent then
   * closes channels for.
   */
  private static class SessionLogoutFilter implements EventFilter<SessionEvent> {
    private static final long serialVersionUID = 1L;

    @Override
    public Event.EventType getType() {
      return Event.EventType.SESSION;
    }

    @Override
    public boolean acceptEvent(SessionEvent event) {
      return SessionEvent.Operation.SESSION_REMOVED == event.getOperation() && event.getSessionId() != -1;
    }
  }

  @SuppressWarnings("WeakerAccess")
  public class Manager implements ManagerMBean {

    @Override
    public int getRequestExecutionRate() {
      return _requestsExecuted.get();
    }

    @Override
    public int getPort() {
      return _port;
    }

    @Override
    public String getHost() {
      // String.valueOf shows a null host, meaning all interfaces, as "null" instead of failing.
      return String.valueOf(_host);
    }

    @Override
    public int getConnectionCreationRate() {
      return _connectionsCreated.get();
    }

    @Override
    public int getConnectionCount() {
      return NIOSocketServer.this.getConnectionCount();
    }

    @Override
    public int getPreviewServerCount() {
      return NIOSocketServer.this.getPreviewServerCount();
    }

    @Override
    public int getOpenPushMessageCount() {
      // Sums over every registered handler, including closed ones not yet swept.
      return _connections.values().stream()
        .mapToInt(ClientRequestHandler::getOpenPushMessageCount)
        .sum();
    }

    @Override
    public String dumpPushMessages() {
      // Only handlers with open push messages are included, and their infos are separated by
      // newlines.
      return _connections.values().stream()
        .filter(handler -> handler.getOpenPushMessageCount() > 0)
        .map(ClientRequestHandler::getOpenPushMessageInfos)
        .collect(Collectors.joining("\n"));
    }

    @Override
    public String dumpConnectionChannels(boolean connected) {
      // Keeps handlers whose connected state equals the flag. Each entry is the handler's string
      // followed on the next line by its channel dump.
      return _connections.values().stream()
        .filter(handler -> connected == handler.isConnected())
        .map(handler -> handler.toString() + '\n' + handler.getConnectionChannels().dumpChannels())
        .collect(Collectors.joining("\n"));
    }
  }

  @SuppressWarnings("unused")
  public interface ManagerMBean {
    @ApiDoc(comment = "Socket port", since = "4.0")
    int getPort();

    @ApiDoc(comment = "Socket host", since = "4.0")
    String getHost();

    @ApiDoc(comment = "Average number of new requests during the last minute", since = "5.2")
    int getRequestExecutionRate();

    @ApiDoc(comment = "Average number of new connections during the last minute", since = "4.2")
    int getConnectionCreationRate();

    @ApiDoc(comment = "Count of connections in use", since = "4.2")
    int getConnectionCount();

    @ApiDoc(comment = "Count of preview servers in use", since = "5.2")
    int getPreviewServerCount();

    @ApiDoc(comment = "Count of open push messages", since = "5.2.190300")
    int getOpenPushMessageCount();

    @ApiDoc(comment = "Dump open push message information", since = "5.2.190400")
    String dumpPushMessages();

    @ApiDoc(comment = "Dump connections and channel information (boolean connected parmeter)", since = "5.2.190400")
    String dumpConnectionChannels(boolean connected);
  }
}

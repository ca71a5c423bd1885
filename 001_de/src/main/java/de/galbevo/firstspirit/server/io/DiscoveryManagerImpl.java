/*
 * Keeps a registry of other servers discovered by multicast on the local network and exposes it
 * through the manager API and JMX. startManager registers a manager MBean, loads the registry,
 * starts one ListenThread per IPv4 and IPv6 interface that DiscoveryUtil returns, sends a first
 * query and schedules periodic tasks that prune entries, re-query, refresh InfoService URLs and
 * drop cached own-server data. Incoming ServerInfo messages go through addServerInformation into
 * the registry, which also re-registers a per-server MBean, while ServerQuery messages are
 * answered with this host's information. This server's own information, extended information and
 * module list are cached lazily in volatile fields and cleared on module events and on each
 * scheduled run.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.common.util.SynchronizerUtil;
import de.galbevo.firstspirit.manager.CombinedServerInformation;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ExtendedServerInformation;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.io.discovery.DiscoveryHost;
import de.galbevo.firstspirit.server.io.discovery.DiscoveryListener;
import de.galbevo.firstspirit.server.io.discovery.DiscoveryUtil;
import de.galbevo.firstspirit.server.io.discovery.InfoServiceWorker;
import de.galbevo.firstspirit.server.io.discovery.Message;
import de.galbevo.firstspirit.server.io.discovery.MessageListener;
import de.galbevo.firstspirit.server.neighborhood.ServersRegistry;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DiscoveryManagerImpl extends AbstractManager
		implements DiscoveryManager, DiscoveryHost, EventListener<ModuleEvent>
{

  /**
   * Passed to every Logging call as the logging category.
   */
  private static final Class<?> LOGGER = DiscoveryManagerImpl.class;

  public String getName()
  {
    return "DiscoveryManager";
  }

  public Class<?> getManagerInterface()
  {
    return DiscoveryManager.class;
  }

  /**
   * Name of the manager-level MBean; per-server MBeans reuse this domain and type and add a name
   * key.
   */
  private final static String JMX_NAME = "de.galbevo.firstspirit.manager:" +
      "type=DiscoveryManager";

  /**
   * Concurrent queue so the scheduled task, JMX calls and getLastQueryTime can iterate while
   * startManager adds threads or stopManager clears them.
   */
  private final Collection<ListenThread> _listenThreads =
      new ConcurrentLinkedQueue<ListenThread>();

  private final ThreadGroup _threadGroup = new ThreadGroup("MulticastListeners");

  /**
   * Supplies the monitor objects, keyed by MBean ObjectName, that addServerMBean and
   * removeServerMBean lock on so the isRegistered check and the following register or unregister
   * call for one name don't interleave.
   */
  private final Synchronizer<Object> _mBeanSync =
      Synchronizer.create(SynchronizerUtil.getDefaultSynchronizerSize());

  private final InfoServiceWorker _infoServiceWorker = new InfoServiceWorker(this);

  /**
   * Assigned in startManager; stopManager and Manager.getServerCount check it for null, the other
   * users expect startManager to have run.
   */
  private ServersRegistry _serversRegistry;

  /**
   * Handles of the two scheduled tasks; stopManager cancels them and sets them back to null.
   */
  private ScheduledFuture<?> _queryFuture;
  private ScheduledFuture<?> _infoServiceFuture;

  /**
   * Lazily built caches; volatile so a reset by clearCachedInfos is seen by other threads, and two
   * racing readers may both build a value, the last write staying.
   */
  private volatile ServerInformation  _ownServerInfo;
  private volatile ExtendedServerInformation _ownExtServerInfo;
  private volatile List<ModuleInformation> _ownModules;


  /**
   * Any Throwable escaping the steps below is logged, and then super.startManager is not reached,
   * so the manager is not marked started.
   */
  public void startManager()
  {
    try
    {
      // A failed manager MBean registration is only logged and startup continues.
      try
      {
        getMBeanServer().registerMBean(new DocumentedMBean(new Manager(this),
            ManagerMBean.class), new ObjectName(JMX_NAME));
      }
      catch (InstanceAlreadyExistsException e)
      {
        Logging.logError("MBean already registered: " + e.getMessage(), LOGGER);
      }
      catch (Exception e)
      {
        Logging.logError("Couldn't register MBean!", e, LOGGER);
      }

      _serversRegistry = new ServersRegistry(getHost());

      // Servers already held by the registry get their JMX MBeans before any discovery traffic
      // arrives.
      for (ServerInformation info : _serversRegistry.getServers(null))
      {
        addServerMBean(info);
      }

      for (NetworkInterface networkInterface : DiscoveryUtil.getIPv4NetworkInterfaces())
      {
        // Failure on one interface is logged and skipped, so the remaining interfaces still get a
        // listener.
        try
        {
          _listenThreads.add(new ListenThread(networkInterface, DiscoveryUtil.getIPv4MulticastGroup()));
        }
        catch (Throwable t)
        {
          Logging.logWarning("Unable to start ListenThread - " + t, t, LOGGER);
        }
      }

      for (NetworkInterface networkInterface : DiscoveryUtil.getIPv6NetworkInterfaces())
      {
        try
        {
          _listenThreads.add(new ListenThread(networkInterface, DiscoveryUtil.getIPv6MulticastGroup()));
        }
        catch (Throwable t)
        {
          Logging.logWarning("Unable to start ListenThread - " + t, t, LOGGER);
        }
      }

      // First query goes out on every listener at once, without the interval check of
      // queryServers(long).
      queryServers();

      final ExecutionManager executionManager = getManager(ExecutionManager.class);

      // First run after two minutes, then every BROADCAST_QUERY_INTERVAL milliseconds.
      _queryFuture = executionManager.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run()
        {
          final long time = System.currentTimeMillis();
          final Pair<Long,Long> times = _serversRegistry.getOldestAndNewestServer();
          // The key is compared as the oldest timestamp, so the full stale scan runs only when
          // needed; e.g. time 1000000, oldest 400000 and a timeout of 500000 give 600000 > 500000,
          // so removeStaleServers runs.
          if (time - times.getKey() > STALE_SERVER_TIMEOUT)
          {
            removeStaleServers(time);
          }
          // Drops entries whose URL matches this server, which can end up in the registry through
          // other paths than addServerInformation.
          removeOwnServers();
          queryServers(time);
          // update the InfoService query URLs
          _infoServiceWorker.updateQueryUrls();
          // reset cache
          clearCachedInfos();
        }
      }, "update server information", TimeUnit.MINUTES.toMillis(2), BROADCAST_QUERY_INTERVAL);

      // InfoService worker starts after half an interval, then runs every SERVER_QUERY_INTERVAL.
      _infoServiceFuture = executionManager.scheduleAtFixedRate(_infoServiceWorker,
          "server InfoService worker", SERVER_QUERY_INTERVAL / 2, SERVER_QUERY_INTERVAL);

      _infoServiceWorker.registerMBean();

      // Only MODULE events reach onEvent, which clears the own-server caches.
      getManager(EventManager.class).addEventListener(new TypeEventFilter(Event.EventType.MODULE), this);

      super.startManager();
    }
    catch(Throwable t)
    {
      Logging.logWarning("Unable to start DiscoveryManager - " + t, t, LOGGER);
    }
  }


  /**
   * Parent stop runs first; listeners stop before the thread list is cleared, and server MBeans
   * are removed last while the registry still lists them.
   */
  public void stopManager()
  {
    super.stopManager();

    getManager(EventManager.class).removeEventListener(this);

    _infoServiceWorker.unRegisterMBean();
    _infoServiceWorker.reset();

    try
    {
      ObjectName name = new ObjectName(JMX_NAME);
      MBeanServer mBeanServer = getMBeanServer();

      if (mBeanServer.isRegistered(name))
      {
        mBeanServer.unregisterMBean(name);
      }
    }
    catch (Exception e)
    {
      Logging.logError("Couldn't unregister MBean!", e, LOGGER);
    }

    for (ListenThread thread : _listenThreads)
    {
      thread.stopListener();
    }

    if (_infoServiceFuture != null)
    {
      _infoServiceFuture.cancel(true);
      _infoServiceFuture = null;
    }

    _listenThreads.clear();

    if (_queryFuture != null)
    {
      _queryFuture.cancel(true);
      _queryFuture = null;
    }

    // Null when startManager failed before creating the registry.
    if (_serversRegistry != null)
    {
      for (ServerInformation server : _serversRegistry.getServers(null))
      {
        removeServerMBean(server);
      }
    }
  }


  @ServerCallCompression(
      parameters = ServerCallCompression.Compression.CONNECTION,
      result = ServerCallCompression.Compression.DEFLATE_SPEED)
  public Collection<ServerInformation> getServers()
  {
    // The intersection cast makes the lambda serializable; this server's own entry is always
    // filtered out.
    return _serversRegistry.getServers((Filter<ServerInformation> & Serializable)server -> !isOwnServer(server.getUrl()));
  }

  public Collection<ServerInformation> getServers(final Filter<ServerInformation> filter)
  {
    final Filter<ServerInformation> ownFilter = (Filter<ServerInformation> & Serializable)server -> !isOwnServer(server.getUrl());
    // The caller's filter is combined with the own-server exclusion through Filter.Util.and, so
    // both must accept a server.
    return _serversRegistry.getServers(Filter.Util.and(ownFilter, filter));
  }


  /**
   * URLs that resolve to this server are ignored; registry failures are logged, not thrown.
   */
  public void addServerURL(final String url, final String licenseId)
  {
    try
    {
      if (!isOwnServer(url))
      {
        _serversRegistry.addURL(url, licenseId);
      }
    }
    catch (RegistryException e)
    {
      Logging.logError("Unable to add server URL - " + e, e, LOGGER);
    }
  }


  /**
   * Entries without a URL are skipped because the registry's extended and module data are looked
   * up by URL.
   */
  public Collection<CombinedServerInformation> getExtendedServersInformation()
  {
    List<CombinedServerInformation> result = new ArrayList<CombinedServerInformation>();

    for (ServerInformation server : getServers())
    {
      String url = server.getUrl();

      if (url == null)
      {
        continue;
      }

      result.add(new CombinedServerInformation(url, server,
          _serversRegistry.getExtendedServerInformation(url),
          _serversRegistry.getModuleInformation(url)));
    }

    return result;
  }


  /**
   * Sends on every listener regardless of timing and leaves each thread's _lastQueryTime
   * unchanged; also reached through the JMX updateServers operation.
   */
  public void queryServers()
  {
    for (ListenThread thread : _listenThreads)
    {
      DiscoveryUtil.sendServerQuery(thread.getSocket(), thread.getMulticastGroup());
    }
  }


  /**
   * Throws IllegalStateException when the own ServerInformation has no URL.
   */
  public CombinedServerInformation getOwnExtendedServerInformation()
  {
    ServerInformation server = getOwnServerInformation();
    String url = server.getUrl();

    if (url == null)
    {
      throw new IllegalStateException("Own server URL unknown");
    }

    return new CombinedServerInformation(url, server,
        getOwnExtendedInfo(), getOwnModulesInformation());
  }


  /**
   * Built once per cache cycle; the value depends on which listeners exist at the moment of the
   * first call.
   */
  public ServerInformation getOwnServerInformation()
  {
    ServerInformation info = _ownServerInfo;
    if (info == null)
    {
      info = createOwnServerInformation();
      _ownServerInfo = info;
    }
    return info;
  }


  /**
   * Lists only modules with a descriptor and a file name that are not core modules, sorted by
   * ModuleInformation's natural order, and caches the list until the next clearCachedInfos.
   */
  public List<ModuleInformation> getOwnModulesInformation()
  {
    List<ModuleInformation> modules = _ownModules;
    if (modules == null)
    {
      modules = new ArrayList<ModuleInformation>();
      ModuleManager moduleManager = getManager(ModuleManager.class);

      for (String name : moduleManager.getModuleNames())
      {
        ModuleDescriptor descriptor = moduleManager.getModule(name);

        if (descriptor != null &&
            descriptor.getFileName() != null &&
            !moduleManager.isCoreModule(descriptor.getModuleName()))
        {
          modules.add(new ModuleInformation(descriptor));
        }
      }

      Collections.sort(modules);
      _ownModules = modules;
    }
    return modules;
  }


  /**
   * Entries for this server are never stored; force is handed on to the registry.
   */
  public void addServerInformation(ServerInformation server, ExtendedServerInformation extendedInfo,
      List<ModuleInformation> modules, boolean force)
  {
    try
    {
      if (!isOwnServer(server.getUrl()))
      {
        final boolean updated = _serversRegistry.addServer(server, extendedInfo, modules, force);
        // The Server MBean wraps the ServerInformation object it was built with, so an updated
        // entry needs its MBean removed and added again to show the new data.
        if (updated) {
          removeServerMBean(server);
          addServerMBean(server);
        }
      }
    }
    catch (RegistryException e)
    {
      Logging.logError("Unable to add server information - " + e, e, LOGGER);
    }
  }


  /**
   * Any module change may alter the module list, so all own-server caches are dropped.
   */
  public void onEvent(ModuleEvent event)
  {
    // reset own server caches
    clearCachedInfos();
  }


  public void clearCachedInfos()
  {
    _ownServerInfo = null;
    _ownExtServerInfo = null;
    _ownModules = null;
  }


  /**
   * Latest query time seen on any interface, or 0 when there are no listeners or none has recorded
   * a query.
   */
  public long getLastQueryTime()
  {
    long lastQueryTime = 0;

    for (ListenThread thread : _listenThreads)
    {
      lastQueryTime = Math.max(thread._lastQueryTime, lastQueryTime);
    }

    return lastQueryTime;
  }


  /**
   * Removes entries whose age exceeds STALE_SERVER_TIMEOUT; e.g. time 900 with a timestamp of 100
   * and a timeout of 500 gives 800 > 500, so that entry goes.
   */
  void removeStaleServers(final long time)
  {
    final List<ServerInformation> servers = _serversRegistry.getServers((Filter<ServerInformation> & Serializable) server -> (time - server.getTimestamp() > STALE_SERVER_TIMEOUT));
    removeServers(servers);
  }


  void removeOwnServers()
  {
    final List<ServerInformation> servers = _serversRegistry.getServers((Filter<ServerInformation> & Serializable) server-> isOwnServer(server.getUrl()));
    removeServers(servers);
  }


  /**
   * A listener only broadcasts when its last query is older than the interval; e.g. time 10000,
   * last 4000, interval 5000 gives 6000 > 5000, so it sends and stores 10000.
   */
  private void queryServers(final long time)
  {
    for (ListenThread thread : _listenThreads)
    {
      if ((time - thread.getLastQueryTime()) > BROADCAST_QUERY_INTERVAL)
      {
        thread._lastQueryTime = time;
        DiscoveryUtil.sendServerQuery(thread.getSocket(), thread.getMulticastGroup());
      }
    }
  }

  /**
   * Built from the ServerManager URL property and the host, cached until clearCachedInfos.
   */
  private ExtendedServerInformation getOwnExtendedInfo()
  {
    ExtendedServerInformation info = _ownExtServerInfo;
    if (info == null)
    {
      String url = getManager(ServerManager.class).getProperty(ServerManager.PROP_URL);
      info = new ExtendedServerInformation(url, getHost());
      _ownExtServerInfo = info;
    }
    return info;
  }


  /**
   * Returns the live queue, not a copy.
   */
  Collection<ListenThread> getListenThreads()
  {
    return _listenThreads;
  }


  InfoServiceWorker getInfoServiceWorker()
  {
    return _infoServiceWorker;
  }


  /*
   * Helper methods
   */
  private void removeServers(final List<ServerInformation> servers)
  {
    // Each removal is tried on its own; a RegistryException is logged and the loop goes on, and
    // the MBean is removed only after the registry removal succeeded.
    for (ServerInformation server : servers)
    {
      try
      {
        _serversRegistry.removeServer(server);
        removeServerMBean(server);
      }
      catch (RegistryException e)
      {
        Logging.logError("Unable to remove server information - " + e, e, LOGGER);
      }
    }
  }


  private void addServerMBean(ServerInformation server)
  {
    try
    {
      // Servers with the same cleaned hostname and socket port map to one name, so only the first
      // of them gets an MBean.
      ObjectName name = new ObjectName("de.galbevo.firstspirit.manager:"
          + "type=DiscoveryManager,name=" + cleanUpHostname(server)
          + '-' + server.getSocketPort());
      // Server MBeans use the platform MBean server, while the manager MBean uses
      // getMBeanServer().
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

      synchronized (_mBeanSync.get(name))
      {
        if (!mBeanServer.isRegistered(name))
        {
          mBeanServer.registerMBean(new DocumentedMBean(new Server(server),
              ServerMBean.class), name);
        }
      }
    }
    catch (InstanceAlreadyExistsException e)
    {
      Logging.logWarning("MBean already registered: " + e.getMessage(), LOGGER);
    }
    catch (Exception e)
    {
      Logging.logWarning("Couldn't register MBean: " + e, LOGGER);
    }
  }


  private void removeServerMBean(ServerInformation server)
  {
    try
    {
      ObjectName name = new ObjectName("de.galbevo.firstspirit.manager:"
          + "type=DiscoveryManager,name=" + cleanUpHostname(server)
          + '-' + server.getSocketPort());
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

      synchronized (_mBeanSync.get(name))
      {
        if (mBeanServer.isRegistered(name))
        {
          mBeanServer.unregisterMBean(name);
        }
      }
    }
    catch (InstanceNotFoundException e)
    {
      // ignore
    }
    catch (Exception e)
    {
      Logging.logWarning("Couldn't unregister MBean: " + e, LOGGER);
    }
  }


  /**
   * Uses the first address of the first listener interface that has one and marks the result
   * local; with no listener or no address it falls back to a plain ServerInformation for the host
   * without an address.
   */
  private ServerInformation createOwnServerInformation()
  {
    for (ListenThread thread : _listenThreads)
    {
      Enumeration<InetAddress> addresses =
          thread.getNetworkInterface().getInetAddresses();

      if (addresses.hasMoreElements())
      {
        ServerInformation server = new ServerInformation(getHost());
        server.setInetAddress(addresses.nextElement());
        server.setLocal(true);
        return server;
      }
    }

    return new ServerInformation(getHost());
  }


  private boolean isOwnServer(String url)
  {
    if (url != null)
    {
      // Strips one trailing slash before comparing, so "abc/" matches an own URL of "abc", while
      // "abc//" becomes "abc/" and does not.
      if (!url.isEmpty() && url.charAt(url.length() - 1) == '/')
      {
        url = url.substring(0, url.length() - 1);
      }

      // NullSafe.equal compares with the possibly lazily created own server information.
      return NullSafe.equal(url, getOwnServerInformation().getUrl());
    }

    return false;
  }


  // MBean name cannot contain '=', ':', '"' or '\n'
  static String cleanUpHostname(ServerInformation server)
  {
    // Each forbidden character becomes an underscore, e.g. "a:b=c" turns into "a_b_c"; a null
    // hostname yields "<unknown>".
    String hostname = server.getHostname();

    if (hostname != null)
    {
      hostname = hostname.replace('=', '_');
      hostname = hostname.replace(':', '_');
      hostname = hostname.replace('\"', '_');
      hostname = hostname.replace('\n', '_');

      return hostname;
    }

    return "<unknown>";
  }


  /**
   * Pairs one DiscoveryListener with the thread that runs it and turns received messages into
   * registry updates or replies.
   */
  class ListenThread implements MessageListener
  {
    private final DiscoveryListener _listener;
    private final Thread _thread;

    /**
     * Time of the last ServerQuery heard or sent on this interface, 0 until then; read by
     * queryServers(long) and getLastQueryTime.
     */
    private long _lastQueryTime;


    /**
     * The thread starts inside the constructor, so a ListenThread is listening as soon as it
     * exists; as a daemon it does not keep the JVM alive.
     */
    ListenThread(NetworkInterface networkInterface, InetAddress multicastGroup)
        throws IOException
    {
      _listener = new DiscoveryListener(networkInterface, multicastGroup);
      _listener.addListener(this);

      MulticastSocket socket = _listener.getSocket();
      _thread = new Thread(_threadGroup, _listener, "ListenThread@" +
          socket.getLocalAddress().getHostAddress() + ':' + socket.getLocalPort());

      _thread.setDaemon(true);
      _thread.start();
    }


    /**
     * Asks the listener to stop, waits up to one second for the thread, and interrupts it if it is
     * still alive.
     */
    void stopListener()
    {
      _listener.stopListener();
      try
      {
        _thread.join(1000);
      }
      catch (InterruptedException e)
      {
        // ignore
      }
      if (_thread.isAlive())
      {
        _thread.interrupt();
      }
    }


    long getLastQueryTime()
    {
      return _lastQueryTime;
    }


    public MulticastSocket getSocket()
    {
      return _listener.getSocket();
    }


    InetAddress getMulticastGroup()
    {
      return _listener.getMulticastGroup();
    }


    NetworkInterface getNetworkInterface()
    {
      return _listener.getNetworkInterface();
    }


    /**
     * Messages are dispatched by their type string; unknown types are only logged at debug level.
     */
    public void received(Message message)
    {
      if (message.getType().equals("ServerInfo"))
      {
        ServerInformation info = (ServerInformation)message.getObject();
        // Broadcast info carries no extended or module data and is always forced into the
        // registry.
        addServerInformation(info, null, null, true);
      }
      else if (message.getType().equals("ServerQuery"))
      {
        // Recording a query from any server delays this listener's own next broadcast in
        // queryServers(long) by a full interval.
        _lastQueryTime = System.currentTimeMillis();

        // send back server info
        DiscoveryUtil.sendServerInfo(_listener.getSocket(),
            _listener.getMulticastGroup(), new ServerInformation(getHost()));
      }
      else
      {
        Logging.logDebug("Unknown message received: " + message.getType(), LOGGER);
      }
    }
  }


  /**
   * Attributes shown for each discovered server; DocumentedMBean uses it as the management
   * interface of Server.
   */
  public static interface ServerMBean
  {
    @ApiDoc(comment = "Timestamp of server info", since = "4.2")
    String getTimestamp();

    @ApiDoc(comment = "FS license id", since = "4.2")
    String getLicenseId();

    @ApiDoc(comment = "FS license user", since = "4.2")
    String getUser();

    @ApiDoc(comment = "Server version", since = "4.2")
    String getVersion();

    @ApiDoc(comment = "Socket port", since = "4.2")
    String getSocketPort();

    @ApiDoc(comment = "HTTP port", since = "4.2")
    String getHttpPort();

    @ApiDoc(comment = "Server address information", since = "4.2")
    String getInetAddress();

    @ApiDoc(comment = "FS license type", since = "4.2")
    String getLicenseType();

    @ApiDoc(comment = "Hostname from fs-server.conf", since = "4.2")
    String getHostname();

    @ApiDoc(comment = "URL from fs-server.conf", since = "4.2")
    String getUrl();
  }


  /**
   * Reads every value from the wrapped ServerInformation when it is asked for.
   */
  public static class Server implements ServerMBean
  {
    private final ServerInformation _server;


    Server(ServerInformation server)
    {
      _server = server;
    }


    public String getTimestamp()
    {
      // Formats the stored millisecond timestamp with Date.toString, in the JVM's default time
      // zone.
      return new Date(_server.getTimestamp()).toString();
    }


    public String getLicenseId()
    {
      return _server.getLicenseId();
    }


    public String getUser()
    {
      return _server.getUser();
    }


    public String getVersion()
    {
      return _server.getVersion();
    }


    public String getSocketPort()
    {
      return _server.getSocketPort();
    }


    public String getHttpPort()
    {
      return _server.getHttpPort();
    }


    public String getInetAddress()
    {
      // Returns "hostname, address" or an empty string when no address is known.
      InetAddress inetAddress = _server.getInetAddress();

      if (inetAddress != null)
      {
        return inetAddress.getHostName() + ", " + inetAddress.getHostAddress();
      }

      return "";
    }


    public String getLicenseType()
    {
      // Empty string when the license type is unknown.
      LicenseManager.LicenseType type = _server.getLicenseType();

      if (type != null)
      {
        return type.toString();
      }

      return "";
    }


    public String getHostname()
    {
      return _server.getHostname();
    }


    public String getUrl()
    {
      return _server.getUrl();
    }
  }


  public static interface ManagerMBean
  {
    @ApiDoc(comment = "Get count of all known servers", since = "4.2")
    int getServerCount();

    @ApiDoc(comment = "Update server information", since = "4.2")
    void updateServers();
  }


  /**
   * Manager MBean registered in startManager; it reads the registry field of the owning manager
   * directly.
   */
  public static class Manager implements ManagerMBean
  {
    private final DiscoveryManagerImpl _manager;


    Manager(DiscoveryManagerImpl manager)
    {
      _manager = manager;
    }


    public int getServerCount()
    {
      // Returns 0 until startManager has created the registry.
      if (_manager._serversRegistry != null)
      {
        return _manager._serversRegistry.getServerCount();
      }

      return 0;
    }


    public void updateServers()
    {
      // Triggers an immediate query on every listener, bypassing the interval check.
      _manager.queryServers();
    }
  }
}

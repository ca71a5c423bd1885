/*
 * Starts a JMX RMI connector over the platform MBean server when the manager starts, and stops it
 * again when the manager stops. If the JVM already has com.sun.management.jmxremote set, it leaves
 * JMX to that setup and starts nothing itself. Otherwise initConnectorServer reads its settings
 * through the cluster-aware getters, where a node-specific key overrides the plain one, and copies
 * them into JVM system properties as well. _server and _url are set only by initConnectorServer
 * and are cleared by stopManager and by each path that disables JMX.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.JmxManager;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * JMX connector for MBean based diagnosis.<br/>
 * INTERNAL USE ONLY.
 *
 */
public class JmxManagerImpl extends AbstractManager implements JmxManager {

  private static final Class<JmxManagerImpl> LOGGER = JmxManagerImpl.class;

  /**
   * Service URL returned by getJMXConnectionUrl; stays null when this class started no connector.
   */
  private String _url; // connection URL
  private JMXConnectorServer _server;

  @Override
  public String getName() {
    return "JmxManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return JmxManager.class;
  }

  @Override
  public String getJMXConnectionUrl() {
    return _url;
  }

  @Override
  public void startManager() {
    // An IOException from initConnectorServer is logged and not rethrown, so super.startManager
    // still runs and the manager comes up without JMX.
    try {
      if(System.getProperty("com.sun.management.jmxremote") != null) {
        Logging.logInfo("JMX configured by system properties", LOGGER);
        _server = null;
        _url = null;
      } else {
        initConnectorServer();
      }
    } catch(IOException e) {
      Logging.logWarning("Unable to initialize JMX - " + e, e, LOGGER);
    }

    super.startManager();
  }

  @Override
  public void stopManager() {
    // Only a connector created by this class is stopped; if stop fails, the field is still cleared
    // so a later start begins from a clean state.
    if (_server != null) {
      try {
        _server.stop();
      } catch (IOException e) {
        Logging.logWarning("Unable to stop JMX connector - " + e, e, LOGGER);
      }
      _server = null;
    }
    _url = null;
    super.stopManager();
  }

  private void initConnectorServer() throws IOException {
    // settings of cluster nodes can be overridden separately
    final int port = getClusterAwareIntProperty("jmx.port");
    // A port of zero or below disables JMX before any system property is changed.
    if (port <= 0) {
      Logging.logInfo("JMX disabled", LOGGER);
      _server = null;
      _url = null;
      return;
    }

    // random RMI object IDs
    System.setProperty("java.rmi.server.randomIDs", "true");

    final HashMap<String, Object> environment = new HashMap<>();

    final boolean ssl = getClusterAwareBooleanProperty("jmx.ssl");
    // clientAuth can only be true when ssl is true; with ssl off, jmx.ssl.needClientAuth is never
    // read.
    final boolean clientAuth = ssl && getClusterAwareBooleanProperty("jmx.ssl.needClientAuth");
    System.setProperty("com.sun.management.jmxremote.ssl", String.valueOf(ssl));
    System.setProperty("com.sun.management.jmxremote.registry.ssl", String.valueOf(ssl));
    if(ssl) {
      System.setProperty("com.sun.management.jmxremote.ssl.need.client.auth", String.valueOf(clientAuth));
      final SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
      // Null cipher suites and protocols make the factory use its defaults; clientAuth decides
      // whether clients must present a certificate.
      final SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory(null, null, clientAuth);
      environment.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, csf);
      environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
    }

    // keystore can be overridden by 'javax.net.ssl.keyStore' and 'javax.net.ssl.keyStorePassword' (both optional)
    String keyStore = getClusterAwareProperty("javax.net.ssl.keyStore");
    if(!StringUtil.isEmpty(keyStore)) {
      System.setProperty("javax.net.ssl.keyStore", keyStore);
    }
    String keyStorePassword = getClusterAwareProperty("javax.net.ssl.keyStorePassword");
    if(!StringUtil.isEmpty(keyStorePassword)) {
      System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
    }

    // optional password file, enables authentication
    final String passwordPath = getClusterAwareProperty("jmx.password.file");
    // Authentication comes either from the password file or from SSL client authentication; with
    // neither, the method returns without a connector, after the ssl and keystore properties have
    // already been set.
    if(!StringUtil.isEmpty(passwordPath)) {
      environment.put("jmx.remote.x.password.file", passwordPath);
      // also set as system properties

      System.setProperty("com.sun.management.jmxremote.authenticate", "true");
      System.setProperty("com.sun.management.jmxremote.password.file", passwordPath);
    } else {
      System.setProperty("com.sun.management.jmxremote.authenticate", "false");
      // Without SSL client authentication either, no connector is started.
      if(!clientAuth) {
        Logging.logInfo("JMX disabled - no password file configured", LOGGER);
        _server = null;
        _url = null;
        return;
      }
    }

    // access rights (read vs.readwrite)
    final String accessPath = getClusterAwareProperty("jmx.access.file");
    if(!StringUtil.isEmpty(accessPath)) {
      environment.put("jmx.remote.x.access.file", accessPath);
      // also set as system property
      System.setProperty("com.sun.management.jmxremote.access.file", accessPath);
    }


    // The same host value is used both as the RMI server hostname and in the connector URL.
    final String host = getClusterAwareProperty("jmx.host");
    System.setProperty("java.rmi.server.hostname", host);

    // create the registry, ignore an already existing one
    try {
      // The registry listens on the same port as the connector itself.
      LocateRegistry.createRegistry(port);
    } catch(ExportException e) {
      // expected in case registry already exists
    }

    final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
    _url = "service:jmx:rmi://" + host + ':' + port + "/jndi/rmi://" + host + ':' + port + "/jmxrmi";
    // environment carries the SSL socket factories and the password and access file entries
    // gathered above; with an empty map the connector runs without them.
    _server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(_url), environment, mBeanServer);
    _server.start();
    Logging.logInfo("JMX connector started @ " + _url, LOGGER);
  }

  /**
   * Reads cluster-node aware properties.
   */
  private String getClusterAwareProperty(final String key) {
    // Example: on cluster node "n2", key jmx.host first tries cluster.n2.jmx.host and falls back
    // to jmx.host when that key is absent or the host is not a cluster node.
    final ServerManager serverManager = getManager(ServerManager.class);
    if(getHost().isClusterNode()) {
      final String nodeKey = "cluster." + getHost().getClusterNodeName() + '.' + key;
      if(serverManager.hasProperty(nodeKey)) {
        return serverManager.getProperty(nodeKey);
      }
    }
    return serverManager.getProperty(key);
  }

  /**
   * Reads cluster-node aware properties.
   */
  private boolean getClusterAwareBooleanProperty(final String key) {
    // Same override rule as getClusterAwareProperty, parsed by ServerManager as a boolean.
    final ServerManager serverManager = getManager(ServerManager.class);
    if(getHost().isClusterNode()) {
      final String nodeKey = "cluster." + getHost().getClusterNodeName() + '.' + key;
      if(serverManager.hasProperty(nodeKey)) {
        return serverManager.getBooleanProperty(nodeKey);
      }
    }
    return serverManager.getBooleanProperty(key);
  }

  /**
   * Reads cluster-node aware properties.
   */
  private int getClusterAwareIntProperty(final String key) {
    // Same override rule, parsed as an int; initConnectorServer treats a result of zero or below
    // as disabled.
    final ServerManager serverManager = getManager(ServerManager.class);
    if(getHost().isClusterNode()) {
      final String nodeKey = "cluster." + getHost().getClusterNodeName() + '.' + key;
      if(serverManager.hasProperty(nodeKey)) {
        return serverManager.getIntProperty(nodeKey);
      }
    }
    return serverManager.getIntProperty(key);
  }

}

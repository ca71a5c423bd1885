/*
 * Cluster-node manager that, when started, installs a JVM security manager and applies the
 * configured DNS cache timeout before the base start-up. It forwards stop-slave-mode and restart
 * requests to its host, which must be a ClusterNode.
 */
package de.galbevo.firstspirit.server.clustering;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SlaveManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ClusterNode;

import java.security.Security;

public class SlaveManagerImpl extends AbstractManager implements SlaveManager {
  private static final Class<?> LOGGER = SlaveManagerImpl.class;

  @Override
  public String getName() {
    return "SlaveManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return SlaveManager.class;
  }

  @Override
  public void startManager() {
    // An already installed security manager is kept; a default one is installed only when none is
    // set.
    if (System.getSecurityManager() == null) {
      System.setSecurityManager(new SecurityManager());
    }
    Logging.logInfo("System security manager is '" + System.getSecurityManager() + '\'', LOGGER);

    // set DNS cache timeout
    ServerManager serverManager = getManager(ServerManager.class);
    // The value read from the server configuration is passed as given to java.security.Security.
    String dnsCacheTimeout = serverManager.getProperty("networkaddress.cache.ttl");
    // An empty value leaves the JVM's DNS cache setting as it is.
    if (!dnsCacheTimeout.isEmpty()) {
      Logging.logInfo("Setting networkaddress.cache.ttl to '" + dnsCacheTimeout + "'.", LOGGER);
      Security.setProperty("networkaddress.cache.ttl", dnsCacheTimeout);
    }
    // The base start-up runs only after both JVM-wide settings are in place.
    super.startManager();
  }

  /**
   * The host is cast to ClusterNode, so this fails with ClassCastException on any other host type.
   */
  @Override
  public void stopSlaveMode() {
    ((ClusterNode)getHost()).stopSlaveMode();
  }

  /**
   * The delay in milliseconds is handed on unchanged to the cluster node's restart.
   */
  @Override
  public void restart(long delayInMillis) {
    ((ClusterNode)getHost()).restartClusterNode(delayInMillis);
  }
}

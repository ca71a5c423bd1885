package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.server.clustering.ClusterNodeInfo;
import de.galbevo.firstspirit.server.clustering.RemoteExecutor;
import de.galbevo.firstspirit.server.clustering.SlaveNotRegisteredException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The ClusterManager interface provides functions for clustered slaves.
 */
@PublicManager
public interface ClusterManager
{
  /**
   * Name used for lookup.
   */
  String NAME = "ClusterManager";

  /**
   * The name of only the slave configuration for wrapper.
   */
  String WRAPPERCONF_SLAVE = "fs-wrapper.slave.conf";
  /**
   * The name of the current configuration file for wrapper.
   */
  String WRAPPERCONF_CURRENT = "fs-wrapper.conf";
  /**
   * The name of the detached-master configuration.
   */
  String WRAPPERCONF_STANDALONE = "fs-wrapper.standalone.conf";

  /**
   * The name of only the isolated slave configuration for wrapper.
   */
  String WRAPPERCONF_ISOLATED_SLAVE = "fs-wrapper.isolated.slave.conf";
  /**
   * The name of the current configuration file for wrapper.
   */
  String WRAPPERCONF_ISOLATED_CURRENT = "fs-wrapper.isolated.conf";
  /**
   * The name of the isolated detached-master configuration.
   */
  String WRAPPERCONF_ISOLATED_STANDALONE = "fs-wrapper.isolated.standalone.conf";

  /**
   * Registers a slave at the master.
   *
   * @param hostname the hostname (or "http://hostname:port")
   * @param nodeType the role type
   * @param shutdownPort the shutdown port.
   */
  void registerSlave(String hostname, ClusterSlaveNodeType nodeType, String shutdownPort);

  /**
   * Gets the RunState of a requested slave.
   *
   * @param slavePort the slave port or shutdown port
   * @return the RunState of the slave.
   */
  RunState getRunState(String slavePort);

  /**
   * Returns the JMX informations of all registered slaves and the master. If a node is offline it is not shown in the list.
   *
   * @param rmiUrl JMX rmi url
   *
   * @return jmx information
   */
  JMXInformations getJMXInformations(String rmiUrl);

  /**
   * Returns all active clustered cluster nodes (master and slaves).
   *
   * @return all clustered nodes
   */
  List<ClusterNodeInfo> getClusterNodes();

  /**
   * Notifies the master about changes on a slave node and to the other slaves.
   *
   * @param slaveId the id of the slave.
   * @param port the rmi port of the slave.
   * @throws SlaveNotRegisteredException if slave not registered for a new notify.
   */
  void notify(String slaveId, int port) throws SlaveNotRegisteredException;

  /**
   * Executes a bean method on a remote project slave.
   *
   * @param params bean execution parameters for task execution
   * @return result
   */
  RemoteExecutor.RemoteResult executeRemote(RemoteExecutor.TaskExecutionParams params) throws Exception;

  /**
   * Set to offline state.
   * @param slaveId the id of the slave.
   */
  void setClusterNodeOffline(String slaveId);

  /**
   * Set to online state.
   * @param slaveId the id of the slave.
   */
  void setClusterNodeOnline(String slaveId);

  /**
   * Toggles the standalone mode of the local clustered node.
   *
   * @param waitIdle the standalone flag
   */
  void toggleStandalone(boolean waitIdle);

  /**
   * Starts the slave service on the specified host.
   *
   * @param masterURL the URL of the master
   * @param hostname the hostname of the slave
   * @param shutDownPort the shutDownPort of the slave
   */
  void startSlaveMode(String masterURL, String hostname, int shutDownPort);

  /**
   * Stops this slave from running.
   *
   * @param nodeName the custom cluster node name.
   * @throws IOException if an I/O error occurs.
   */
  void stopSlaveMode(String nodeName) throws IOException;


  /**
   * Gets the custom master server configuration if there is any.<br/>
   * Example console redirect file:
   * <blockquote><code><pre>
   * ### customer-specific entries:
   *
   * wrapper.java.additional.100=-Dfs.storage.histlock.timeout=15s
   * </pre></code></blockquote>
   *
   * @return a simple hash containing the configuration key and it's value.
   * @throws IOException if the config file is unreachable.
   */
  Map<String, String> getMasterServerConf(String nodeName) throws IOException;

  /**
   * Restarts all slaves.
   */
  void restartSlaves();

  /**
   * Closes the repository on a clustered server
   * @param user clear user name;		may be <code>null</code>
   * @param type the archive type
   * @throws IOException if an error occurs while closing the repository.
   */
  void closeRepository(String user, long type) throws IOException;

  /**
   * Resets the project stores.
   * @param user clear user name; may be <code>null</code>
   * @param type the archive type
   * @throws IOException if an error occurs while resetting the project stores.
   */
  void resetProjectStores(String user, long type) throws IOException;

  /**
   * An enumeration of all states.
   */
  enum RunState
  {
    /**
     * A node is OFFLINE when it is not reachable or has been set offline; the other states
     * describe a running node.
     */
    OFFLINE,
    IDLE,
    /**
     * INACTIVE is distinct from IDLE, so callers should not treat both as one "not busy" value.
     */
    INACTIVE,
    BUSY
  }
}

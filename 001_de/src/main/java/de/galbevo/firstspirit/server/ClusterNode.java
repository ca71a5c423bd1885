package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.bootstrap.MasterConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A cluster node is an &quot;additional FS server instance&quot; running on a cluster slave machine.
 *
 * <p>Each <em>cluster node</em> is connected to the FirstSpirit server running on the <em>cluster master node</em>
 * and accesses managers of the master node remotely.</p>
 */
public interface ClusterNode {
  /**
   * Exit code that tells an external process, such as the service wrapper, to restart the node
   * after the configured delay.
   */
  int RESTART_EXIT_CODE = 42;

  /**
   * Exit code used when leaving slave mode, so the wrapper can tell it apart from a restart.
   */
  int STOP_SLAVE_MODE_EXIT_CODE = 23;

  String RESTART_CONF_FILE_NAME = "fs-restart.conf";

  /**
   * @return the remote manager implementation registered for the given manager interface.
   */
  <T> T getRemoteManager(Class<T> manager) throws ManagerNotFoundException;

  String getClusterNodeName();

  /**
   * Can be called by the cluster node to restart itself.
   * <p>The method is operating asynchronously. This method will return immediately.</p>
   * <p>Before the shutdown the cluster node writes a properties file into its base directory.
   * The file is named <code>fs-restart.conf</code>. It contains the following data:
   * <ul>
   *   <li>host=<code>&lt;master host name&gt;</code></li>
   *   <li>socketPort=<code>&lt;master socket port&gt;</code></li>
   *   <li>delay=<code>&lt;the given delay&gt;</code></li>
   * </ul>
   * After writing the properties the server is shut down with an exit code of 42.
   * </p>
   * <p>An external process (for example the service wrapper) could restart the cluster node after this delay
   * (by examining the exit code of the java application).</p>
   *
   * @param delay the delay for the restart.
   */
  void restartClusterNode(long delay);

  /**
   * Can be called by the cluster node to turn off slave mode.
   *
   * This will execute the following actions:
   * * reconfigure service wrapper back to standalone mode
   * * write property file
   * * exit with STOP_SLAVE_MODE_EXIT_CODE
   */
  void stopSlaveMode();

  /**
   * Writes host, socketPort and delay as ASCII key=value lines, replacing any existing file. A
   * write failure is only logged at debug level and the shutdown still goes ahead.
   */
  static void writeRestartConf(final MasterConfiguration config, final long delay, final Path restartConf) {
    final StringBuilder data = new StringBuilder();
    data.append("host=").append(config.getMasterHostname()).append('\n')
            .append("socketPort=").append(config.getMasterPort()).append('\n')
            .append("delay=").append(delay).append('\n');

    try {
      Files.write(restartConf, data.toString().getBytes(StandardCharsets.US_ASCII));
    } catch (IOException e) {
      Logging.logDebug("Error writing slave restart properties - " + e, ClusterNode.class);
    }
  }
}

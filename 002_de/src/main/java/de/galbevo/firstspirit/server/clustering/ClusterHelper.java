package de.galbevo.firstspirit.server.clustering;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.IOException;

/**
 * Cluster helper methods that wrap calls to {@link ClusterManager}
 */
public class ClusterHelper {

  /**
   * Calls {@link ClusterManager#resetProjectStores} and {@link ClusterManager#closeRepository} on the given cluster node
   * @param connection - connection to a FirstSpirit server which has access to a {@link ClusterManager}
   * @param clusterNodeName - the name of the clusterNode (has to match an entry from {@link ClusterManager#getClusterNodes()}
   * @param projectId - id of the project whose data stores are to be reset
   * @throws IOException
   */
  public static void clearProjectCaches(final Connection connection, final String clusterNodeName, final long projectId) throws IOException {
    // The connection must also be a ManagerProvider, or this cast throws ClassCastException.
    final ClusterManager clusterManager = ((ManagerProvider) connection).getManager(ClusterManager.class);

    // Project stores are reset before the repository is closed. If reset throws, the repository
    // stays open.
    clusterManager.resetProjectStores(clusterNodeName, projectId);
    clusterManager.closeRepository(clusterNodeName, projectId);
  }

  /**
   * Calls {@link ClusterManager#resetProjectStores} and {@link ClusterManager#closeRepository} on all cluster nodes
   * @param connection - connection to a FirstSpirit server which has access to a {@link ClusterManager}
   * @param projectId - id of the project whose data stores are to be reset
   * @throws IOException
   */
  public static void clearProjectCaches(final Connection connection, final long projectId) throws IOException {
    final ClusterManager clusterManager = ((ManagerProvider) connection).getManager(ClusterManager.class);

    // Nodes are handled one at a time. An IOException on one node stops the loop, and later nodes
    // are left untouched.
    for (final ClusterNodeInfo node : clusterManager.getClusterNodes()) {
      clusterManager.resetProjectStores(node.getName(), projectId);
      clusterManager.closeRepository(node.getName(), projectId);
    }
  }
}

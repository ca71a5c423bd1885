package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.io.FileHandle;

import java.io.File;

/**
 * Interface for {@link ManagerProvider}s that also manage {@link CMSManager}s on the server.
 */
public interface ManagerHost extends ManagerProvider {
  /**
   * Defines the server type.
   */
  enum ServerType {
    /**
     * FirstSpirit server type standalone.
     */
    STANDALONE,
    /**
     * FirstSpirit server type master within cluster mode.
     */
    MASTER,
    /**
     * FirstSpirit server type slave within cluster mode.
     */
    SLAVE;

    /**
     * Only SLAVE answers true here; MASTER and STANDALONE both count as not slave, so this cannot
     * be used to tell cluster mode from standalone.
     */
    public boolean isSlave()
    {
      // Identity comparison is enough because enum constants are singletons.
      return this == SLAVE;
    }
  }

  /**
   * Removes a manager that's registered under the given name from the host.
   *
   * @param managerName The name of the manager.
   */
  void removeManager(final String managerName);

 /**
   * Adds a manager of this server.
   *
   * @param manager The manager.
   *
   */
  void addManager(final CMSManager manager);

  /**
   * Returns the ClassLoader we're working with.
   *
   * @return The ClassLoader we're working with.
   */
  ClassLoader getClassLoader();

  /**
   * Returns the root directory of the FirstSpirit installation.
   *
   * @return The root directory of the FirstSpirit installation.
   */
  File getBaseDir();

  /**
   * Returns a {@link FileHandle} for the FirstSpirit base directory.
   *
   * @return The {@link FileHandle} for the FirstSpirit base directory.
   */
  FileHandle getBaseDirHandle();

  /**
   * Returns the server type.
   * @return The {@link de.galbevo.firstspirit.server.ManagerHost.ServerType} of this server.
   */
  ServerType getServerType();

  /**
   * Returns the name of this node in a cluster.
   * @return the name of this cluster node.
   */
  String getClusterNodeName();

  /**
   * If true, this server is running within a cluster.
   * @return true, if this server is running within a cluster.
   */
  boolean isClusterNode();

  /**
   * Signals, that the server is starting.
   *
   * @param level The new run level
   */
  void signalStarting(int level);

  /**
   * Determines whether the server is started for the first time after running the installer.
   *
   * @return <tt>true</tt> if the server is started for the first time; <tt>false</tt> otherwise
   */
  boolean isFirstStartAfterInstall();
}

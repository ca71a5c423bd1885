package de.galbevo.firstspirit.server.clustering;

import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.ClusterSlaveNodeType;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.Serializable;
import java.util.Date;

/**
 * Snapshot of one cluster node as seen by the cluster manager; serializable so it can travel
 * between nodes. Only the node type is fixed; everything else is updated in place through setters.
 */
public class ClusterNodeInfo implements Serializable
{
  private static final long serialVersionUID = 0L;

  private String _name;
  private String _version;
  /**
   * Final and never null-checked: the repository, generation, webedit, host and port queries all
   * delegate to it, so a null node type makes each of them throw.
   */
  private final ClusterSlaveNodeType _nodeType;
  private ClusterManager.RunState _state;
  private ManagerHost.ServerType _serverType;
  private int _cpuLoad;
  private boolean _local;
  /**
   * Epoch milliseconds; zero until setLastContact is called, so getLastContact then yields the
   * epoch itself.
   */
  private long _lastContact;

  /**
   * Version, CPU load, local flag and last contact start at their defaults and must be set
   * afterwards.
   */
  public ClusterNodeInfo(String name, ManagerHost.ServerType serverType, ClusterManager.RunState state, ClusterSlaveNodeType nodeType)
  {
    _state = state;
    _serverType = serverType;
    _name = name;
    _nodeType = nodeType;
  }

  public boolean isLocal()
  {
    return _local;
  }

  public void setLocal(boolean local)
  {
    _local = local;
  }


  /**
   * Returns the system load average for the last minute.<br>
   * The system load average is the sum of the number of runnable entities
   * queued to the available processors and the number of runnable entities
   * running on the available processors averaged over a period of time.
   * The way in which the load average is calculated is operating system
   * specific but is typically a damped time-dependent average.<br>
   * If the load average is not available, a negative value is returned.
   *
   * @return the load information (if available)
   */
  public int getCpuLoad()
  {
    // Stored as int, so a fractional system load average loses its fraction, e.g. 1.7 is held as
    // whatever whole number the caller passed.
    return _cpuLoad;
  }

  public void setCpuLoad(int cpuLoad)
  {
    _cpuLoad = cpuLoad;
  }

  /**
   * Returns true only if this node is the repository server.
   *
   * @return true only if this node is the repository server
   */
  public boolean isRepositoryServer()
  {
    return _nodeType.isRepositoryServer();
  }

  /**
   * Returns true only if this node is a slave which can perform the master's jobs.
   *
   * @return true only if this node is a slave which can perform the master's jobs
   */
  public boolean isGenerationSlave()
  {
    return _nodeType.isGenerationSlave();
  }

  /**
   * Indicates, if a webedit server is running on this node.
   *
   * @return true if webedit is running
   */
  public boolean isWebedit()
  {
    return _nodeType.isWebedit();
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public Date getLastContact()
  {
    // A new Date on every call, so callers cannot change the stored time through the returned
    // object.
    return new Date(_lastContact);
  }

  public void setLastContact(long value)
  {
    this._lastContact = value;
  }

  public ClusterManager.RunState getState()
  {
    return _state;
  }

  public void setState(ClusterManager.RunState state)
  {
    _state = state;
  }

  /**
   * Returns the type of the server running on this node.
   *
   * @return the currently running server type
   */
  public ManagerHost.ServerType getServerType()
  {
    return _serverType;
  }

  public void setServerType(ManagerHost.ServerType serverType)
  {
    _serverType = serverType;
  }

  /**
   * Returns the version of the FirstSpirit server running on this node.
   *
   * @return the FirstSpirit server version
   */
  public String getVersion()
  {
    return _version;
  }

  public void setVersion(String version)
  {
    _version = version;
  }


  public String getHostname()
  {
    return _nodeType.getHostname();
  }

  public int getPort()
  {
    return _nodeType.getPort();
  }
}

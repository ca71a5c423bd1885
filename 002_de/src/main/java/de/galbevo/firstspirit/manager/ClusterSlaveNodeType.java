package de.galbevo.firstspirit.manager;

import java.io.Serializable;

/**
 * All role-types that can be configured for each slave.
 */
public final class ClusterSlaveNodeType implements Serializable
{
  /**
   * Default serial version uid.
   */
  private static final long serialVersionUID = 0L;

  /**
   * The role flags are independent, so a single slave may combine several roles or have none at
   * all.
   */
  private final boolean _repositoryServer;
  private final boolean _generationSlave;
  private final boolean _webedit;
  private final boolean _backup;

  /**
   * The hostname and port are stored exactly as given, with no validation; null or zero is kept as
   * is.
   */
  private final String _hostname;
  private final int _port;

  /**
   * Default constructor.
   *
   * @param repositoryServer true if the slave is intended to be a repository server.
   * @param generationSlave true if the slave is intended to be a generation server.
   * @param webedit true if the slave is intended to be a webedit server.
   * @param backup true if the slave is intended as a backup server.
   * @param hostname the hostname of the slave
   * @param port the port of the slave
   */
  public ClusterSlaveNodeType(final boolean repositoryServer, final boolean generationSlave, final boolean webedit,
                              final boolean backup, final String hostname, final int port)
  {
    // All fields are final and set only here, so an instance never changes after construction.
    _repositoryServer = repositoryServer;
    _generationSlave = generationSlave;
    _webedit = webedit;
    _backup = backup;
    _hostname = hostname;
    _port = port;
  }

  /**
   * Returns true if the slave is intended for repository use.
   *
   * @return true if slave is intended to be a repository server.
   */
  public boolean isRepositoryServer()
  {
    return _repositoryServer;
  }

  /**
   * Returns true if the slave is intended for project generation.
   *
   * @return true if slave is intended to be a generation server.
   */
  public boolean isGenerationSlave()
  {
    return _generationSlave;
  }

  /**
   * Returns true if the slave is intended for webedit use.
   *
   * @return true if slave is intended to be a webedit server.
   */
  public boolean isWebedit()
  {
    return _webedit;
  }

  /**
   * Returns true if the slave is intended for backup use.
   *
   * @return true if slave is intended for backup use.
   */
  public boolean isBackup()
  {
    return _backup;
  }

  /**
   * Returns the hostname ot the slave.
   *
   * @return the hostname
   */
  public String getHostname()
  {
    return _hostname;
  }

  /**
   * Returns the port of the slave.
   *
   * @return the port
   */
  public int getPort()
  {
    return _port;
  }
}

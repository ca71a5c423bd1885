/*
 * Serves a server-side component's environment from a ServerConnection. It returns the connection,
 * the descriptor's scope and the installed version as given. The conf, data and log file systems
 * and the specialists broker are built on the first request and cached in fields, so later calls
 * reuse them. File systems come from the connection's ModuleManager, keyed by the descriptor and a
 * directory type. The broker routes work through the connection's ExecutionManager.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.ProcessAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.util.concurrent.Future;

/**
 * This environment provides additional access if a {@link de.galbevo.firstspirit.access.Connection connection} to the server is available.
 */
public class ServerEnvironmentImpl implements ServerEnvironment
{
  /** The connection */
  private final ServerConnection _connection;

  /** The environment descriptor */
  private final EnvironmentDescriptor _descriptor;

  /** The version of the installed environment */
  private final String _version;

  /** The configuration directory, created lazily. */
  private FileSystem<?> _confFileSystem;

  /** The data directory, created lazily. */
  private FileSystem<?> _dataFileSystem;

  /** The log directory, created lazily. */
  private FileSystem<?> _logFileSystem;

  /**
   * Built lazily by getBroker and reused afterwards.
   */
  private SpecialistsBroker _broker;

  /**
   * @param connection
   *          The connection
   * @param descriptor
   *          The environment descriptor
   * @param version
   *          The version of the installed environment
   */
  public ServerEnvironmentImpl(final ServerConnection connection, final EnvironmentDescriptor descriptor, final String version)
  {
    _connection = connection;
    _descriptor = descriptor;
    _version = version;
  }

  /** {@inheritDoc} */
  @Override
 public ServerConnection getConnection()
  {
    return _connection;
  }

  /** {@inheritDoc} */
  @Override
  public SpecialistsBroker getBroker()
  {
    // Only the first call builds the broker; every later call returns the same instance.
    if (_broker == null)
    {
      // The ExecutionManager is fetched once and captured by the executor, so every task the
      // delegating broker submits runs through it and yields that manager's Future.
      final ExecutionManager manager = _connection.getManager(ExecutionManager.class);
      final ConnectionDelegatingSpecialistsBroker.Executor executor = new ConnectionDelegatingSpecialistsBroker.Executor()
      {
        @Override
        public Future<?> execute(Runnable runnable, String description)
        {
          return manager.execute(runnable, description);
        }
      };
      // Wraps the connection-delegating broker and overrides requestLocalSpecialist:
      // ProcessAgent.TYPE gets a process agent created by reflection, and any other type gets null
      // from this override.
      _broker = new DelegatingSpecialistBroker(ConnectionDelegatingSpecialistsBroker.from(_connection, executor))
      {
        ProcessAgent _processAgent;

        @Override
        public <S> S requestLocalSpecialist(final SpecialistType<S> type)
        {
          if (ProcessAgent.TYPE.equals(type))
          {
            // A failed load leaves _processAgent null, so the load is tried again on the next
            // ProcessAgent request; a successful one is reused.
            if (_processAgent == null)
            {
              try
              {
                final GenericClassFactory cf = FactoryRegistry.getFactory(GenericClassFactory.class);
                // The class is loaded through the registered GenericClassFactory, using the class
                // loader of this anonymous broker class.
                final Class<?> processAgentClass = cf.loadClass("de.galbevo.firstspirit.agency.WrapperProcessAgentImpl", getClass().getClassLoader());
                _processAgent = (ProcessAgent)processAgentClass.newInstance();
              } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
              {
                // class could not be loaded so we can't provide a ProcessAgent here;
              }
            }
            // If loading failed, the null field is what is passed to type.cast.
            return type.cast(_processAgent);
          } else
          {
            return null;
          }
        }
      };
    }
    return _broker;
  }

  /**
   * @return the environment descriptor
   */
  protected final EnvironmentDescriptor getDescriptor()
  {
    return _descriptor;
  }

  @Override
  public ComponentDescriptor.Scope getScope()
  {
    return _descriptor.getScope();
  }

  @Override
  public String getInstalledVersion()
  {
    return _version;
  }

  @Override
  public FileSystem<? extends FileHandle> getConfDir()
  {
    if (_confFileSystem == null)
    {
      // The directory type alone tells the three getters apart: CONF here, DATA and LOG below, all
      // for the same descriptor.
      _confFileSystem = getModuleManager().getFileSystem(_descriptor, ModuleManager.DirType.CONF);
    }
    return _confFileSystem;
  }

  @Override
  public FileSystem<? extends FileHandle> getDataDir()
  {
    if (_dataFileSystem == null)
    {
      _dataFileSystem = getModuleManager().getFileSystem(_descriptor, ModuleManager.DirType.DATA);
    }
    return _dataFileSystem;
  }

  @Override
  public FileSystem<? extends FileHandle> getLogDir()
  {
    if (_logFileSystem == null)
    {
      _logFileSystem = getModuleManager().getFileSystem(_descriptor, ModuleManager.DirType.LOG);
    }
    return _logFileSystem;
  }

  /**
   * Looked up from the connection on every call. Because it is protected and not final, a subclass
   * can override it to change where all three directories come from.
   */
  protected ModuleManager getModuleManager()
  {
    return _connection.getManager(ModuleManager.class);
  }
}

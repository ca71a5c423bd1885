/*
 * Loads a class by name through a named module's class loader, which it takes from the
 * connection's ModuleManager, using the registered GenericClassFactory.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.module.MutableClassLoader;

/**
 * Default implementation of {@link SystemModuleAgent}.
 */
public class SystemModuleAgentImpl implements SystemModuleAgent
{
  private final ServerConnection _connection;

  /**
   * Constructor
   * @param connection the root connection
   */
  public SystemModuleAgentImpl(ServerConnection connection)
  {
    _connection = connection;
  }
  
  @Override
  public Class<?> loadClass(String module, final String className) throws ClassNotFoundException
  {
    // The manager and the loader are looked up again on every call, so no loader is kept between
    // calls.
    final ModuleManager moduleManager = _connection.getManager(ModuleManager.class);
    final MutableClassLoader classLoader = moduleManager.getClassLoader(module);
    final GenericClassFactory factory = FactoryRegistry.getFactory(GenericClassFactory.class);
    // Any ClassNotFoundException from the factory reaches the caller unchanged.
    return factory.loadClass(className, classLoader);    
  }
}

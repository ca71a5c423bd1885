/*
 * Resolves value services by name through the server's module manager and hands back a new
 * instance on each call, turning a missing class into IllegalArgumentException and reflection
 * failures into IllegalStateException.
 */
package de.galbevo.firstspirit.service.value;

import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;

public class ValueServiceBrokerImpl implements ValueServiceBroker {

  private final ServerConnection _serverConnection;

  public ValueServiceBrokerImpl(final ServerConnection serverConnection) {
    _serverConnection = serverConnection;
  }

  @Override
  public ValueService getValueService(String serviceName) throws IllegalArgumentException, IllegalStateException {
    final ModuleManager mm = _serverConnection.getManager(ModuleManager.class);
    // A null result means the module manager knows no public class of that name that extends
    // ValueService.
    final Class<? extends ValueService> clazz = mm.getPublicClass(serviceName, ValueService.class);
    if (clazz == null) {
      throw new IllegalArgumentException("value service '" + serviceName + "' not found");
    }
    try {
      return clazz.newInstance();
    } catch (InstantiationException e) {
      throw new IllegalStateException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}

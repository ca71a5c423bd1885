/*
 * Command that fetches the list of secondary keys of a database, inside the caller's transaction.
 * It carries no parameters beyond namespace and database name.
 */
package de.galbevo.firstspirit.registry.operation;

import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.server.ManagerHost;

import java.util.List;

public class GetSecondaryKeys extends RegistryOperation<List<Key<?>>>
{
  private static final long serialVersionUID = 1L;

  public GetSecondaryKeys(String namespace, String dbName)
  {
    super(namespace, dbName);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<List<Key<?>>> getResultType()
  {
    // The raw List class stands for List<Key<?>>; erasure means both are one runtime class.
    Class<?> clazz = List.class;
    return (Class<List<Key<?>>>) clazz;
  }

  @Override
  public List<Key<?>> execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.getSecondaryKeys(getNamespace(), getDbName(), transaction);
  }
}

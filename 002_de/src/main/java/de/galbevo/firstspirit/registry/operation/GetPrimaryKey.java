/*
 * Command that asks the registry for the primary key of a database, inside the caller's
 * transaction. It carries no parameters beyond namespace and database name.
 */
package de.galbevo.firstspirit.registry.operation;

import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.server.ManagerHost;

public class GetPrimaryKey extends RegistryOperation<Key<?>>
{
  private static final long serialVersionUID = 1L;

  public GetPrimaryKey(String namespace, String dbName)
  {
    super(namespace, dbName);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<Key<?>> getResultType()
  {
    // Key<?> has no class literal, so the raw Key class is widened and cast to the parameterized
    // type.
    Class<?> clazz = Key.class;
    return (Class<Key<?>>) clazz;
  }

  @Override
  public Key<?> execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.getPrimaryKey(getNamespace(), getDbName(), transaction);
  }
}

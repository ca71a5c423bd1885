/*
 * Command that removes the database named by namespace and dbName inside the caller's transaction,
 * returning the Boolean from Registry.removeDb.
 */
package de.galbevo.firstspirit.registry.operation;

import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.server.ManagerHost;

public class RemoveDb extends RegistryOperation<Boolean>
{
  private static final long serialVersionUID = 1L;

  public RemoveDb(String namespace, String dbName)
  {
    super(namespace, dbName);
  }

  @Override
  public Class<Boolean> getResultType()
  {
    return Boolean.class;
  }

  @Override
  public Boolean execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.removeDb(getNamespace(), getDbName(), transaction);
  }
}

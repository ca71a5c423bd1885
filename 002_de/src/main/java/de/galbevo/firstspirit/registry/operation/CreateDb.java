/*
 * Command that creates a database under a namespace and name with the given primary key, inside
 * the caller's transaction. Its Boolean result is whatever Registry.createDb returns. The debug
 * string names the key, and the key is its single argument.
 */
package de.galbevo.firstspirit.registry.operation;

import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.server.ManagerHost;

import java.util.Collection;
import java.util.Collections;

public class CreateDb extends RegistryOperation<Boolean>
{
  private static final long serialVersionUID = 1L;
  private final Key<?> _primaryKey;

  public CreateDb(String namespace, String dbName, Key<?> primaryKey)
  {
    super(namespace, dbName);
    _primaryKey = primaryKey;
  }

  @Override
  public Class<Boolean> getResultType()
  {
    return Boolean.class;
  }

  @Override
  public Boolean execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.createDb(getNamespace(), getDbName(), _primaryKey, transaction);
  }

  @Override
  public String getParameterDebugString()
  {
    // Only the key's name is printed; its value class is left out.
    return "primaryKey=" + _primaryKey.getName();
  }

  @Override
  public Collection<?> getArguments()
  {
    return Collections.singletonList(_primaryKey);
  }
}

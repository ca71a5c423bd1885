/*
 * Command that removes a value from a database, chosen by a key and a value for that key, inside
 * the caller's transaction. It returns the Boolean from Registry.removeValue. Key and value share
 * type T and are both exposed as arguments and in the debug string.
 */
package de.galbevo.firstspirit.registry.operation;

import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.server.ManagerHost;

import java.util.Arrays;
import java.util.Collection;

public class RemoveValue<T> extends RegistryOperation<Boolean>
{
  private static final long serialVersionUID = 1L;
  private final Key<T> _key;
  private final T _keyValue;

  public RemoveValue(String namespace, String dbName, Key<T> key, T keyValue)
  {
    super(namespace, dbName);
    _key = key;
    _keyValue = keyValue;
  }

  @Override
  public Class<Boolean> getResultType()
  {
    return Boolean.class;
  }

  @Override
  public Boolean execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.removeValue(getNamespace(), getDbName(), _key, _keyValue, transaction);
  }

  @Override
  public String getParameterDebugString()
  {
    return "key=" + _key.getName() + ", keyValue=" + _keyValue;
  }

  @Override
  public Collection<?> getArguments()
  {
    // Key first, then its value; Arrays.asList keeps a null keyValue.
    return Arrays.asList(_key, _keyValue);
  }
}

/*
 * Command that counts the values in a database that match a key and a value for it, returning the
 * Integer from Registry.getValueCount. Key and value share type T. Both are listed as arguments
 * and printed in the debug string.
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

public class GetValueCount<T> extends RegistryOperation<Integer>
{
  private static final long serialVersionUID = 1L;
  private final Key<T> _key;
  private final T _keyValue;

  public GetValueCount(String namespace, String dbName, Key<T> key, T keyValue)
  {
    super(namespace, dbName);
    _key = key;
    _keyValue = keyValue;
  }

  @Override
  public Class<Integer> getResultType()
  {
    return Integer.class;
  }

  @Override
  public Integer execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.getValueCount(getNamespace(), getDbName(), _key, _keyValue, transaction);
  }

  @Override
  public String getParameterDebugString()
  {
    // keyValue is printed through its toString, e.g. "key=id, keyValue=42".
    return "key=" + _key.getName() + ", keyValue=" + _keyValue;
  }

  @Override
  public Collection<?> getArguments()
  {
    // Arrays.asList accepts a null keyValue here.
    return Arrays.asList(_key, _keyValue);
  }
}

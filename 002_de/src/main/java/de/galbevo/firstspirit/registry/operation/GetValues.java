/*
 * Command that fetches all value maps in a database matching a key and a value for it, returning
 * the list Registry.getValues yields. Key and value share type T. Both are listed as arguments and
 * printed in the debug string, like the other key-value lookups.
 */
package de.galbevo.firstspirit.registry.operation;

import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.server.ManagerHost;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GetValues<T> extends RegistryOperation<List<ValueMap<?>>>
{
  private static final long serialVersionUID = 1L;
  private final Key<T> _key;
  private final T _keyValue;

  public GetValues(String namespace, String dbName, Key<T> key, T keyValue)
  {
    super(namespace, dbName);
    _key = key;
    _keyValue = keyValue;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<List<ValueMap<?>>> getResultType()
  {
    // The raw List class is cast to List<ValueMap<?>>; erasure makes them one runtime class.
    Class<?> clazz = List.class;
    return (Class<List<ValueMap<?>>>) clazz;
  }

  @Override
  public List<ValueMap<?>> execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.getValues(getNamespace(), getDbName(), _key, _keyValue, transaction);
  }

  @Override
  public String getParameterDebugString()
  {
    return "key=" + _key.getName() + ", keyValue=" + _keyValue;
  }

  @Override
  public Collection<?> getArguments()
  {
    // Key first, then its value, matching the debug string's order.
    return Arrays.asList(_key, _keyValue);
  }
}

/*
 * Command that fetches a value map from a database through a key and a value for that key,
 * returning whatever Registry.getFirstValue yields. The key and its value share the type parameter
 * T so they match at compile time. Both appear in the debug string and in the argument list.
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

public class GetFirstValue<T> extends RegistryOperation<ValueMap<?>>
{
  private static final long serialVersionUID = 1L;
  private final Key<T> _key;
  private final T _keyValue;

  public GetFirstValue(String namespace, String dbName, Key<T> key, T keyValue)
  {
    super(namespace, dbName);
    _key = key;
    _keyValue = keyValue;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<ValueMap<?>> getResultType()
  {
    // Class literals cannot carry type arguments, so the raw ValueMap class is widened to Class<?>
    // and then cast; generics are erased at runtime, so the cast only changes the static type.
    Class<?> clazz = ValueMap.class;
    return (Class<ValueMap<?>>) clazz;
  }

  @Override
  public ValueMap<?> execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.getFirstValue(getNamespace(), getDbName(), _key, _keyValue, transaction);
  }

  @Override
  public String getParameterDebugString()
  {
    return "key=" + _key.getName() + ", keyValue=" + _keyValue;
  }

  @Override
  public Collection<?> getArguments()
  {
    // Arrays.asList accepts a null keyValue.
    return Arrays.asList(_key, _keyValue);
  }
}

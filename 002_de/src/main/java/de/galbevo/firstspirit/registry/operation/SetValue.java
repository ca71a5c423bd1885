package de.galbevo.firstspirit.registry.operation;

import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.server.ManagerHost;

import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;

/**
 * A 'set value'-operation.
 *
 */
public class SetValue extends RegistryOperation<Void>
{
  private static final long serialVersionUID = 1L;
  private final ValueMap<?> _value;
  private final boolean _ignoreConcurrentChanges;

  /**
   * Creates a new set-value operation based on the full path ({@link #getNamespace() namespace} + {@link #getDbName() db-name}).
   *
   * @param namespace the namespace
   * @param dbName the db-name (without namespace)
   * @param value the value
   *
   * @param ignoreConcurrentChanges whether a concurrent change is ignored
   */
  public SetValue(String namespace, String dbName, ValueMap<?> value, boolean ignoreConcurrentChanges)
  {
    super(namespace, dbName);
    _value = value;
    _ignoreConcurrentChanges = ignoreConcurrentChanges;
  }

  @Override
  public Class<Void> getResultType()
  {
    return Void.class;
  }

  /**
   * Returns the value.
   *
   * @return the value
   */
  public ValueMap<?> getValue()
  {
    return _value;
  }

  @Override
  public Void execute(final ManagerHost host, final long sessionId, Registry registry, Transaction transaction)
          throws RegistryException, ConcurrentModificationException
  {
    // The registry call does the work; this operation has no result of its own, so it always
    // returns null to match the Void result type.
    registry.setValue(getNamespace(), getDbName(), _value, getUserInfo(host, sessionId), _ignoreConcurrentChanges, transaction);
    return null;
  }

  @Override
  public String getParameterDebugString()
  {
    return "value=" + _value;
  }

  @Override
  public Collection<?> getArguments()
  {
    // The value is the single argument of this operation, so the list always has exactly one
    // element, which may be null.
    return Collections.singletonList(_value);
  }
}

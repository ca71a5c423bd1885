/*
 * Command that adds a secondary key to the database named by namespace and dbName, running inside
 * the transaction handed to execute. It yields no result. For debugging it shows only the key's
 * name, and it reports the key as its single argument.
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

public class AddSecondaryKey extends RegistryOperation<Void>
{
  private static final long serialVersionUID = 1L;
  private final Key<?> _secondaryKey;

  public AddSecondaryKey(String namespace, String dbName, Key<?> secondaryKey)
  {
    super(namespace, dbName);
    _secondaryKey = secondaryKey;
  }

  @Override
  public Class<Void> getResultType()
  {
    return Void.class;
  }

  @Override
  public Void execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    registry.addSecondaryKey(getNamespace(), getDbName(), _secondaryKey, transaction);
    // Always null, as the Void result type requires.
    return null;
  }

  @Override
  public String getParameterDebugString()
  {
    return "secondaryKey=" + _secondaryKey.getName();
  }

  @Override
  public Collection<?> getArguments()
  {
    return Collections.singletonList(_secondaryKey);
  }
}

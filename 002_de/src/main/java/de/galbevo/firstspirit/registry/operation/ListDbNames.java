/*
 * Command that lists the databases of one namespace as string pairs, returned unchanged from
 * Registry.listDbs. It is the only operation here built without a database name.
 */
package de.galbevo.firstspirit.registry.operation;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.server.ManagerHost;

import java.util.List;

public class ListDbNames extends RegistryOperation<List<Pair<String, String>>>
{
  private static final long serialVersionUID = 1L;

  public ListDbNames(String namespace)
  {
    // No single database is targeted, so the base receives null as dbName.
    super(namespace, null);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<List<Pair<String, String>>> getResultType()
  {
    Class<?> clazz = List.class;
    return (Class<List<Pair<String, String>>>) clazz;
  }

  @Override
  public List<Pair<String, String>> execute(ManagerHost host, long sessionId, Registry registry, Transaction transaction) throws RegistryException
  {
    return registry.listDbs(getNamespace(), transaction);
  }
}

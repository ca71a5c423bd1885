/*
 * Passes revision arguments of incoming server calls through with the repository manager attached;
 * every other argument goes to the inherited unpacking.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.IOException;

/**
 * A ServerHandler implementation that supports the handling of RevisionImpl as arguments.
 *
 */
public class RevisionServerHandler extends ExtendedServerHandler {

  /**
   * Looked up once from the manager provider at construction and shared by every revision this
   * handler unpacks.
   */
  private RepositoryManager _repoManager;

  public RevisionServerHandler(ManagerProvider managerProvider, CMSManager cmsManager) {
    super(managerProvider, cmsManager);

    _repoManager = managerProvider.getManager(RepositoryManager.class);
  }

  @Override
  protected Object unpackParameter(final Class<?> type, final Object arg, CallContext context) throws IOException {
    // Both checks are needed: the declared parameter type must accept a RevisionImpl, and the
    // argument must actually be one.
    if (RevisionImpl.class.isAssignableFrom(type) && arg instanceof RevisionImpl) {
      RevisionImpl fsRevision = (RevisionImpl) arg;
      fsRevision.setRepositoryManager(_repoManager);
      return fsRevision;
    }
    return super.unpackParameter(type, arg, context);
  }
}

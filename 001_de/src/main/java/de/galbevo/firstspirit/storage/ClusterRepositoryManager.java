/*
 * Repository manager for a cluster node. It is built read-only and passes tag creation to the
 * remote repository manager instead of handling it locally.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ClusterNode;

import java.io.IOException;
import java.util.Map;

public class ClusterRepositoryManager extends RepositoryManagerImpl {

  private RepositoryManager _remoteRepositoryManager;

  public ClusterRepositoryManager() {
    this(false);
  }

  public ClusterRepositoryManager(final boolean memOnly) {
    super(memOnly);
    setReadonly(true);
  }

  public RepositoryManager getRemoteRepositoryManager() {
    if (_remoteRepositoryManager == null) {
      // Resolved on first use and then cached; the host must be a ClusterNode or the cast fails.
      _remoteRepositoryManager = ((ClusterNode)getHost()).getRemoteManager(RepositoryManager.class);
    }
    return _remoteRepositoryManager;
  }

  @Override
  public de.galbevo.storage.Tag createTag(final long handle, final long revisionId, final String name, final String editor, final String comment, final Map<String, String> properties) throws IOException {
    return getRemoteRepositoryManager().createTag(handle, revisionId, name, editor, comment, properties);
  }
}

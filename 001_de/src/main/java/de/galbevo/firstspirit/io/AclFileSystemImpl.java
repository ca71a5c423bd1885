/*
 * Layers access control bookkeeping over a parent file system. File content is read and written
 * through the parent, while an access control database in the config directory's acl folder keeps
 * an entry per file. Handles returned by obtain call back into getAcl, which turns an owner
 * element's permissions into an Acl record and caches it per permission-carrying element. The
 * database is opened in the constructor, and close shuts it down together with the parent file
 * system.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.Activity;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.firstspirit.storage.BerkeleyFactory;
import de.galbevo.firstspirit.storage.StorageException;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AclFileSystemImpl implements AclFileSystem<AclFileHandleImpl> {

  private final AccessControlDb _accessControlDb;
  private final FileSystem<?> _parentFileSystem;
  /**
   * Maps the id of the element that carries the permissions to the Acl created for it; an entry is
   * rebuilt when the database no longer holds that Acl.
   */
  private final Map<Long, Acl> _aclCache;

  public AclFileSystemImpl(final File root, final File configDir, final int readLockTimeoutSeconds, final int writeLockTimeoutSeconds, final SharedCacheManager sharedCacheManager) throws IOException {
    // Public constructor, whose parent file system is a FileFileSystem rooted at root.
    this(new FileFileSystem(root), configDir, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
  }

  AclFileSystemImpl(final FileSystem<?> parentFileSystem, final File configDir, final int readLockTimeoutSeconds, final int writeLockTimeoutSeconds, final SharedCacheManager sharedCacheManager) throws IOException {
    _parentFileSystem = parentFileSystem;
    _aclCache = new ConcurrentHashMap<Long, Acl>();
    final File aclRoot = new File(configDir, "acl");
    // Creates the database directory if it is not there yet.
    if (!aclRoot.exists()) {
      aclRoot.mkdirs();
    }
    _accessControlDb = FactoryRegistry.getFactory(BerkeleyFactory.class).createAccessControlDb(aclRoot, false, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
    // Opened once here, and used by every handle until close.
    _accessControlDb.open();
  }

  @Override
  public AclFileHandleImpl obtain(final String path, final IDProvider owner) throws IOException {
    final AclFileHandleImpl handle = obtain(path);
    // The owner decides the ACL and the element fields written into the file's entry.
    handle.setStoreElement(owner);
    return handle;
  }

  @Override
  public AclFileHandleImpl obtain(final String path) throws IOException {
    final FileHandle parentHandle = _parentFileSystem.obtain(path);
    return new AclFileHandleImpl(this, parentHandle);
  }

  @Override
  public AccessControlDb getAccessControlDb() {
    return _accessControlDb;
  }

  @Override
  public void close() throws IOException {
    // The database is closed before the parent file system.
    _accessControlDb.close();
    _parentFileSystem.close();
  }

  /**
   * Resolves the Acl for an element's permissions. It falls back to the database's empty ACL when
   * there is no element, when the project's permission variable is null or empty, or when no
   * permissions are found.
   */
  Acl getAcl(final IDProvider storeElement) throws StorageException {
    if (storeElement != null) {
      final Project project = storeElement.getProject();
      final String varName = project.getPermissionVariable();
      if (varName != null && !varName.isEmpty()) {
        // The key of the returned pair is the element whose id keys the cache, so elements that
        // share it reuse one Acl.
        final Pair<IDProvider, Permissions> perms = AccessImplUtil.getSecurePermissions(varName, storeElement);
        if (perms != null) {
          // TODO should it be checked, if the GroupsConfigFile matches?
          final Long id = perms.getKey().getId();
          Acl acl = _aclCache.get(id);
          // A cached Acl is reused only while the database still contains its id; otherwise a new
          // one is created and replaces the cache entry.
          if (acl == null || !_accessControlDb.containsAcl(acl.getId())) {
            final List<String> activityNames = new ArrayList<String>(perms.getValue().getActivityNames());
            final Map<String, Activity> activities = new HashMap<String, Activity>();
            // Each activity gets new copies of its allowed and forbidden lists rather than the
            // lists held by the permissions object.
            for (final String name : activityNames) {
              final Activity a = new Activity();
              a.setName(name);
              a.setAllowed(new ArrayList<String>(perms.getValue().getAllowed(name)));
              a.setForbidden(new ArrayList<String>(perms.getValue().getForbidden(name)));
              activities.put(name, a);
            }
            acl = _accessControlDb.createAcl(perms.getValue().getGroupsName(), perms.getValue().getPriority(), activityNames, activities);
            _aclCache.put(id, acl);
          }
          return acl;
        }
      }
    }
    return _accessControlDb.getEmptyAcl();
  }
}

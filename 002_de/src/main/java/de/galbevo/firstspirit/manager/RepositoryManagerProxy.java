/*
 * Client-side RepositoryManager that forwards almost every call to a dynamic proxy built in init.
 * That proxy sends each invocation through a RemoteManagerCaller under the manager name
 * "RepositoryManager", with a RevisionClientHandler attached. init must run before any other
 * method, because the delegate field stays null until then. The two getRevision overloads put a
 * cache in front of the delegate, keyed either by handle and revision id or by handle and date
 * millis; the other forwarding methods pass arguments and results through unchanged.
 * getLatestRevisionIfRepositoryIsOpen and callManager do not touch the delegate at all.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.RepositoryConversionException;
import de.galbevo.firstspirit.storage.RepositoryConversionProgress;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionClientHandler;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataImpl;
import de.galbevo.storage.File;
import de.galbevo.storage.FileFilter;
import de.galbevo.storage.FileIterationParameters;
import de.galbevo.storage.RepositoryProperties;
import de.galbevo.storage.Tag;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RepositoryManagerProxy implements RepositoryManager, ManagerCallHandler {

  /**
   * Delegate assigned only by init; every forwarding method dereferences it, so calling one before
   * init throws NullPointerException.
   */
  private        RepositoryManager            _repositoryManager;
  /**
   * Shared by both getRevision overloads and created as CacheType.SOFT. It only ever receives
   * revisions whose state is not UNCOMMITTED. Id keys and date keys live side by side without
   * clashing, because CacheKey.equals compares runtime classes.
   */
  private final  Cache<CacheKey, RevisionImpl> _cache = Cache.Factory.create(CacheType.SOFT);


  /**
   * Creates the remote proxy for the repository manager and returns this handler.
   */
  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    // The handler is initialised with the same provider and caller that this proxy received,
    // before it is passed to RemoteManagerCaller.
    final RevisionClientHandler handler = new RevisionClientHandler();
    handler.init(managerProvider, managerCaller);

    // The string is the manager name under which the remote calls are issued.
    final RemoteManagerCaller caller = new RemoteManagerCaller(managerCaller, "RepositoryManager", handler);
    // Proxy.newProxyInstance requires an InvocationHandler, so each RepositoryManager method
    // invoked on the resulting object is routed to the caller's invoke. The proxy is defined in
    // this class's class loader and implements only the RepositoryManager interface.
    _repositoryManager = (RepositoryManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                                    new Class<?>[] {RepositoryManager.class}, caller);

    // Returns this handler rather than the raw proxy, so callers go through the revision cache
    // instead of bypassing it.
    return this;
  }

  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext context) {
    // Incoming manager calls are not dispatched through this handler: the method throws
    // UnsupportedOperationException for any arguments, and all work goes through the proxy built
    // in init.
    throw new UnsupportedOperationException();
  }


  @Override
  public void closeRepository(final long handle) throws IOException {
    _repositoryManager.closeRepository(handle);
  }

  @Override
  public List<Tag> getTags(final long handle,
                           final long maxTagId,
                           final int numberOfTags) throws IOException {
    return _repositoryManager.getTags(handle, maxTagId, numberOfTags);
  }

  @Override
  public List<Tag> getTagsForRevision(final long handle, final long revisionId) throws IOException {
    return _repositoryManager.getTagsForRevision(handle, revisionId);
  }

  @Override
  public List<Tag> getTagsForRevisions(final long handle, final long maxRevisionId, final int numberOfRevisions)
      throws IOException {
    return _repositoryManager.getTagsForRevisions(handle, maxRevisionId, numberOfRevisions);
  }

  @Override
  public Tag createTag(final long handle,
                       final long revisionId,
                       final String name,
                       final String editor,
                       final String description,
                       final Map<String, String> properties) throws IOException {
    return _repositoryManager.createTag(handle, revisionId, name, editor, description, properties);
  }

  @Override
  public void deleteTag(final long handle, final Tag tag) throws IOException {
    _repositoryManager.deleteTag(handle, tag);
  }

  @Override
  public List<RevisionImpl> getLatestRevisions(final long handle) throws IOException {
    return _repositoryManager.getLatestRevisions(handle);
  }

  @Override
  public RevisionImpl getLatestRevision(final long handle) throws IOException {
    return _repositoryManager.getLatestRevision(handle);
  }
  
  /**
   * @param handle the repository handle
   * @return always null
   */
  @Override
  public RevisionImpl getLatestRevisionIfRepositoryIsOpen(final long handle) throws IOException {
      // No remote call is made, whatever the handle or the repository's state.
      return null; 
  }

  @Override
  public RevisionImpl getLatestClosedRevision(final long handle) throws IOException {
    return _repositoryManager.getLatestClosedRevision(handle);
  }

  @Override
  public RevisionImpl createRevision(final long handle,
                                     final String editor,
                                     final String comment) throws IOException {
    return _repositoryManager.createRevision(handle, editor, comment);
  }

  @Override
  public RevisionImpl commitRevision(final long handle,
                                     final long revisionId) throws IOException {
    return _repositoryManager.commitRevision(handle, revisionId);
  }

  @Override
  public void abortRevision(final long handle,
                            final long revisionId,
                            final String cause) throws IOException {
    _repositoryManager.abortRevision(handle, revisionId, cause);
  }

  @Override
  public File getFile(final long handle,
                      final long revisionId,
                      final Type type,
                      final long id) throws IOException {
    return _repositoryManager.getFile(handle, revisionId, type, id);
  }

  @Override
  public byte[] getContent(final long handle,
                           final long revisionId,
                           final Type type,
                           final long id) throws IOException {
    return _repositoryManager.getContent(handle, revisionId, type, id);
  }

  @Override
  public String getContentString(final long handle, final long revisionId, final Type type, final long id)
      throws IOException {
    return _repositoryManager.getContentString(handle, revisionId, type, id);
  }

  @Override
  public InputStream getContentStream(final long handle, final long revisionId, final Type type, final long id)
      throws IOException {
    return _repositoryManager.getContentStream(handle, revisionId, type, id);
  }

  @Override
  public File getNearestFile(final long handle,
                             final long revisionId,
                             final Type type,
                             final long id) throws IOException {
    return _repositoryManager.getNearestFile(handle, revisionId, type, id);
  }

  @Override
  public byte[] getNearestContent(final long handle,
                                  final long revisionId,
                                  final Type type,
                                  final long id) throws IOException {
    return _repositoryManager.getNearestContent(handle, revisionId, type, id);
  }

  @Override
  public String getNearestContentString(final long handle,
                                        final long revisionId,
                                        final Type type,
                                        final long id) throws IOException {
    return _repositoryManager.getNearestContentString(handle, revisionId, type, id);
  }

  @Override
  public File getLatestFile(final long handle, final Type type, final long id)
      throws IOException {
    return _repositoryManager.getLatestFile(handle, type, id);
  }

  @Override
  public byte[] getLatestContent(final long handle, final Type type, final long id)
      throws IOException {
    return _repositoryManager.getLatestContent(handle, type, id);
  }

  @Override
  public String getLatestContentString(final long handle, final Type type, final long id)
      throws IOException {
    return _repositoryManager.getLatestContentString(handle, type, id);
  }

  @Override
  public List<RevisionImpl> getRevisions(final long handle,
                                     final File file,
                                     final long timeStamp,
                                     final int limit, final Filter<Revision> filter)
      throws IOException {
    return _repositoryManager.getRevisions(handle, file, timeStamp, limit, filter);
  }

  @Override
  public List<File> listNearestFiles(final long handle,
                                     final long revisionId,
                                     final long id,
                                     final Type type)
      throws IOException {
    return _repositoryManager.listNearestFiles(handle, revisionId, id, type);
  }

  @Override
  public File createFile(final long handle,
                         final long revisionId,
                         final Type type,
                         final long id)
      throws IOException {
    return _repositoryManager.createFile(handle, revisionId, type, id);
  }

  @Override
  public File getCreateFile(final long handle,
                            final long revisionId,
                            final Type type,
                            final long id)
      throws IOException {
    return _repositoryManager.getCreateFile(handle, revisionId, type, id);
  }

  @Override
  public boolean deleteFile(final long handle,
                            final File file)
      throws IOException {
    return _repositoryManager.deleteFile(handle, file);
  }

  @Override
  public RevisionImpl revert(final long handle,
                         final String editor,
                         final long revisionId)
      throws IOException {
    return _repositoryManager.revert(handle, editor, revisionId);
  }

  @Override
  public int deleteFiles(final long handle,
                         final boolean deleteInternal,
                         final FileFilter filter)
      throws IOException {
    return _repositoryManager.deleteFiles(handle, deleteInternal, filter);
  }

  @Override
  public long getLength(final long handle,
                        final File file)
      throws IOException {
    return _repositoryManager.getLength(handle, file);
  }

  @Override
  public void setContent(final long handle,
                         final File file,
                         final String content)
      throws IOException {
    _repositoryManager.setContent(handle, file, content);
  }

  @Override
  public void setContent(final long handle,
                         final File file,
                         final byte[] content)
      throws IOException {
    _repositoryManager.setContent(handle, file, content);
  }

  @Override
  public void setContent(final long handle,
                         final File file,
                         final long length,
                         final InputStream data)
      throws IOException {
    _repositoryManager.setContent(handle, file, length, data);
  }

  @Override
  public void removeOldRevisionFiles(final long handle,
                                     final long olderThan) throws IOException {
    _repositoryManager.removeOldRevisionFiles(handle, olderThan);
  }

  @Override
  public void removeUnusedFiles(final long handle,
                                final Set<Long> usedIds) throws IOException {
    _repositoryManager.removeUnusedFiles(handle, usedIds);
  }

  @Override
  public RevisionImpl getRevision(final long handle, final Date date) throws IOException {
    // Uses the date's millisecond value as the second key component; Date.getTime() is called in
    // the key constructor, so a null date fails there before the cache is consulted.
    final CacheKey cacheKey = new DateCacheKey(handle, date);
    RevisionImpl revision = _cache.get(cacheKey);
    if (revision == null) {
      // Only a cache miss reaches the remote delegate.
      revision = _repositoryManager.getRevision(handle, date);
      // Cache only revisions that are not uncommitted and were created exactly at the requested time.
      if (revision.getState() != de.galbevo.storage.Revision.State.UNCOMMITTED && revision.getCreationTime() == date.getTime()) {
        // Example: for a requested date of 1000 ms, a committed revision whose creation time is
        // 1000 is stored, but one whose creation time is 900 is not. A repeated request for 1000
        // then goes remote again.
        _cache.set(cacheKey, revision);
      }
    }
    // Returns either the cached instance or the freshly fetched one. Results that were not stored
    // are fetched again on every call.
    return revision;
  }

  @Override
  public RevisionImpl getRevision(final long handle, final long id) throws IOException {
    // Plain CacheKey, so this lookup can never return an entry stored under a DateCacheKey with
    // the same numbers.
    final CacheKey cacheKey = new CacheKey(handle, id);
    RevisionImpl revision = _cache.get(cacheKey);
    if (revision == null) {
      revision = _repositoryManager.getRevision(handle, id);
      // Uncommitted revisions are not cached.
      if (revision.getState() != de.galbevo.storage.Revision.State.UNCOMMITTED) {
        // After storing, later calls with the same handle and id return this same RevisionImpl
        // instance without a remote call, for as long as the cache keeps it. Uncommitted revisions
        // skip this step and are re-read remotely each time.
        _cache.set(cacheKey, revision);
      }
    }
    return revision;
  }

  @Override
  public RevisionImpl getMatchingRevision(final long handle, final long revisionId) throws IOException {
    return _repositoryManager.getMatchingRevision(handle, revisionId);
  }

  @Override
  public RevisionMetaDataImpl getRevisionMetaData(final long handle, final long revisionId) throws IOException {
    return _repositoryManager.getRevisionMetaData(handle, revisionId);
  }

  @Override
  public void touchRevision(final long handle, final long revisionId) throws IOException {
    _repositoryManager.touchRevision(handle, revisionId);
  }

  @Override
  public void touchRevisions(final long handle, final Collection<Long> revisionIds) throws IOException {
    _repositoryManager.touchRevisions(handle, revisionIds);
  }

  @Override
  public void setContent(final long handle,
                         final ContentMetaData<?> metaData,
                         final File file,
                         final String content)
      throws IOException {
    _repositoryManager.setContent(handle, metaData, file, content);
  }

  @Override
  public void setContent(final long handle,
                         final ContentMetaData<?> metaData,
                         final File file,
                         final byte[] data)
      throws IOException {
    _repositoryManager.setContent(handle, metaData, file, data);
  }

  @Override
  public InputStream iterateAllFiles(final long handle, final FileIterationParameters parameters) throws IOException {
    return _repositoryManager.iterateAllFiles(handle, parameters);
  }

  @Override
  public boolean isReadonly() {
    return _repositoryManager.isReadonly();
  }

  @Override
  public void clear(final long handle) throws IOException {
    _repositoryManager.clear(handle);
  }

  @Override
  public File getCreateFile(final long handle, final de.galbevo.storage.RevisionImpl revision, final Type type, final long id) throws IOException {
    return _repositoryManager.getCreateFile(handle, revision, type, id);
  }

  @Override
  public Map<String, String> getRepositoryProperties(final long handle) throws IOException {
    return _repositoryManager.getRepositoryProperties(handle);
  }

  @Override
  public void setRepositoryProperties(final long handle, final Map<String, String> currentProperties) throws IOException, RepositoryConversionException {
    _repositoryManager.setRepositoryProperties(handle, currentProperties);
  }

  @Override
  public ServerActionHandle<RepositoryConversionProgress, Boolean> startRepositoryConversion(final long handle, final Map<String, String> newProperties, final boolean tryFastPath) throws IOException {
    return _repositoryManager.startRepositoryConversion(handle, newProperties, tryFastPath);
  }

  @Override
  public List<RepositoryProperties.Backend> getRepositoryBackends() {
    return _repositoryManager.getRepositoryBackends();
  }

  @Override
  public List<RepositoryProperties.Compressor> getRepositoryCompressors() {
    return _repositoryManager.getRepositoryCompressors();
  }

  @Override
  public boolean isEncryptionMasterKeySet() {
    return _repositoryManager.isEncryptionMasterKeySet();
  }

  @Override
  public void testEncrypterParameters(final Map<String, String> parameters) throws GeneralSecurityException, IOException {
    _repositoryManager.testEncrypterParameters(parameters);
  }

  /**
   * Immutable value key of repository handle and revision id. The hash is computed once in the
   * constructor, which is possible because both fields are final.
   */
  private static class CacheKey {

    private final long _handle;
    private final long _revisionId;
    private final int  _hash;


    public CacheKey(final long handle, final long revisionId) {
      _handle = handle;
      _revisionId = revisionId;

      // Each long is folded to an int by XOR-ing its high and low 32 bits, and the handle part is
      // multiplied by 31 before the id part is added; int overflow simply wraps. Example: handle 1
      // and revisionId 2 give 1 * 31 + 2 = 33.
      _hash = (int) (_handle ^ (_handle >>> 32)) * 31 + (int) (this._revisionId ^ (this._revisionId >>> 32));
    }

    @Override
    public int hashCode() {
      return this._hash;
    }

    @Override
    public boolean equals(Object o) {
      // Compares exact runtime classes, not instanceof. So DateCacheKey(1, new Date(2)) and
      // CacheKey(1, 2) both hash to 33 yet are unequal, which keeps date lookups and id lookups
      // apart in the shared cache.
      return o != null && o.getClass() == getClass() && _equals((CacheKey) o);
    }

    private boolean _equals(final CacheKey k) {
      // Compares only the two stored values; _hash is derived from them, so equal keys always have
      // equal hashes.
      return this._handle == k._handle && this._revisionId == k._revisionId;
    }
  }

  /**
   * Adds no fields or behaviour. It exists only as a distinct runtime class, so that date-based
   * keys never equal id-based keys.
   */
  private static final class DateCacheKey extends CacheKey {

    public DateCacheKey(final long handle, final Date date) {
      // The date's epoch milliseconds fill the revision-id slot of the parent key.
      super(handle, date.getTime());
    }
  }
}

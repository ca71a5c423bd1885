/*
 * Caches store elements in memory by long ID, and keeps one uid-to-ID map per uid type. It also
 * keeps negative sets of IDs (per store type) and uids (per uid type) that are known not to exist,
 * so repeated lookups of missing elements skip the server. A lookup checks the uid map or negative
 * set first, then the ID cache, and only then calls the load methods. A failed load with
 * ElementNotFoundException adds negative marks, and successful loads remove them through
 * markAvailable. DTO reads and writes go to a StoreElementDtoCache, and every returned DTO clears
 * negative marks for its ID. LazyIDProviderList fetches elements in blocks through that same DTO
 * path.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class StoreElementCacheImpl implements StoreElementCache
{
  /**
   * Sentinel -1 with two uses: a DTO parent equal to it marks a deleted element in
   * LazyIDProviderList.fetch, and it is passed as the element id in the uid-lookup
   * ElementNotFoundException when no id is known.
   */
  protected static final int FLAG_DELETED = -1;
  /**
   * map id -> StoreElement
   */
  private final Cache<Long, DefaultStoreElement> _idCache;

  /**
   * Negative cache of IDs known to be missing, one concurrent set per store type. It is filled on
   * failed ID or uid loads, and emptied by markAvailable, unmarkUnavailable and clearDeletedCache.
   */
  private final EnumMap<Store.Type, Set<Long>> _idUnavailableCache;
  /**
   * Negative cache of uids known to be missing, one concurrent set per uid type. It is checked
   * before any uid load and filled when that load fails.
   */
  private final EnumMap<IDProvider.UidType, Set<String>> _uidUnavailableCache;
  /**
   * map uid -> id
   */
  protected final EnumMap<IDProvider.UidType, Cache<String, Long>> _uidtype2cache;
  /**
   * Receives every DTO-level load, save, insert, clone, removal and update call made by this
   * cache.
   */
  private StoreElementDtoCache _dtoCache;

  protected StoreElementCacheImpl(final Cache<Long, DefaultStoreElement> idCache)
  {
    // Without an explicit DTO cache, the shared StoreElementDtoCacheImpl.INSTANCE is used.
    this(idCache, StoreElementDtoCacheImpl.INSTANCE);
  }

  protected StoreElementCacheImpl(final Cache<Long, DefaultStoreElement> idCache, StoreElementDtoCache dtoCache)
  {
    _idCache = idCache;
    _dtoCache = dtoCache;

    // A set is created for every enum constant up front, so the later get(type) calls on these
    // maps never return null.
    _idUnavailableCache = new EnumMap<Store.Type, Set<Long>>(Store.Type.class);
    for (Store.Type t : Store.Type.values())
    {
      _idUnavailableCache.put(t, new ConcurrentHashSet<Long>());
    }

    _uidUnavailableCache = new EnumMap<IDProvider.UidType, Set<String>>(IDProvider.UidType.class);
    for (IDProvider.UidType t : IDProvider.UidType.values())
    {
      _uidUnavailableCache.put(t, new ConcurrentHashSet<String>());
    }

    _uidtype2cache = new EnumMap<IDProvider.UidType, Cache<String, Long>>(IDProvider.UidType.class);
    // One uid-to-ID cache is created per uid type, so get(type) always finds a map.
    for (IDProvider.UidType t : IDProvider.UidType.values()) {
      _uidtype2cache.put(t, new WeakKeyCache<String, Long>());
    }
  }

  /**
   * returns a StoreElement (or null, if not found) for given ID
   * @return store element if found, null otherwise
   */
  @Override
  public DefaultStoreElement getStoreElementOrNull(final DefaultStoreRoot root, final DefaultStoreElement parent, final Long id)
  {
    // A negative-cache hit returns null without looking in _idCache, so an ID marked unavailable
    // reads as missing even if an instance is still cached.
    if (isUnavailable(root.getType(), id))
    {
      return null;
    }

    final DefaultStoreElement element = _idCache.get(id);

    if (element != null)
    {
      return element;
    }
    else
    {
      try
      {
        // A null result also marks the ID unavailable, so the next call for that ID returns at the
        // negative check without loading.
        DefaultStoreElement result = loadStoreElement(root, parent, id);
        if (result == null)
        {
          // tried to load non-existing element
          setUnavailable(root.getType(), id);
        }
        return result;
      }
      catch (ElementNotFoundException e)
      {
        // A not-found ID is remembered in the negative cache before returning null.
        setUnavailable(root.getType(), id);
        return null;
      }
      catch (ElementMovedException e)
      {
        // A moved element is not marked unavailable, so a later call (for example with the new
        // parent) attempts the load again.
        return null;
      }
    }
  }

  /**
   * returns the store element for the given ID or throws if element is not found
   * @return store element
   * @throws ElementNotFoundException if element is not found
   */
  @Override
  public final DefaultStoreElement getStoreElement(final DefaultStoreRoot root, final DefaultStoreElement parent, final Long id) throws ElementNotFoundException
  {
    // Every cause of a null result becomes the same exception: negative-cache hit, not found, or
    // moved.
    DefaultStoreElement result = getStoreElementOrNull(root, parent, id);

    if (result == null)
    {
      throw constructElementNotFoundException(root, id);
    }

    return result;
  }

  /**
   * Loads a store element from the DB. Set the parent parameter (may be null) to prevent looking up the parent by ID.
   * But be aware that other code may be 'unprotected' and set another parent later. Usually this means
   * that the newParent's siblings contain the element but the element's parent is not the newParent instance!
   *
   * @param parent (may be null)
   */
  private DefaultStoreElement loadStoreElement(final DefaultStoreRoot store, final DefaultStoreElement parent, final Long id) throws ElementNotFoundException, ElementMovedException
  {
    // The loaded instance is put into the ID cache only if absent. When another instance was
    // stored first, that one is returned and the fresh one is dropped, so callers share one
    // instance per ID.
    DefaultStoreElement element = doLoadStoreElement(store, parent, id);

    if (element != null)
    {
      element = _idCache.setIfAbsent(id, element);
      // Passing true clears the element's ID, all its child IDs and its uid from the negative
      // caches.
      markAvailable(element, true);
      store.updateElementLock(element);
    }

    return element;
  }

  @Override
  public List<DefaultStoreElement> getElements(final DefaultStoreRoot store, final Collection<Long> ids)
  {
    // Nothing is loaded here; elements are resolved block by block through
    // LazyIDProviderList.fetch and getIfCached.
    return new LazyIDProviderList(store, ids);
  }

  /**
   * Load a store element from the database. A store element will have correct self and parent store nodes
   * but not neccessarily the correct parent and siblings rsp.
   * The parent parameter may be used to set a new parent (to be resolved by ID if null).
   *
   * @throws ElementMovedException in case the element has been moved to a new parent, setting the new parent may prevent this exception
   */
  protected abstract DefaultStoreElement doLoadStoreElement(DefaultStoreRoot store, final DefaultStoreElement parent, final Long id) throws ElementNotFoundException, ElementMovedException;

  @Override
  public DefaultStoreElement getStoreElement(final DefaultStoreRoot store, final String uid, final IDProvider.UidType type) throws ElementNotFoundException
  {
    // The cached uid-to-ID entry is trusted only if the element found by that ID still has the
    // requested uid. When it does not, or the element is gone, the mapping is dropped and the uid
    // is reloaded from the server.
    Cache<String, Long> uidCache = _uidtype2cache.get(type);
    Long id = uidCache.get(uid);

    if (id != null)
    {
      DefaultStoreElement element = getStoreElementOrNull(store, null, id);

      if (element != null && uid.equals(element.getUid()))
      {
        return element;
      }
      else
      {
        uidCache.remove(uid);
        // The uid's negative mark is also cleared, so the reload below actually queries the server
        // instead of throwing from a stale mark.
        _uidUnavailableCache.get(type).remove(uid);
      }
    }

    return loadStoreElement(store, uid, type);
  }

  @Override
  public DefaultStoreElement getStoreElementIfCached(final DefaultStoreRoot defaultStoreRoot, final String uid, final IDProvider.UidType uidType)
  {
    // Cache-only lookup that never loads. A mapping whose element is not cached, or whose
    // element's uid differs, is removed from the uid map before null is returned.
    final Cache<String, Long> _uidCache = _uidtype2cache.get(uidType);
    final Long id = _uidCache.get(uid);
    if(id == null)
    {
      return null;
    }
    // This ID lookup does not consult the ID negative cache.
    final DefaultStoreElement element = getStoreElementIfCached(id);
    if(element != null && uid.equals(element.getUid()))
    {
      return element;
    }
    // If the element is not cached yet or the uid is not correct anymore, remove it from the uid cache
    _uidCache.remove(uid);
    return null;
  }

  @Override
  public DefaultStoreElement getStoreElement(final DefaultStoreRoot store, final String attributeName, final String attributeValue) throws ElementNotFoundException
  {
    // The server resolves the attribute value to an ID, using the user's revision when one is set
    // and the revision-less call otherwise. The ID then takes the normal path, so the negative
    // cache and not-found exception apply.
    final StoreManager storeManager = getStoreManager(store);

    try
    {
      final Revision revision = store.getUserService().getRevision();
      final Long id;

      if (revision != null)
      {
        id = storeManager.getElementId(revision, store.getProject().getId(), store.getType().getName(), attributeName, attributeValue, store.isRelease());
      }
      else
      {
        id = storeManager.getElementId(store.getProject().getId(), store.getType().getName(), attributeName, attributeValue, store.isRelease());
      }

      return getStoreElement(store, null, id);
    }
    catch (IOException e)
    {
      // I/O failures from the server call are rethrown wrapped in IOError.
      throw new IOError(e);
    }
  }

  private DefaultStoreElement loadStoreElement(final DefaultStoreRoot store, String uid, IDProvider.UidType uidType) throws ElementNotFoundException
  {

    // A negative-cache hit throws at once, using FLAG_DELETED as the id because no ID is known for
    // the uid.
    if (isUnavailable(uidType, uid))
    {
      throw new ElementNotFoundException(store.getProject().getId(), store.getType(), FLAG_DELETED, store.isRelease(), "Element with uid '" + uid + "' (" + uidType + ") not found!");
    }

    try {
      DefaultStoreElement element = doLoadStoreElement(store, uid, uidType);
      // The mapping is stored under the loaded element's own uid, not the requested string.
      _uidtype2cache.get(uidType).set(element.getUid(), element.getLongID());
      // Passing false clears only the element's own ID and uid marks, not those of its children.
      markAvailable(element, false);
      return element;
    } catch (ElementNotFoundException e) {
      // The uid is remembered as missing before the exception propagates.
      setUnavailable(uidType, uid);
      throw e;
    }
  }

  /**
   * Actually loads a store element from database, like {@link #doLoadStoreElement(DefaultStoreRoot, DefaultStoreElement, Long)}.
   * An already cached element is refreshed with the loaded data.
   */
  protected DefaultStoreElement doLoadStoreElement(final DefaultStoreRoot store, final String uid, final IDProvider.UidType uidType) throws ElementNotFoundException
  {
    final StoreElementDTO dto = doLoadStoreElementDTO(store, uid, uidType);

    // A negative parent means deleted, except for the store root itself. For example, parent -1
    // with id 17 in a store whose id is 1 is deleted. The ID and uid are then both marked
    // unavailable, and the element is evicted.
    if (dto.getParent() < 0 && dto.getId() != store.getId())
    {
      // element has been deleted
      setUnavailable(store.getType(), dto.getId());
      setUnavailable(uidType, uid);
      _idCache.remove(dto.getId());
      throw new ElementNotFoundException(store.getProject().getId(), store.getType(), dto.getId(), store.isRelease(), "Element with uid '" + uid + "' (" + uidType + ") not found!");
    }

    // An instance already in the ID cache is refreshed in place, so existing references see the
    // new data. Otherwise the DTO is parsed and inserted unless another instance got there first.
    final DefaultStoreElement cached = getStoreElementIfCached(dto.getId());
    if (cached != null)
    {
      cached.refresh(dto); // update public and release node if neccessary
      return cached;
    }

    return addStoreElementIfAbsent(store, parseStoreElementDTO(store, dto));
  }

  protected StoreElementDTO doLoadStoreElementDTO(final DefaultStoreRoot store, final String uid, final IDProvider.UidType uidType) throws ElementNotFoundException
  {
    return getStoreManager(store).getElement(store.getUserService().getRevision(), store.getProject().getId(), store.getType().getName(), uid, uidType, store.isRelease());
  }

  @Override
  public void addStoreElement(final DefaultStoreRoot store, final DefaultStoreElement element)
  {
    // A non-root element with no parent ID is evicted instead of added.
    if (!(element instanceof Store) && element.getParentId() == null)
    {
      removeStoreElement(element);
    }
    else
    {
      markAvailable(element, false);
      // Unlike addStoreElementIfAbsent, this overwrites any instance already cached for the ID.
      _idCache.set(element.getLongID(), element);

      if (element.hasUid())
      {
        // The uid mapping is removed rather than updated, so the next uid lookup resolves the uid
        // afresh and records the current ID.
        _uidtype2cache.get(element.getUidType()).remove(element.getUid());
      }

      store.updateElementLock(element);
    }
  }

  @Override
  public void removeStoreElements(final List<Long> ids)
  {
    // Each ID and its uid mapping are evicted, then the DTO cache drops the same IDs. Negative
    // marks are left as they are.
    for (Long id : ids)
    {
      final DefaultStoreElement e = _idCache.remove(id);
      if (e != null && e.hasUid())
      {
        _uidtype2cache.get(e.getUidType()).remove(e.getUid());
      }
    }
    _dtoCache.removeStoreElements(ids);
  }

  @Override
  public void removeStoreElement(final DefaultStoreElement dse)
  {
    // Only the in-memory caches are touched here; the DTO cache is not told.
    _idCache.remove(dse.getLongID());
    if (dse.hasUid())
    {
      _uidtype2cache.get(dse.getUidType()).remove(dse.getUid());
    }
  }

  @Override
  public DefaultStoreElement addStoreElementIfAbsent(final DefaultStoreRoot store, final DefaultStoreElement element)
  {
    final Long id = element.getLongID();
    // Negative marks are cleared even when another instance is already cached and gets returned.
    markAvailable(element, false);
    final DefaultStoreElement fromCache = _idCache.setIfAbsent(id, element);
    // Lock update and uid mapping happen only for a newly inserted instance. The uid entry uses
    // setIfAbsent, so an existing mapping for that uid is kept.
    if (fromCache == element)
    {
      store.updateElementLock(element);
      if (element.hasUid())
      {
        _uidtype2cache.get(element.getUidType()).setIfAbsent(element.getUid(), id);
      }
      return element;
    }
    else
    {
      return fromCache;
    }
  }

  @Override
  public DefaultStoreElement getStoreElementIfCached(Long id)
  {
    return _idCache.get(id);
  }

  /**
   * flush the cache
   */
  @Override
  public void clear()
  {
    // Empties the negative sets, the ID cache and every uid map; the DTO cache is not cleared.
    clearDeletedCache();
    _idCache.clear();
    for (Cache<?, ?> cache : _uidtype2cache.values())
    {
      cache.clear();
    }
  }

  private void setUnavailable(final Store.Type storeType, final Long id)
  {
    _idUnavailableCache.get(storeType).add(id);
  }

  /**
   * Protected so subclasses can consult the ID negative cache, as LazyIDProviderList.getIfCached
   * does.
   */
  protected boolean isUnavailable(final Store.Type storeType, final Long id)
  {
    return _idUnavailableCache.get(storeType).contains(id);
  }

  private void setUnavailable(final IDProvider.UidType uidType, final String uid)
  {
    _uidUnavailableCache.get(uidType).add(uid);
  }

  private boolean isUnavailable(final IDProvider.UidType uidType, final String uid)
  {
    return _uidUnavailableCache.get(uidType).contains(uid);
  }

  /**
   * Clear deleted-cache.
   */
  @Override
  public void clearDeletedCache()
  {
    // The sets are emptied but kept in the maps, so later get(type) calls still return a set.
    for (Store.Type type : Store.Type.values())
    {
      _idUnavailableCache.get(type).clear();
    }
    for (IDProvider.UidType uidType : IDProvider.UidType.values())
    {
      _uidUnavailableCache.get(uidType).clear();
    }
  }

  @Override
  public void markAvailable(final Store.Type storeType, final StoreElementDTO dto, final boolean includingChildren)
  {
    // Null DTOs are ignored, which tolerates DTO-cache methods returning null.
    if (dto == null)
    {
      return;
    }

    Set<Long> delCache = _idUnavailableCache.get(storeType);
    delCache.remove(dto.getId());

    if (includingChildren)
    {
      delCache.removeAll(dto.getIdChildren());
    }

    // The DTO's uid is derived through the unique-attribute entry for its node tag. Tags with no
    // entry leave the uid negative sets untouched.
    UniqueAttribute uniqueAttribute = AccessImplUtil.UNIQUE_ATTRIBUTES.get(dto.getNode().getTag());

    if (uniqueAttribute != null)
    {
      _uidUnavailableCache.get(uniqueAttribute.getUidType()).remove(uniqueAttribute.getUid(dto));
    }
  }

  @Override
  public void markAvailable(DefaultStoreElement element, boolean includingChildren)
  {
    // The negative set used is that of the element's own store type.
    Set<Long> delCache = _idUnavailableCache.get(element.getStore().getType());
    delCache.remove(element.getLongID());


    if (includingChildren)
    {
      delCache.removeAll(element.getIdChilds());
    }

    if (element.hasUid())
    {
      _uidUnavailableCache.get(element.getUidType()).remove(element.getUid());
    }
  }

  @Override
  public void unmarkUnavailable(Store.Type storeType, long id)
  {
    Set<Long> delCache = _idUnavailableCache.get(storeType);
    delCache.remove(id);
  }

  @Override
  public void unmarkUnavailable(String uid, IDProvider.UidType uidType)
  {
    Set<String> delCache = _uidUnavailableCache.get(uidType);
    delCache.remove(uid);
  }

  /**
   * The only public way to add a negative mark, and it exists only for uids.
   */
  @Override
  public void markUnavailable(String uid, IDProvider.UidType uidType)
  {
    Set<String> delCache = _uidUnavailableCache.get(uidType);
    delCache.add(uid);
  }

  private void unsetDeleted(final Store.Type storeType, final Collection<StoreElementDTO> dtos)
  {
    for (StoreElementDTO dto : dtos)
    {
      // Batch results clear marks for each element and all its children.
      markAvailable(storeType, dto, true);
    }
  }

  @Override
  public List<StoreElementDTO> loadElements(final DefaultStoreRoot root, final List<Long> ids)
  {
    // Both batch loads clear negative marks including children; the single-element operations
    // below clear only the element itself.
    List<StoreElementDTO> result = _dtoCache.loadElements(root, ids);
    unsetDeleted(root.getType(), result);
    return result;
  }

  @Override
  public List<StoreElementDTO> loadElements(final DefaultStoreRoot root, final Map<Long, Long> id2revision)
  {
    List<StoreElementDTO> result = _dtoCache.loadElements(root, id2revision);
    unsetDeleted(root.getType(), result);
    return result;
  }

  @Override
  public StoreElementDTO loadElement(final DefaultStoreRoot root, final long id) throws ElementNotFoundException, IOException
  {
    StoreElementDTO result = _dtoCache.loadElement(root, id);
    markAvailable(root.getType(), result, false);
    return result;
  }

  @Override
  public StoreElementDTO saveElement(final DefaultStoreRoot root, final Revision revision, final StoreElementDTO dto) throws ElementNotFoundException, IOException
  {
    StoreElementDTO result = _dtoCache.saveElement(root, revision, dto);
    markAvailable(root.getType(), result, false);
    return result;
  }

  @Override
  public StoreElementDTO insertElement(final DefaultStoreRoot root, final Revision revision, final long parentId, final StoreElementDTO elementDTO, final long nextSiblingId, final boolean unifyRefNames) throws ElementNotFoundException, LockedException, WriteLockedException
  {
    StoreElementDTO result = _dtoCache.insertElement(root, revision, parentId, elementDTO, nextSiblingId, unifyRefNames);
    markAvailable(root.getType(), result, false);
    return result;
  }

  @Override
  public StoreElementDTO cloneElement(final DefaultStoreRoot store, final Revision revision, final StoreElementDTO parent, final long elementId, final Revision oldRevision) throws ElementNotFoundException, IOException
  {
    StoreElementDTO result = _dtoCache.cloneElement(store, revision, parent, elementId, oldRevision);
    markAvailable(store.getType(), result, false);
    return result;
  }

  @Override
  public DefaultStoreElement cloneStoreElement(final DefaultStoreRoot store, final Revision revision, final DefaultStoreElement parent, final long elementId, final Revision oldRevision) throws ElementNotFoundException, IOException
  {
    // The parent is wrapped in a DTO for the clone call, and the cloned DTO is parsed into a new
    // element. The result is not put into the ID cache here.
    DefaultStoreElement result = parseStoreElementDTO(store, cloneElement(store, revision, new StoreElementDTO(parent), elementId, oldRevision));
    markAvailable(result, false);
    return result;
  }

  /**
   * Creates the exception for a requested but non existing element.
   */
  protected final ElementNotFoundException constructElementNotFoundException(final DefaultStoreRoot store, final long id)
  {
    return new ElementNotFoundException(store.getProject().getId(), store.getType(), id, store.isRelease(), "non existing element 'id=" + id + ", store=" + store.getType() + "' requested");
  }


  protected final DefaultStoreElement parseStoreElementDTO(final Store store, final StoreElementDTO elementDTO) throws XmlParsingError
  {
    // A fresh context per call hands this cache, the store type and the release flag to the
    // builder.
    final AccessStoreContext context = new AccessStoreContext(store.getUserService(), this, store.getType(), store.isRelease());
    final DefaultStoreElement e = AccessStoreBuilder.getStoreElement(context, store, elementDTO);
    return e;
  }

  protected StoreManager getStoreManager(final DefaultStoreRoot store)
  {
    // Assumes the project is a PublicAccess; any other implementation fails with
    // ClassCastException.
    return ((PublicAccess) store.getProject()).getConnection().getManager(StoreManager.class);
  }

  @Override
  public void storeElementUpdated(StoreElementDTO dto)
  {
    _dtoCache.storeElementUpdated(dto);
  }

  @Override
  public void refresh(Store.Type type, List<StoreElementDTO> dtos, boolean dtoCacheOnly)
  {
    // Every DTO updates the DTO cache. Unless dtoCacheOnly is set, its ID and children are also
    // marked available and a cached instance is refreshed in place. Uncached elements are not
    // created.
    for (StoreElementDTO dto : dtos)
    {
      _dtoCache.storeElementUpdated(dto);
      if (!dtoCacheOnly)
      {
        markAvailable(type, dto, true);
        DefaultStoreElement cached = getStoreElementIfCached(dto.getId());
        if (cached != null)
        {
          boolean force = false;
          cached.refresh(dto, false, true);
        }
      }
    }
  }

  /**
   * A list over IDs that resolves elements on access, reading cached ones directly and loading the
   * rest in blocks.
   */
  protected class LazyIDProviderList extends AbstractLazyList<Long, DefaultStoreElement>
  {
    public static final int MIN_BLOCK_SIZE = 40;
    public static final int MAX_BLOCK_SIZE = 100;
    private final DefaultStoreRoot _store;

    protected LazyIDProviderList(final DefaultStoreRoot store, final Collection<Long> ids)
    {
      // The block size is a quarter of the ID count, clamped to 40..100. For example, 100 IDs give
      // 25, raised to 40; 200 give 50; 1000 give 250, capped at 100.
      this(store, ids, Math.min(MAX_BLOCK_SIZE, Math.max(MIN_BLOCK_SIZE, (int) (ids.size() * 0.25))));
    }

    protected LazyIDProviderList(final DefaultStoreRoot store, final Collection<Long> ids, final int blockSize)
    {
      super(ids, blockSize);
      _store = store;
    }

    @Override
    protected DefaultStoreElement[] fetch(final List<Long> ids)
    {
      // A null DTO or one whose parent is FLAG_DELETED is skipped, and its slot stays null. Every
      // other DTO is parsed and added only if absent, so an already cached instance fills the slot
      // and stays strongly referenced.
      final List<StoreElementDTO> storeElementDTOs = loadElements(_store, ids);
      final DefaultStoreElement[] result = new DefaultStoreElement[ids.size()];

      // correctly sort elements and create strong references, so they will not vanish from memoryCache
      for (final StoreElementDTO dto : storeElementDTOs)
      {
        if (dto == null || dto.getParent() == FLAG_DELETED)
        {
          continue;
        }
        final DefaultStoreElement element = addStoreElementIfAbsent(_store, parseStoreElementDTO(_store, dto));
        // indexOf yields the first position of the ID, so only the first of duplicate IDs is
        // filled here.
        final int index = ids.indexOf(dto.getId());
        result[index] = element;
      }

      // fill duplicates
      for (int i = 0; i < result.length; i++)
      {
        if (result[i] == null)
        {
          // Later duplicates copy the first occurrence's element. For example, ids [5,7,5] put
          // element 5 in slot 0, and this loop copies it into slot 2. Deleted IDs stay null in
          // every slot.
          int index = ids.indexOf(ids.get(i));
          if (index < i)
          {
            result[i] = result[index];
          }
        }
      }

      return result;
    }

    @Override
    protected Long getId(final DefaultStoreElement defaultStoreElement)
    {
      return defaultStoreElement.getId();
    }

    @Override
    protected DefaultStoreElement getIfCached(final Long id)
    {
      // Unlike getStoreElementIfCached(Long), this also honours the ID negative cache, so a marked
      // ID is treated as not cached.
      if (isUnavailable(_store.getType(), id))
      {
        return null;
      }
      else
      {
        return getStoreElementIfCached(id);
      }
    }
  }

}

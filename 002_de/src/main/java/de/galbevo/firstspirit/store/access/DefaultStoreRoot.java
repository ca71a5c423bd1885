/*
 * Acts as the root of one store: it looks up elements by id, uid or attribute through a shared
 * element cache, tracks element locks through a lock cache, and passes change events to registered
 * store listeners. Mutation callbacks such as elementAdded or elementRemoved only queue events,
 * and only while at least one listener is registered. informListeners later drains the queues in a
 * fixed order, turning a remove plus an add of the same element into a move. Cache lookups that
 * load data are wrapped in _requestPrivilegedAccess and _returnPrivilegedAccess inside
 * try/finally. Refresh methods update cached elements from DTOs or build new ones, while restore
 * and clone call the store manager or the cache and then update the cache.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreListener;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The root is itself a store element: getStore returns this and getParent returns null. Subclasses
 * supply getType, which every uid, store-type and deleted-element filter here compares against.
 */
public abstract class DefaultStoreRoot extends DefaultStoreElement implements Store
{
  private static final Class<?> LOGGER = DefaultStoreRoot.class;
  /**
   * Fixed at construction; used by isRelease and to tag log messages as release or current.
   */
  private final boolean _isRelease;
  // Listener
  private final Queue<StoreListener> _storeListeners;
  /**
   * Tracks which elements of this store hold locks; it is built with this root, so every lock
   * operation below delegates to it.
   */
  private final StoreElementLockCache _lockCache;
  private final UserService _userService;
  /**
   * The element cache passed in at construction; every id, uid and attribute lookup, refresh and
   * clone goes through it.
   */
  private final StoreElementCache _elementCache;

  protected DefaultStoreRoot(UserService userService, StoreElementCache elementCache, Map<String, String> attributes, boolean release)
  {
    super(null, null, attributes);

    // Only userService is checked; a null elementCache is accepted here and fails later, on the
    // first cache call.
    if (userService == null) {
      throw new NullPointerException("userService must not be null!");
    }
    _userService = userService;
    _elementCache = elementCache;
    _lockCache = new StoreElementLockCache(this);

    // Listener
    _storeListeners = new ConcurrentLinkedQueue<>();
    // All event queues are concurrent so callbacks and informListeners can run on different
    // threads; the callbacks avoid duplicates with a linear contains check before adding.
    _changedQueue = new ConcurrentLinkedQueue<>();
    _structureQueue = new ConcurrentLinkedQueue<>();
    _addedQueue = new ConcurrentLinkedQueue<>();
    _removedQueue = new ConcurrentLinkedQueue<>();
    _movedQueue = new ConcurrentLinkedQueue<>();
    _isRelease = release;
  }

  @Override
  public UserService getUserService()
  {
    return _userService;
  }

  @Override
  public String getTagName()
  {
    return getType().toString();
  }

  @Override
  public boolean hasUid()
  {
    // True when the attribute named by getUidAttribute is present in the root's attributes,
    // whatever its value.
    return getAttribute(getUidAttribute()) != null;
  }


  //-----------------------------------------------------------------------------------------------------------
  // Listener
  //-----------------------------------------------------------------------------------------------------------

  private final Queue<StoreElement> _changedQueue;
  private final Queue<StoreElement> _structureQueue;
  private final Queue<StoreElement> _addedQueue;
  /**
   * Removed and moved events keep the parent alongside the element, because listeners receive it
   * after the element has left that parent.
   */
  private final Queue<RemovedStoreElement> _removedQueue;
  private final Queue<RemovedStoreElement> _movedQueue;

  @Override
  public void addStoreListener(final StoreListener storeListener)
  {
    // A queue allows duplicates, so a listener added twice receives every event twice;
    // removeStoreListener removes only one of the registrations.
    _storeListeners.add(storeListener);
  }

  @Override
  public void removeStoreListener(final StoreListener storeListener)
  {
    _storeListeners.remove(storeListener);
  }

  /**
   * Records a move with the old parent. The RemovedStoreElement wrapper compares by element only,
   * so later moves of an element that is already queued keep the first old parent.
   */
  public void pathChanged(StoreElement storeElement, StoreElement oldParent)
  {
    if (!(storeElement instanceof IDProvider)) {
      return;
    }
    // Events are dropped rather than queued while no listener is registered, so a listener added
    // later never sees earlier changes.
    if (!_storeListeners.isEmpty()) {
      RemovedStoreElement removed = new RemovedStoreElement(storeElement, oldParent);
      if (!_movedQueue.contains(removed)) {
        _movedQueue.add(removed);
      }
    }
  }

  /**
   * Queues a content change for IDProvider elements only; a second change to the same element
   * before informListeners runs is merged into the first.
   */
  public void elementChanged(StoreElement storeElement)
  {
    if (!(storeElement instanceof IDProvider)) {
      return;
    }
    if (!_storeListeners.isEmpty()) {
      if (!_changedQueue.contains(storeElement)) {
        _changedQueue.add(storeElement);
      }
    }
  }

  /**
   * Queues an addition; informListeners may later turn it into a move if a removal of the same
   * element is also pending.
   */
  public void elementAdded(StoreElement storeElement)
  {
    if (!(storeElement instanceof IDProvider)) {
      return;
    }
    if (!_storeListeners.isEmpty()) {
      if (!_addedQueue.contains(storeElement)) {
        _addedQueue.add(storeElement);
      }
    }
  }

  /**
   * Queues a structure change; informListeners drops it if the same element also has a pending
   * remove or add event.
   */
  public void elementStructureChanged(StoreElement storeElement)
  {
    if (!(storeElement instanceof IDProvider)) {
      return;
    }
    if (!_storeListeners.isEmpty()) {
      if (!_structureQueue.contains(storeElement)) {
        _structureQueue.add(storeElement);
      }
    }
  }

  /**
   * Queues a removal together with the parent it was removed from; duplicates are found by element
   * equality alone, so the first parent recorded wins.
   */
  public void elementRemoved(StoreElement storeElement, StoreElement parent)
  {
    if (!(storeElement instanceof IDProvider)) {
      return;
    }
    if (!_storeListeners.isEmpty()) {
      RemovedStoreElement removedElement = new RemovedStoreElement(storeElement, parent);
      if (!_removedQueue.contains(removedElement)) {
        _removedQueue.add(removedElement);
      }
    }
  }

  /**
   * Works only for elements still in the cache; for an uncached id no event is queued at all.
   */
  public void elementRemoved(long id, StoreElement parent)
  {
    DefaultStoreElement element = getStoreElementIfCached(id);
    if (element != null) {
      elementRemoved(element, parent);
    }
  }

  /**
   * Add store {@link StoreElement} to cache
   *
   * @param storeElement the store element to handle
   */
  public void addStoreElementToCache(final StoreElement storeElement)
  {
    // Privileged access is released in finally, so the bracket stays balanced even if the cache
    // throws.
    _requestPrivilegedAccess();
    try {
      // Only DefaultStoreElement instances are cached, but the cast below runs for every argument,
      // so anything that is not an AbstractStoreElement throws ClassCastException.
      if (storeElement instanceof DefaultStoreElement) {
        _elementCache.addStoreElement(this, (DefaultStoreElement) storeElement);
      }
      ((AbstractStoreElement) storeElement).setStore(this);
    } finally {
      _returnPrivilegedAccess();
    }
  }

  /**
   * add the element if not allready added
   *
   * @param element element if absent
   *
   * @return old StoreElement
   */
  final StoreElement addStoreElementToCacheIfAbsent(final DefaultStoreElement element)
  {
    // Returns whatever the cache's addStoreElementIfAbsent returns; no events are queued and
    // setStore is not called here.
    return _elementCache.addStoreElementIfAbsent(this, element);
  }

  /**
   * Remove passed {@link StoreElement} from cache
   *
   * @param storeElement the StoreElement to handle
   */
  public void removeStoreElementFromCache(final StoreElement storeElement)
  {
    // Elements that are not DefaultStoreElement instances are ignored silently.
    if (storeElement instanceof DefaultStoreElement) {
      _elementCache.removeStoreElement((DefaultStoreElement) storeElement);
    }
  }

  /**
   * Remove all child {@link StoreElement}s from cache starting at given {@code <StoreElement>} with {@code <Id>}
   *
   * @param id starting point
   */
  public void removeSubTreeFromCache(final Long id)
  {
    // Walks depth first and removes children before their parent. Only cached elements are
    // visited, so the subtree below an uncached child is not reached through it.
    DefaultStoreElement storeElement = _elementCache.getStoreElementIfCached(id);
    if (storeElement != null) {
      for (final Long childId : storeElement.getIdChilds()) {
        // remove all childs
        removeSubTreeFromCache(childId);
      }
      _elementCache.removeStoreElement(storeElement);
    }
  }

  /**
   * Removes all elements with given ids from element cache.
   *
   * @param storeElements list of store elements
   */
  public void removeStoreElementsFromCache(List<Long> storeElements)
  {
    // Delegates the whole id list to the cache in one call; no subtree walk and no events.
    _elementCache.removeStoreElements(storeElements);
  }

  final StoreElementCache getElementCache()
  {
    return _elementCache;
  }

  //-----------------------------------------------------------------------------------------------------------
  // @see StoreElement
  //-----------------------------------------------------------------------------------------------------------

  @Override
  public boolean isReadOnly()
  {
    // The store counts as read-only whenever the user service is pinned to a revision; the same
    // check makes both refreshElements methods return without doing anything.
    return getMaxRevision() != null;
  }

  @Override
  public final Revision getMaxRevision()
  {
    return getUserService().getRevision();
  }

  /**
   * Drains the queues in this order: detect moves, then moved, removed, added, structure-changed
   * and changed events. Every listener call is wrapped in a catch of Throwable that only logs, so
   * one failing listener neither stops the others nor leaves events undelivered.
   */
  public void informListeners()
  {
    {
      // If an element has a removed event and an add event in the same pass this is a move.
      // Remove it from the addQueue and move the removeEvent to the moveQueue.
      Iterator<RemovedStoreElement> iterator = _removedQueue.iterator();
      while (iterator.hasNext()) {
        RemovedStoreElement removedElement = iterator.next();
        // Example: X removed from A and then added under B gives RemovedStoreElement(X, A) plus X
        // in the added queue; X leaves the added queue, and the pair moves to the moved queue, so
        // listeners get elementMoved(X, A) with the old parent.
        if (_addedQueue.remove(removedElement.getStoreElement())) {
          _movedQueue.add(removedElement);
          iterator.remove();
        }
      }
    }

    {
      RemovedStoreElement removedElement;
      // Moves queued directly through pathChanged are drained here together with the moves
      // detected above.
      while ((removedElement = _movedQueue.poll()) != null) {
        for (final StoreListener storeListener : _storeListeners) {
          try {
            storeListener.elementMoved(removedElement.getStoreElement(), removedElement.getParent());
          } catch (Throwable e) {
            Logging.logError("DefaultStoreRoot.informListeners() - " + e, e, LOGGER);
          }
        }
        // Clears the added and removed events that a move replaces, so the same element is not
        // also reported as added or removed.
        _addedQueue.remove(removedElement.getStoreElement());
        _removedQueue.remove(removedElement);
      }
    }

    {
      RemovedStoreElement removedElement;
      while ((removedElement = _removedQueue.poll()) != null) {
        for (final StoreListener storeListener : _storeListeners) {
          // A removed element gets no separate structureChanged event. The removal sits inside the
          // listener loop, so with no listeners registered the structure event is kept.
          _structureQueue.remove(removedElement.getStoreElement());
          try {
            storeListener.removedFromScope(removedElement.getStoreElement(), removedElement.getParent());
          } catch (Throwable e) {
            Logging.logError("DefaultStoreRoot.informListeners() - " + e, e, LOGGER);
          }
        }
      }
    }

    {
      StoreElement element;
      // As with removals, an added element loses its pending structure event, which is only
      // dropped while at least one listener is registered.
      while ((element = _addedQueue.poll()) != null) {
        for (final StoreListener storeListener : _storeListeners) {
          _structureQueue.remove(element);
          try {
            storeListener.addedToScope(element);
          } catch (Throwable e) {
            Logging.logError("DefaultStoreRoot.informListeners() - " + e, e, LOGGER);
          }
        }
      }
    }

    {
      StoreElement element;
      // Structure events run after the add and remove passes so that elements already reported
      // there have been taken out of this queue.
      while ((element = _structureQueue.poll()) != null) {
        for (final StoreListener storeListener : _storeListeners) {
          try {
            storeListener.structureChanged(element);
          } catch (Throwable e) {
            Logging.logError("DefaultStoreRoot.informListeners() - " + e, e, LOGGER);
          }
        }
      }
    }

    {
      StoreElement element;
      // Content changes are reported last and are independent of the other queues, so an element
      // can get both a structure and a change event.
      while ((element = _changedQueue.poll()) != null) {
        for (final StoreListener storeListener : _storeListeners) {
          try {
            storeListener.elementChanged(element);
          } catch (Throwable e) {
            Logging.logError("DefaultStoreRoot.informListeners() - " + e, e, LOGGER);
          }
        }
      }
    }

  }

  /**
   * Drops all pending events without telling listeners; the listener registrations themselves
   * stay.
   */
  public void clearQueuedEvents()
  {
    _changedQueue.clear();
    _structureQueue.clear();
    _addedQueue.clear();
    _removedQueue.clear();
    _movedQueue.clear();
  }


  @Override
  public DefaultStoreElement getStoreElement(final long id)
  {
    return getStoreElement(Long.valueOf(id));
  }

  @Override
  public DefaultStoreElement getStoreElement(final Long id)
  {
    // Both null and -1 mean no element; -1 is also how a missing parent id is marked in
    // getStoreElement(parent, id).
    if (id == null) {
      return null;
    }
    if (id == -1) {
      return null;
    }
    return getStoreElement(null, id);
  }

  @Override
  public List<? extends IDProvider> getElements(final Collection<Long> ids)
  {
    return _elementCache.getElements(this, ids);
  }

  DefaultStoreElement getStoreElement(DefaultStoreElement parent, final Long id)
  {
    // The root resolves itself without touching the cache.
    if (id == getId()) {
      return this;
    }
    _requestPrivilegedAccess();
    try {
      try {
        // Returns null instead of throwing for any of these cases: not found, no parent (deleted),
        // or belonging to another store type.
        DefaultStoreElement result = _elementCache.getStoreElementOrNull(this, parent, id);
        if (result == null) {
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("store element with id " + id + " not found (maybe deleted) in " + (_isRelease ? "release " : "current ") + getType() + '!', LOGGER);
          }
          return null;
        }
        final Long parentId = result.getParentId();
        // A null or -1 parent id marks an element as deleted, because only the root has no parent
        // and the root was handled above.
        if (parentId == null || parentId == -1) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("store element with id " + id + " has been deleted - " + (_isRelease ? "release " : "current ") + getType() + '!', LOGGER);
          }
          return null;
        }
        // The cache can return elements of another store; those are rejected so each root only
        // hands out its own elements.
        if (result.getStore().getType() != getType()) {
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("store element " + (result.hasUid() ? result.getUid() : result.getName()) + " ID=" + result.getId() + ", store=" + result.getStore().getType() + " is not valid for store '" + getType() + '\'', LOGGER);
          }
          return null;
        }
        return result;
      } catch (IllegalStateException e) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("store element with id " + id + " has been deleted - " + (_isRelease ? "release " : "current ") + getType() + '!', LOGGER);
        }
        return null;
      }
    } finally {
      _returnPrivilegedAccess();
    }
  }

  public DefaultStoreElement getStoreElementIfCached(final Long id)
  {
    if (id == getId()) {
      return this;
    }
    // Never loads from the backend; returns the root itself or only what is already cached.
    return _elementCache.getStoreElementIfCached(id);
  }

  @Override
  public DefaultStoreElement getStoreElement(final String uid, final IDProvider.UidType uidType)
  {
    // An empty uid returns null before the type check, so an empty uid with a wrong uid type does
    // not throw.
    if (uid.length() == 0) {
      return null;
    }

    // A uid type belonging to another store is a caller error and throws, unlike a uid that is not
    // found, which returns null.
    if (uidType.getStoreType() != getType()) {
      throw new IllegalArgumentException("uid type '" + uidType + "' is not valid for store '" + getType() + '\'');
    }

    DefaultStoreElement element;
    _requestPrivilegedAccess();

    try {
      element = _elementCache.getStoreElement(this, uid, uidType);
    } catch (ElementNotFoundException e) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("store element with unique identifier '" + uid + "' not found in " + (_isRelease ? "release " : "current ") + getType() + " for namescope '" + uidType + "'!", LOGGER);
      }
      return null;
    } finally {
      _returnPrivilegedAccess();
    }
    return element;
  }

  public IDProvider getStoreElementIfCached(final String uid, final IDProvider.UidType uidType)
  {
    if (uid.length() == 0) {
      return null;
    }

    if (uidType.getStoreType() != getType()) {
      throw new IllegalArgumentException("uid type '" + uidType + "' is not valid for store '" + getType() + '\'');
    }

    // The root is matched by its own uid and uid type before the cache is asked.
    if (uidType.equals(getUidType()) && uid.equals(getUid())) {
      return this;
    }

    return _elementCache.getStoreElementIfCached(this, uid, uidType);
  }

  @Override
  public IDProvider getStoreElement(final String attributeName, final String attributeValue)
  {
    // A null or empty attribute name returns null; the attribute value is passed to the cache
    // unchecked.
    if (attributeName == null || attributeName.length() == 0) {
      return null;
    }

    DefaultStoreElement element;
    _requestPrivilegedAccess();

    try {
      element = _elementCache.getStoreElement(this, attributeName, attributeValue);
    } catch (ElementNotFoundException e) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("store element with attribute " + attributeName + "='" + attributeValue + "' not found in " + (_isRelease ? "release" : "current") + getType() + '!', LOGGER);
      }
      return null;
    } finally {
      _returnPrivilegedAccess();
    }
    return element;
  }

  /**
   * Cached elements are refreshed in place with the force flag, and unknown ids are built from the
   * DTO and added through addStoreElementToCache. Unlike _refreshElements, nothing is marked
   * available and no revisions are collected.
   */
  public void refresh(final List<StoreElementDTO> elementDTOs, boolean force)
  {
    for (final StoreElementDTO elementDTO : elementDTOs) {
      // update element
      final DefaultStoreElement element = _elementCache.getStoreElementIfCached(elementDTO.getId());
      if (element != null) {
        element.refresh(elementDTO, force, true);
      } else {
        // A new AccessStoreContext is created for each uncached DTO here, whereas _refreshElements
        // shares one per call.
        addStoreElementToCache(AccessStoreBuilder.getStoreElement(new AccessStoreContext(_elementCache, this), this, elementDTO));
      }
    }
  }


  @Override
  public final DefaultStoreRoot getStore()
  {
    return this;
  }

  @Override
  public Project getProject()
  {
    return _userService.getProject();
  }


  //-----------------------------------------------------------------------------------------------------------
  // @see StoreElement
  //-----------------------------------------------------------------------------------------------------------

  @Override
  public boolean isRelease()
  {
    return _isRelease;
  }


  //-----------------------------------------------------------------------------------------------------------
  // Parent handling for the root element
  //-----------------------------------------------------------------------------------------------------------

  @Override
  public DefaultStoreElement getParent()
  {
    return null;
  }

  @Override
  protected void setParent(final AbstractStoreElement parent, final boolean informListeners)
  {
    // The root has no parent, so any attempt to attach it to one fails.
    throw new UnsupportedOperationException("setParent() not supported int root element!");
  }

  //-----------------------------------------------------------------------------------------------------------

  @Override
  public List<DeletedElementsInfo> getDeletedChilds()
  {
    return getDeletedChildren();
  }

  @Override
  public List<DeletedElementsInfo> getDeletedChildren()
  {
    // Passes -1 and 0 to the paged overload, which forwards them to the user service unchanged.
    return getDeletedChildren(-1, 0);
  }

  @Override
  public List<DeletedElementsInfo> getDeletedChilds(long startRevisionId, int resultCount)
  {
    return getDeletedChildren(startRevisionId, resultCount);
  }

  @Override
  public List<DeletedElementsInfo> getDeletedChildren(long startRevisionId, int resultCount)
  {
    final String type = getType().getName();
    // The type name goes into StoreTypeFilter, which turns it back into a Type, so only deleted
    // elements of this store type are returned.
    return getUserService().getDeletedElementInfos(startRevisionId, resultCount, new StoreTypeFilter(type));
  }

  /**
   * Restores a deleted element below givenParent, or below its nearest existing former ancestor,
   * then refreshes that parent and marks the element available again. The element is then looked
   * up again by id, so null is returned if it cannot be resolved after the restore.
   */
  @Override
  public StoreElement restore(ElementInfo elementInfo, IDProvider givenParent) throws LockException
  {
    try {
      // find the nearest existing parent element
      DefaultStoreElement parent = null;
      if (!(givenParent instanceof DefaultStoreElement)) {
        List<Long> parentPath = elementInfo.getParentPath();
        // Walks the recorded parent path from the last entry back toward the first and takes the
        // first id that still resolves. Example: path [10, 20, 30] with 30 deleted gives parent
        // 20.
        ListIterator<Long> listIterator = parentPath.listIterator(parentPath.size());
        while (listIterator.hasPrevious()) {
          Long id = listIterator.previous();
          parent = getStoreElement(id);
          // An ancestor equal to the restored node itself is skipped, so the element is never
          // restored below itself.
          if (parent != null && parent.getId() != elementInfo.getNodeId()) {
            break;
          }
        }
        // all parent elements are deleted, use this as parent
        if (parent == null) {
          parent = this;
        }
      } else {
        parent = (DefaultStoreElement) givenParent;
      }
      // Both append permissions are required because the restored element may be either a folder
      // or a leaf.
      parent.checkAccess(Permission.CAN_APPEND_FOLDER);
      parent.checkAccess(Permission.CAN_APPEND_LEAF);
      final StoreManager storeManager = (StoreManager) getConnection().getManager("StoreManager");
      Revision revision = createDummyRevison("restore " + elementInfo.getNodeId());
      StoreElementDTO dto = storeManager.restore(getConnection().getSessionId(), revision, getProject().getId(), getStore().getType().getName(), parent.getId(), elementInfo);
      // Forcing a refresh of the parent from the returned DTO and marking it available must both
      // happen before the lookup below, which would otherwise find the element deleted or
      // unavailable.
      parent.refresh(dto, true, true);
      _elementCache.markAvailable(getType(), dto, true);
      return getStoreElement(elementInfo.getNodeId());
    } catch (ElementNotFoundException e) {
      // Server exceptions are turned into API exceptions: lock conflicts become LockException with
      // the locking user, workflow locks become WorkflowLockException, and IOException becomes the
      // unchecked IOError.
      throw new IllegalStateException("Element not found: " + e.getElementId(), e);
    } catch (LockedException e) {
      User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
      throw new LockException("Parent " + e.getObjectId() + " is locked by another session", user, e.getObjectId());
    } catch (IOException e) {
      throw new IOError(e);
    } catch (WriteLockedException e) {
      throw new WorkflowLockException("Element '" + e.getObjectId() + "' is locked by workflow!", null, e.getObjectId());
    }
  }


  //-----------------------------------------------------------------------------------------------------------
  // Inherit Workflow permissions wrapper for element within a store
  //-----------------------------------------------------------------------------------------------------------

  @Override
  public boolean inheritWorkflowPermission()
  {
    // Roots never inherit workflow permissions; the setter below always passes false no matter
    // what argument is given.
    return false;
  }

  @Override
  public void setInheritWorkflowPermission(final boolean inherit)
  {
    super.setInheritWorkflowPermission(false);
  }


  //-----------------------------------------------------------------------------------------------------------
  // Lock wrapper for elements within a store
  //-----------------------------------------------------------------------------------------------------------

  void addLock(final IDProvider storeElement)
  {
    // The lock methods below only delegate to the lock cache; lockElement and unlockElement also
    // wrap IOException in the unchecked IOError.
    _lockCache.addLock(storeElement);
  }

  public void lockElement(final Long id, final boolean lockChildren, final boolean checkWriteLocks, final boolean checkObjectWriteLock) throws ElementNotFoundException, RevisionMismatchException, LockedException, WriteLockedException
  {
    try {
      _lockCache.lockElement(id, lockChildren, checkWriteLocks, checkObjectWriteLock);
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  public void unlockElement(final Long id, final boolean unlockChilds) throws ElementNotFoundException
  {
    try {
      _lockCache.unlockElement(id, unlockChilds);
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  void removeLocks(final List<Long> ids)
  {
    _lockCache.removeLocks(ids);
  }

  public boolean isElementLocked(final Long id)
  {
    return _lockCache.isElementLocked(id);
  }

  public void updateElementLock(IDProvider storeElement)
  {
    // Updates the lock entry only for elements that are already locked; an unlocked element is not
    // locked by this call.
    if (_lockCache.isElementLocked(storeElement.getLongID())) {
      _lockCache.addLock(storeElement);
    }
  }

  public List<IDProvider> getLockedElements()
  {
    return _lockCache.getLockedElements();
  }


  //-----------------------------------------------------------------------------------------------------------
  // Misc
  //-----------------------------------------------------------------------------------------------------------

  @Override
  public StoreElement getChildByID(final long id)
  {
    return getStoreElement(id);
  }

  public void clearDeletedCache()
  {
    _elementCache.clearDeletedCache();
  }

  public void undeleteElementFromCache(Type type, StoreElementDTO dto)
  {
    _elementCache.markAvailable(type, dto, false);
  }

  public void unmarkUnavailable(final long id)
  {
    _elementCache.unmarkUnavailable(getType(), id);
  }

  public void unmarkUnavailable(String uid, UidType nameScope)
  {
    _elementCache.unmarkUnavailable(uid, nameScope);
  }

  @Override
  public abstract Type getType();


  private static final class StoreTypeFilter implements Filter<ElementInfo>, Serializable
  {
    private static final long serialVersionUID = 2L;
    private final Type _type;

    StoreTypeFilter(String type)
    {
      // Converts the name back to a Type once, so accept compares with == against each element's
      // store type.
      _type = Type.forName(type);
    }

    @Override
    public boolean accept(ElementInfo elementInfo)
    {
      return _type == elementInfo.getStoreType();
    }
  }


  /**
   * Pairs an element with the parent that applies to its event. Equality and hash code use the
   * element alone, which lets queue contains and remove find an entry regardless of the parent.
   */
  public final static class RemovedStoreElement
  {
    private final StoreElement _element;
    private final StoreElement _parent;

    RemovedStoreElement(StoreElement element, StoreElement parent)
    {
      _element = element;
      _parent = parent;
    }

    public StoreElement getStoreElement()
    {
      return _element;
    }

    public StoreElement getParent()
    {
      return _parent;
    }

    @Override
    public boolean equals(Object o)
    {
      // Requires the exact same class, then compares the wrapped elements with their own equals.
      return o != null && o.getClass() == this.getClass() && _element.equals(((RemovedStoreElement) o)._element);
    }

    @Override
    public int hashCode()
    {
      return _element.hashCode();
    }
  }


  //-----------------------------------------------------------------------------------------------------------
  // Refresh Operations
  //-----------------------------------------------------------------------------------------------------------

  public Map<Long, Long> refreshElements(final List<Long> ids, boolean force)
  {
    // A store pinned to a revision returns an empty map and loads nothing.
    if (getUserService().getRevision() != null) {
      return new HashMap<>();
    }
    // Loads fresh DTOs for the ids, then applies them through _refreshElements, which returns a
    // map from each id to its revision id.
    final List<StoreElementDTO> dtos = _elementCache.loadElements(this, ids);
    return _refreshElements(dtos, force);
  }

  public void refreshElements(final Map<Long, Long> id2revision)
  {
    if (getUserService().getRevision() != null) {
      return;
    }
    final List<StoreElementDTO> dtos = _elementCache.loadElements(this, id2revision);
    _refreshElements(dtos, false);
  }

  /**
   * Synchronized so concurrent refreshes cannot both miss the cache for the same id and each add a
   * new element. Example: DTO id 7 with revision 3 refreshes or builds element 7 and puts 7→3 in
   * the result.
   */
  synchronized Map<Long, Long> _refreshElements(final List<StoreElementDTO> dtos, boolean force)
  {
    AccessStoreContext context = null;
    _requestPrivilegedAccess();
    try {
      final Map<Long, Long> id2Revision = new HashMap<>();
      for (final StoreElementDTO elementDTO : dtos) {
        Long id = elementDTO.getId();

        // Each element is marked available before the cache lookup, so elements loaded again after
        // being flagged unavailable can be resolved.
        _elementCache.markAvailable(getType(), elementDTO, false);

        // Check if the element is cached
        DefaultStoreElement oldElement = _elementCache.getStoreElementIfCached(id);

        if (oldElement != null) {
          // just refresh the element
          oldElement.refresh(elementDTO, force, true);
          id2Revision.put(id, elementDTO.getRevisionId());
        } else {
          // One AccessStoreContext is created lazily and reused for all new elements of this call,
          // and only when at least one DTO is not cached.
          if (context == null) {
            context = new AccessStoreContext(_elementCache, this);
          }
          DefaultStoreElement newElement = AccessStoreBuilder.parse(context, this, elementDTO);
          newElement.setStore(this);
          _elementCache.addStoreElement(this, newElement);
          id2Revision.put(id, elementDTO.getRevisionId());
        }
      }
      return id2Revision;
    } finally {
      _returnPrivilegedAccess();
    }
  }

  //-----------------------------------------------------------------------------------------------------------
  // StoreElement Operations
  //-----------------------------------------------------------------------------------------------------------

  final StoreElementDTO save(final Revision revision, final DefaultStoreElement element) throws ElementNotFoundException, IOException
  {
    // Saves a snapshot DTO of the element under the given revision and returns the DTO the cache
    // produces.
    return _elementCache.saveElement(this, revision, new StoreElementDTO(element));
  }

  final DefaultStoreElement clone(final Revision oldRevision, final IDProvider givenParent, final DefaultStoreElement toClone)
  {
    DefaultStoreElement parent;
    // Parent choice: null keeps the source's parent, a DefaultStoreElement is used as given, and
    // any other IDProvider falls back to the root.
    if (givenParent == null) {
      parent = toClone.getParent();
    } else if (givenParent instanceof DefaultStoreElement) {
      parent = (DefaultStoreElement) givenParent;
    } else {
      parent = this;
    }
    parent.checkAccess(Permission.CAN_APPEND_FOLDER);
    parent.checkAccess(Permission.CAN_APPEND_LEAF);
    try {
      // Builds the revision comment, for example uid "news" and revision 42 give "clone
      // node$objectUid=news#revision=42"; the name is used when there is no uid.
      final StringBuilder comment = new StringBuilder();
      comment.append("clone node");
      comment.append('$');
      comment.append("objectUid");
      comment.append('=');
      comment.append(toClone.hasUid() ? toClone.getUid() : toClone.getName());
      comment.append('#');
      comment.append("revision");
      comment.append('=');
      comment.append(oldRevision.getId());
      final Revision revison = new DummyRevision(getProject().getId(), AccessImplUtil.getEditorInfoForRevision(getConnection().getUser()), comment.toString());
      DefaultStoreElement clone = _elementCache.cloneStoreElement(this, revison, parent, toClone.getId(), oldRevision);
      // Commits the revision the clone was created under before returning it, so the clone is not
      // handed out with its revision still open.
      this.commitRevision(clone.getRevision());
      return clone;
    } catch (IOException e) {
      throw new IOError(e);
    } catch (ElementNotFoundException e) {
      throw new IllegalStateException("Element not found: " + e);
    }
  }

  @Override
  public boolean isDeleted()
  {
    return false;
  }

  @Override
  public void delete() throws LockException
  {
    // Both delete variants refuse, because a store root cannot be removed.
    throw new de.galbevo.firstspirit.common.UnsupportedOperationException("Delete not supported for root elements!",
        "fs-resource.exception.StoreRootDeleteException");
  }

  @Override
  public void delete(Revision revision) throws LockException
  {
    throw new de.galbevo.firstspirit.common.UnsupportedOperationException("Delete not supported for root elements!",
        "fs-resource.exception.StoreRootDeleteException");
  }

  /**
   * A weak reference whose equality and hash code come from the referent's identity hash, taken at
   * construction, so they stay stable after the referent has been collected.
   */
  private static class IdentitfyWeakReference<T> extends WeakReference<T>
  {
    private int _hashCode;

    private IdentitfyWeakReference(T storeListener)
    {
      super(storeListener);
      _hashCode = System.identityHashCode(storeListener);
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj instanceof IdentitfyWeakReference && equals((IdentitfyWeakReference) obj);
    }

    private boolean equals(IdentitfyWeakReference obj)
    {
      // Two references are equal when their stored identity hash codes match; the referents
      // themselves are not compared.
      return hashCode() == obj.hashCode();
    }

    @Override
    public int hashCode()
    {
      return _hashCode;
    }
  }
}

/*
 * Keeps reference names (uids) of one uid type unique across a store by hooking into insert,
 * update, restore and delete. Each before hook checks and reserves the uid; if another element
 * already holds it, the element gets a free numbered variant and a DuplicateReferenceNameException
 * is thrown. The matching after hook or failure hook later releases that reservation and updates
 * the uid cache. Reservations, the cache and store lookups together decide whether a name is free,
 * and checkInternalState verifies both maps against the store.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.UniqueAttribute;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Enforces unique identifiers.
 */
class ReferenceNameValidator extends AbstractValidator {

  private static final Class<?> LOGGER = ReferenceNameValidator.class;

  /**
   * Upper bound on entries in the uid cache.
   */
  private final static int MAX_UID_CACHE_SIZE = 1 << 10; // 1024

  /**
   * Maps a uid to the id of the element that reserved it between a before hook and its after or
   * failed hook; checkInternalState reports any leftover entry as a leak.
   */
  private final ConcurrentMap<String, Long> _reservedSuggestions;
  /**
   * Weak cache of known uid to element id mappings; entries can disappear, so a miss is no proof
   * that a uid is free and the store is still asked.
   */
  private final Cache<String, Long> _uidCache;
  /**
   * Only elements whose unique attribute has this uid type are handled, as decided by hasUid.
   */
  private final IDProvider.UidType _uidType;

  ReferenceNameValidator(final IDProvider.UidType uidType) {
    _uidType = uidType;
    _reservedSuggestions = new ConcurrentHashMap<String, Long>();
    _uidCache = Cache.Factory.create(CacheType.WEAK, MAX_UID_CACHE_SIZE);
  }

  @Override
  public void beforeUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long
      newRevisionId) {
    if (hasUid(oldElement)) {
      final String uidAttrName = getUniqueAttributeName(oldElement);
      final String oldUid = oldElement.getNode().getAttribute(uidAttrName);
      final String newUid = changedElement.getNode().getAttribute(uidAttrName);
      // An unchanged uid makes no reservation, which matches afterUpdate, which also does nothing
      // unless the uid changed.
      if (newUid.equals(oldUid)) {
        return;
      }
      checkUid(changedElement, newUid);
    }
  }

  @Override
  public void afterUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement) {
    if (hasUid(oldElement)) {
      final String uidAttrName = getUniqueAttributeName(oldElement);
      final String oldUid = oldElement.getNode().getAttribute(uidAttrName);
      final String newUid = changedElement.getNode().getAttribute(uidAttrName);
      if (!oldUid.equals(newUid)) {
        // The new mapping is added before the old one is dropped and the reservation made in
        // beforeUpdate is released.
        addUid(newUid, changedElement.getId());
        removeUid(oldUid, changedElement.getId());
        removeReservedNameSuggestion(changedElement);
      }
    }
  }

  @Override
  public void beforeRestore(final StoreElementDTO parent, final StoreElementDTO restoredElement,
                            final long revisionId) {
    if (hasUid(restoredElement)) {
      final String uidAttrName = getUniqueAttributeName(restoredElement);
      final String newUid = restoredElement.getNode().getAttribute(uidAttrName);
      Long oldMappedId = getIdForUid(newUid);
      if (oldMappedId == null) {
        oldMappedId = getIdForUid(newUid, StoreImpl.getUniqueAttribute(restoredElement));
      }
      // Only a restore whose uid is used by a different element needs a check. On a cache miss the
      // store is asked.
      if (oldMappedId != null && oldMappedId != restoredElement.getId()) {
        checkUid(restoredElement, newUid);
      }
    }
  }

  @Override
  public void afterRestore(final StoreElementDTO parent, final StoreElementDTO restoredElement, final long
      revisionId) {
    if (hasUid(restoredElement)) {
      final String uidAttrName = getUniqueAttributeName(restoredElement);
      final String newUid = restoredElement.getNode().getAttribute(uidAttrName);
      // The reservation made in beforeRestore is released only when, after addUid, the cache still
      // maps the uid to a different element, the same condition under which checkUid ran.
      addUid(newUid, restoredElement.getId());
      final Long oldMappedId = getIdForUid(newUid);
      if (oldMappedId != null && oldMappedId != restoredElement.getId()) {
        removeReservedNameSuggestion(restoredElement);
      }
    }
  }

  private void removeReservedNameSuggestion(final StoreElementDTO dto) {
    final String uidAttrName = getUniqueAttributeName(dto);
    final String uid = dto.getNode().getAttribute(uidAttrName);
    // Read only for the assertion message.
    final Long oldId = _reservedSuggestions.get(uid);
    // Two-argument remove drops the entry only if it was reserved for this element, so another
    // element's reservation survives.
    final boolean removed = _reservedSuggestions.remove(uid, dto.getId());
    assert removed
            : '<' + dto.getNode().getTag() + " id=" + dto.getId() + ' ' + uidAttrName + "='" + uid + "'.../>, " +
                "attribute already mapped to id " + oldId;
  }

  @Override
  public void afterDelete(final StoreElementDTO parent, final StoreElementDTO dto, final long deleteRevisionId,
                          final boolean deleteRoot, final boolean couldBeReachableInRelease) {
    // The uid stays mapped if a released version may still be reachable; it is freed only for
    // never-released elements (release revision -1) or ones unreachable in release.
    if (hasUid(dto) && (dto.getReleaseRevisionId() == -1 || !couldBeReachableInRelease)) {
      final String uid = getUid(dto);
      if (uid != null) {
        removeUid(uid, dto.getId());
      }
    }
  }

  void removeUid(final String uid, final Long id) {
    // Removes the entry only while it still maps to this id.
    _uidCache.remove(uid, id);
  }

  @Override
  public void beforeInsert(final StoreElementDTO parent, final StoreElementDTO dto, final long revision) {
    if (hasUid(dto)) {
      final String uid = getUid(dto);
      checkUid(dto, uid);
    }
  }

  private void checkUid(final StoreElementDTO dto, final String oldUid) {
    final long id = dto.getId();
    final UniqueAttribute attribute = StoreImpl.getUniqueAttribute(dto);
    assert attribute != null : "dto has no unique attribute!";
    // Returns the uid itself if it could be reserved, otherwise a different free name now reserved
    // for this id.
    final String suggestion = reserveUidSuggestion(oldUid, attribute, id);
    if (!suggestion.equals(oldUid)) {
      // The suggestion is written into the node before throwing, and the exception carries the
      // rejected uid, the suggestion, the attribute name and the conflicting id, or -1 when the
      // cache does not know it.
      dto.getNode().setAttribute(attribute.getUidAttributeName(), suggestion);
      final Long oldId = _uidCache.get(oldUid);
      throw new DuplicateReferenceNameException("duplicate " + attribute.getUidAttributeName() + ": '" + oldUid + "' " +
          "for element with id " + id + (oldId != null ? " (used for id " + oldId + ')' : ""), oldUid, suggestion,
          attribute.getUidAttributeName(), oldId != null ? oldId : -1);
    }
  }

  private String reserveUidSuggestion(final String uid, final UniqueAttribute attribute, final long id) {
    if (!doReserveUidSuggestion(uid, attribute, id)) {
      // If the split yields base "news" and postfix ".html", candidates are tried as
      // "news_1.html", "news_2.html" and so on.
      final Pair<String, String> pair = FilenameCleaner.calculateBaseNameAndPostfix(uid);
      final String baseName = pair.getKey();
      final String postFix = pair.getValue();
      int i = 1;
      // No upper bound: the loop ends only when some candidate can be reserved.
      while (true) {
        final String result = baseName + '_' + i + postFix;
        if (doReserveUidSuggestion(result, attribute, id)) {
          return result;
        }
        i++;
      }
    }
    return uid;
  }

  private boolean doReserveUidSuggestion(final String uid, final UniqueAttribute attribute, final long reserveFor) {
    // A uid is free only if it is not reserved, not cached, wins the atomic reservation and is not
    // held by another element in the store.
    final Long reservedFor = _reservedSuggestions.get(uid);
    if (reservedFor != null) {
      return false;
    }
    final Long cached = _uidCache.get(uid);
    if (cached != null) {
      return false;
    }
    // putIfAbsent makes the reservation atomic, so among concurrent callers only the winner goes
    // on to query the store.
    if (_reservedSuggestions.putIfAbsent(uid, reserveFor) == null) {
      final Long id = getIdForUid(uid, attribute);
      // When the store maps the uid to another element, that mapping is cached to answer later
      // checks and the reservation is undone; a mapping to reserveFor itself keeps the
      // reservation.
      if (id != null && id != reserveFor) {
        addUid(uid, id);
        _reservedSuggestions.remove(uid);
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Tries to get a StoreElements id for a given uid, or null if uid not in use.
   * This method doesn't reserve and the result might not be accurate
   * at the time it is used.
   */
  public Long getIdForUid(final String uid) {
    return _uidCache.get(uid);
  }

  public void addUid(final String uid, final Long id) {
    // setIfAbsent returns the mapping now in place; the assertion fails if the uid was already
    // mapped to a different id.
    final Long mapped = _uidCache.setIfAbsent(uid, id);
    assert mapped.equals(id) : "cannot set uid '" + uid + "' to id " + id + ", already mapped to id " + mapped;
  }

  Long getIdForUid(final String identifier, final UniqueAttribute attribute) {
    return getStore().getIdForUid(identifier, attribute.getStorageType());
  }

  @Override
  public void insertFailed(final StoreElementDTO newChild, final long revision) {
    // A failed insert releases the reservation made in beforeInsert.
    cleanUp(newChild);
  }

  @Override
  public void afterInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revision) {
    if (hasUid(newChild)) {
      // beforeInsert either reserved this uid for the element or threw, so the reservation is
      // expected here and is released before the uid is cached.
      removeReservedNameSuggestion(newChild);
      final String uid = getUid(newChild);
      addUid(uid, newChild.getId());
    }
  }

  @Override
  public void updateFailed(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long
      revision) {
    cleanUp(changedElement);
  }

  private void cleanUp(final StoreElementDTO dto) {
    final UniqueAttribute ua = StoreImpl.getUniqueAttribute(dto);
    if (ua != null) {
      final String newUid = ua.getUid(dto);
      // Removes the reservation only if it belongs to this element.
      _reservedSuggestions.remove(newUid, dto.getId());
    }
  }

  public IDProvider.UidType getUidType() {
    return _uidType;
  }

  final String getUid(final StoreElementDTO dto) {
    return dto.getNode().getAttribute(getUniqueAttributeName(dto));
  }

  private String getUniqueAttributeName(final StoreElementDTO dto) {
    final UniqueAttribute ua = StoreImpl.getUniqueAttribute(dto);
    assert ua != null : "dto has no unique attribute! " + dto.getNode().getTag();
    return ua.getUidAttributeName();
  }

  private boolean hasUid(final StoreElementDTO dto) {
    final UniqueAttribute ua = StoreImpl.getUniqueAttribute(dto);
    return ua != null && _uidType.equals(ua.getUidType());
  }

  @Override
  public void checkInternalState() {
    final StoreImpl store = getStore();
    if (store != null) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("checking caches for " + store.getStoreType()
                + ", project " + store.getProjectId()
                + ", uid-type " + _uidType, LOGGER);
      }
      // Declared outside the loop so the outer catch can name the uid that was being checked.
      String uid = null;
      try {
        final Iterator<String> it = _uidCache.keys();
        while (it.hasNext()) {
          uid = it.next();
          try {
            // Each cached uid must resolve in the store, first with the last argument false and
            // then true; failing both ways throws.
            StoreElementDTO element = store.getElement(-1, uid, _uidType, false);
            if (element == null) {
              element = store.getElement(-1, uid, _uidType, true);
              if (element == null) {
                throw new IllegalStateException("uid " + _uidType + ":'" + uid + "' cached but element couldn't be " +
                        "found!");
              }
            }
          } catch (ElementNotFoundException e) {
            final StoreElementDTO element = store.getElement(-1, uid, _uidType, true);
            if (element == null) {
              throw new IllegalStateException("uid " + _uidType + ":'" + uid + "' cached but element couldn't be " +
                      "found!", e);
            }
          }
        }
      } catch (ElementNotFoundException e) {
        throw new IllegalStateException("uid " + _uidType + ":'" + uid + "' cached but element couldn't be found!", e);
      }
    }
    // Any remaining reservation counts as a leak, so this check assumes no insert, update or
    // restore is between its before and after hooks.
    if (_reservedSuggestions.size() > 0) {
      throw new IllegalStateException("leaked reserved suggestions for " + _uidType + ": " + _reservedSuggestions);
    }
  }

  /**
   * Returns the id holding a reservation for the uid, or null when none exists.
   */
  Long getReservation(final String uid) {
    return _reservedSuggestions.get(uid);
  }

}

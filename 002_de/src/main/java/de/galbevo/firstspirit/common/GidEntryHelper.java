package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.nexport.sync.SyncUtil;

import java.util.UUID;

/**
 * This helper provides methods to get or create gids for {@link IDProvider}.
 */
public class GidEntryHelper {

  private final GidRegistry _gidRegistry;

  public GidEntryHelper(GidRegistry gidRegistry) {
    _gidRegistry = gidRegistry;
  }

  /**
   * Returns the gid entry for the {@link IDProvider} or null.
   *
   * @param idProvider the element to get the gid entry for
   * @return the gid entry for the {@link IDProvider} or null
   */
  public GidRegistry.GidEntry getGid(IDProvider idProvider) {
    return _gidRegistry.getIdProviderGidEntry(idProvider.getStore().getType(), idProvider.getId());
  }

  /**
   * Returns the gid entry for the {@link IDProvider}. If not found the UUID is generated and a new entry is added.
   *
   * @param idProvider the element to get the gid entry for
   * @return the gid entry for the {@link IDProvider}
   */
  GidRegistry.GidEntry getCreateGid(IDProvider idProvider) {
    final IdProviderGidEntry currentGidEntry = _gidRegistry.getIdProviderGidEntry(idProvider.getStore().getType(), idProvider.getId());
    // An entry without a GID is treated like a missing one, so a new UUID is created.
    return getCreateGid(idProvider, currentGidEntry != null && currentGidEntry.hasGid() ? currentGidEntry.getGid() : null);
  }

  /**
   * Returns the gid entry for the {@link IDProvider}. If not found the UUID is set to the given UUID or generated.
   *
   * @param idProvider the element to get the gid entry for
   * @param uuid       the uuid to use for the entry (optional)
   * @return the gid entry for the {@link IDProvider}
   */
  public GidRegistry.GidEntry getCreateGid(IDProvider idProvider, UUID uuid) {
    IDProvider.UidType uidType = null;
    String uid = null;
    // UID data is only passed on when the element has one; it feeds name-based or registry-created
    // UUIDs.
    if (idProvider.hasUid()) {
      uidType = idProvider.getUidType();
      uid = idProvider.getUid();
    }
    return getCreateGid(idProvider.getStore().getType(), idProvider.getId(), uuid, uidType, uid);
  }

  /**
   * Returns the gid entry for the {@link IDProvider}. If not found the UUID is set to the given UUID or generated.
   *
   * @param storeType          the store type
   * @param elementId          the element id
   * @param uuid               the uuid to use for the entry (optional)
   * @param uidType            the UIDType (optional)
   * @param uid                the UID (optional)
   * @return the gid entry for the {@link IDProvider}
   */
  public GidRegistry.GidEntry getCreateGid(Store.Type storeType, long elementId, UUID uuid, IDProvider.UidType uidType, String uid) {
    IdProviderGidEntry entry = _gidRegistry.getIdProviderGidEntry(storeType, elementId);
    boolean update = false;
    if (uuid != null) {
      // Claiming a given UUID first removes every other element's entry that holds it, so one UUID
      // maps to at most one element.
      update = validateUuidEntries(storeType, elementId, uuid);
    }
    if (entry != null && (uuid != null || entry.hasGid())) {
      // An existing entry with the same UUID is kept unchanged unless conflicting entries were
      // removed.
      if (uuid != null && !uuid.equals(entry.getGid())) {
        logInfo("Updating UUID for element " + elementId + ": " + uuid + " (old UUID was " + entry.getGid() + ')',
                getClass());
        update = true;
      }
    } else {
      // Without a requested UUID, a missing entry or one without a GID gets a new UUID.
      if (uuid == null) {
        if (SyncUtil.nameBasedGids()) {
          uuid = getNameBasedGidForTests(storeType, elementId, uidType, uid);
        } else {
          uuid = _gidRegistry.createUuidForElement(storeType, elementId, uid);
        }
        logDebug("Creating random UUID for element " + elementId + ": " + uuid, getClass());
        update = true;
      }
    }
    if (update || entry == null) {
      // Create a new entry if the UUID changed or no entry existed
      entry = new IdProviderGidEntry(uuid, storeType, elementId);
      _gidRegistry.setIdProviderGidEntry(entry, true);
    }
    return entry;
  }

  private boolean validateUuidEntries(Store.Type storeType, long elementId, UUID uuid) {
    boolean update = false;
    IdProviderGidEntry entry = _gidRegistry.getIdProviderGidEntry(uuid);
    // Remove entries of other elements that use the same UUID
    while (entry != null && (storeType != entry.getStoreType() || elementId != entry.getElementId()
        .longValue())) {
      logInfo("Deleting ambiguous element entry for UUID " + uuid + ": " + storeType + ' ' + elementId
              + " (old element entry was " + entry.getStoreType() + ' ' + entry.getElementId() + ')',
          getClass());
      _gidRegistry.deleteIdProviderGidEntry(entry);
      update = true;
      entry = _gidRegistry.getIdProviderGidEntry(uuid);
    }
    return update;
  }

  private void logInfo(String msg, Class<?> logger) {
    if (Logging.isInfoEnabled(logger)) {
      Logging.logInfo(msg, logger);
    }
  }

  private void logWarning(String msg, Class<?> logger) {
    if (Logging.isWarnEnabled(logger)) {
      Logging.logWarning(msg, logger);
    }
  }

  private void logDebug(String msg, Class<?> logger) {
    if (Logging.isDebugEnabled(logger)) {
      Logging.logDebug(msg, logger);
    }
  }

  /**
   * Returns the name based GID for the element, only used if {@link SyncUtil#nameBasedGids()} returns true.
   *
   * @param storeType the store type of the element
   * @param elementId the element id
   * @param uidType   the UIDType (optional)
   * @param uid       the UID (optional)
   * @return the name based GID.
   */
  private static UUID getNameBasedGidForTests(final Store.Type storeType, final long elementId, final IDProvider.UidType uidType, final String uid) {
    if (uidType != null && uid != null) {
      // use type and UID name
      return UUID.nameUUIDFromBytes((storeType.toString() + '-' + uidType.name() + '-' + uid).getBytes());
    } else {
      // fallback using the element id
      return UUID.nameUUIDFromBytes((storeType.toString() + '-' + elementId).getBytes());
    }
  }

}

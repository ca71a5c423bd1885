package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.manager.IdManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maps old ids to new ids.
 *
 * Technically it maps longs to objects, because the new id
 * might be set to a NOT_YET_SET object if the appropiate id
 * to map the old id to was not yet set.
 */
public class IdMap {
    /**
     * Compared by identity only; a fresh Object can never equal a Long, so a placeholder is never
     * mistaken for a real mapping.
     */
    public static final Object NOT_YET_SET = new Object();

    private final IdManager _idManager;
    private final Map<Long, Object> _ids;
    private final boolean _createNewIds;
    /**
     * Starts at 0, so getMaxOldId() stays 0 when only negative or no ids were seen.
     */
    private long _maxOldId;

    public IdMap(IdManager idManager, boolean createNewIds) {
        _idManager = idManager;
        _createNewIds = createNewIds;
        _ids = new HashMap<Long, Object>();
    }

    /**
     * Adds the given long oldId to the ID map
     * if it is not yet present.
     *
     * @param oldId The old ID to map to another new ID.
     */
    public void addOldId(long oldId) {
        // An existing mapping, real or placeholder, is left untouched; only unknown ids get the
        // placeholder.
        if (!_ids.containsKey(oldId))
            _ids.put(oldId, NOT_YET_SET);

        if (oldId > _maxOldId)
            _maxOldId = oldId;
    }

    /**
     * Adds the given long oldId and newId to the ID map.
     *
     * @param oldId The old ID to map to another new ID.
     * @param newId The new ID to map the old ID to.
     *
     * @throws IdMappingException If the oldId is already mapped to another id.
     *
     * @see IdMappingException
     */
    public void addId(long oldId, long newId) throws IdMappingException {
        // The put happens first so the previous value comes back in one lookup; a conflicting
        // value is restored below.
        final Object prev = _ids.put(oldId, newId);
        // A previous NOT_YET_SET or null is simply replaced; mapping the same pair twice is also
        // accepted.
        if (prev instanceof Long) {
            final long prevNewId = (Long) prev;
            if (newId != prevNewId) {
                // Restores the earlier mapping so a failed call leaves the map unchanged, e.g.
                // 5->100 stays when 5->200 is refused.
                _ids.put(oldId, prev);
                throw new IdMappingException("Error mapping new id " + newId +
                    ". Id " + oldId + " was already mapped to new id " + prevNewId,
                    oldId, prevNewId, newId);
            }
        }

        if (oldId > _maxOldId)
            _maxOldId = oldId;
    }

    /**
     * Returns the new id for the given old ID.
     * If no new ID is already negotiated, a new id is obtained
     * with getNextId() of IdManager if createNewIds is TRUE. 
     * If createNewIds is FALSE, the new id is set to the old-id.
     * 
     * @param oldId The old id to map to a new ID.
     *
     * @return The new id for the given old id.
     */
    public long getNewId(long oldId) {
        return getNewId(oldId, false);
    }
    
    /**
     * Returns the new id for the given old ID.
     * If no new ID is already negotiated, a new id is obtained
     * with getNextId() of IdManager if createNewIds is TRUE or forceNewId is TRUE.
     * If createNewIds is FALSE and forceNewId is FALSE, the new id is set to the old-id.
     * 
     * @param oldId The old id to map to a new ID
     * @param forceNewId If TRUE <strong>always</strong> force a new id to
     *                   be created by calling getNextId() of IdManager. 
     *                   If FALSE a new id will only be created if createNewIds
     *                   is TRUE, otherwise the id will be identical to the oldId.
     * @return The new id for the given old id.
     */
    public long getNewId(long oldId, boolean forceNewId) {
        Object newId = _ids.get(oldId);
        // Both an unknown id and a placeholder get resolved here, and the result is stored so
        // later calls return the same value.
        if (null == newId || NOT_YET_SET == newId) {
            if (_createNewIds || forceNewId) {
                newId = _idManager.getNextId();
            } else {
                // Identity mapping: with createNewIds false and no force, old id 42 maps to 42.
                newId = oldId;
            }
            _ids.put(oldId, newId);
        }

        if (oldId > _maxOldId)
            _maxOldId = oldId;

        // Every value reaching here is a Long, because a placeholder was replaced above.
        return (Long) newId;
    }

    /**
     * Returns the old ID for the given new ID.
     * 
     * @param newId The new id to return the old ID
     *
     * @return The old ID for the given new ID, 
     *         or -1 if there is no negotiated new ID.
     *         
     * @see #getNewId(long)
     */
    public long getOldId(Long newId) {
        // Linear scan over all entries; if several old ids map to the same new id, which key is
        // returned depends on HashMap order.
        for (Map.Entry<Long, Object> entry : _ids.entrySet()) {
            // A NOT_YET_SET value never equals a Long, so placeholders never match.
            if (entry.getValue().equals(newId)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Returns the maximum id of all calls to addOldId, addId and getNewId.
     * @return The maximum of all processed old ids.
     */
    public long getMaxOldId() {
        return _maxOldId;
    }

    /**
     * Returns the id map.
     * @return The IDMap.
     */
    public Map<Long, Object> getIdMap() {
        // Read-only view: callers see later changes but cannot write through it; values may still
        // be NOT_YET_SET.
        return Collections.unmodifiableMap(_ids);
    }
}

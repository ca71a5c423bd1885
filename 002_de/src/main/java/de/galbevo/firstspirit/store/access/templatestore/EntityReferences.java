/*
 * Collects, for one entity type, the ids of its own entities and of the entities they reference,
 * keeping plain and aggregating references apart. Each entity is kept in two forms: as its gid
 * string in a sorted set, and as its technical id mapped to that gid string in a sorted map.
 * removeFromRefs then strips from the reference collections every entity owned by the given
 * EntityReferences objects, so only references to entities outside that group remain. The getters
 * return the live collections held in the fields.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.or.schema.Entity;

import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class EntityReferences
{
    private static final Class<?> LOGGER = EntityReferences.class;
    
    private final String _entityTypeName;

    private final SortedSet<String> _entityGids;
    private final SortedMap<Long, String> _entityIds;

    private final SortedSet<String> _refEntityGids;
    private final SortedMap<Long, String> _refEntityIds;

    private final SortedSet<String> _aggregatingRefEntityGids;
    private final SortedMap<Long, String> _aggregatingRefEntityIds;

    public EntityReferences(String entityTypeName) {
        _entityTypeName = entityTypeName;
        _entityGids = new TreeSet<String>();
        _entityIds = new TreeMap<Long, String>();
        _refEntityGids = new TreeSet<String>();
        _refEntityIds = new TreeMap<Long, String>();
        _aggregatingRefEntityGids = new TreeSet<String>();
        _aggregatingRefEntityIds = new TreeMap<Long, String>();
    }

    public String getEntityTypeName() {
        return _entityTypeName;
    }

    /**
     * Removes by technical id from the maps and by gid from the sets, for both reference kinds;
     * passing a collection that includes this object also drops references to this type's own
     * entities.
     */
    void removeFromRefs(final Collection<EntityReferences> references) {
        for (final EntityReferences ref : references) {
            for (final Long id : ref.getEntityIds().keySet()) {
                _refEntityIds.remove(id);
                _aggregatingRefEntityIds.remove(id);
            }
            for (final String gid : ref.getEntityGids()) {
                _refEntityGids.remove(gid);
                _aggregatingRefEntityGids.remove(gid);
            }
        }
    }

    public SortedMap<Long, String> getEntityIds() {
        return _entityIds;
    }

    public SortedSet<String> getEntityGids() {
        return _entityGids;
    }

    public boolean hasEntities() {
        // True if either form holds an entry; an entity without a gid appears only in the id map.
        return !_entityIds.isEmpty() || !_entityGids.isEmpty();
    }

    public SortedMap<Long, String> getRefEntityIds() {
        return _refEntityIds;
    }

    public SortedSet<String> getRefEntityGids() {
        return _refEntityGids;
    }

    public boolean hasRefEntities() {
        return !_refEntityIds.isEmpty() || !_refEntityGids.isEmpty();
    }

    public SortedMap<Long, String> getAggregatingRefEntityIds() {
        return _aggregatingRefEntityIds;
    }

    public SortedSet<String> getAggregatingRefEntityGids() {
        return _aggregatingRefEntityGids;
    }

    public boolean hasAggregatingRefEntities() {
        return !_aggregatingRefEntityIds.isEmpty() || !_aggregatingRefEntityGids.isEmpty();
    }

    public void addEntity(Entity entity) {
        final UUID gid = entity.getGid();
        // Without a gid the entity is still recorded by technical id, mapped to the empty string,
        // but nothing is added to the gid set.
        if (gid != null) {
            _entityGids.add(gid.toString());
            _entityIds.put(ContentUtil.getTechnicalId(entity), gid.toString());
        } else {
            Logging.logWarning("Entity "+ExportUtil.getEntityLogString(entity)+" has no gid", LOGGER);
            _entityIds.put(ContentUtil.getTechnicalId(entity), "");
        }
    }

    public void addTargetReference(final Entity source, final Entity target, final boolean isAggregating) {
        final long targetId = ContentUtil.getTechnicalId(target);
        final UUID gid = target.getGid();
        final String targetUuid;
        if (gid != null) {
            targetUuid = gid.toString();
        } else {
            Logging.logWarning("Entity "+ExportUtil.getEntityLogString(target)
                    +" referenced by "+ExportUtil.getEntityLogString(source)+" has no gid", LOGGER);
            // Unlike addEntity, a missing target gid is stored as the empty string in the gid set
            // too, so several gid-less targets share one set entry while keeping separate id
            // entries.
            targetUuid = "";
        }
        if (isAggregating) {
            _aggregatingRefEntityGids.add(targetUuid);
            // Put replaces any earlier entry for the same id, and adding a duplicate gid leaves
            // the set unchanged.
            _aggregatingRefEntityIds.put(targetId, targetUuid);
        }
        else {
            _refEntityGids.add(targetUuid);
            _refEntityIds.put(targetId, targetUuid);
        }
    }

    /**
     * Records each target in list order under the same aggregating flag.
     */
    public void addTargetReferences(final Entity source, final List<Entity> targets, final boolean isAggregating) {
        for (final Entity target : targets) {
            addTargetReference(source, target, isAggregating);
        }
    }

}

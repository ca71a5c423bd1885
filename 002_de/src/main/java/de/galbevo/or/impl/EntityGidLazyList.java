/*
 * A lazily loaded list of entities keyed by their UUID gids. Entries missing from the session
 * cache are loaded in blocks through the session, at the query time the list was created with.
 * Every entity placed into the list must have a gid, and add or set throw IllegalStateException
 * otherwise.
 */
package de.galbevo.or.impl;

import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.common.util.IdentifierList;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.schema.Entity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

final class EntityGidLazyList extends AbstractLazyList<UUID, Entity>
                           implements IdentifierList<UUID, Entity> {

    private final EntityTypeImpl _entityType;
    private final long _queryTime;
    private final AbstractSession _session;

    EntityGidLazyList(EntityTypeImpl entityType, Collection<UUID> entityGids, long queryTime, int blockSize, AbstractSession session) {
        super(entityGids, blockSize);

        _entityType = entityType;
        _queryTime = queryTime;
        _session = session;
    }

    @Override
    protected Entity[] fetch(List<UUID> gids) {
        // Every block is loaded at the stored query time, so later blocks see the same point in
        // time as earlier ones.
        return _session.load(_entityType, gids, _queryTime);
    }

    @Override
    protected UUID getId(Entity entity) {
        return getAndCheckGid(entity);
    }

    @Override
    public UUID getKey(int index) {
        return getId(index);
    }

    @Override
    protected Entity getIfCached(UUID gid) {
        return _session.getFromCache(gid);
    }

    @Override
    public void add(int index, Entity entity) {
        getAndCheckGid(entity);
        super.add(index, entity);
    }

    @Override
    public Entity set(int index, Entity entity) {
        getAndCheckGid(entity);
        return super.set(index, entity);
    }

    @Override
    public int indexOf(Object o) {
        // An entity without a gid can't match an entry here, because add and set refuse such
        // entities, so -1 is returned right away.
        if (o instanceof Entity && ((Entity)o).getGid() == null)
            return -1;
        return super.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        if (o instanceof Entity && ((Entity)o).getGid() == null)
            return -1;
        return super.lastIndexOf(o);
    }

    /**
     * Shared by getId, add and set, so an entity without a gid is rejected the same way on every
     * path.
     */
    private UUID getAndCheckGid(Entity entity) {
        UUID gid = entity.getGid();
        if (gid == null)
            throw new IllegalStateException("Entity '" + entity + "' has no gid");
        return gid;
    }
}

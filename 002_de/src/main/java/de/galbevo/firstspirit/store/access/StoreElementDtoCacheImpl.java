/*
 * Serves as the element DTO cache without holding anything locally. Every load, save, insert and
 * clone call goes straight to the server's StoreManager, which is taken from the root's connection
 * and given the root's project id, store type and release flag. The update and remove
 * notifications are therefore no-ops. The class has no fields, so the single shared INSTANCE can
 * serve every store root.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class StoreElementDtoCacheImpl implements StoreElementDtoCache {

    /**
     * Stateless, so one shared instance is enough for all callers.
     */
    public static final StoreElementDtoCache INSTANCE = new StoreElementDtoCacheImpl();

    @Override
    public List<StoreElementDTO> loadElements(final DefaultStoreRoot root, final List<Long> ids) {
        // This overload passes the store type object itself, while the map-based overload and
        // loadElement pass the type's name.
        return root.getConnection().getManager(StoreManager.class).getElements(root.getProject().getId(), root.getType(), ids, root.isRelease());
    }

    @Override
    public List<StoreElementDTO> loadElements(final DefaultStoreRoot root, final Map<Long, Long> id2revision) {
        // Each map entry pairs an element id with a revision, so every element is requested at its
        // own revision rather than the current one.
        return root.getConnection().getManager(StoreManager.class).getElements(root.getProject().getId(), root.getType().getName(), id2revision, root.isRelease());
    }

    @Override
    public StoreElementDTO loadElement(final DefaultStoreRoot root, final long id) throws ElementNotFoundException, IOException {
        // A missing element surfaces as the declared ElementNotFoundException.
        return root.getConnection().getManager(StoreManager.class).getElement(root.getProject().getId(), root.getType().getName(), id, root.isRelease());
    }

    /**
     * Nothing is cached here, so there is no local copy to update.
     */
    @Override
    public void storeElementUpdated(final StoreElementDTO dto) {
        // do nothing
    }

    /**
     * Nothing is cached here, so there is nothing to evict.
     */
    @Override
    public void removeStoreElements(final List<Long> ids) {
        // do nothing
    }

    @Override
    public StoreElementDTO saveElement(final DefaultStoreRoot root, final Revision revision, final StoreElementDTO dto) throws ElementNotFoundException, IOException {
        final ServerConnection connection = root.getConnection();
        // The connection's session id is sent with the write, together with a fixed true flag.
        return connection.getManager(StoreManager.class).setElement(revision, root.getProject().getId(), root.getType().getName(), dto, connection.getSessionId(), true);
    }

    @Override
    public StoreElementDTO insertElement(final DefaultStoreRoot root, final Revision revision, final long parentId, final StoreElementDTO elementDTO, final long nextSiblingId, final boolean unifyRefNames) throws ElementNotFoundException, LockedException, WriteLockedException {
        final ServerConnection connection = root.getConnection();
        // LockedException and WriteLockedException pass through unchanged;
        // StoreElementFactory.commit turns them into LockException and WorkflowLockException.
        return connection.getManager(StoreManager.class).insertElement(revision, root.getProject().getId(), root.getType().getName(), parentId, elementDTO, nextSiblingId, unifyRefNames, connection.getSessionId());
    }

    @Override
    public StoreElementDTO cloneElement(final DefaultStoreRoot store, final Revision revision, final StoreElementDTO parentDTO, final long elementId, final Revision oldRevision) throws ElementNotFoundException, IOException {
        final ServerConnection connection = store.getConnection();
        // Only the parent DTO's id is used. Unlike save and insert, no session id is sent, and
        // oldRevision names the revision to copy from.
        return connection.getManager(StoreManager.class).clone(revision, store.getProject().getId(), store.getType(), elementId, parentDTO.getId(), oldRevision);
    }
}

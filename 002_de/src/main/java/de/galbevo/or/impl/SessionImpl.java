/*
 * Tracks pending work for one session: _changed holds entities with unsaved state, _id2entity
 * gives each entity created here a local integer id, and a Transaction collects reference
 * commands. calcChanged prepares a commit by cascading deletes that follow from removed relations,
 * processing released entities and their children, and dropping CHANGING entities with nothing to
 * update. doCommit turns the transaction into commands, sends them to the handler, then maps the
 * results back onto each changed entity and the cache. After a commit, failed or not, the
 * transaction, the local ids and the changed set all start fresh. rollback reverts changed
 * entities and replaces the transaction; close commits pending changes first and then nulls the
 * transaction, which calcChanged treats as a closed session.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.TemporalIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the Session Interface which is the central point to retrieve, create, update and delete entities
 * or schema elements from the database.
 */
public class SessionImpl extends AbstractSession {

    /**
     * Entities with pending work; filled by createEntity, _release and fireChange, emptied by
     * rollback, close and the end of every doCommit.
     */
    private final Set<EntityImpl> _changed;
    /**
     * Keyed by entity, valued by a local id equal to the map size at insertion, so the first
     * created entity gets 0 and the second 1; doCommit uses this id to find the identifier the
     * database generated.
     */
    private final Map<EntityImpl, Integer> _id2entity;
    /**
     * True when the handler is a release handler or a read-only session was requested.
     */
    private final boolean _readOnly;
    /**
     * Replaced by rollback and after each commit; null only after close.
     */
    private Transaction _transaction;


    /**
     * Opens a new read-only session on the given SessionHandler.
     *
     * @param handler The SessionHandler this Session belongs to
     * @return a new read-only Session
     */
    public static SessionImpl createReadOnlySession(SessionHandler handler) {
        // shared is false and readOnly is true for these sessions.
        return new SessionImpl(handler, false, true);
    }

    /**
     * Constructor which also calls {@link AbstractSession}
     *
     * @param handler the SessionHandler this Session belongs to.
     */
    public SessionImpl(SessionHandler handler) {
        this(handler, false);
    }

    /**
     * Constructor which also calls {@link AbstractSession}
     *
     * @param handler The SessionHandler this Session belongs to
     * @param shared  Determine if the Session is shared or not
     */
    public SessionImpl(SessionHandler handler, boolean shared) {
        this(handler, shared, false);
    }

    private SessionImpl(SessionHandler handler, boolean shared, boolean readOnly) {
        super(handler, shared);
        // A release handler forces read-only, whatever the caller passed.
        _readOnly = handler.isRelease() || readOnly;
        _changed = new HashSet<>();
        _id2entity = new HashMap<>();
        _transaction = new Transaction(this);
    }

    /**
     * Creates a new entity with the given name.
     *
     * @param name the name of the EntityType to create
     * @return the newly created EntityImpl
     * @throws SchemaException if the given name doesn't point to an existing EntityType
     * @throws UnsupportedOperationException when the Session is a release Session
     */
    @Override
    public synchronized EntityImpl createEntity(String name) throws SchemaException {
        if (isRelease()) {
            throw new UnsupportedOperationException("Create a new entity with a release session isn't supported");
        }

        final EntityTypeImpl entityType = getSchema().getEntityType(name);
        if (entityType == null) {
            throw new SchemaException("invalid entity type '" + name + '\'');
        }

        final EntityImpl result = new EntityImpl(entityType, this);
        // Numbering restarts at 0 after each commit, because doCommit clears the map.
        _id2entity.put(result, _id2entity.size());
        // Registering the new entity as changed is what makes the next commit insert it.
        _changed.add(result);
        return result;
    }

    @Override
    public void delete(final Entity entity) throws ORException {
        // check if entity from this session
        if (entity.getSession() != this) {
            throw new ORException("entity not from this session");
        }
        // entity could be deleted
        switch (entity.getState()) {
            case NEW:        // NEW: no action needed
            case NOT_EXISTS: // NOT_EXISTS: has already been deleted
                return;
            case TEMPORAL_INVALID:
            case RELEASING:
                throw new ORException("illegal state for deletion: " + entity);
            default:
                // Every state not handled above, such as PERSISTENT or CHANGING, is handed to
                // DeleteEntity.
                new DeleteEntity(this).process((EntityImpl) entity);
                break;
        }
    }

    @Override
    public synchronized void rollback() {
        // Each entity in _changed is reverted to its pre-session state before the set is emptied.
        for (final EntityImpl entity : _changed) {
            entity.sessionRollback();
        }
        _changed.clear();
        // A fresh transaction discards all pending reference commands.
        _transaction = new Transaction(this);

        resetSessionTime();
    }

    @Override
    public synchronized boolean refresh() {
        // Refresh is refused while changes are pending, so unsaved work is never silently
        // discarded; otherwise it rolls back, which also resets the session time.
        if (hasChanges()) {
            return false;
        }
        rollback();
        return true;
    }

    @Override
    synchronized void clearCache() {
        super.clearCache();
        // Local ids go with the cache, so getLocalId fails afterwards for entities created
        // earlier.
        _id2entity.clear();
    }

    @Override
    void signalEntityRollback(final EntityImpl entity, final boolean rollbackRelations) {
        // The entity leaves the changed set; with rollbackRelations, the transaction undoes its
        // relation commands and returns the entities they touched, and each of those that is
        // neither NEW nor PERSISTENT is rolled back too.
        _changed.remove(entity);
        if (rollbackRelations && _transaction != null) {
            final Collection<EntityImpl> entities = _transaction.rollbackRelationCommands(entity);
            for (final EntityImpl dependentEntity : entities) {
                if (dependentEntity.getState() == Entity.PersistentState.NEW ||
                        dependentEntity.getState() == Entity.PersistentState.PERSISTENT) {
                    continue;
                }
                dependentEntity.rollback();
            }
        }
    }

    /**
     * Closes the Session. If there are changes that haven't been commited before, the commit() method will be called.
     *
     * @throws ORException thrown by commit() method
     */
    @Override
    public synchronized void close() throws ORException {
        // If commit throws, the state below is not cleared and super.close is not reached.
        if (hasChanges()) {
            commit();
        }
        _changed.clear();
        if (_id2entity != null) {
            _id2entity.clear();
        }
        // A null transaction marks the session as closed for hasChanges and calcChanged.
        _transaction = null;

        super.close();
    }

    @Override
    public boolean hasChanges() {
        // && binds tighter than ||, so the transaction is only checked when _changed is empty and
        // the transaction still exists.
        return !_changed.isEmpty() || _transaction != null && _transaction.hasChanged();
    }

    @Override
    public void release(final Entity entity) throws ORException {
        // check if entity from this session
        if (entity.getSession() != this) {
            throw new ORException("entity not from this session");
        }

        // cannot release on a release session and a session must be temporal to support
        // release operation
        if (isRelease()) {
            throw new ORException("release operation isn't allowed");
        }
        // Release needs temporal identifiers, which only temporal sessions have.
        if (isTemporal()) {
            _release((EntityImpl) entity);
        } else {
            throw new ORException("release operation isn't allowed for non-temporal sessions");
        }
    }

    private void _release(final EntityImpl entity) {
        // just check live state
        entity.checkAndLoad();

        // if the state is already RELEASING, we don't have to do anything
        if (entity.getState() == Entity.PersistentState.RELEASING) {
            return;
        }

        // check if temporal valid (not released yet)
        final TemporalIdentifier id = (TemporalIdentifier) entity.getIdentifier();
        // A validTo of Long.MAX_VALUE is the only value that counts as not yet released; any other
        // value is rejected.
        if (id.getValidTo() != Long.MAX_VALUE) {
            throw new ORException("The entity " + entity + " isn't releasable, state is " + entity.getState());
        }

        // set to releasing
        entity.setState(Entity.PersistentState.RELEASING);
        // Marked here so that calcChanged and doCommit pick it up.
        _changed.add(entity);
    }

    @Override
    public Set<Entity> getChanged() {
        // Returns a copy, so callers cannot alter the session's set.
        return new HashSet<>(_changed);
    }

    @Override
    protected Set<EntityImpl> calcChanged() {
        // check for remove relation command that should delete entities
        final Transaction transaction = _transaction;
        if (transaction == null) {
            throw new IllegalStateException("session is closed");
        }

        // Deleting a cascaded child can create further remove-relation commands, so passes repeat
        // until one deletes nothing; children already DELETING are skipped so that none is deleted
        // twice.
        boolean repeat;
        do {
            repeat = false;
            // Iterates a copy because delete adds commands to the transaction during the loop.
            final Set<RemoveRelationCommand> removeRelationCommands = new HashSet<>(transaction.getRemoveRelationCommands());
            for (final RemoveRelationCommand command : removeRelationCommands) {
                final EntityImpl entity = command.getChildForCascadingDelete();
                if (entity != null && entity.getState() != Entity.PersistentState.DELETING) {
                    delete(entity);
                    repeat = true;
                }
            }
        } while (repeat);

        // release entities
        final ReleaseEntity releaseChildEntity = new ReleaseEntity(this);
        List<EntityImpl> entities = new ArrayList<>(getChangedEntities());
        while (entities.size() > 0) {
            release(entities, releaseChildEntity);
            entities = releaseChildEntity.removeChildren();
        }

        // Iterate over changed to clean states == CHANGING AND no dirty change
        final List<EntityImpl> temp = new ArrayList<>(_changed);
        for (final EntityImpl entity : temp) {
            // A CHANGING entity with no dirty value needs no update, so it goes back to PERSISTENT
            // and is left out of the commit.
            if (entity.getState() == Entity.PersistentState.CHANGING && !entity.needToBeUpdated()) {
                _changed.remove(entity); // no need a update
                entity.setState(Entity.PersistentState.PERSISTENT);
            }
        }

        return Collections.unmodifiableSet(new HashSet<>(_changed));
    }

    @Override
    protected synchronized void doCommit(final String comment) throws ORException {
        try {
            // Builds the database commands from the transaction's collected operations.
            final List<Command> commands = _transaction.createCommands();

            // With nothing to write, the handler is not called and only the session time is reset.
            if (commands.isEmpty()) {
                resetSessionTime();
            } else {
                final PersistentContext context = getHandler().commit(commands, 0, comment);
                resetSessionTime();

                // Generated identifiers are keyed by the local ids assigned in createEntity.
                final Map<Integer, IdentifierImpl> idToIdentifier = context.getGeneratedValues();
                final Set<EntityImpl> entities = new HashSet<>(_changed);
                for (final EntityImpl entity : entities) {
                    switch (entity.getState()) {
                        case NEW: {
                            // A NEW entity with no generated identifier raises ORException, which
                            // the catch below turns into a rollback.
                            final int id = getLocalId(entity);
                            final IdentifierImpl identifier = idToIdentifier.get(id);
                            if (identifier == null) {
                                throw new ORException("Can't retrieve the identifier for the created entity " + entity);
                            }
                            entity.setToPersistent(identifier, context.getCommitTime());
                            break;
                        }
                        case RELEASING: {
                            if (isTemporal()) {
                                final long id = ((TemporalIdentifier) entity.getIdentifier()).getId();
                                // A released temporal entity gets a new identifier with the same
                                // id, the commit time and the commit's tn passed twice.
                                final IdentifierImpl.TemporalIdentifierImpl identifier =
                                        IdentifierImpl.createTemporalIdentifier(getSchema(),
                                                entity.getEntityType().getName(), id, context.getCommitTime(),
                                                context.getTn(), context.getTn());
                                entity.setToPersistent(identifier, context.getCommitTime());
                            } else {
                                // just a simple release
                                entity.setState(Entity.PersistentState.PERSISTENT);
                            }
                            break;
                        }
                        case CHANGING: {
                            if (isTemporal()) {
                                final long id = ((TemporalIdentifier) entity.getIdentifier()).getId();
                                // Built like the RELEASING identifier, except that 0 is passed in
                                // place of the second tn.
                                final IdentifierImpl.TemporalIdentifierImpl identifier =
                                        IdentifierImpl.createTemporalIdentifier(getSchema(),
                                                entity.getEntityType().getName(), id, context.getCommitTime(),
                                                context.getTn(), 0);
                                entity.setToPersistent(identifier, context.getCommitTime());
                            } else {
                                // non-temporal session: just mark as persistent
                                entity.setState(Entity.PersistentState.PERSISTENT);
                            }
                            break;
                        }
                        case DELETING: {
                            // Deleted entities leave the cache and become NOT_EXISTS, so the check
                            // below skips re-adding them.
                            removeFromCache(entity.getIdentifier(), entity.getGid());
                            entity.setState(Entity.PersistentState.NOT_EXISTS);
                            break;
                        }
                    }
                    // Every entity that still exists is put in the cache under its updated
                    // identifier.
                    if (entity.getState() != Entity.PersistentState.NOT_EXISTS) {
                        addToCache(entity);
                    }
                }
            }
        } catch (final ORException e) {
            // The entities are reverted before the exception propagates; the finally block then
            // replaces the transaction that rollback created.
            rollback();
            throw e;
        } finally {
            // Runs on success and failure alike, so the next commit never sees leftover commands,
            // local ids or changed entities.
            _transaction = new Transaction(this);
            _id2entity.clear();
            _changed.clear();
        }
    }

    @Override
    void createDeleteReferenceCommand(final EntityAttribute entityAttribute, final EntityImpl parent, final EntityImpl child, final Reason reason) throws ORException {
        if (child == null) {
            // With a null child there is nothing to record, so no command is created.
            return;
        }
        _transaction.createDeleteReferenceCommand(entityAttribute, parent, child, reason);
    }

    @Override
    void createAddReferenceCommand(final EntityAttribute entityAttribute, final EntityImpl parent, final EntityImpl child) throws ORException {
        // This and the reference methods below forward unchanged to the current transaction, so
        // they must not be called after close.
        _transaction.createAddReferenceCommand(entityAttribute, parent, child);
    }

    @Override
    void createAddReferenceCommand(final ListAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException {
        _transaction.createAddReferenceCommand(attribute, parent, child);
    }

    @Override
    void createDeleteReferenceCommand(final ListAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException {
        _transaction.createDeleteReferenceCommand(attribute, parent, child);
    }

    @Override
    void createAddN2MReferenceCommand(final AggregateAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException {
        _transaction.createAddN2MReferenceCommand(attribute, parent, child);
    }

    @Override
    void createDeleteN2MReferenceCommand(final AggregateAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException {
        _transaction.createDeleteN2MReferenceCommand(attribute, parent, child);
    }

    int getLocalId(final EntityImpl entity) {
        // Unboxing throws NullPointerException when the entity was not created in this session
        // since the last commit or cache clear.
        return _id2entity.get(entity);
    }

    EntityImpl getEntityForLocalId(final Integer localId) {
        // Reverse lookup by a linear scan over all local ids; an unknown id throws
        // IllegalStateException.
        for (final Map.Entry<EntityImpl, Integer> entry : _id2entity.entrySet()) {
            if (entry.getValue().equals(localId)) {
                return entry.getKey();
            }
        }
        throw new IllegalStateException("unknown local id " + localId);
    }

    EntityImpl createEntity(final String name, final EntityDTO dto) throws SchemaException {
        final EntityTypeImpl entityType = getSchema().getEntityType(name);
        // Builds an entity from a DTO with the current wall-clock time and null, without
        // registering it in _id2entity or _changed.
        return new EntityImpl(entityType, dto, null, System.currentTimeMillis(), this);
    }

    Set<EntityImpl> getChangedEntities() {
        // Returns a copy, which calcChanged iterates while _changed is changed.
        return new HashSet<>(_changed);
    }

    @Override
    void fireChange(final EntityImpl entity) {
        super.fireChange(entity);

        // Keeps _changed in step with the entity's state: finished states leave the set,
        // TEMPORAL_INVALID is ignored and any other state joins it.
        switch (entity.getState()) {
            case NOT_EXISTS:
            case PERSISTENT:
                _changed.remove(entity);
                break;
            case TEMPORAL_INVALID:
                // ignore this case
                break;
            default:
                _changed.add(entity);
                break;
        }
    }

    @Override
    public boolean isReadOnly() {
        return _readOnly;
    }

    private void release(final List<EntityImpl> entities, final ReleaseEntity releaseChildEntity) {
        for (final EntityImpl entity : entities) {
            // Only RELEASING entities are handed to ReleaseEntity; all others in the list are
            // skipped.
            if (entity.getState() == Entity.PersistentState.RELEASING) {
                releaseChildEntity.process(entity);
            }
        }
    }

    // ------------------------------------------------------------------------
    // helper methods for delegating method calls to the AbstractSession
    // ------------------------------------------------------------------------

    @Override
    public void dropForeignKeysFromDB() {
        super.dropForeignKeysFromDB();
    }

    @Override
    public void purgeSchemaInDB() {
        super.purgeSchemaInDB();
    }

    @Override
    public void clearSchema() {
        super.clearSchema();
    }
}

package de.galbevo.or.impl;

import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.schema.AbstractComposedAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of entities held by a composed attribute of an owner entity.
 */
public class PersistentList implements List<Entity> {

    /**
     * Owner whose session must match that of every added entity; its state decides whether adds
     * resolve first.
     */
    private final EntityImpl _owner;
    private final AbstractComposedAttribute<?> _attribute;
    private final List<EntityImpl> _entities;

    /**
     * Non-null while the list is unresolved; resolve() loads through it once and then sets it to
     * null.
     */
    private ComplexValueProxy _complexValueProxy;

    // *********************************************************************************************
    // CONSTRUCTOR
    // *********************************************************************************************

    /**
     * Creates a list whose entries are loaded lazily via the given proxy.
     *
     * @param owner          owner
     * @param attributeName  attribute
     * @param complexValueProxy proxy
     * @throws de.galbevo.or.SchemaException if the attribute isn't a list attribute
     */
    PersistentList(final EntityImpl owner, final String attributeName,
                   final ComplexValueProxy complexValueProxy) throws SchemaException {
        this(owner, attributeName);
        _complexValueProxy = complexValueProxy;
    }

    /**
     * Creates an empty list.
     *
     * @param owner         owner
     * @param attributeName attribute
     * @throws de.galbevo.or.SchemaException if the attribute isn't a list attribute
     */
    PersistentList(final EntityImpl owner, final String attributeName) throws SchemaException {
        _owner = owner;
        final Attribute<?> attribute = _owner.getEntityType().getAttribute(attributeName);
        if (attribute instanceof AbstractComposedAttribute) {
            _attribute = (AbstractComposedAttribute<?>) attribute;
            // Copy-on-write so the loops in retainAll and removeDeletedEntities can remove entries
            // while iterating without ConcurrentModificationException.
            _entities = new CopyOnWriteArrayList<>();
        } else {
            throw new SchemaException("The attribute '" + attributeName + "' of the entity type '"
                    + _owner.getEntityType().getName() + "' isn't a list attribute");
        }

    }

    // *********************************************************************************************
    // SPECIALIZATION OF List
    // *********************************************************************************************

    @Override
    public boolean add(final Entity entity) {
        if (entity instanceof EntityImpl) {
            // An index of -1 appends and lets _add skip resolving when owner or entity is still
            // new.
            return _add(-1, (EntityImpl) entity, true);
        } else {
            throw new IllegalArgumentException("The entity " + entity + " is not of type EntityImpl");
        }
    }

    @Override
    public boolean addAll(final Collection<? extends Entity> values) {
        final int size = size();
        for (final Entity entity : values) {
            add(entity);
        }
        // Duplicates are skipped by _add, so a change in size tells whether anything was added.
        return size != size();
    }

    @Override
    public void add(final int index, final Entity entity) {
        if (entity instanceof EntityImpl) {
            _add(index, (EntityImpl) entity, true);
        } else {
            throw new IllegalArgumentException("The entity " + entity + " is not of type EntityImpl");
        }
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends Entity> values) {
        int idx = index;
        final int size = size();
        for (final Entity entity : values) {
            // Each added entity shifts the insert position by one, so the input order is kept; a
            // skipped duplicate still advances the index.
            add(idx++, entity);
        }
        return size != size();
    }

    @Override
    public boolean contains(final Object value) {
        return value instanceof Entity && contains((Entity) value);
    }

    /**
     * Returns true if list contains entity
     *
     * @param entity entity to test
     * @return true if list contains entity
     * @throws ORException if list cannot be resolved
     */
    public boolean contains(final Entity entity) {
        // Entities of another target type are rejected before containsEntity can trigger a load.
        return entity != null && checkType(entity) && containsEntity(entity);
    }

    @Override
    public boolean containsAll(final Collection<?> values) {
        for (final Object value : values) {
            if (!contains(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int indexOf(final Object value) {
        resolve();
        return _entities.indexOf(value);
    }

    @Override
    public int lastIndexOf(final Object value) {
        resolve();
        return _entities.lastIndexOf(value);
    }

    @Override
    public Iterator<Entity> iterator() {
        return listIterator();
    }

    @Override
    public ListIterator<Entity> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<Entity> listIterator(final int index) {
        resolve();
        // Wrapped so that removal through the iterator also deletes the reference in the session.
        return new MyIterator(_entities.listIterator(index));
    }

    @Override
    public boolean remove(final Object value) {
        return value instanceof Entity && remove((Entity) value);
    }

    @Override
    public Entity remove(final int index) {
        // get() resolves and checks the bounds before anything is removed.
        final EntityImpl entity = get(index);
        _remove(entity);
        return entity;
    }

    /**
     * Deletes entity contained in list
     *
     * @param entity entity to delete
     * @return true if list has changed
     * @throws ORException if list cannot be resolved
     */
    public boolean remove(final Entity entity) {
        if (contains(entity)) {
            _remove((EntityImpl) entity);
            return true;
        }
        return false;
    }

    /**
     * Removes entity from list and sends a delete notification
     */
    private void _remove(final EntityImpl entityImpl) {
        // The delete command is created before the entity leaves the list, so a
        // ConcurrentChangeException leaves the list unchanged.
        removeReference(entityImpl);
        _removeWithoutNotify(entityImpl);
    }

    /**
     * Removes entity from list without sending any notifications
     */
    void _removeWithoutNotify(final EntityImpl entity) {
        // Tries the loaded entries first and resolves only on a miss, so a remove on an unresolved
        // list loads it just when needed.
        if (!_entities.remove(entity)) {
            resolve();
            _entities.remove(entity);
        }
    }

    @Override
    public boolean removeAll(final Collection<?> values) {
        final int size = size();
        for (final Object value : values) {
            remove(value);
        }
        return size != size();
    }

    @Override
    public Entity set(final int index, final Entity element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Entity> subList(final int fromIndex, final int toIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        resolve();
        return _entities.toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        resolve();
        return _entities.toArray(a);
    }

    @Override
    public int size() {
        resolve();
        return _entities.size();
    }

    @Override
    public boolean isEmpty() {
        resolve();
        return _entities.isEmpty();
    }

    // *********************************************************************************************
    // OWN METHODS
    // *********************************************************************************************

    /**
     * Returns entity at given index
     *
     * @param index index to return
     * @return entity at given index
     * @throws IndexOutOfBoundsException if index is out of range
     */
    public EntityImpl get(final int index) {
        // size() resolves, so _entities is complete before it is indexed.
        if (index >= 0 && index < size()) {
            return _entities.get(index);
        } else {
            throw new IndexOutOfBoundsException(Integer.toString(size()));
        }
    }

    /**
     * @param entities entities to retain
     * @return true if list has changed, otherwise false
     * @throws ORException if list cannot be resolved
     */
    public boolean retainAll(final Collection<?> entities) {
        boolean modified = false;
        final int len = size();
        // size() also resolves, so the loop below sees every loaded entry.
        if (len != 0) {
            // Entries are matched by key value, not identity, so equal keys from another instance
            // are retained.
            final HashSet<KeyValue> keys = new HashSet<>(entities.size());
            for (Object element : entities) {
                if (element instanceof Entity) {
                    keys.add(((Entity) element).getKeyValue());
                }
            }

            // Iterates a copy-on-write snapshot, so removing inside the loop is allowed.
            for (final EntityImpl entity : _entities) {
                if (!keys.contains(entity.getKeyValue())) {
                    removeReference(entity);
                    _entities.remove(entity);
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        // Each pass removes the first entry with its delete command, until the list is empty.
        while (size() > 0) {
            _remove(get(0));
        }
    }

    @Override
    public String toString() {
        // Reports unresolved without calling size(), so toString never loads the list.
        if (_complexValueProxy != null) {
            return _attribute.getName() + "_[unresolved]";
        } else {
            return _attribute.getName() + "_[#" + size() + ']';
        }
    }

    // *********************************************************************************************
    // NON-PUBLIC METHODS
    // *********************************************************************************************

    /**
     * Deletes entity from Collection without telling database
     */
    void deleteFromList(final Entity entity) {
        // Only the list changes; no delete command is created and the opposite side is not
        // touched.
        if (contains(entity)) {
            _entities.remove(entity);
        }
    }

    /**
     * Appends without any checks or commands; used while loading entries.
     */
    void fill(final EntityImpl entity) {
        _entities.add(entity);
        if (_attribute instanceof ListAttribute && _attribute.isAggregateByValue()) {
            entity.setOwner(_owner);
        }
    }

    /**
     * Adds entity to the list and optionally creates the relation commands
     */
    boolean _add(final int index, final EntityImpl entity, final boolean createRelation) {
        // Type and session are checked before the list or any command is changed.
        if (!_attribute.getTargetType().equals(entity.getEntityType())) {
            throw new ORException("add(): wrong type '" + entity.getEntityType().getName() + "', expected type '"
                    + _attribute.getTargetType().getName() + '\'');
        }
        if (_owner.getSession() != entity.getSession()) {
            throw new ORException("add(): wrong session");
        }

        // resolve only if an index has been specified, for N:M references or if neither entity is new
        if ((index != -1) || (_attribute instanceof AggregateAttribute) ||
                (_owner.getState() != Entity.PersistentState.NEW && entity.getState() != Entity.PersistentState.NEW)) {
            resolve();
        }

        // Duplicates are ignored and report false, which the addAll methods rely on.
        if (_entities.contains(entity)) {
            return false;
        }

        if (createRelation) {
            // Both sides are loaded and must be neither deleted nor changed concurrently before
            // the entity enters the list and the relation command is queued.
            checkState(_owner);
            checkState(entity);
        }

        if (index == -1) {
            _entities.add(entity);
        } else {
            _entities.add(index, entity);
        }

        if (createRelation) {
            if (_attribute instanceof ListAttribute) {
                _owner.getSession().createAddReferenceCommand((ListAttribute) _attribute, _owner, entity);
            } else if (_attribute instanceof AggregateAttribute) {
                _owner.getSession().createAddN2MReferenceCommand((AggregateAttribute) _attribute, _owner, entity);
            }
        }

        // A by-value child gets the owner set; a new child under a persistent owner marks the
        // owner changed.
        if (_attribute instanceof ListAttribute && _attribute.isAggregateByValue()) {
            entity.setOwner(_owner);
            if (entity.getState() == Entity.PersistentState.NEW
                    && _owner.getState() == Entity.PersistentState.PERSISTENT) {
                _owner.propagateChange();
            }
        }

        final ComposedAttribute<?> opposedAttribute = _attribute.getOpposedAttribute();

        if (_attribute.isAggregateByValue()) {
            _owner.signalChange(_attribute.getName(), this);
        }

        if (opposedAttribute != null) {
            if (opposedAttribute instanceof AggregateAttribute) {
                final PersistentList list = Objects.requireNonNull(entity
                        .<PersistentList>getValue((AggregateAttribute) opposedAttribute));
                // The contains check stops the recursion, and createRelation=false keeps the N:M
                // command from being created twice.
                if (!list.contains(_owner)) {
                    list._add(-1, _owner, false);
                    list._owner.propagateChange();
                }
            } else {
                final Object value = entity.getValue(opposedAttribute);
                if (value instanceof EntityImpl) {
                    final EntityImpl oldOwner = (EntityImpl) value;
                    // Entity already points at this owner, so the back-reference needs no update;
                    // the entity has still been added, yet false is returned.
                    if (oldOwner == _owner) {
                        return false;
                    }
                    if (!oldOwner.equals(_owner)) {
                        // Detaches the entity from its previous owner before it is pointed at this
                        // one.
                        oldOwner.removeReference(_attribute, entity, true);
                    }
                }
                @SuppressWarnings({"unchecked"})
                final Attribute<Entity> attribute = (Attribute<Entity>) opposedAttribute;
                entity.setValue(attribute, _owner, false);
            }
        }

        return true;
    }

    /**
     * Checks if entity state is valid state
     *
     * @param entity entity to check
     * @throws de.galbevo.or.ConcurrentChangeException if entity is in invalid state
     */
    private void checkState(final EntityImpl entity) {
        // Loads the entity first so that its state is current before the checks.
        entity.checkAndLoad();
        if (entity.getState() == Entity.PersistentState.NOT_EXISTS) {
            throw new ConcurrentChangeException("Entity is deleted: "
                    + entity.getEntityType().getName() + " / (" + entity.getIdentifier() + ')');
        } else if (entity.getState() == Entity.PersistentState.TEMPORAL_INVALID) {
            throw new ConcurrentChangeException("Entity is changed: "
                    + entity.getEntityType().getName() + " / (" + entity.getIdentifier() + ')');
        }
    }

    private boolean checkType(final Entity entity) {
        return entity.getEntityType().equals(_attribute.getTargetType());
    }

    private boolean containsEntity(final Entity entity) throws ORException {
        if (_entities.contains(entity)) {
            return true;
        }

        // Resolves only when the loaded entries miss, so a hit needs no database load.
        resolve();
        return _entities.contains(entity);
    }

    private void removeReference(final EntityImpl entity) {
        // No delete command may be created while the owner is marked as concurrently changed.
        if (_owner.getState() == Entity.PersistentState.TEMPORAL_INVALID) {
            throw new ConcurrentChangeException("Entity is changed : "
                    + _owner.getEntityType().getName() + " / (" + _owner.getIdentifier() + ")");
        }
        if (_attribute instanceof ListAttribute) {
            _owner.getSession().createDeleteReferenceCommand((ListAttribute) _attribute, _owner, entity);
            if (_attribute.isAggregateByValue()) {
                _owner.propagateChange();
            }
        } else {
            _owner.getSession().createDeleteN2MReferenceCommand((AggregateAttribute) _attribute, _owner, entity);
        }

        // set reference to null
        entity.setOwner(null);
        if (_attribute.getOpposedAttribute() != null) {
            final ComposedAttribute<?> attribute = _attribute.getOpposedAttribute();
            entity.removeReference(attribute, _owner, false);
        }
    }

    /**
     * Removes entities that no longer exist from the list
     */
    void removeDeletedEntities() {
        // Uses getStateNoRefresh so that the check does not reload each entity.
        for (EntityImpl entity : _entities) {
            if (entity.getStateNoRefresh() == Entity.PersistentState.NOT_EXISTS) {
                _entities.remove(entity);
            }
        }
    }

    /**
     * Loads the list entries via the proxy if not yet done
     * Should be called from all other methods first of all
     */
    private synchronized void resolve() {
        // Loaded entries go first in query order; entries added before the load are kept and moved
        // to the end.
        if (_complexValueProxy != null) {
            final AbstractSession session = _owner.getSession();
            final QueryResultList<EntityIdentity> identities = session.fetchIdentities(_complexValueProxy,
                    _attribute.getTargetType());

            // Holds the entries added before the load, in order, so they can be appended after the
            // loaded ones.
            final OrderDecoratingSet<EntityImpl> set = new OrderDecoratingSet<>(_entities);
            _entities.clear();

            for (final EntityIdentity identity : identities) {
                EntityImpl entity = session.find(identity.identifier);
                entity.presetGid(identity.gid);

                // only add items
                fill(entity);
                // reorder so loaded items remain at the beginning (other items move to the end)
                set.remove(entity);
            }
            _entities.addAll(set);
            // Cleared last, so a failing fetch leaves the list unresolved and the next call
            // retries.
            _complexValueProxy = null;
        }
    }

    private class MyIterator implements ListIterator<Entity> {
        private final ListIterator<EntityImpl> _it;
        private EntityImpl _current;

        MyIterator(final ListIterator<EntityImpl> it) {
            _it = it;
        }

        @Override
        public boolean hasNext() {
            return _it.hasNext();
        }

        @Override
        public Entity next() {
            _current = _it.next();
            return _current;
        }

        @Override
        public void remove() {
            // Removes from _entities while the wrapped iterator walks a snapshot, so the iterator
            // still yields every original entry. The delete command comes first, so a
            // ConcurrentChangeException leaves the list unchanged.
            removeReference(_current);
            _entities.remove(_current);
            _current = null;
        }

        @Override
        public void add(Entity e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPrevious() {
            return _it.hasPrevious();
        }

        @Override
        public int nextIndex() {
            return _it.nextIndex();
        }

        @Override
        public Entity previous() {
            _current = _it.previous();
            return _current;
        }

        @Override
        public int previousIndex() {
            return _it.previousIndex();
        }

        @Override
        public void set(Entity e) {
            throw new UnsupportedOperationException();
        }
    }
}

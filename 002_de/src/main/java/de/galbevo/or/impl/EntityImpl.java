/*
 * Represents one row of a session-bound entity type. The persisted snapshot lives in `_dto`
 * (column values) and `_complexValues` (references and lists), and pending edits are overlaid in
 * `_changedValues`, keyed by attribute name. Reads go through `getValue`, which first answers key
 * attributes from the identifier, then from pending changes, then from the snapshot, lazily
 * loading or resolving through the session when needed. Writes go through `setValue(Attribute,
 * value, setOpposed)`, which validates the value, records it, keeps the opposite side of relations
 * in step, asks the session for add/delete reference commands, and moves the state between
 * PERSISTENT and CHANGING. `setState` guards the allowed state transitions and, on PERSISTENT in
 * non-temporal sessions, folds the pending changes into the snapshot. Mutable state is guarded by
 * synchronizing on the session object, and the entity also offers a `Map` view keyed by attribute
 * name.
 */
package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.common.function.Generator;
import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.DumpData;
import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.SourceAware;
import de.galbevo.or.StateException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AbstractComposedAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;
import de.galbevo.or.schema.TemporalIdentifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static de.galbevo.or.schema.Entity.PersistentState.CHANGING;
import static de.galbevo.or.schema.Entity.PersistentState.DELETING;
import static de.galbevo.or.schema.Entity.PersistentState.NEW;
import static de.galbevo.or.schema.Entity.PersistentState.NOT_EXISTS;
import static de.galbevo.or.schema.Entity.PersistentState.PERSISTENT;
import static de.galbevo.or.schema.Entity.PersistentState.RELEASING;
import static de.galbevo.or.schema.Entity.PersistentState.TEMPORAL_INVALID;

/**
 * <p>
 * Implement the interface {@link Entity}.
 * </p>
 */
@SuppressWarnings("AssignmentToForLoopParameter")
public final class EntityImpl implements Entity {

    /**
     * Owning session; it serves as the lock for all state changes here and performs loading,
     * resolving and reference commands.
     */
    private final AbstractSession _session;
    private final EntityTypeImpl _type;

    /**
     * Entity that receives `propagateChange` when this entity enters CHANGING, so changes bubble
     * up an ownership chain.
     */
    private EntityImpl _owner;
    /**
     * Current lifecycle state; transitions other than construction, load and rollback go through
     * `setState`.
     */
    private PersistentState _state;
    /**
     * Built lazily from `_dto` by `getIdentifier` or replaced by `load` and `setToPersistent`; a
     * non-null identifier with a null `_dto` marks an entity that must be loaded by id.
     */
    private volatile IdentifierImpl _identifier;
    /**
     * Persisted column values; null means not loaded yet or dropped for reload after a temporal
     * save.
     */
    private EntityDTO _dto;
    /**
     * Cached gid that lets `getGid` avoid a load; cleared by `checkAndLoad` and `setGid` so it is
     * read again from the data.
     */
    private volatile UUID _gid;

    /**
     * Private values for {@link ComplexValueProxy}, {@link PersistentList} or {@link EntityImpl}. Only set by Session.
     */
    private Map<String, Object> _complexValues;

    /**
     * Storage for new or changed values - key is the attribute name
     */
    private Map<String, Object> _changedValues;

    /**
     * Time at which the loaded data was created; -1 means unknown. `mustRefresh` compares it with
     * the session time, and `getState` loads first while it is -1.
     */
    private long _createdTime;

    /**
     * Flag - has change to propagated to the owner
     */
    private boolean _changePropagated;

    /**
     * Creates new entity. State is {@link PersistentState#NEW}.
     * @param entityType the entity type
     */
    EntityImpl(EntityTypeImpl entityType, AbstractSession session) {
        // New entities start with an empty DTO, so reads of unset simple attributes return null
        // instead of triggering a load.
        _dto = new EntityDTO();
        // -1 marks the data time as unknown; for a NEW entity `mustLoad` is false, so `getState`
        // still does not load.
        _createdTime = -1;
        _type = Objects.requireNonNull(entityType);
        _session = Objects.requireNonNull(session);
        _state = NEW;
    }

    /**
     * Create entity from database - only modified by handler
     * @param identifier id of existing entity
     * @param entityType the entity type
     * @param createdTime creation time
     * @param session session
     */
    EntityImpl(IdentifierImpl identifier, EntityTypeImpl entityType, long createdTime, AbstractSession session) {
        // With no DTO, the first access loads the row through the given identifier.
        this(identifier, entityType, (EntityDTO) null, (Map<String, Object>) null, createdTime, session);
    }

    /**
     * Create entity from database and AttributeHandler - only modified by handler
     * @param entityType the entity type
     * @param dto entity dto
     * @param complexValues cached complex values
     * @param createdTime creation time
     * @param session session
     */
    EntityImpl(EntityTypeImpl entityType, EntityDTO dto, Map<String, Object> complexValues, long createdTime, AbstractSession session) {
        // With no identifier, `getIdentifier` later builds it from the DTO.
        this(null, entityType, dto, complexValues, createdTime, session);
    }

    /**
     * Create entity from database and AttributeHandler - only modified by handler
     * @param identifier id of existing entity
     * @param entityType the entity type
     * @param dto entity dto
     * @param complexValues cached complex values
     * @param createdTime creation time
     * @param session session
     */
    EntityImpl(IdentifierImpl identifier, EntityTypeImpl entityType, EntityDTO dto, Map<String, Object> complexValues, long createdTime, AbstractSession session) {
        _identifier = identifier;
        _type = Objects.requireNonNull(entityType);
        _dto = dto;
        _complexValues = complexValues;
        _createdTime = createdTime;
        _session = Objects.requireNonNull(session);
        // `_state` is still null at this point, so the `checkAndLoad` inside `getIdentifier` does
        // not load. If both identifier and DTO are null, `requireNonNull` throws.
        if (isTemporalValid(getIdentifier())) {
            _state = PERSISTENT;
        } else {
            // A temporal row whose valid-to (or release-to, in release sessions) is not
            // `Long.MAX_VALUE` is a closed version and cannot be changed.
            _state = PersistentState.TEMPORAL_INVALID;
        }
    }

    /**
     * Unknown attribute names yield null rather than an exception.
     */
    public Object getValue(String attributeName) throws ORException {
        Attribute<?> attribute = _type.getAttribute(attributeName);
        if (null == attribute) {
            return null;
        }
        return getValue(attribute);
    }

    @Override
    public UUID getGid() {
        // A preset or cached gid wins; otherwise the FS_GID attribute is read, which may load the
        // entity.
        if (_gid != null) {
            return _gid;
        }
        return (UUID) getValue("FS_GID");
    }

    /**
     * Returns the gid without loading a persisted entity: for non-NEW entities it reads only the
     * DTO that is already present, giving null if none is loaded.
     */
    UUID getUUIDifLoaded() {
        if (_gid != null) {
            return _gid;
        }
        if (_state == NEW) {
            // A NEW entity never loads, so the normal path is used; it sees a gid placed in
            // `_changedValues` by `setGid`.
            return getGid();
        }
        return getGid(_dto);
    }

    /**
     * Reads the FS_GID column straight from a DTO, bypassing pending changes; gives null for a
     * null DTO or a type without FS_GID.
     */
    private UUID getGid(EntityDTO entityDTO) {
        if (entityDTO != null) {
            SimpleAttribute<?> gidAttribute = (SimpleAttribute<?>) _type.getAttribute("FS_GID");
            if (gidAttribute != null) {
                return (UUID) entityDTO.get(gidAttribute.getColumn().getName());
            }
        }
        return null;
    }

    @Override
    public List<Entity> getList(String name) throws ORException {
        Object o = getValue(name);
        // `getValue` creates an empty `PersistentList` for list and aggregate attributes, so only
        // unknown or non-list names reach the exception.
        if (o instanceof PersistentList) return (PersistentList) o;
        throw new IllegalArgumentException(name + " is no list attribute");
    }

    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    @Override
    public <T> T getValue(Attribute<T> attribute) throws ORException {
        // Lookup order is: key attributes from the identifier, then pending changes, then the DTO
        // column for simple attributes, or the resolved complex value for composed ones.
        synchronized (_session) {
            // Only applies to entities that have a stored row; NEW and NOT_EXISTS entities have no
            // meaningful identifier yet.
            if ((_state != NEW) && (_state != NOT_EXISTS) && (attribute instanceof SimpleAttribute)
                    && getEntityType().getKey().getAttributes().contains(attribute)) {
                // avoid roundtrip to persistent storage by lazy syncing with database through using id from attributes
                // which should (without concurrency) contain same values as in backend
                // FS_GID may not be fetched from database if not needed and cached as _gid during creation
                return (T) getIdentifier().getValue(((SimpleAttribute<T>) attribute).getColumn().getName());
            }
            // Loads or refreshes the snapshot before it is consulted, and may set the state to
            // NOT_EXISTS.
            checkAndLoad();
            if (_changedValues != null) {
                // Key: PersistentList (keys are always same instance)
                Object o = _changedValues.get(attribute.getName());
                // Null is stored masked as `Null.INSTANCE`, so an explicitly cleared value comes
                // back as null, while an absent entry falls through to the persisted value.
                if (null != o) return (T) unmaskNull(o);
            }
            if (attribute instanceof SimpleAttributeImpl) {
                Column column = ((SimpleAttribute<T>) attribute).getColumn();
                if (null == column) return null;
                if (null == _dto) return null;
                // `Class.cast` throws `ClassCastException` if the stored column value does not
                // match the attribute's declared type.
                T result = attribute.getType().cast(_dto.get(column.getName()));
                // Values of `SourceAware` types are told which entity and attribute they came from
                // each time they are read.
                if ( null != result && SourceAware.class.isAssignableFrom( attribute.getType() ) ) {
                    ((SourceAware)result).setSource(this, attribute.getName());
                }
                return result;
            }
            T result = getComplexValue((AbstractComposedAttribute<T>) attribute);
            // A list attribute with no value gets an empty list, stored in `_changedValues` so
            // later reads return the same instance. The state does not change, and
            // `needToBeUpdated` ignores such non-simple entries.
            if (null == result && ( attribute instanceof ListAttribute || attribute instanceof AggregateAttribute)) {
                PersistentList list = new PersistentList(this, attribute.getName());
                if (_changedValues == null) {
                    _changedValues = new ConcurrentHashMap<String, Object>(2, 0.7f, 1);
                }
                _changedValues.put(attribute.getName(), list);
                result = (T) list;
            }
            return result;
        }
    }

    /**
     * Initialize gid of entity.
     * Mostly during applying transaction creation instruction with new generated gid of entity.
     * <p>
     *     DO NOT USE EXTERNAL!
     * </p>
     * @param gidFactory factory for creating new uuids
     */
    void initGid(Generator<UUID> gidFactory) {
        // Gids are only assigned in temporal sessions, and never to entities being deleted.
        if (getSession().isTemporal() && (_state != DELETING)) {
            Attribute<?> gidAttr = getEntityType().getAttribute("FS_GID");
            if (null != gidAttr) {
                UUID gid = getGid();
                // create new gid - only if
                // - there exists a database version
                // - or object not loaded and created by session
                // and has no or invalid gid
                if (((_dto != null) || (_state == NEW)) && ((gid == null) || OrUtil.isInvalidGid(gid))) {
                    UUID newGid;
                    if (null != gidFactory) {
                        // A supplied generator takes precedence; without one a random UUID is
                        // used.
                        newGid = gidFactory.invoke();
                    } else {
                        newGid = UUID.randomUUID();
                    }
                    setGid(newGid);
                }
            }
        }
    }

    /**
     * Set pre generated gid for entity.
     * <p>
     *     DO NOT USE EXTERNAL!
     * </p>
     * @param gid gid to preset
     */
    void presetGid(UUID gid) {
        // Only fills the cache, which `getGid` returns without loading or recording a change.
        _gid = gid;
    }

    /**
     * Set gid of entity.
     * <p>
     *     DO NOT USE EXTERNAL!
     * </p>
     * @param uuid gid to set
     */
    void setGid(UUID uuid) {
        // The cache is cleared first, so later `getGid` calls read the value recorded below; in
        // non-temporal sessions, or for a null uuid, clearing is the only effect.
        _gid = null;
        if (!_session.isTemporal() || (uuid == null)) {
            return;
        }
        Attribute<?> gidAttr = getEntityType().getAttribute("FS_GID");
        if (null != gidAttr) {
            synchronized (_session) {
                // Throws `ClassCastException` if the FS_GID attribute type cannot hold a UUID.
                Object gidValue = gidAttr.getType().cast(uuid);
                if (_changedValues == null) {
                    _changedValues = new ConcurrentHashMap<String, Object>(2, 0.7f, 1);
                }
                // Recorded directly as a pending change, with no validity, read-only or state
                // checks, unlike `setValue`.
                _changedValues.put(gidAttr.getName(), gidValue);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void setValue(String name, T value) throws ORException {
        // Public setters always update the opposite side of a relation (`setOpposed` true).
        setValue(name, value, true);
    }

    @Override
    public <T> void setValue(Attribute<T> attribute, T value) throws ORException {
        setValue(attribute, value, true);
    }

    @Override
    public EntityTypeImpl getEntityType() {
        return _type;
    }

    @Override
    public Collection<String> getAttributeNames() {
        return _type.getAttributeNames();
    }

    /**
     * @return entity is valid; checks caused by provided key values
     * @throws ORException error on check
     * @see de.galbevo.or.schema.EntityType#isValid(Entity)
     */
    @Override
    public boolean isValid() throws ORException {
        // The entity is loaded first so the type's check sees current values.
        checkAndLoad();
        return _type.isValid(this);
    }

    /**
     * Check if this entity instance represents a released object
     * @return <code>true</code> if entity is released or <code>false</code> otherwise
     */
    @Override
    public boolean isReleased() {
        // A temporal entity counts as released when its release-to bound is open-ended
        // (`Long.MAX_VALUE`); non-temporal sessions never release.
        if (_session.isTemporal()) {
            TemporalIdentifier id = (TemporalIdentifier) getIdentifier();
            return Long.MAX_VALUE == id.getReleaseTo();
        }
        return false;
    }

    @Override
    public IdentifierImpl getIdentifier() {
        return getIdentifier(true);
    }

    /**
     * `forceLoad` false builds the identifier from whatever DTO is present, without loading first.
     */
    private IdentifierImpl getIdentifier(boolean forceLoad) {
        synchronized (_session) {
            if (_identifier == null) {
                if( forceLoad ) {
                    // May set the state to NOT_EXISTS if the row cannot be loaded.
                    checkAndLoad();
                }
                // `requireNonNull` throws if there is still no DTO, for example when `forceLoad`
                // is false on an unloaded entity.
                _identifier = IdentifierImpl.createIdentifier(getSession().getSchema(), _type.getName(), Objects.requireNonNull(_dto));
            }
            return _identifier;
        }
    }

    /**
     * Inform this entity instance about a change of one of its attribute values. This change is informed also to the (complex) owner entity.
     */
    void propagateChange() {
        // Runs only once until `setState(PERSISTENT)` clears the flag; only PERSISTENT and
        // RELEASING entities are marked.
        if (!_changePropagated) {
            PersistentState state = getState();
            if ((state == PERSISTENT) || (state == RELEASING)) {
                checkAndLoad();
                _changePropagated = true;
                if (state == PERSISTENT) {
                    // Entering CHANGING calls the owner's `propagateChange` in turn, so the mark
                    // travels up the ownership chain. RELEASING stays as is but still counts as
                    // changed in `needToBeUpdated`.
                    setState(CHANGING);
                }
            }
        }
    }

    /**
     * @noreference This method is not intended to be referenced by clients. (Used by specific handler)
     */
    public void forceChanged() {
        propagateChange();
        // Sets the flag even when the state allowed no propagation, so `needToBeUpdated` reports
        // true for CHANGING or RELEASING entities.
        _changePropagated = true;
    }

    @Override
    public KeyValue getKeyValue() {
        return getKeyValue(true);
    }

    /**
     * Get key of type from entity.
     *
     * @param forceLoad should we force load of entity, @link {@link #getIdentifier(boolean)}
     * @return current key values.
     */
    KeyValue getKeyValue(boolean forceLoad) {
        // Builds the key from the identifier; with `forceLoad` false an unloaded entity is not
        // fetched first.
        return KeyValue.createKeyValue(getSession().getSchema(), getIdentifier(forceLoad));
    }

    @Override
    public void rollback() {
        // Discards pending changes here; the session is asked to roll back this entity only,
        // without its relations.
        resetState();
        _session.signalEntityRollback(this, false);
    }

    @Override
    public void rollbackWithRelations() {
        resetState();
        _session.signalEntityRollback(this, true);
        // Resetting the data time makes temporal sessions reload the entity on next access,
        // because `mustRefresh` treats -1 as outdated.
        _createdTime = -1;
    }

    void sessionRollback() {
        resetState();
        // Same reset as `rollbackWithRelations`, but without notifying the session, since the
        // session drives this call.
        _createdTime = -1;
    }

    /**
     * A NEW entity becomes NOT_EXISTS because it was never stored; every other state, including
     * DELETING and RELEASING, returns to PERSISTENT.
     */
    private void resetState() {
        synchronized (_session) {
            _changedValues = null;
            switch (_state) {
                case NEW:
                    _state = NOT_EXISTS;
                    break;
                default:
                    _state = PERSISTENT;
                    break;
            }
        }
    }

    /**
     * Copying is rejected in temporal sessions and in sessions whose handler is in release mode.
     */
    private void checkCopySupported() {
        AbstractSession session = getSession();

        if (session instanceof TemporalSession) {
            throw new UnsupportedOperationException("operation not allowed for temporal sessions");
        }
        if (session.getHandler().isRelease()) {
            throw new UnsupportedOperationException("operation not allowed for release sessions");
        }
    }

    @Override
    public Entity copy() {
        checkCopySupported();

        // The copy is a NEW entity of the same type in the same session, filled by `CloneEntity`.
        EntityImpl copy = getSession().createEntity(getEntityType().getName());
        new CloneEntity(this, copy).copy();
        return copy;
    }

    @Override
    public void copyFrom(final Entity source) throws ORException {
        checkCopySupported();

        // Entities of another session are rejected before any copying.
        if (source.getSession() != this.getSession()) {
            throw new IllegalArgumentException("provided entity has wrong session");
        }

        if ((source != null) && (source != this)) {
            // Sources of a different entity type are ignored silently, leaving this entity
            // unchanged.
            if (getEntityType().equals(source.getEntityType())) {
				new CloneEntity((EntityImpl) source, this).copy();
            }
        }
    }

    /**
     * Internal variant without the session and type checks; it skips one composed attribute, for
     * example the back-reference to the entity that triggered the copy.
     */
    void copyFrom(final Entity source, final ComposedAttribute<?> omitThisAttribute) throws ORException {
        CloneEntity cloneEntity = new CloneEntity((EntityImpl) source, this);
        cloneEntity.omit(omitThisAttribute);
        cloneEntity.copy();
    }

    // overwritten identity methods hashCode() and equals() - reference behaviour
    // Attention: entites with same DB id (but different sessions) are markes as equal!
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        } else {
            //compare entities
            EntityImpl testEntity = (EntityImpl) obj;
            // Entities with a stored row compare by identifier, which may load them. NEW and
            // NOT_EXISTS entities equal only themselves, since identity was already checked.
            switch (_state) {
                case TEMPORAL_INVALID:
                case PERSISTENT:
                case CHANGING:
                case DELETING:
                case RELEASING:
                    return getIdentifier().equals(testEntity.getIdentifier());
                default:
                    return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // use db-type id for hashcode: if old and new-instance are same (by key) their hashcode should be same
        switch (_state) {
            case TEMPORAL_INVALID:
            case PERSISTENT:
            case CHANGING:
            case DELETING:
            case RELEASING:
                // Matches `equals`: stored entities hash by identifier. A NEW entity's hash
                // therefore changes once it becomes PERSISTENT, so hash-based collections holding
                // it must be rebuilt after saving.
                return getIdentifier().hashCode();
            default:
                // fallback - to identity behaviour
                return System.identityHashCode(this);

        }
    }

    @Override
    public String toString() {
        // Calls `getIdentifier`, and in temporal sessions `isReleased`, so printing an unloaded
        // entity can load it.
        StringBuilder sb = new StringBuilder(200);
        sb.append(super.toString());
        sb.append('{').append(_type.getName());
        sb.append(',').append(_state);
        if (this.isReleased()) {
            sb.append(",released");
        }
        appendId(getIdentifier(), sb);
        sb.append('}');
        return sb.toString();
    }

    //+------------------------------------------------------------------------------------------------------------------+
    //| implement interface Map<String, Object>
    //+------------------------------------------------------------------------------------------------------------------+

    @Override
    public int size() {
        // The map has one entry per attribute of the type, whether or not a value is set.
        return getAttributeNames().size();
    }

    @Override
    public boolean containsKey(Object key) {
        // implement in-depth only if needed
        return getAttributeNames().contains(key);
    }

    @Override
    public boolean containsValue(Object anyValue) {
        // implement in-depth only if really needed
        Collection<String> names = getAttributeNames();
        // Reads every attribute, which can load the entity and resolve all references and lists.
        for (String name : names) {
            Object objValue = getValue(name);
            if (de.galbevo.common.util.Objects.equal(anyValue, objValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        // should be never empty!
        return size() == 0;
    }

    @Override
    public Object get(Object key) {
        // Non-string keys give null; string keys follow `getValue(String)`, so unknown names also
        // give null.
        if (key instanceof String) {
            return getValue((String) key);
        }
        return null;
    }

    @Override
    public Object put(String key, Object value) {
        // Unknown names make `setValue` throw `ORException` after the old value was read.
        Object oldValue = getValue(key);
        setValue(key, value);
        return oldValue;
    }

    @Override
    public void clear() {
        // Attributes cannot be removed from an entity, only set to null through `remove`.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> keySet() {
        // A copy of the names; changing it does not affect the entity.
        return new HashSet<String>(getAttributeNames());
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // Builds a snapshot map by reading every attribute; changes to the returned entries do not
        // reach the entity.
        Collection<String> names = getAttributeNames();
        @SuppressWarnings("DuplicateThrows")
        Map<String, Object> values = new HashMap<String, Object>(names.size() * 2);
        for (String name : names) {
            values.put(name,getValue(name));
        }
        return values.entrySet();
    }

    @Override
    public Object remove(Object key) {
        // Only non-null values are cleared, so removing an unset attribute records no change; the
        // old value is returned.
        if (key instanceof String) {
            Object result = getValue((String) key);
            if (null != result) {
                setValue((String) key, null);
            }
            return result;
        }
        return null;
    }

    @Override
    public Collection<Object> values() {
        // Snapshot of all values in attribute-name order; it may load and resolve references.
        Collection<String> names = getAttributeNames();
        List<Object> values = new ArrayList<Object>(names.size());
        for (String name : names) {
            values.add(getValue(name));
        }
        return values;
    }

    @Override
    public void putAll(Map<? extends String, ?> from) {
        // Values are set one by one through public `setValue`; if one fails, the earlier entries
        // stay applied.
        for (Entry<? extends String, ?> entry : from.entrySet()) {
            String name = entry.getKey();
            setValue(name, entry.getValue());
        }
    }

    //+------------------------------------------------------------------------------------------------------------------+
    //| internal helpers
    //+------------------------------------------------------------------------------------------------------------------+

    private void appendId(Identifier id, StringBuilder sb) {
        // Appends each identifier column as ",name=value".
        if (id != null) {
            for (int i = 0, len = id.size(); i < len; i++) {
                sb.append(',').append(id.getName(i)).append('=').append(id.getValue(i));
            }
        }
    }

    /**
     * @return flag has change been propagated
     */
    boolean isChangePropagated() {
        return _changePropagated;
    }

    /**
     * Set entity owner - composed memberships - tree or relations
     *
     * @param owner the entity that contains this entity
     */
    void setOwner(EntityImpl owner) {
        // The owner receives `propagateChange` when this entity starts changing; null detaches it.
        _owner = owner;
    }

    void load(EntityDTO dto, Map<String, Object> aValues, long createdTime) {
        // Passing the complex-values map that is already held is treated as reloading the same
        // data and does nothing.
        if (aValues != _complexValues) {
            // Once a gid is known, a reload must carry the same gid, otherwise loading fails with
            // `IllegalStateException`.
            UUID currentGid = getGid(_dto);
            if (currentGid != null) {
                UUID newGid = getGid(dto);
                if (!currentGid.equals(newGid)) {
                    throw new IllegalStateException("gid changed in database: " + newGid + " -> " + currentGid + " - " + this);
                }
            }
            _dto = dto;
            _complexValues = aValues;
            _createdTime = createdTime;
            // The identifier is rebuilt from the fresh DTO so key reads in `getValue` match the
            // loaded row.
            _identifier = IdentifierImpl.createIdentifier(_session.getSchema(), _type.getName(), _dto);
            // Loading revives a NOT_EXISTS entity, and a TEMPORAL_INVALID one whose new version is
            // open-ended; other states keep pending work.
            if ((_state == NOT_EXISTS) || (_state == TEMPORAL_INVALID && isTemporalValid(getIdentifier()))) {
                _state = PERSISTENT;
            }
        }
    }

    Map<String, Object> getChangedValues() {
        // Read-only, but a live view of the pending changes, not a copy.
        return _changedValues == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(_changedValues);
    }

    @Override
    public AbstractSession getSession() {
        return _session;
    }

    @Override
    public void refresh() throws ORException {
        // NEW entities have no stored row to refresh; for all others, a failed refresh marks the
        // entity NOT_EXISTS.
        switch (_state) {
            case NEW:
                // nothing to refresh
                break;
            default:
                synchronized (_session) {
                    // reload existing objects: transient objects might be deleted during after rollback or through others
                    // but existence should be checked: load in session
                    if (!_session.refresh(this)) {
                        // `setState` allows NOT_EXISTS from any state and fires a change event.
                        setState(NOT_EXISTS);
                    }
                }
        }
    }

    /**
     * Loads only when `mustLoad` says so; the cached gid is dropped first so it is re-read from
     * the new data.
     */
    void checkAndLoad() throws ORException {
        synchronized (_session) {
            if (mustLoad()) {
                _gid = null;
                // A row the session cannot find turns the entity into NOT_EXISTS.
                if (!_session.load(this)) {
                    setState(NOT_EXISTS);
                }
            }
        }
    }

    /**
     * Loading applies only to entities with a stored row. It is needed when an identifier exists
     * without data, or when a temporal session holds newer data.
     */
    boolean mustLoad() {
        synchronized (_session) {
            // persistent, not exists or temporal valid entity - created by id or no dto
            return ((_state == PERSISTENT) || (_state == TEMPORAL_INVALID || _state == NOT_EXISTS))
                    && ((_dto == null && _identifier != null) || mustRefresh());
        }
    }

    /**
     * Only temporal sessions refresh. Example: data created at 100 and a session time of 150 gives
     * a refresh, and an unknown time (-1) on either side also forces one.
     */
    private boolean mustRefresh() {
        if (!_session.isTemporal()) {
            return false;
        }
        boolean mustRefresh;
        synchronized (_session) {
            long sessionCreatedTime = _session.getSessionTime();
            mustRefresh = (_createdTime == -1 || (sessionCreatedTime == -1) || _createdTime < sessionCreatedTime);
        }
        return mustRefresh;
    }

    /**
     * A single reference is cleared without touching the opposite side. For lists, `makeTransient`
     * chooses `remove` rather than `deleteFromList` on the referencing list.
     */
    void removeReference(ComposedAttribute<?> attr, EntityImpl entity, boolean makeTransient) throws ORException {
        if (attr instanceof EntityAttribute) {
            setValue(attr, null, false);
        } else {
            PersistentList list = (PersistentList) getValue(attr);
            if (null != list) {
                if (makeTransient) {
                    list.remove(entity);
                } else {
                    list.deleteFromList(entity);
                }
            }
        }
    }

    @Override
    public PersistentState getState() {
        // While the data time is unknown, the state is first brought up to date by a possible
        // load, which can yield NOT_EXISTS.
        if (_createdTime == -1) {
            checkAndLoad();
        }
        return _state;
    }

    // returns the state without triggering a load
    PersistentState getStateNoRefresh() {
        // Used where a load would recurse or is unwanted, such as checking referenced entities in
        // `getPersistentValue`.
        return _state;
    }

    /**
     * A CHANGING or RELEASING entity needs a row update only if it was propagated to or has a
     * pending simple-attribute change; pending list changes alone do not count. Every other state
     * reports true.
     */
    boolean needToBeUpdated() {
        if ((_state == CHANGING) || (_state == RELEASING)) {
            if (_changePropagated) {
                return true;
            }
            for (Entry<String, Object> entry : getChangedValues().entrySet()) {
                if (_type.getAttribute(entry.getKey()) instanceof SimpleAttribute) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    //----------------------------------------------------------------------------------------------------------------------------
    //-- dump support
    //----------------------------------------------------------------------------------------------------------------------------

    /**
     * @noreference This method is not intended to be referenced by clients. (Used by specific handler)
     */
    public void exportValues(DumpData dumpData) {
        // Loads first; an entity without data writes no row.
        checkAndLoad();
        EntityDTO dto = _dto;

        if (null != dto) {
            List<SimpleAttribute<?>> attributes = new ArrayList<SimpleAttribute<?>>();
            Table table = _type.getTable();
            // Columns mapped by simple attributes are removed from this list, so the ones left are
            // those no attribute covers.
            List<Column> columns = table.getColumns();

            Collection<AbstractAttribute<?>> temp = _type.getAttributes();
            for (AbstractAttribute<?> attr : temp) {
                if (attr instanceof SimpleAttribute) {
                    attributes.add((SimpleAttribute<?>) attr);
                    columns.remove(((SimpleAttribute<?>) attr).getColumn());
                }
            }

            // Mapped columns are written under their attribute names first, then unmapped columns
            // under their column names.
            dumpData.newRow();
            for (SimpleAttribute<?> attr : attributes) {
                Object value = dto.get(attr.getColumn().getName());
                dumpData.add(attr.getName(), value);
            }
            for (Column column : columns) {
                Object value = dto.get(column.getName());
                dumpData.add(column.getName(), value);
            }
        }
    }

    /**
     * @noreference This method is not intended to be referenced by clients. (Used by specific handler)
     */
    public Object exportValue(String name) {
        // Reads a raw column by column name, ignoring pending changes.
        checkAndLoad();
        return _dto == null ? null : _dto.get(name);
    }

    /**
     * Allowed transitions: NEW and TEMPORAL_INVALID never as targets; PERSISTENT from NEW,
     * CHANGING or RELEASING; CHANGING from PERSISTENT; DELETING from PERSISTENT, CHANGING or
     * TEMPORAL_INVALID; RELEASING from PERSISTENT or CHANGING; NOT_EXISTS from any state. Setting
     * the current state does nothing and fires no event.
     */
    void setState(PersistentState targetState) throws ORException {
        synchronized (_session) {
            if (_state != targetState) {
                switch (targetState) {
                    case NEW:
                        throw new StateException(targetState, "NEW state can't be set external");
                    case TEMPORAL_INVALID:
                        throw new StateException(targetState, "TEMPORAL INVALID state can't be set external");
                    case PERSISTENT:
                        if ((_state != NEW) && (_state != CHANGING) && (_state != RELEASING)) {
                            throw new StateException(targetState, "The transition from state " + _state + " to " + targetState + " isn't allow (" +
                                    toString() + ')');
                        }
                        // Non-temporal sessions fold pending changes into the snapshot so it
                        // matches the stored row; temporal sessions drop them because
                        // `setToPersistent` forces a reload instead.
                        if (!_session.isTemporal() && (_changedValues != null)) {
                            Set<Entry<String, Object>> changes = _changedValues.entrySet();
                            for (Entry<String, Object> change : changes) {
                                String name = change.getKey();
                                Attribute<?> attr = _type.getAttribute(name);
                                if (null == attr) {
                                    throw new ORException("The entity type " + _type.getName() + " doesn't have the attribute " + name);
                                }
                                if (attr instanceof SimpleAttribute) {
                                    name = ((SimpleAttribute<?>) attr).getColumn().getName();
                                    // Simple values go to the DTO under the column name, with the
                                    // null marker turned back into null.
                                    Objects.requireNonNull(_dto).set(name, unmaskNull(change.getValue()));
                                } else {
                                    setComplexValue(name, change.getValue());
                                }
                            }
                        }
                        // After commit there is nothing pending, and the entity may propagate
                        // again.
                        _changedValues = null;
                        _changePropagated = false;
                        break;
                    case CHANGING:
                        if (_state != PERSISTENT) {
                            throw new StateException(targetState, "The transition from state " + _state + " to " + targetState + " isn't allow (" +
                                    toString() + ')');
                        }
                        if (_owner != null) {
                            // The owner is informed after the transition check passes and before
                            // this entity's state is updated.
                            _owner.propagateChange();
                        }
                        break;
                    case DELETING:
                        if ((_state != PERSISTENT) && (_state != CHANGING) && (_state != TEMPORAL_INVALID)) {
                            throw new StateException(targetState, "The transition from state " + _state + " to " + targetState + " isn't allow (" +
                                    toString() + ')');
                        }
                        break;
                    case RELEASING:
                        if ((_state != PERSISTENT) && (_state != CHANGING)) {
                            throw new ORException("The entity " + this + " isn't releasable because its state isn't persistent but '" + _state + '\'');
                        }
                }
                // The state is set before listeners are told, so they see the new state.
                _state = targetState;
                _session.fireChange(this);
            }
        }
    }

    /**
     * Called after a save with the stored identifier and the savepoint time, which becomes the
     * data time.
     */
    void setToPersistent(IdentifierImpl identifier, long savepoint) throws ORException {
        synchronized (_session) {
            _identifier = identifier;
            _createdTime = savepoint;
            if (_session.isTemporal()) {
                if (null != _changedValues) {
                    _changedValues.clear();
                }
                // In temporal sessions the old data is dropped; with the identifier set,
                // `mustLoad` then reloads the new version on next access.
                _dto = null;
            }
            // Checked as usual: the entity must be NEW, CHANGING or RELEASING here.
            setState(PERSISTENT);
        }
    }

    /**
     * Writes a raw column value into the snapshot, bypassing change tracking, validation and
     * state; without loaded data nothing is written.
     */
    void setValue(Column column, Object value) throws ORException {
        checkAndLoad();
        if (null != _dto) {
            _dto.set(column.getName(), value);
        }
    }

    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    void setWorkflowData(Color wfColor, long wfId) throws NullPointerException {
        synchronized (_session) {
            checkAndLoad();
            // if the type has no workflow we must return now
            SimpleAttribute<?> wfColAttr = (SimpleAttribute<?>) _type.getAttribute("wf col");
            // Types without a "wf col" attribute are left untouched; a type with "wf col" but no
            // "wf id" makes `requireNonNull` throw.
            if (wfColAttr != null) {
                if (null != _dto) {
                    _dto.set(wfColAttr.getColumn().getName(), wfColor);
                    SimpleAttribute<Long> wfIdAttr = (SimpleAttribute<Long>) Objects.requireNonNull(_type.getAttribute("wf id"));
                    // An id of 0 is stored as null.
                    _dto.set(wfIdAttr.getColumn().getName(), wfId != 0 ? wfId : null);
                }
                // Pending edits of both workflow attributes are dropped so reads show the values
                // just written to the snapshot.
                if (null != _changedValues) {
                    // reset changed values
                    _changedValues.remove("wf id");
                    _changedValues.remove("wf col");
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes", "SuspiciousMethodCalls"})
    private void addValue(String attributeName, Entity value) throws ORException {
        Attribute<?> attribute = getEntityType().getAttribute(attributeName);
        if (attribute instanceof ComposedAttribute<?>) {
            synchronized (_session) {
                if (_changedValues == null) {
                    _changedValues = new ConcurrentHashMap<String, Object>(2, 0.7f, 1);
                }
                Object o = _changedValues.get(attributeName);
                PersistentList list;
                if (o instanceof PersistentList) {
                    list = (PersistentList) o;
                } else {
                    list = new PersistentList(this, attributeName);
                    _changedValues.put(attributeName, list);
                }
                // Only entities of this implementation can be list members.
                if (value instanceof EntityImpl) {
                    list.add(value);
                } else {
                    throw new ClassCastException();
                }
            }
        } else {
            throw new SchemaException("Add value error: the attribute " + attributeName + " isn't a list attribute");
        }
    }

    <T> void setValue(String attrName, T newValue, boolean setOpposed) throws ORException {
        // For non-null values the attribute is looked up together with the value's class, so the
        // type can choose a matching attribute; schema errors surface as
        // `IllegalArgumentException`.
        try {
            Attribute<T> attribute;
            if (newValue == null) {
                attribute = (Attribute<T>) _type.getAttribute(attrName);
            } else {
                @SuppressWarnings("rawtypes")
                Class<T> aClass = (Class) newValue.getClass();
                attribute = _type.getAttribute(attrName, aClass);
            }
            if (null == attribute) {
                throw new ORException("The entity type " + _type.getName() + " doesn't have the attribute " + attrName);
            }
            setValue(attribute, newValue, setOpposed);
        } catch (SchemaException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Set a value for the specified attribute.
     *
     * @param attribute  the attribute (not null)
     * @param newValue   the desired value - null for delete a value
     * @param setOpposed this flag requires that the opposed entity is set on transitive relation - there will be updated even entity states
     * @throws de.galbevo.or.ORException error on call
     */
    <T> void setValue(Attribute<T> attribute, T newValue, boolean setOpposed) throws ORException {

        // The whole update runs under the session lock, including changes made to opposite
        // entities.
        synchronized (_session) {
            // Loading first makes a vanished row show as NOT_EXISTS, which is then rejected.
            checkAndLoad();
            if (_state == NOT_EXISTS) {
                throw new ConcurrentChangeException("cannot change entity, invalid state - " + this);
            }
            String attributeName = attribute.getName();
            try {
                // The attribute must be the same one the type registers under that name;
                // attributes of other types are rejected.
                if (!attribute.equals(_type.getAttribute(attributeName))) {
                    throw new ORException("wrong attribute '" + attributeName + '\'');
                }
            } catch (SchemaException e) {
                throw new IllegalArgumentException(e);
            }

            // Comparison is against the stored value, not the pending one. Setting an attribute
            // back to its stored value takes the else branch below and undoes the change.
            T persistentValue = getPersistentValue(attribute);
            if (!sameValue(newValue, persistentValue)) {
                // Validity is checked before state, session and read-only checks; an invalid value
                // raises `ORException` at the end of the method.
                if (attribute.isValid(newValue)) {

                    if ((_state == TEMPORAL_INVALID) || (_state == NOT_EXISTS)) {
                        // wrong state direct delete action not allowed
                        throw new ConcurrentChangeException("cannot change entity, invalid state - " + this);
                    } else if (getSession().isReadOnly()) {
                        throw new ORException("Session is read only");
                    } else if (attribute.isReadOnly() || (attribute.isKey() && getEntityType().getTable().getPrimaryKey().isAutoIncrement())) {
                        throw new ORException("The attribute '" + attribute.getName() + "' is read only");
                    }

                    if (_changedValues == null) {
                        _changedValues = new ConcurrentHashMap<String, Object>(2, 0.7f, 1);
                    }

                    // The pending value, if any, decides whether anything changes and, for
                    // references, whether new reference commands are needed.
                    Object currentValue = unmaskNull(_changedValues.get(attributeName));
                    if (null == currentValue || !currentValue.equals(newValue)) {
                        // List attributes are replaced as a whole: the pending list is emptied and
                        // refilled through `addValue`, and a single entity counts as a one-element
                        // value.
                        if ((attribute instanceof ListAttribute) || (attribute instanceof AggregateAttribute)) {
                            if (currentValue instanceof PersistentList) {
                                PersistentList currentList = (PersistentList) currentValue;
                                currentList.clear();
                            }
                            if (newValue instanceof Collection) {
                                @SuppressWarnings("rawtypes")
                                Collection tmp = (Collection) newValue;
                                Collection<Entity> values = new ArrayList<Entity>(tmp);
                                for (Entity ent : values) {
                                    addValue(attributeName, ent);
                                }
                            } else if (newValue instanceof Entity) {
                                addValue(attributeName, (Entity) newValue);
                            } else {
                                throw new IllegalArgumentException("value '" + newValue + "' not valid for attribute '" + attribute.getName() + '\'');
                            }
                        } else if (attribute instanceof EntityAttribute) {
                            // A null reference is recorded as the null marker, so the cleared
                            // value wins over the stored one on reads.
                            _changedValues.put(attributeName, maskNull(newValue));
                            EntityAttribute ea = (EntityAttribute) attribute;

                            // Stays true unless the target's opposite list already took this
                            // entity while another reference change was pending; then no extra
                            // reference commands are created.
                            boolean transitiveRelation = true;
                            if (newValue != null) {

                                EntityImpl targetEntity = (EntityImpl) newValue;
                                if (targetEntity.getSession() != _session) {
                                    throw new ORException("setValue(): wrong session");
                                }

                                EntityImpl oldReferencedEntity = null;
                                // The target is loaded so its state and opposite values are
                                // current before they are changed.
                                targetEntity.checkAndLoad();
                                if (setOpposed) {
                                    Attribute<?> opposedAttribute = ea.getOpposedAttribute();
                                    if (opposedAttribute != null) {
                                        // For a NEW target the list comes from `getValue`, which
                                        // creates it on demand; a stored target uses its current
                                        // list, which may be null.
                                        if (opposedAttribute instanceof ListAttribute) {
                                            PersistentList list;
                                            if (targetEntity.getState() == NEW) {
                                                list = (PersistentList) targetEntity.getValue(opposedAttribute);
                                            } else {
                                                list = targetEntity.getComplexValue((ListAttribute) opposedAttribute);
                                            }
                                            if (list != null) {
                                                list._add(-1, this, true);
                                                transitiveRelation = currentValue == null;
                                            }
                                        } else {
                                            // The target's previous back-reference is kept so its
                                            // reference can be deleted, then replaced by this
                                            // entity; `setOpposed` false stops the call from
                                            // coming back here.
                                            oldReferencedEntity = (EntityImpl) targetEntity.getValue(opposedAttribute);
                                            targetEntity.setValue((Attribute) opposedAttribute, this, false);
                                        }
                                    }
                                }
                                // Ownership moves to the new target whether or not commands are
                                // created.
                                _session.setOwner(ea, this, targetEntity);
                                if (transitiveRelation) {
                                    _session.createAddReferenceCommand(ea, this, targetEntity);
                                    if (null != oldReferencedEntity) {
                                        _session.createDeleteReferenceCommand(ea, oldReferencedEntity, targetEntity, AbstractSession.Reason.OVERWRITE_OLD_REFERENCE);
                                    }
                                }
                            }

                            // The previously stored target loses ownership and, unless suppressed
                            // above, gets a delete-reference command.
                            if (persistentValue != null) {
                                EntityImpl oldEntity = (EntityImpl) persistentValue;
                                _session.setOwner(ea, null, oldEntity);
                                if (transitiveRelation) {
                                    _session.createDeleteReferenceCommand(ea, this, oldEntity, AbstractSession.Reason.REMOVE);
                                }

                                // Only when the reference is cleared does the old target's
                                // opposite side drop this entity, from its list without
                                // notification or by nulling its single reference.
                                if (newValue == null && setOpposed) {
                                    Attribute<?> opposedAttribute = ea.getOpposedAttribute();
                                    if (opposedAttribute != null) {
                                        if (opposedAttribute instanceof ListAttribute) {
                                            PersistentList list = (PersistentList) oldEntity.getValue(opposedAttribute);
                                            if (list != null) {
                                                list._removeWithoutNotify(this);
                                            }
                                        } else {
                                            oldEntity.setValue(opposedAttribute, null, false);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Simple and other attributes just record the new value.
                            _changedValues.put(attributeName, maskNull(newValue));
                        }
                    }

                    // The first change moves PERSISTENT to CHANGING; CHANGING and RELEASING stay
                    // unchanged.
                    if (_state == PERSISTENT) {
                        setState(CHANGING);
                    }
                } else {
                    throw new ORException("value '" + newValue + "' not valid for attribute '" + attribute.getName() + '\'');
                }
            } else if (_changedValues != null) {
                // restore default behaviour - delete any temp. changed values
                Object oldTargetEntity = _changedValues.remove(attributeName);
                if (attribute instanceof EntityAttribute) {
                    EntityAttribute ea = (EntityAttribute) attribute;
                    EntityImpl newTargetEntity = (EntityImpl) newValue;

                    Attribute<?> opposedAttribute = ea.getOpposedAttribute();
                    // Restoring a non-null stored target re-adds its reference command and, for
                    // single opposite attributes, points the target back at this entity.
                    if (newValue != null) {
                        if (setOpposed || !(opposedAttribute instanceof ListAttribute)) {
                            _session.createAddReferenceCommand(ea, this, newTargetEntity);
                        }
                        if (setOpposed && opposedAttribute != null && !(opposedAttribute instanceof ListAttribute)) {
                            newTargetEntity.setValue((Attribute) opposedAttribute, this, false);
                        }
                    } else if (oldTargetEntity != null) {
                        EntityImpl oldEntity = (EntityImpl) oldTargetEntity;
                        if (setOpposed || !(opposedAttribute instanceof ListAttribute)) {
                            _session.createDeleteReferenceCommand(ea, this, oldEntity, AbstractSession.Reason.REMOVE);

                            if (opposedAttribute instanceof ListAttribute) {
                                PersistentList list = (PersistentList) oldEntity.getValue(opposedAttribute);
                                if (list != null) {
                                    list._removeWithoutNotify(this);
                                }
                            }
                        }
                        if (setOpposed && opposedAttribute != null && !(opposedAttribute instanceof ListAttribute)) {
                            oldEntity.setValue(opposedAttribute, null, false);
                        }
                    }
                }
                // With no pending changes left, a CHANGING entity returns to PERSISTENT; since
                // nothing is pending, no values are folded into the snapshot.
                if (_changedValues.isEmpty()) {
                    _changedValues = null;
                    if (_state == CHANGING) {
                        setState(PERSISTENT);
                    }
                }
            }
        }
    }

    /**
     * Dates are compared by milliseconds, so a `java.sql.Timestamp` and a `java.util.Date` holding
     * 1000 ms count as the same value, although their `equals` differs.
     */
    private <T> boolean sameValue(T newValue, T currentValue) {
        if (de.galbevo.common.util.Objects.equal(currentValue, newValue)) {
            return true;
        }
        if (newValue instanceof Date && currentValue instanceof Date) {
            return ((Date)newValue).getTime() == ((Date)currentValue).getTime();
        }
        return false;
    }

    /**
     * `ConcurrentHashMap` rejects null values, so a cleared value is stored as `Null.INSTANCE` and
     * turned back by `unmaskNull`.
     */
    private static Object maskNull(Object value) {
        return (value == null) ? Null.INSTANCE : value;
    }

    private static Object unmaskNull(Object value) {
        return (value == Null.INSTANCE) ? null : value;
    }

    /**
     * Release sessions check the release-to bound and other temporal sessions the valid-to bound;
     * non-temporal sessions count every row as valid.
     */
    private boolean isTemporalValid(Identifier id) {
        if (_session.isTemporal()) {
            if (_session.isRelease()) {
                return isTemporalValid((Number) id.getValue(_session.getSchema().getFSRELEASETO()));
            } else {
                return isTemporalValid((Number) id.getValue(_session.getSchema().getFSVALIDTO()));
            }
        }
        return true;
    }

    private boolean isTemporalValid(Number effectiveTo) {
        // Only an open-ended bound (`Long.MAX_VALUE`) is valid; a missing bound is not.
        return effectiveTo != null && Long.MAX_VALUE == effectiveTo.longValue();
    }

    @SuppressWarnings("unchecked")
    private <T> T getComplexValue(AbstractComposedAttribute<T> attribute) throws ORException {
        synchronized (_session) {
            if (_changedValues != null) {
                Object output = _changedValues.get(attribute.getName());
                // getSingleValue()? maybe null as marker -> not work!
                if (output != null) return (T) unmaskNull(output);
            }
            return getPersistentValue(attribute);
        }
    }

    <T> T getPersistentValue(Attribute<T> attribute) {
        // persistent entity must be loaded - always with primary key...
        if (null == _dto && (getState() == NOT_EXISTS || !_session.load(this))) {
            setState(NOT_EXISTS);
            return null;
        }
        if (attribute instanceof SimpleAttribute) {
            return getPersistentValue((SimpleAttributeImpl<T>) attribute);
        } else {
            return getPersistentValue((AbstractComposedAttribute<T>) attribute);
        }
    }

    private <T> T getPersistentValue(SimpleAttributeImpl<T> attribute) {
        ColumnImpl column = attribute.getColumn();
        // A simple attribute without a column means the schema was not synced, which is treated as
        // an illegal state.
        if (null == column) {
            throw new IllegalStateException("Attribute " + getEntityType().getName() + '.' + attribute.getName() + " not synced!");
        }
        Object value = Objects.requireNonNull(_dto).get(column.getName());
        return attribute.getType().cast(value);
    }

    @SuppressWarnings("unchecked")
    private <T> T getPersistentValue(AbstractComposedAttribute<T> attribute) {

        if (_complexValues == null) {
            return null;
        }
        Object value = _complexValues.get(attribute.getName());
        if (value instanceof ComplexValueProxy) {
            ComplexValueProxy proxy = (ComplexValueProxy) value;
            T resolvedValue = _session.resolve(this, attribute, proxy);
            setComplexValue(attribute.getName(), resolvedValue);
            return resolvedValue;
        } else if (value instanceof QueryResultList) {
            T resolvedValue = (T) _session.resolve(this, attribute, (QueryResultList) value);
            setComplexValue(attribute.getName(), resolvedValue);
            return resolvedValue;
        } else if (null != value && !_session.isTemporal()) {
            if ((value instanceof EntityImpl) && (((EntityImpl) value).getStateNoRefresh() == NOT_EXISTS)) {
                _complexValues.remove(attribute.getName());
                return null;
            } else if (value instanceof PersistentList) {
                ((PersistentList) value).removeDeletedEntities();
            }
        }
        return attribute.getType().cast(value);
    }

    /**
     * The map is created on first use; the null marker is stored as a plain null because a
     * `HashMap` accepts nulls.
     */
    private void setComplexValue(String attributeName, Object value) {
        if (_complexValues == null) {
            _complexValues = new HashMap<String, Object>();
        }
        _complexValues.put(attributeName, unmaskNull(value));
    }

    /**
     * Signal a change for an entity into the backend.
     */
    void signalChange(String attributeName, PersistentList list) {
        // Called when a list attribute changes; the list is recorded as pending and a PERSISTENT
        // entity moves to CHANGING, while `getState` may load first.
        synchronized (_session) {
            //noinspection VariableNotUsedInsideIf
            if (_changedValues == null) {
                _changedValues = new ConcurrentHashMap<String, Object>(2, 0.7f, 1);
            }
            _changedValues.put(attributeName, list);
            if (getState() == PERSISTENT) {
                setState(CHANGING);
            }
        }
    }
}

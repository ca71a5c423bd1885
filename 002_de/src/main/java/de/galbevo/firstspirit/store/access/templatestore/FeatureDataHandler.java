/*
 * Imports table rows into entities of an OR schema session, one row at a time, and tracks which
 * entities a run created and which it changed. Column values of a row collect in _values until
 * endRow. endRow looks the entity up by its GID, restoring a deleted one if it finds one, creates
 * it if absent, copies the writable simple attributes and commits every hundredth imported row.
 * endTable commits the rest and reconciles the sets that preCommit and postCommit fill, so
 * getNewEntities and getChangedEntities are meaningful only after a table ends. Calls go
 * startTable, then per row startRow, endColumn per value and endRow, then endTable.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.common.IgnoreCaseStringSet;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.SessionListener;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.SessionImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FeatureDataHandler extends AbstractImportHandler implements SessionListener {
    public static final String ENCODING = "UTF-8";

    private static final Class<?> LOGGER = FeatureDataHandler.class;

    /**
     * Attribute names that endRow never writes; matching ignores case only when createNewSet
     * returns the ignore-case set.
     */
    static final Set<String> INTERNAL_ATTRIBUTES;
    /**
     * Column names reported by isInternalColumn; the shown code reads this set nowhere else.
     */
    static final Set<String> INTERNAL_COLUMNS;

    static
    {
        final Set<String> internalAttributes = createNewSet();
        internalAttributes.add("changed by");
        internalAttributes.add("fs_id");
        internalAttributes.add("released by");
        internalAttributes.add("wf col");
        internalAttributes.add("wf id");
        INTERNAL_ATTRIBUTES = Collections.unmodifiableSet(internalAttributes);

        final Set<String> internalColumns = createNewSet();
        internalColumns.add("FS_RELEASE_TO");
        internalColumns.add("FS_VALID_FROM");
        internalColumns.add("FS_VALID_TO");
        INTERNAL_COLUMNS = Collections.unmodifiableSet(internalColumns);
    }

    /**
     * With the CORE_10375 feature enabled the set ignores case, so "FS_ID" and "fs_id" both match;
     * otherwise lookups need the exact spelling.
     */
    private static Set<String> createNewSet() {
        if ( TsFeatures.CORE_10375.isEnabled() ) {
            return new IgnoreCaseStringSet();
        }
        return new HashSet<String>();
    }

    private static final String DEFAULT_COMMIT_COMMENT = "Feature data import";

    /**
     * Maps column name to value for the row being read; cleared in startRow and filled by
     * endColumn.
     */
    private final Map<String, Object> _values;
    private final Session _session;
    private final String _schemaUid;
    private final String _commitComment;
    /**
     * Filled by preCommit with every entity that was NEW before a commit, whether or not that
     * commit then succeeded.
     */
    private final Set<EntityIdentifier> _newEntities;
    /**
     * Filled by postCommit, only after successful commits, with every entity that commit touched.
     */
    private final Set<EntityIdentifier> _changedEntities;

    /**
     * Counts rows written to an entity across all tables and drives the commit every 100 rows in
     * endRow.
     */
    private int _counter;
    private EntityType _entityType;
    private Entity _entity;

    FeatureDataHandler(final Schema schema, final String commitComment)
    {
        super(null, schema.getOrSchema());
        if (commitComment != null) {
            _commitComment = commitComment;
        } else {
            _commitComment = DEFAULT_COMMIT_COMMENT;
        }
        _newEntities = new HashSet<EntityIdentifier>();
        _changedEntities = new HashSet<EntityIdentifier>();
        // get session from reference schema
        _schemaUid = schema.getUid();
        _values = new HashMap<String, Object>();
        _session = schema.getSession(false);
        // Registering here means commits made before the first table are observed too; startTable
        // registers the listener again.
        _session.addSessionListener(this);
        // reset
        _counter = 0;
        _entityType = null;
        _entity = null;
    }

    /**
     * Extracts the entities that are created during <code>commit()</code>.
     * @param changedEntities the changed entities.
     */
    @Override
    public void preCommit(final Iterable<? extends Entity> changedEntities) {
        for (final Entity entity : changedEntities) {
            // Runs before the commit, while a fresh entity's state still reads NEW.
            if (entity.getState() == Entity.PersistentState.NEW) {
                _newEntities.add(new EntityIdentifier(entity));
            }
        }
    }

    /**
     * Extracts the entities that are changed during <code>commit()</code>.
     * @param changedEntities the changed entities.
     * @param committed <code>true</code> if commit succeeded.
     */
    @Override
    public void postCommit(final Iterable<? extends Entity> changedEntities, final boolean committed) {
        // A failed commit adds nothing, which lets endTable drop new entities whose insert never
        // persisted.
        if (committed) {
            for (final Entity entity : changedEntities) {
                _changedEntities.add(new EntityIdentifier(entity));
            }
        }
    }

    @Override
    public void preSchemaSync(final de.galbevo.or.schema.Schema schema) {
        // nothing to do
    }

    public static boolean isInternalAttribute(final String attributeName)
    {
        return INTERNAL_ATTRIBUTES.contains(attributeName);
    }

    public static boolean isInternalColumn(final String columnName)
    {
        return INTERNAL_COLUMNS.contains(columnName);
    }

    /**
     * Returns the entities that are created during import.
     * @return the new entities.
     */
    Set<EntityIdentifier> getNewEntities()
    {
        return _newEntities;
    }

    /**
     * Returns the entities that are changed during import.
     * @return the changed entities.
     */
    Set<EntityIdentifier> getChangedEntities()
    {
        return _changedEntities;
    }

    @Override
    protected String startTable(final String name, final int rows)
    {
        // Register the listener (again) for this table; endTable removes it after its last commit.
        _session.addSessionListener(this);
        _entityType = null;
        // An unknown table name leaves _entityType null, so endRow skips every row of that table.
        final EntityType entityType = getSchema().getEntityType(name);
        if (entityType != null) {
            _entityType = entityType;
            return name;
        }
        else {
            Logging.logWarning("Ignoring table '" + name + '\'', LOGGER);
        }
        return null;
    }

    @Override
    protected void endTable(final String name)
    {
        // Commits the rows left over since the last block of 100 while the listener is still
        // registered, so their callbacks still reach the sets.
        commit();
        _session.removeSessionListener(this);
        // keep only those new entities that were also reported as changed by a successful commit
        for (Iterator<EntityIdentifier> it = _newEntities.iterator(); it.hasNext(); ) {
            final EntityIdentifier entity = it.next();
            if (!_changedEntities.contains(entity)) {
                it.remove();
            }
        }
        // remove all new entities from changedEntities
        for (Iterator<EntityIdentifier> it = _changedEntities.iterator(); it.hasNext(); ) {
            final EntityIdentifier entity = it.next();
            if (_newEntities.contains(entity)) {
                it.remove();
            }
        }
    }

    @Override
    protected void startRow(final int row)
    {
        // Prevents a column that is missing from this row from carrying over from the previous
        // one; _entity stays null until endRow resolves it.
        _values.clear();
        _entity = null;
    }

    @Override
    protected void endRow()
    {
        if (_entityType != null) {
            // A row without an FS_GID column throws, and UUID.fromString throws
            // IllegalArgumentException for a value not in UUID form.
            final String gid = getGid();
            if (gid == null) {
                throw new IllegalStateException("Entity has no GID! " + _entityType.getName() + '/' + getFsId());
            }
            UUID uuid = UUID.fromString(gid);
            final String fsId = getFsId();
            _entity = findEntity(uuid, fsId);
            if (_entity == null) {
                _entity = _session.createEntity(_entityType.getName());
                setGid(uuid, fsId);
            }
            for (Map.Entry<String, Object> entry : _values.entrySet()) {
                final Attribute<?> attribute = _entityType.getAttribute(entry.getKey());
                // A column with no matching attribute gives null and fails the instanceof test, so
                // it is skipped like internal, read-only and non-simple attributes.
                if (attribute instanceof SimpleAttribute && !INTERNAL_ATTRIBUTES.contains(attribute.getName())
                        && !attribute.isReadOnly()) {
                    _entity.setValue(attribute.getName(), entry.getValue());
                }
            }
            _counter++;
        }
        // Checked for every row, including rows of ignored tables, but commit only commits when
        // the session has changes. Example: rows 100, 200 and so on trigger a commit; the rest
        // wait for the next block or endTable.
        if (_counter % 100 == 0) {
            commit();
        }
    }

    /**
     * Picks the lookup by the kind of GID that OrUtil reports, retrying with an older derivation
     * from the schema UID and FS_ID when the first lookup misses. Each lookup may restore a
     * deleted entity. A RANDOM GID gets a single lookup, and any other kind returns null so endRow
     * creates a new entity.
     */
    private Entity findEntity(UUID uuid, final String fsId)
    {
        Entity entity = null;
        switch (OrUtil.getGidType(uuid)) {
            case INVALID:
                if (fsId != null) {
                    // Without an FS_ID the invalid GID itself is looked up.
                    uuid = OrUtil.generateLegacyGid(_schemaUid, fsId);
                }
                entity = findEntity(uuid, true);
                if (entity == null) {
                    // try to find it with the invalid GID
                    entity = findEntity(UUID.fromString("00000000-0000-0000-0000-000000000000"), true);
                }
                break;
            case NAME_BASED:
                entity = findEntity(uuid, true);
                if (entity == null && fsId != null) {
                    // search again with the old kind of name based GID
                    uuid = new UUID(0, _schemaUid.hashCode() * Long.parseLong(fsId));
                    entity = findEntity(uuid, true);
                }
                break;
            case OLD_NAME_BASED:
                entity = findEntity(uuid, true);
                if (entity == null && fsId != null) {
                    // search again with the legacy GID
                    uuid = OrUtil.generateLegacyGid(_schemaUid, fsId);
                    entity = findEntity(uuid, true);
                }
                break;
            case RANDOM:
                entity = findEntity(uuid, true);
                break;
            default:
                break;
        }
        return entity;
    }

    /**
     * With unDelete set, a miss falls back to the session's deleted entities: the first match is
     * restored and committed, then looked up again with unDelete off, so the recursion stops after
     * one level. That commit also runs the listener callbacks and the rollback in commit.
     */
    private Entity findEntity(final UUID uuid, final boolean unDelete)
    {
        Entity entity = _session.find(_entityType, uuid);
        if (entity == null && unDelete) {
            final List<Entity> deleted = ((SessionImpl) _session).getDeletedEntities(_entityType.getName(), uuid);
            if (!deleted.isEmpty()) {
                // this entity was deleted -> restore and commit
                _session.restore(deleted.get(0).getIdentifier());
                commit();
                entity = findEntity(uuid, false);
                if (entity == null) {
                    throw new IllegalStateException("Unable to restore deleted entity: " + uuid + ' ' + deleted.get(0).getIdentifier());
                }
            }
        }
        return entity;
    }

    private void setGid(final UUID uuid, final String fsId)
    {
        // An invalid GID with an FS_ID gets a fresh random GID; without an FS_ID the invalid UUID
        // is stored as given.
        if (OrUtil.isInvalidGid(uuid) && fsId != null) {
            // set random UUID!
            OrUtil.setGid(_entity, OrUtil.generateGid());
        }
        else {
            OrUtil.setGid(_entity, uuid);
        }
    }

    Entity getEntity()
    {
        return _entity;
    }

    @Override
    protected String startColumn(final String name)
    {
        return name;
    }

    @Override
    protected void endColumn(final String name, final Object value)
    {
        _values.put(name, value);
    }

    String getGid()
    {
        // Column names match ignoring case, so "fs_gid" counts too; the value is returned through
        // toString.
        for (Map.Entry<String, Object> entry : _values.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("FS_GID")) {
                return entry.getValue().toString();
            }
        }
        return null;
    }

    String getFsId()
    {
        for (Map.Entry<String, Object> entry : _values.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("FS_ID")) {
                return entry.getValue().toString();
            }
        }
        return null;
    }

    /**
     * Commits pending changes of the current session; the session is rolled back afterwards in any case.
     */
	protected void commit() throws IllegalAccessError {
		// Commits only when there are pending changes and rolls back in every case, success
		// included; a failed commit is logged and rethrown as IllegalStateException.
		try {
            if (_session.hasChanges()) {
                _session.commit(_commitComment);
            }
        } catch (ORException e) {
            Logging.logError("Unable to commit: " + e.getMessage(), e, LOGGER);
            throw new IllegalStateException("Unable to commit: " + e.getMessage(), e);
        } finally {
        	_session.rollback();
        }
	}
}

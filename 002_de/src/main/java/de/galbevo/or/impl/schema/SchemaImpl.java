package de.galbevo.or.impl.schema;

import de.galbevo.common.StringUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.or.CaseMode;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.EntityTypePrinter;
import de.galbevo.or.impl.ORLogging;
import de.galbevo.or.impl.generic.GenericCounterGenerator;
import de.galbevo.or.impl.generic.TableFactory;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SchemaEvent;
import de.galbevo.or.schema.SchemaListener;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.w3c.dom.Document;

/**
 * The database description.
 */
public class SchemaImpl extends ORLogging implements Schema, Serializable {

    public enum FS_SCHEMA_VERSION {

        /**
         * First implemented version of schema version handling. Has known mixup errors in column order.
         */
        LEGACY("1.0"),

        /**
         * Fixed mixup in column order of schemas created with legacy version.
         */
        NO_COLUMN_MIXUP("1.1");


        private final String _version;

        FS_SCHEMA_VERSION(String version) {
            _version = version;
        }

        /**
         * Returns the schema version as a string to reduce duplicated logic in usage.
         *
         * @return The internal string representation of the schema version.
         */
        public String getVersion() {
            return _version;
        }

        /**
         * Returns the latest schema version possible with the current implementation.
         *
         * @return the latest version of the schema version enum.
         */
        public static FS_SCHEMA_VERSION getLatestversion() {
            // Versions are ranked by comparing their strings lexicographically, so "1.1" ranks
            // above "1.0". The ordering holds only while every version string compares correctly
            // as text.
            final Optional<FS_SCHEMA_VERSION> value = Arrays.stream(FS_SCHEMA_VERSION.values())
                    .max(Comparator.comparing(FS_SCHEMA_VERSION::getVersion));
            if (value.isPresent()) {
                return value.get();
            }
            // this is not nice but we must handle the case where enum is not available for some reason
            // we cant use the latest version (aka version 1.1) if we cant prove its the latest.
            throw new IllegalStateException("No valid version set for schema");
        }

        /**
         * Retrieves the Schema version from a version string.
         * Throws an IllegalArgumentException if the given Version is not supported by the implementations.
         *
         * @param version a supported version string representation
         * @return the corresponding enum for the version
         */
        public static FS_SCHEMA_VERSION getVersionByVersionString(String version) {
            // This is an exact, case-sensitive match against the version strings. Any other input,
            // including "null", throws IllegalArgumentException.
            final Optional<FS_SCHEMA_VERSION> value = Arrays.stream(FS_SCHEMA_VERSION.values())
                    .filter(e -> e.getVersion().equals(version))
                    .findFirst();
            if (value.isPresent()) {
                return value.get();
            }

            throw new IllegalArgumentException(version + " is not a supportet version.");
        }

    }

    public static final String VERSION = "version";

    private static final long serialVersionUID = 0L;

    /**
     * Simple class to hold the upper/lowercase names globally valid.
     */
    private static class ColumnName {
        private final String _name;
        private final String _lowerCase;

        ColumnName(String name) {
            _name = name;
            // The ENGLISH locale keeps the lower-casing independent of the default locale. Under a
            // Turkish locale, for example, "FS_ID" would not map to "fs_id".
            _lowerCase = _name.toLowerCase(Locale.ENGLISH);
        }

        String lowerCase() {
            return _lowerCase;
        }

        /**
         * The uppercase column
         *
         * @return Name of column
         */
        String name() {
            return _name;
        }
    }

    /**
     * The valid-from column name
     */
    private static final ColumnName FS_VALID_FROM = new ColumnName("FS_VALID_FROM");

    /**
     * The valid-to column name
     */
    private static final ColumnName FS_VALID_TO = new ColumnName("FS_VALID_TO");

    /**
     * The release-to column name
     */
    private static final ColumnName FS_RELEASE_TO = new ColumnName("FS_RELEASE_TO");

    /**
     * The entity type primary key column name
     */
    private static final ColumnName FS_ID = new ColumnName("FS_ID");

    /**
     * The entity type global unique ID column name
     */
    private static final ColumnName FS_GID = new ColumnName("FS_GID");

    /**
     * The schema name
     */
    private String _name;

    /**
     * The database schema name
     */
    private String _dbName;

    /**
     * The folowing field is useful for validity window
     */
    private final boolean _temporal;

    /**
     * Indicates if this schema was created with an old persistence version.
     */
    private final boolean _deprecatedVersion;

    private FS_SCHEMA_VERSION _fsSchemaVersion;

    /**
     * The size of the meta data column
     */
    private static final int MAX_META_DATA = 65535;

    /**
     * The map of all entity types managed by this schema
     */
    private Map<String, EntityTypeImpl> _nameToEntityType = new HashMap<>();
    /**
     * The tables by upper case name
     */
    private final Map<String, Table> _nameToTable = new HashMap<>();
    /**
     * The meta data container
     */
    private final Map<String, Serializable> _nameToMetaData = new HashMap<>();
    /**
     * The meta data container for attributes
     */
    private final Map<String, Map<String, Map<String, Serializable>>> _entityTypeNameToMetaData = new HashMap<>();
    private transient Queue<WeakReference<SchemaListener>> _listeners;

    /**
     * Contains the CaseMode of the Schema.
     */
    private CaseMode _caseMode;

    public SchemaImpl(final boolean temporal) {
        this(null, temporal);
    }

    /**
     * Constructor. Creates a new schema description.
     *
     * @param name the schema's name, also used as the database name.
     */
    public SchemaImpl(final String name, final boolean temporal) {
        this(name, name, temporal);
    }

    /**
     * Constructor. Creates a new schema description.
     *
     * @param name   the schema's name.
     * @param dbName the schema's database name or alias or null if the
     *               schema is not referenced in the XML Schema Descriptor.
     */
    public SchemaImpl(final String name, final String dbName, final boolean temporal) {
        this(name, dbName, temporal, false);
    }

    public SchemaImpl(final String name, final String dbName, final boolean temporal, final boolean deprecatedVersion) {
        // Set the schema name
        if (!StringUtil.isEmpty(name)) {
            _name = name;
        }
        // Set the database name
        if (!StringUtil.isEmpty(dbName)) {
            _dbName = dbName;
        }

        _temporal = temporal;
        _deprecatedVersion = deprecatedVersion;
        // Every new schema starts at the latest version. Because setFsSchemaVersion also writes
        // the VERSION entry, the meta data map always holds a version string from construction on.
        setFsSchemaVersion(FS_SCHEMA_VERSION.getLatestversion());
    }

    /**
     * Indicates if the created schema version is deprecated because of any well known limitation.
     *
     * @return true if this was created with a deprecated version. Otherwise false.
     */
    @Override
    public boolean isDeprecatedVersion() {
        return _deprecatedVersion;
    }

    /**
     * Determines whether the specified name is a system column name
     *
     * @param name The name to be checked
     * @return true if the specified name is a system column name
     */
    public static boolean isSystemName(final String name) {
        // FS_GID is not counted here, so only the key column and the three temporal columns count
        // as system names. The match ignores case.
        return (FS_ID.name().equalsIgnoreCase(name)
                || FS_VALID_FROM.name().equalsIgnoreCase(name)
                || FS_VALID_TO.name().equalsIgnoreCase(name)
                || FS_RELEASE_TO.name().equalsIgnoreCase(name));
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public void setName(final String name) {
        // A null or unchanged name is ignored. The database name follows the new name only if one
        // was already set, so a schema built without a database name stays without one.
        if (name != null && !name.equals(_name)) {
            _name = name;
            if (_dbName != null) {
                setDBName(name);
            }
        }
    }

    @Override
    public String getDBName() {
        return _dbName;
    }

    @Override
    public boolean isTemporal() {
        return _temporal;
    }

    @Override
    public EntityTypeImpl createEntityType(final String name) throws SchemaException {
        return createEntityType(name, true);
    }

    public EntityTypeImpl createEntityType(final String name, final boolean systemAttribute) throws SchemaException {

        // The check runs before any listener hears of the type. Because names are compared
        // exactly, "Foo" and "foo" may both exist.
        if (_nameToEntityType.containsKey(name)) {
            throw new SchemaException("The entity type " + name + " was already added!");
        }

        // Create a new entity type instance
        final EntityTypeImpl type = new EntityTypeImpl(name);

        if (systemAttribute) {
            type.createSystemAttribute();
        }

        add(type);

        // Return the new entity type instance
        return type;
    }

    @Override
    public EntityTypeImpl getEntityType(final String name) {
        return _nameToEntityType.get(name);
    }

    @Override
    public void removeEntityType(final EntityType entityType) {
        // remove the entity type from schema
        EntityType removed = _nameToEntityType.remove(entityType.getName());
        if (removed != null) {
            // remove any opposed attributes from other entity types
            final Collection<Attribute<?>> attributes = new ArrayList<>(removed.getAttributes());
            for (final Attribute<?> attribute : attributes) {
                cleanupRemovedComposedAttribute(entityType, attribute);
            }

            // remove table
            final Table table = removed.getTable();
            if (table != null) {
                removeTable(table.getName());
            }

            // _listeners is transient and created lazily, so it is null until a listener is added,
            // including after deserialization.
            if (_listeners != null) {
                // Create the event
                final SchemaEvent event = new SchemaEvent(entityType);

                // Send schema events
                for (final Iterator<WeakReference<SchemaListener>> iterator = _listeners.iterator(); iterator.hasNext(); ) {
                    final SchemaListener listener = iterator.next().get();
                    // Listeners are held weakly. Entries whose listener has been collected are
                    // pruned here rather than notified.
                    if (listener == null) {
                        // If the listener was identified as eligible for finalization
                        iterator.remove();
                        continue;
                    }

                    listener.entityTypeRemoved(event);
                }
            }
        }
    }

    public void cleanupRemovedComposedAttribute(EntityType entityType, Attribute<?> attribute) {
        // cleanup of one-* and many-to-many attributes
        if (attribute instanceof ComposedAttribute) {
            final ComposedAttribute<?> composedAttribute = (ComposedAttribute<?>) attribute;
            final ComposedAttribute<?> opposedAttribute = composedAttribute.getOpposedAttribute();
            // A self-referencing relation is skipped because the opposed attribute lives on the
            // type being removed. Many-to-many relation tables are dropped in every case.
            if (opposedAttribute != null && composedAttribute.getTargetType() != entityType) {
                composedAttribute.getTargetType().removeAttribute(opposedAttribute.getName());
            }
            // cleanup of many-to-many relations tables
            if (composedAttribute instanceof AggregateAttribute) {
                removeTable(((AggregateAttribute) composedAttribute).getRelationTable().getName());
            }
        }
    }

    @Override
    public Collection<EntityTypeImpl> getEntityTypes() {
        // The result is a sorted snapshot wrapped read-only. Later changes to the schema do not
        // show up in it.
        final ArrayList<EntityTypeImpl> result = new ArrayList<>(_nameToEntityType.values());
        // Sort collection to always have a specified sequence of entity types
        Collections.sort(result);
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public long getVersion() {
        // This always reports 0, independent of the FS schema version kept in the meta data.
        return 0L;
    }

    public FS_SCHEMA_VERSION getFSSchemaVersion() {
        return _fsSchemaVersion;
    }

    /**
     * Persists schema version as meta property. As workaround for persisting the enum type, we write the string
     * version.
     *
     * @param fsSchemaVersion to persist.
     */
    public void setFsSchemaVersion(FS_SCHEMA_VERSION fsSchemaVersion) {
        // The field and the meta data entry are written together. Code that reads either one sees
        // the same version.
        this._fsSchemaVersion = fsSchemaVersion;
        _nameToMetaData.put(VERSION, fsSchemaVersion.getVersion());
    }

    @Override
    public Table getTable(final String name) {
        // If the name has a schema prefix skip it
        int index = name.indexOf('.');
        String tableName;
        if (index > -1) {
            // Return without the prefix
            tableName = name.substring(index + 1);
        } else {
            tableName = name;
        }

        Table table;
        table = _nameToTable.get(tableName.toUpperCase(Locale.ENGLISH));
        if (table != null) {
            return table;
        }

        // If no table name matches, the symbolic names are searched linearly, again ignoring case.
        // The result is null if nothing matches.
        final Collection<Table> tables = _nameToTable.values();
        for (final Table tbl : tables) {
            if (tableName.equalsIgnoreCase(tbl.getSymbolicName())) {
                return tbl;
            }
        }
        return null;
    }

    @Override
    public Collection<Table> getTables() {
        // This is the live value view of the table map, so adding or removing tables changes it.
        // Callers that change tables while iterating must copy it first.
        return _nameToTable.values();
    }

    public void add(final Table table) throws SchemaException {
        final String name = table.getName();

        // Duplicates are detected case-insensitively, so "foo" is rejected once "FOO" exists.
        if (_nameToTable.containsKey(name.toUpperCase(Locale.ENGLISH))) {
            throw new SchemaException("The table " + name + " was already defined");
        }

        if (table.getAlias() == null) {
            // A missing alias is taken from the current table count. With two tables already
            // present, the new one gets "t2".
            table.setAlias("t" + _nameToTable.size());
        }

        // Store tables in upper case only, multiple definitions with the same name
        // with different upper/lower case string are dangerous since the lowercase
        // table is not accessible afterwards.
        _nameToTable.put(name.toUpperCase(Locale.ENGLISH), table);
        // Each table carries the schema's current database name. setDBName and setCaseMode later
        // push any change to every table.
        table.setSchemaName(_dbName);
    }

    public void removeTable(final String name) {
        // Removal upper-cases the name the same way add does, so any casing of the name removes
        // the table.
        _nameToTable.remove(name.toUpperCase(Locale.ENGLISH));
    }

    public void updateTablesFromDB(final Layer layer, DatabaseMetaData metadata) throws SchemaException {
        // The case mode is set before the database name is converted, so tables renamed by
        // setCaseMode get the converted schema name afterwards.
        SchemaSynchronizer synchronizer = layer.createSchemaSynchronizer();
        setCaseMode(layer.getCaseMode());

        if (_dbName != null) {
            setDBName(layer.getCaseModeForDbName().convertCase(_dbName));
        }

        // The factory lets the synchronizer call back into this schema. It builds entity types for
        // tables found in the database and relations for their foreign keys. getEntityTypeForTable
        // throws if a table has no entity type yet.
        final TableFactory tableFactory = new TableFactory() {
            @Override
            public Table createTable(final SchemaSynchronizer synchronizer,
                                     final String dbName,
                                     DatabaseMetaData metadata) {
                return SchemaImpl.this.createEntityTypeFromDBTable(dbName, layer, metadata, synchronizer);
            }

            @Override
            public void createRelationForForeignKey(final ForeignKey foreignKey, final Table source) {
                SchemaImpl.this.createRelation(foreignKey,
                        SchemaImpl.this.getEntityTypeForTable(source),
                        SchemaImpl.this.getEntityTypeForTable(foreignKey.getParentTable()));
            }
        };

        // Update the schema from the metadata
        synchronizer.updateSchema(
                tableFactory,
                this,
                metadata);
    }

    public Table createEntityTypeFromDBTable(final String tableName,
                                             final Layer layer,
                                             DatabaseMetaData metadata,
                                             SchemaSynchronizer schemaSynchronizer)
            throws SchemaException {
        boolean newTable = false;

        // Get or create the corresponding table
        Table table = _nameToTable.get(tableName.toUpperCase(Locale.ENGLISH));
        if (table == null) {
            table = new TableImpl(tableName, true);
            newTable = true;
        } else {
            // check if entityType with table was already created?
            EntityType entityType = SchemaUtil.getEntityTypeByTable(this, tableName);
            if (entityType != null) {
                throw new SchemaException(
                        "The table " + tableName + " is already in use by the entity type " + entityType.getName());
            }
        }

        // A null synchronizer is replaced by a fresh one from the layer.
        if (schemaSynchronizer == null) {
            schemaSynchronizer = layer.createSchemaSynchronizer();
        }

        setCaseMode(layer.getCaseMode());

        if (_dbName != null) {
            setDBName(layer.getCaseModeForDbName().convertCase(_dbName));
        }

        // fill table (with all columns and primary key)
        schemaSynchronizer.updateSchema(
                this,
                table,
                metadata);

        createEntityType(table);

        if (newTable) {
            add(table); // add table (and alias if not present) to schema
        }

        return table;
    }

    /**
     * Updates this schema's tables. Compares the schema tables
     * with the database tables and creates all necessary columns
     * and indices in the database tables.
     *
     * @param layer      the database layer this schema is mapped on.
     * @param connection <p/>
     *                   <pre>
     * &lt;UL&gt;
     * &lt;LI&gt;if not null - connection to a database, the schema
     *          is updated in the database.</LI>
     * &lt;LI&gt;if null - no updates are done to the database.</LI>
     * &lt;/UL&gt;
     * </pre>
     * @throws ORException if the tables can not be updated.
     */
    public void updateDBTables(final Layer layer, final Connection connection, final boolean importMode) throws ORException {
        final String schemaInLayer = layer.getSchema();
        // A non-empty schema name from the layer overrides the stored database name unless the two
        // differ only in case.
        if ((schemaInLayer != null && !schemaInLayer.isEmpty()) && !(schemaInLayer.equalsIgnoreCase(_dbName))) {
            setDBName(schemaInLayer);
        }

        final Collection<EntityTypeImpl> entityTypes = _nameToEntityType.values();

        setCaseMode(layer.getCaseMode());

        if (_dbName != null) {
            setDBName(layer.getCaseModeForDbName().convertCase(_dbName));
        }

        // Schemas from a deprecated version get the temporal columns added to every existing table
        // except the transaction counter table. The comparison ignores case.
        if (isDeprecatedVersion() && isTemporal()) {
            for (final Table table : getTables()) {
                if (!"transaction_counter".equalsIgnoreCase(table.getName())) {
                    createTemporalColumns(table);
                }
            }
        }

        for (final EntityTypeImpl entityType : entityTypes) {
            // In temporal schemas, every entity type is given FS_GID before its table is built, so
            // the column is part of the generated table.
            if (isTemporal()) {
                if (entityType.getAttribute("FS_GID") == null) {
                    final SimpleAttributeImpl<UUID> attribute = entityType.createSimpleAttribute("FS_GID", UUID.class);

                    //Global unique id is not defined as not required then it is set not required
                    //in the create schema statement but will be used as required attribute
                    attribute.setRequired(false);
                    attribute.setVisible(false);
                    // 16 is the byte length of a UUID.
                    attribute.setSize(16);
                    attribute.setReadOnly(true);
                }

                // FS_META_DATA is added only while this feature flag is on, with room for
                // MAX_META_DATA (65535).
                if (TsFeatures.TS_200612.isEnabled()) {
                    if (entityType.getAttribute("FS_META_DATA") == null) {
                        final SimpleAttributeImpl<JsonValue> attribute = entityType.createSimpleAttribute("FS_META_DATA", JsonValue.class);
                        attribute.setRequired(false);
                        attribute.setVisible(false);
                        attribute.setSize(MAX_META_DATA);
                    }
                }
            }

            // An entity type without a table gets a new one. Otherwise its existing table is
            // brought up to date with its attributes.
            final Table table = entityType.getTable();
            if (table == null) {
                createTable(entityType);
            } else {
                updateTable(table, entityType, entityType.getAttributes());
            }

            // Show the trace info (if necessary)
            if (isTraceEnabled()) {
                logTrace(entityType);
            }
        }

        // Add the parent key columns of the relations
        for (final EntityTypeImpl entityType : entityTypes) {
            updateForeignKey(entityType);
        }

        // Add the database tables to the database
        if (connection != null) {
            final SchemaSynchronizer synchronizer = layer.createSchemaSynchronizer();
            synchronizer.updateDB(this, connection, importMode);

            // initialize sequences
            if (!importMode) {
                String name = "transaction_counter";
                final Table transactionCounterTable = getTable(getCaseMode().isLowerCase() ?
                        name.toLowerCase(Locale.ENGLISH) :
                        name.toUpperCase(Locale.ENGLISH));
                if (transactionCounterTable != null) {
                    final GenericCounterGenerator counterGenerator = new GenericCounterGenerator(getDBName(), getCaseMode().isLowerCase(), null);
                    counterGenerator.fillInitialValue(connection);
                }
            }
        }
    }


    /**
     * Drops the foreign keys on tables mapped to the entity types and their
     * aggregates relation tables
     *
     * @param layer      the database layer this schema is mapped on.
     * @param connection
     * @throws ORException if the foreign keys can not be dropped.
     */
    public void dropForeignKeysFromDB(final Layer layer, final Connection connection) throws ORException {
        final SchemaSynchronizer synchronizer = layer.createSchemaSynchronizer();
        synchronizer.dropForeignKeysFromDB(this, connection);
    }

    public void purgeSchemaInDB(final Layer layer, final Connection connection) throws ORException {
        final SchemaSynchronizer synchronizer = layer.createSchemaSynchronizer();
        synchronizer.purgeSchemaInDB(this, connection);
    }

    /**
     * Drops all tables from the database.
     *
     * @param layer      the database layer this schema is mapped on.
     * @param connection
     * @throws ORException if not all tables can be dropped.
     */
    public void dropAllTables(final Layer layer, final Connection connection) throws ORException {
        final SchemaSynchronizer synchronizer = layer.createSchemaSynchronizer();
        synchronizer.dropAllTables(this, connection);
    }

    public void dropDBSchema(final Layer layer, final Connection connection) throws ORException {
        final SchemaSynchronizer synchronizer = layer.createSchemaSynchronizer();
        synchronizer.dropSchema(this, connection);
    }

    @Override
    public Object getMetaData(final String name) {
        return _nameToMetaData.get(name);
    }

    @Override
    public void setMetaData(final String name, final Serializable value) {
        // The VERSION key never goes into the map unchecked. It is parsed into the enum, so an
        // unsupported value throws instead of being stored, and the field and the map entry stay
        // in step.
        if (VERSION.equals(name)) {
            // String.valueOf turns a null value into "null". That string matches no version and is
            // rejected.
            final String strValue = String.valueOf(value);
            setFsSchemaVersion(FS_SCHEMA_VERSION.getVersionByVersionString(strValue));
        } else {
            this._nameToMetaData.put(name, value);
        }
    }

    @Override
    public Map<String, Serializable> getMetaData() {
        return Collections.unmodifiableMap(this._nameToMetaData);
    }

    @Override
    public Map<String, Serializable> getMetaData(final String entityTypeName, final Attribute attribute) {
        final Map<String, Map<String, Serializable>> entityTypeMap = _entityTypeNameToMetaData.get(entityTypeName);
        if (entityTypeMap == null) {
            return null;
        }
        final Map<String, Serializable> attributeMap = entityTypeMap.get(attribute.getName());
        if (attributeMap == null) {
            return null;
        }

        return Collections.unmodifiableMap(attributeMap);
    }

    @Override
    public Object getMetaData(final String entityTypeName, final String attributeName, final String name) {
        final Map<String, Map<String, Serializable>> entityTypeMap = _entityTypeNameToMetaData.get(entityTypeName);
        if (entityTypeMap == null) {
            return null;
        }
        final Map<String, Serializable> attributeMap = entityTypeMap.get(attributeName);
        if (attributeMap == null) {
            return null;
        }

        return attributeMap.get(name);
    }

    @Override
    public void setMetaData(final String entityTypeName, final String attributeName, final String name, final Serializable value) {
        // The nested maps are created on first write. The getters return null instead of creating
        // them.
        final Map<String, Map<String, Serializable>> entityTypeMap = _entityTypeNameToMetaData.computeIfAbsent(entityTypeName, k -> new HashMap<>());
        final Map<String, Serializable> attributeMap = entityTypeMap.computeIfAbsent(attributeName, k -> new HashMap<>());
        attributeMap.put(name, value);
    }

    @Override
    public Iterator<Map.Entry<String, Map<String, Map<String, Serializable>>>>
    getAttributesWithMetaData() {
        return _entityTypeNameToMetaData.entrySet().iterator();
    }

    public Table createTable(final EntityTypeImpl entityType) throws ORException {

        final String name = entityType.getName();
        final TableImpl table = new TableImpl(name);
        // Temporal columns are added before the attribute columns. createTemporalColumns does
        // nothing in a non-temporal schema.
        createTemporalColumns(table);

        // Update the table using the entity type's attributes
        updateTable(table, entityType, entityType.getAttributes());

        // The table is linked to the entity type before add, so add sees a table that already has
        // its columns.
        entityType.setTable(table);
        add(table);
        return table;
    }

    public String getFSID() {
        // An unset case mode counts as upper case through getCaseMode. Every other mode, including
        // MIXED_CASE, yields the lower-case name.
        if (getCaseMode().isUpperCase()) {
            return FS_ID.name();
        }
        return FS_ID.lowerCase();
    }

    public String getFSGID() {
        if (getCaseMode().isUpperCase()) {
            return FS_GID.name();
        }
        return FS_GID.lowerCase();
    }


    public String getFSVALIDFROM() {
        if (getCaseMode().isUpperCase()) {
            return FS_VALID_FROM.name();
        }
        return FS_VALID_FROM.lowerCase();
    }

    public String getFSVALIDTO() {
        if (getCaseMode().isUpperCase()) {
            return FS_VALID_TO.name();
        }
        return FS_VALID_TO.lowerCase();
    }

    public String getFSRELEASETO() {
        if (getCaseMode().isUpperCase()) {
            return FS_RELEASE_TO.name();
        }
        return FS_RELEASE_TO.lowerCase();
    }

    @Override
    public String getAvailableEntityTypeName(final String requestedName) {
        String newName = requestedName;

        final Set knownEntityTypes = _nameToEntityType.keySet();
        int loop = 1;
        // Numbers are appended to the requested name until it is free. If "Foo" is taken, "Foo1"
        // is tried, then "Foo2".
        while (knownEntityTypes.contains(newName)) {
            newName = requestedName + loop;
            loop++;
        }
        return newName;
    }

    @Override
    public void add(final SchemaListener listener) {
        // Removing first means a listener is never registered twice. The same pass also drops
        // collected entries.
        remove(listener);

        if (_listeners == null) {
            _listeners = new ConcurrentLinkedQueue<>();
        }

        // A weak reference lets a registered listener still be garbage-collected. Listeners are
        // not serialized.
        _listeners.add(new WeakReference<>(listener));
    }

    @Override
    public void remove(final SchemaListener listener) {
        if (_listeners != null) {
            // Remove all listeners eligible for finalization and/or the given listeners
            for (final Iterator<WeakReference<SchemaListener>> iterator = _listeners.iterator(); iterator.hasNext(); ) {
                final SchemaListener l = iterator.next().get();
                if (l == null || l.equals(listener)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void entityTypeNameChanged(final String oldName) {
        // renameEntityType
        final EntityTypeImpl entityType = _nameToEntityType.remove(oldName);
        if (entityType != null) {
            _nameToEntityType.put(entityType.getName(), entityType);
        }
    }

    /**
     * Creates the entity type with the corresponding table and its attributes.
     *
     * @param table the table
     * @return the new entity type
     * @throws SchemaException if the entity type can not be created
     */
    EntityTypeImpl createEntityType(final Table table) throws SchemaException {

        // Search entity type in schema using the table
        EntityTypeImpl entityType = SchemaUtil.getEntityTypeByTable(this, table);
        if (entityType != null) {
            return entityType;
        }

        final String name = table.getName();
        // Generate an appropriate entity type name
        final String entityTypeName = IdentifierUtil.createJavaName(name);
        if (_nameToEntityType.containsKey(entityTypeName)) {
            throw new SchemaException("The entity type " + name + " was already added!");
        }

        // Show the trace information (if necessary)
        if (isTraceEnabled()) {
            trace("Create a new entity type for the table: " + name);
        }

        entityType = createEntityType(entityTypeName, false /* no system attribute */);
        entityType.setTable(table);
        final Collection<? extends Column> columns = table.getColumns();

        // Save the foreign key columns
        final Collection<? extends ForeignKey> foreignKeys = table.getForeignKeys();

        if (!foreignKeys.isEmpty()) {
            // Child columns that are not key columns are dropped from the column list. Those
            // columns become relation attributes below instead of simple attributes.
            final Set<Column> foreignKeyColumns = new HashSet<>(foreignKeys.size() * 3);
            for (final ForeignKey foreignKey : foreignKeys) {
                foreignKeyColumns.addAll(foreignKey.getChildColumns());
            }

            // Remove the child columns of all foreign keys  as they are related to our table
            for (final Column column : foreignKeyColumns) {
                if (!column.isKey()) {
                    columns.remove(column);
                }
            }
        }

        // Create an attribute for each table column
        for (final Column column : columns) {
            // Columns of an unsupported type are skipped with a warning, so the entity type has no
            // attribute for them.
            if (column.getTypeCode() == Column.TypeCode.TYPE_UNKNOWN) {
                warning("cannot create attribute for  '" + name + '.' + column.getName() + "' - type not supported");
                continue;
            }

            final String attributeName = IdentifierUtil.createJavaName(column.getName());
            final Class<?> javaType = Conversion.mapTypeCodeToJavaClass(column.getTypeCode());
            final SimpleAttribute attribute = entityType.createSimpleAttribute(attributeName, javaType);

            // Set the corresponding column
            attribute.setColumn(column);
        }

        // Check each foreign key
        for (final ForeignKey foreignKey : foreignKeys) {
            if (isTraceEnabled()) {
                trace("Create attribute for the foreign key: " + String.valueOf(foreignKey));
            }
            // Lookup the target entity type
            final Table parentTable = foreignKey.getParentTable();
            // The parent entity type is created on demand, which may recurse through a whole chain
            // of foreign keys.
            final EntityTypeImpl targetType = createEntityType(parentTable);

            // Create the corresponding relation
            createRelation(foreignKey, entityType, targetType);
        }

        // Return the generated entity type
        return entityType;
    }

    public EntityTypeImpl getEntityTypeForTable(final Table table) {
        for (final EntityTypeImpl entityType : _nameToEntityType.values()) {
            if (entityType.getTable() == table) {
                return entityType;
            }
        }
        throw new SchemaException("no entity type found for table " + table);
    }


    private void createRelation(
            final ForeignKey foreignKey, final EntityTypeImpl entityType,
            final EntityTypeImpl targetType) {
        assert targetType.getTable() == foreignKey.getParentTable();
        final FKAttribute attribute;
        // For one-to-one, the attribute sits on the child type. Otherwise the one-to-many
        // attribute sits on the parent type, and the child gets the back attribute.
        if (foreignKey.isOneToOne()) {
            final String backAttributeName = unifyAttributeName(
                    targetType, IdentifierUtil.createAttributeName(entityType.getName(), ComposedAttribute.Relation
                            .ONE2ONE));
            final String attributeName = unifyAttributeName(
                    entityType, IdentifierUtil.createAttributeName(targetType.getName(), ComposedAttribute.Relation
                            .ONE2ONE));
            attribute = (FKAttribute) entityType.createComposedAttribute(
                    attributeName, targetType, ComposedAttribute.Relation.ONE2ONE, backAttributeName);

        } else {
            //Foreign key defines one-to-many
            final String backAttributeName = unifyAttributeName(
                    entityType, IdentifierUtil.createAttributeName(targetType.getName(), ComposedAttribute.Relation
                            .ONE2ONE));
            final String attributeName = unifyAttributeName(
                    targetType, IdentifierUtil.createAttributeName(entityType.getName(), ComposedAttribute.Relation
                            .ONE2MANY));
            attribute = (FKAttribute) targetType.createComposedAttribute(
                    attributeName, entityType, ComposedAttribute.Relation.ONE2MANY, backAttributeName);
        }

        // Set the foreign key
        attribute.setForeignKey(foreignKey);

        // Get all cols, which are part of the foreignKey
        final List<Column> cols = foreignKey.getChildColumns();


        // Remove the FK columns from the entitytype if they are not part of primary key
        //create a list to avoid concurrent modifications, caused by removal of existing attributes while displaced getAttributes() is iterating
        Collection<AbstractAttribute<?>> attributes = new ArrayList<>(entityType.getAttributes());
        for (AbstractAttribute<?> attr : attributes) {
            if (attr instanceof SimpleAttribute) {
                SimpleAttribute simpleAttr = (SimpleAttribute) attr;
                Column column = simpleAttr.getColumn();
                // Foreign key columns that are also key columns keep their simple attribute.
                if (cols.contains(column) && !column.isKey())
                    entityType.removeAttribute(attr.getName(), false);
            }
        }
    }

    /**
     * Generate a name that can be used to identify an attribute
     * (and the corresponding entity) uniquely.
     * The simplest would be to use the name of the other entity type.
     * However, since a name of an entity type can occur twice in this
     * entity type, we check on the the back relation that an attribute
     * with such a name does not already exists. If so this will be the base
     * name and we append a number until the name is unique.
     *
     * @param entityType    the entity type the name is created for
     * @param attributeName the base name of the attribute
     * @return attributeName the fully qualified name of the attribute
     */
    private String unifyAttributeName(final EntityTypeImpl entityType, final String attributeName) {
        // Suffixes start at 1 with an underscore. If "order" is taken, "order_1" is tried, then
        // "order_2".
        if (entityType.getAttribute(attributeName) != null) {
            int index = 1;
            while (true) {
                final String unifiedName = attributeName + '_' + index;
                if (entityType.getAttribute(unifiedName) == null) {
                    return unifiedName;
                }
                index++;
            }
        } else {
            return attributeName;
        }
    }

    public void setCaseMode(CaseMode value) {

        // Work is done only when the mode actually changes. MIXED_CASE leaves table names as they
        // are. The map keys stay upper-cased, so lookups still work after a rename.
        if (value != this._caseMode) {
            this._caseMode = value;
            if (_caseMode != CaseMode.MIXED_CASE) {
                final Collection<Table> tables = new ArrayList<>(getTables());

                for (final Table table : tables) {
                    final String oldName = table.getName();
                    final String newName = this._caseMode.convertCase(oldName);
                    if (!oldName.equals(newName)) {
                        table.setName(newName);
                    }
                    table.setSchemaName(_dbName);
                    ((TableImpl) table).setCaseMode(this._caseMode);
                }
            }
        }
    }

    public boolean useLowerCase() {
        return getCaseMode().isLowerCase();
    }

    @Override
    public CaseMode getCaseMode() {
        // An unset case mode is treated as UPPER_CASE.
        return _caseMode != null ? _caseMode : CaseMode.UPPER_CASE;
    }

    @Override
    public String toXML() {
        final Document doc = new SchemaSerializer().write(this, new SerializerContext());
        return XmlUtilities.getXML(doc, false, true);
    }

    void createTemporalColumns(final Table table) throws SchemaException {
        if (!_temporal) {
            return;
        }

        boolean created = false;

        // The three temporal columns are added as long key columns only if missing, so repeated
        // calls are harmless. The primary key is rebuilt only if a column was added.
        if (!table.contains(getFSVALIDFROM())) {
            final ColumnImpl column = new ColumnImpl(getFSVALIDFROM());
            column.setTypeCode(Column.TypeCode.TYPE_LONG);
            column.setKey(true);

            table.add(column);
            created = true;
        }

        if (!table.contains(getFSVALIDTO())) {
            final ColumnImpl column = new ColumnImpl(getFSVALIDTO());
            column.setTypeCode(Column.TypeCode.TYPE_LONG);
            column.setKey(true);

            table.add(column);
            created = true;
        }

        if (!table.contains(getFSRELEASETO())) {
            final ColumnImpl column = new ColumnImpl(getFSRELEASETO());
            column.setTypeCode(Column.TypeCode.TYPE_LONG);
            column.setKey(true);

            table.add(column);
            created = true;
        }

        if (created) {
            table.updatePrimaryKey(null, null);
        }
    }

    /**
     * Determines whether the specified column is a system column
     *
     * @param column the column to check
     * @return <code>true</code> if the column is the primary key column or a temporal column
     */
    boolean isSystemColumn(final Column column) {
        // Names are matched ignoring case. FS_GID is not a system column here.
        return FS_ID.name().equalsIgnoreCase(column.getName()) || isTemporalColumn(column);
    }

    public boolean isTemporalColumn(final Column column) {
        final String name = column.getName();
        return FS_RELEASE_TO.name().equalsIgnoreCase(name)
                || FS_VALID_FROM.name().equalsIgnoreCase(name)
                || FS_VALID_TO.name().equalsIgnoreCase(name);
    }

    private void setDBName(String name) {
        // name must not be null. On a change, every table gets the new schema name.
        if (!name.equals(_dbName)) {
            info("Change the schema name to: " + name);
            _dbName = name;
            final Collection<Table> tables = _nameToTable.values();
            for (final Table table : tables) {
                table.setSchemaName(_dbName);
            }
        }
    }

    /**
     * Shows the trace information for an entity type
     *
     * @param type the entity type
     */
    private void logTrace(final EntityTypeImpl type) {
        if (isTraceEnabled()) {
            final StringWriter writer = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(writer);
            new EntityTypePrinter(printWriter).process(type);
            trace(writer.toString());
        }
    }

    private void updateTable(final Table table, final EntityType entityType, final Collection<AbstractAttribute<?>> attributes) throws ORException {
        final ColumnGenerator visitor = new ColumnGenerator(table);
        for (final AbstractAttribute attribute : attributes) {
            attribute.accept(visitor);
        }

        // Update the primary key columns
        table.updatePrimaryKey(null, entityType);
    }

    private void updateForeignKey(final EntityTypeImpl entityType) throws ORException {
        final ForeignKeyGenerator visitor = new ForeignKeyGenerator(this, entityType);
        for (final AbstractAttribute attribute : entityType.getAttributes()) {
            attribute.accept(visitor);
        }
    }

    private void add(final EntityTypeImpl type) {

        _nameToEntityType.put(type.getName(), type);

        if (_listeners != null) {

            // Create the event
            final SchemaEvent event = new SchemaEvent(type);

            // Send schema events
            for (final Iterator<WeakReference<SchemaListener>> iterator = _listeners.iterator(); iterator.hasNext(); ) {
                final SchemaListener listener = iterator.next().get();
                if (listener == null) {
                    // If the listener was identified as eligible for finalization
                    iterator.remove();
                    continue;
                }
                listener.entityTypeAdded(event);
            }
        }
    }
}

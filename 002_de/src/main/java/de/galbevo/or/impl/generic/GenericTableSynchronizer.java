/*
 * Keeps a table description and the matching database table in step, in both directions.
 * updateSchema reads the live columns through JDBC metadata and merges them into the Table.
 * updateDB pushes the Table out to the database: it renames the table and its columns to valid,
 * unique identifiers, then either issues CREATE TABLE (plus an optional index on the GID column)
 * or adds missing or too-small columns with ALTER TABLE ADD. Column lookups go through a TreeMap
 * ordered by the current case mode's comparator, and the SQL text is built from mapAbstractType,
 * getDefaultValueClause and getColumnStatement.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.or.CaseMode;
import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.PropertiesUtil;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.SchemaUtil;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * this class provides basic functionality for synchronizing a table
 * <p/>
 * The default implementation assumes:<br>
 * <ul>
 * <li> - table name = entity name</li>
 * <li> - column name = field name</li>
 * <li> - all column names are unique inside a table
 * </ul>
 */
public class GenericTableSynchronizer extends BaseSynchronizer implements TableSynchronizer {

    /**
     * Auto-increment kinds compared in isIdentityColumn; only AUTOINCREMENT_DB lets a column count
     * as an identity column.
     */
    private static final int AUTOINCREMENT_DB = 2;
    /**
     * Returned unchanged by getEncoding.
     */
    private static final String DEF_ENCODING = "UTF-8";
    private static final int AUTOINCREMENT_TABLE = 3;
    private final String _catalog;
    private final boolean _useSchemaNameInIndexDefinition;
    private final int _maxStringLength;
    /**
     * When false, updateDB skips createGidIndex after creating a table.
     */
    private final boolean _createIndex;
    /**
     * Not final because setCaseMode may replace it. It orders the column maps built by getColumns
     * and converts the table name in updateDB.
     */
    private CaseMode _caseMode;
    private final IdentifierValidator _columnValidator;
    private final ColumnComparator _columnComparator;

    public GenericTableSynchronizer(final String catalog, final Map<String, String> props,
                                    final boolean useSchemaNameInIndexDefinition) {

        _catalog = catalog;

        _useSchemaNameInIndexDefinition = useSchemaNameInIndexDefinition;

        // Strings longer than this become BLOB in mapAbstractType, and strings with no size get
        // this length. The same limit is passed to the column validator.
        _maxStringLength = PropertiesUtil.getInt(props, "jdbc.MAXSTRINGLENGTH", /*default:*/1024);
        _createIndex = PropertiesUtil.getBoolean(props, "jdbc.CREATE_INDEXES", /*default:*/ true);

        _columnComparator = ColumnComparator.INSTANCE;

        _caseMode = CaseMode.MIXED_CASE;

        // The validator is built with the case mode held at this point, so a later setCaseMode
        // call does not reach it.
        _columnValidator = new GenericIdentifierValidator(_maxStringLength, _caseMode);
    }

    @Override
    public void updateSchema(final String schemaName, final Table table, final DatabaseMetaData metadata) throws SchemaException {

        final String name = table.getName();

        // The map is keyed by column name and ordered by the case-mode comparator, so containsKey
        // below follows the same case rules.
        final Map<String, Column> dbColumns = getColumns(metadata, schemaName, name);

        // Spalten-Details aktualisieren
        for (final Column column : dbColumns.values()) {
            // A table column that also exists in the database takes on the database's size, type,
            // key flag and required flag; a database-only column is added to the table.
            if (table.contains(column.getName())) {
                final Column oldColumn = table.getColumn(column.getName());
                if (oldColumn.getSize() != column.getSize()) {
                    oldColumn.setSize(column.getSize());
                }
                if (oldColumn.getTypeCode() != column.getTypeCode()) {
                    oldColumn.setTypeCode(column.getTypeCode());
                }
                if (oldColumn.isKey() != column.isKey()) {
                    oldColumn.setKey(column.isKey());
                }
                if (oldColumn.isRequired() != column.isRequired()) {
                    oldColumn.setRequired(column.isRequired());
                }
            } else {
                table.add(column);
            }
        }

        // mark the ones, which are not in the DB, as invalid
        for (final Column column : table.getColumns()) {
            if (!dbColumns.containsKey(column.getName())) {
                column.setInvalid(true);
            }
        }
    }

    @Override
    public void updateDB(final Schema schema, final Table table, final Connection connection) throws SchemaException {

        final String schemaName = schema.getDBName();
        String name = table.getName();

        try {
            // A null or empty table name makes the whole method a no-op.
            if ((name != null) && !name.isEmpty()) {

                final DatabaseMetaData metadata = connection.getMetaData();

                // Read-only tables are never altered; when tracing is on, they are only logged.
                if (!table.isReadOnly()) {

                    // May rename the table in place so its identifier is valid and does not clash
                    // with another table in the schema.
                    final String value = getValidTableIdentifier(schema, table);
                    if (!name.equals(value)) {
                        name = value;
                        table.setName(name);
                    }

                    // If the validator reports the name as in use, the table is treated as
                    // existing and its columns are reconciled; otherwise the table is created from
                    // scratch.
                    if (getIdentifierValidator().isInUse(name)) {

                        // mixed case....
                        name = _caseMode.convertCase(name);

                        // The name has already been converted by the case mode, so the metadata
                        // lookup uses the database's casing.
                        final Map<String, Column> dbColumns = getColumns(metadata, schemaName, name);
                        final Collection<Column> columns = table.getColumns();

                        for (final Column column : columns) {

                            final String actualName = column.getName();
                            final String validName = _columnValidator.getValidIdentifier(actualName);

                            // The column is removed and re-added so the table holds it under its
                            // new key. unifyColumnName keeps the new name distinct from the other
                            // columns in the table.
                            if (!actualName.equals(validName)) {
                                //TODO: insert alter table
                                table.removeColumn(actualName);
                                column.setName(SchemaUtil.unifyColumnName(validName, table));
                                table.add(column);
                            }

                            // Looked up under the possibly renamed name. A missing database column
                            // leads straight to ALTER TABLE ADD.
                            final Column dbColumn = dbColumns.get(column.getName());

                            if (dbColumn != null) {
                                // For an existing column of incompatible type or size, a name not
                                // among the database's column names is chosen and a new column is
                                // added under it. The old database column is left as it is.
                                if (!isSameTypeAndSize(dbColumn, column)) {

                                    final String columnName = column.getName();
                                    // Passing the database column names as the taken set forces a
                                    // different name. For example, schema STRING(300) against
                                    // database STRING(255) under the same name yields a fresh
                                    // name, and the column is then added.
                                    final String newName = _columnValidator.unifyName(columnName, dbColumns.keySet());

                                    // column name changed?
                                    if (_caseMode.getComparator().compare(columnName, newName) != 0) {
                                        table.removeColumn(columnName);
                                        column.setName(newName);
                                        table.add(column);
                                    }

                                    // create column
                                    createColumn(schemaName, table, column, connection);
                                } else {
                                    // Matching columns are removed from the local map. Later
                                    // renames through unifyName then no longer treat these names
                                    // as taken.
                                    dbColumns.remove(column.getName());
                                }
                            } else {

                                // create column

                                createColumn(schemaName, table, column, connection);
                            }
                        }
                    } else {

                        // jetzt das gleich machen wie unter select -> oben
                        final Collection<? extends Column> columns = table.getColumns();
                        // Same renaming as in the existing-table branch, but without any database
                        // columns to clash with, because the table does not exist yet.
                        for (final Column column : columns) {
                            final String columnName = column.getName();
                            final String newName = _columnValidator.getValidIdentifier(columnName);
                            if (!columnName.equals(newName)) {
                                table.removeColumn(columnName);
                                column.setName(newName);
                                table.add(column);
                            }
                        }

                        // create table
                        execute(createTableStatement(schemaName, table), connection);
                        // The index is attempted only after CREATE TABLE has succeeded.
                        if (_createIndex) {
                            createGidIndex(schema, table, connection);
                        }
                    }
                } else {
                    if (isTraceEnabled()) {
                        trace("The table " + table.getName() + " isn't modifiable");
                    }
                }
            }
        } catch (final SQLException e) {
            // JDBC failures from getMetaData, and any SQLException raised while working with the
            // connection, reach the caller as SchemaException.
            throw new SchemaException(e);
        }
    }

    /**
     * Converted through the schema's case mode before the column lookup, so the index is found
     * under the same casing the table uses.
     */
    private static final String GID_COLUMN = "FS_GID";

    /**
     * A SchemaException from lookup, naming or execution is swallowed, including a failed CREATE
     * INDEX, so table creation still succeeds without the index.
     */
    private void createGidIndex(final Schema schema, final Table table, final Connection connection) {
        try {
            final String columnName = schema.getCaseMode().convertCase(GID_COLUMN);
            final Column column = table.getColumn(columnName);
            if (column != null) {
                // create index
                final String indexName = getIdentifierValidator().getValidIdentifier(column.getName() + '_' + table.getName());
                final String indexStatement = createIndexStatement(indexName, Collections.singletonList(column),
                        table, schema.getDBName());
                execute(indexStatement, connection);
            }
        } catch (final SchemaException ignore) {
            // table und column not exists
        }
    }

    /**
     * Builds "CREATE INDEX <name> ON <qualified table> (<col>, <col>)". The schema prefix goes on
     * the index name only when the constructor flag asks for it.
     */
    private String createIndexStatement(final String indexName, final List<Column> columns, final Table table,
                                        final String schemaName) {

        final StringBuilder buffer = new StringBuilder(256);
        buffer.append("CREATE INDEX");
        buffer.append(' ');
        if (_useSchemaNameInIndexDefinition) {
            buffer.append(getQualifiedName(schemaName, indexName));
        } else {
            buffer.append(indexName);
        }

        buffer.append(' ');
        buffer.append("ON");
        buffer.append(' ');
        buffer.append(getQualifiedName(schemaName, table.getName()));
        buffer.append(' ');
        buffer.append('(');
        for (final Column column : columns) {
            buffer.append(column.getName());
            buffer.append(',');
            buffer.append(' ');
        }
        buffer.replace(buffer.length() - 2, buffer.length(), ")");
        return buffer.toString();
    }

    private void execute(final String statementString, final Connection connection) {

        // A null statement is silently skipped.
        if (statementString == null) {
            return;
        }

        Statement statement = null;
        try {

            if (isInfoEnabled()) {
                info(statementString + " using " + this);
            }

            statement = connection.createStatement();
            statement.execute(statementString);

        } catch (final SQLException sqle) {
            // The failing SQL is logged before being rethrown as SchemaException. The statement is
            // closed in every case.
            error(statementString, sqle);
            throw new SchemaException(sqle);
        } finally {
            SQLUtil.finallyClose(statement);
        }
    }

    @Override
    public IdentifierValidator getColumnValidator() {
        return _columnValidator;
    }

    /**
     * Returns the max length of string.
     *
     * @return max length of the string.
     */
    protected int getMaxStringLength() {
        return _maxStringLength;
    }

    /**
     * Returns the encoding of string.
     *
     * @return encoding of the string.
     */
    protected String getEncoding() {
        return DEF_ENCODING;
    }

    /**
     * Returns the auto increment type, always AUTOINCREMENT_TABLE.
     */
    private int getAutoIncrementType() {
        // Because this is never AUTOINCREMENT_DB, isIdentityColumn in this class always returns
        // false.
        return AUTOINCREMENT_TABLE;
    }

    /**
     * Maps from TypeCode to database-specific type name.
     *
     * @param column The column to generate the type for.
     * @return The database-specific type name.
     */
    protected String mapAbstractType(final Column column) {

        // Maps the abstract type code to the SQL type used in CREATE and ALTER statements. An
        // unknown code throws IllegalArgumentException.
        switch (column.getTypeCode()) {
            case TYPE_DATE:
                return "DATE";
            case TYPE_XML:
            case TYPE_STRING: {
                // Has a side effect: a string or XML column with size below 1 gets its size set to
                // the maximum. With the default 1024, size 0 gives VARCHAR(1024) and size 2000
                // gives BLOB.
                if (column.getSize() < 1) {
                    column.setSize(getMaxStringLength());
                }
                if (column.getSize() > getMaxStringLength()) {
                    return "BLOB";
                } else {
                    return "VARCHAR(" + column.getSize() + ')';
                }
            }
            case TYPE_INTEGER:
                return "INTEGER";
            case TYPE_BOOLEAN:
                // Booleans are stored as a one-digit number; getDefaultValueClause writes 1 or 0
                // to match.
                return "NUMBER(1,0)";
            case TYPE_DECIMAL:
                return "FLOAT";
            case TYPE_BINARY:
            case TYPE_JSON:
                return "BLOB";
            case TYPE_LONG:
                return "BIGINT";
            case TYPE_UUID:
                return "BINARY(16)";
            default:
                throw new IllegalArgumentException("mapAbstractType: " + column.getTypeCode());
        }
    }

    /**
     * Gets something like "DEFAULT 42" or "DEFAULT 'XYZ'"
     *
     * @param column The column to get the default value clause for.
     * @return The default value clause SQL.
     */
    protected String getDefaultValueClause(final Column column) {

        // Every branch returns text that begins with a space, so it can be appended straight after
        // the type or NOT NULL.
        Object defaultValue = column.getDefaultValue();
        final Column.TypeCode type = column.getTypeCode();

        switch (type) {
            case TYPE_DATE:
                if (defaultValue == null) {
                    // A null date default becomes a Timestamp at epoch millisecond 0. Non-null
                    // values are converted to Timestamp and quoted in their string form.
                    defaultValue = new Timestamp(0);
                } else {
                    defaultValue = Conversion.convert(defaultValue, Timestamp.class, /*format:*/ null, column.getName());
                }
                return " DEFAULT '" + defaultValue + '\'';
            case TYPE_XML:
            case TYPE_STRING:
                if (defaultValue == null) {
                    defaultValue = "";
                }
                // str encode
                return " DEFAULT '" + String.valueOf(defaultValue).replace("'", "''") + '\'';
            case TYPE_LONG:
            case TYPE_INTEGER:
            case TYPE_DECIMAL:
                if (defaultValue == null) {
                    defaultValue = 0;
                } else if (defaultValue instanceof Color) {
                    // A Color default is written as its packed RGB int value. A null numeric
                    // default becomes DEFAULT 0.
                    defaultValue = ((Color) defaultValue).getRGB();
                }
                return " DEFAULT " + defaultValue;
            case TYPE_BOOLEAN:
                if (defaultValue == null) {
                    defaultValue = Boolean.FALSE;
                } else {
                    defaultValue = Conversion.convert(defaultValue, Boolean.class, /*format:*/ null, column.getName());
                }
                // Any value that does not convert to Boolean.TRUE, including a null default, gives
                // DEFAULT 0.
                if (Boolean.TRUE.equals(defaultValue)) {
                    return " DEFAULT 1";
                } else {
                    return " DEFAULT 0";
                }
            default:
                return " DEFAULT " + defaultValue;
        }
    }

    protected String getCatalog() {
        return _catalog;
    }

    private Map<String, Column> getColumns(final DatabaseMetaData metadata, final String schemaName, final String tableName)
            throws SchemaException {

        ResultSet resultSet = null;
        // The map is ordered by the case-mode comparator, so lookups and containsKey follow that
        // mode's case rules.
        final Map<String, Column> columns = new TreeMap<>(_caseMode.getComparator());

        try {
            // A null column-name pattern asks the driver for every column of the table.
            resultSet = metadata.getColumns(getCatalog(), getSchemaName(schemaName), tableName, /*columnNamePattern:*/null);
            while (resultSet.next()) {
                final ColumnImpl column = extractColumn(resultSet);
                if (isTraceEnabled()) {
                    trace("found column " + column.toString() +
                            " (DB-Type:" + resultSet.getString("TYPE_NAME") + ") for table " + tableName);
                }
                // When the driver reports the same name twice, the first column is kept and the
                // later one only produces a warning.
                if (columns.containsKey(column.getName())) {
                    warning("Duplicate column name: " + column.getName() + " (metadata.getColumns(" + getCatalog() + ", " + getSchemaName(schemaName) + ", tableName))");
                } else {
                    columns.put(column.getName(), column);
                }
            }
            return columns;
        } catch (final SQLException se) {
            // The result set is closed in finally even when this exception is thrown.
            throw new SchemaException("cannot get columns for table '" + tableName + '\'', se);
        } finally {
            SQLUtil.finallyClose(resultSet);
        }
    }

    protected ColumnImpl extractColumn(final ResultSet resultSet) throws SQLException {

        // Reads the standard DatabaseMetaData.getColumns result columns; the type code is derived
        // from the JDBC type, size and type name.
        final String columnName = resultSet.getString("COLUMN_NAME");
        final int size = resultSet.getInt("COLUMN_SIZE");
        final int dataType = resultSet.getInt("DATA_TYPE");
        final String typeName = resultSet.getString("TYPE_NAME");
        final Column.TypeCode type = Conversion.mapSQLTypeToTypeCode(dataType, size, typeName);
        // Only columnNullable counts as nullable, so columnNoNulls and columnNullableUnknown both
        // mark the column as required.
        final boolean nullable = resultSet.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
        return new ColumnImpl(columnName, size, type, !nullable);
    }

    /**
     * Decides whether an existing database column can hold the schema column. A false result makes
     * updateDB add a new column.
     */
    protected boolean isSameTypeAndSize(final Column dbColumn, final Column column) {
        final Column.TypeCode typeCodeDB = dbColumn.getTypeCode();
        final Column.TypeCode typeCodeSchema = column.getTypeCode();
        // A STRING/XML pairing is always accepted, whatever the sizes.
        if (((typeCodeDB == Column.TypeCode.TYPE_STRING) && (typeCodeSchema == Column.TypeCode.TYPE_XML))
                || ((typeCodeSchema == Column.TypeCode.TYPE_STRING) && (typeCodeDB == Column.TypeCode.TYPE_XML))) {
            // XML aus dem DB immer aktuell, da nicht aus dem Schema kommt
            return true;
        } else {
            if (typeCodeDB == typeCodeSchema) {
                switch (typeCodeDB) {
                    case TYPE_XML:
                    case TYPE_STRING:
                    case TYPE_DECIMAL:
                    case TYPE_BINARY:
                    case TYPE_JSON:
                        // Sized types match when the schema size does not exceed the database
                        // size, so STRING(100) fits a STRING(255) column but STRING(300) does not.
                        return (column.getSize() <= dbColumn.getSize());
                    default:
                        return true;
                }
            } else if ((Column.TypeCode.TYPE_STRING == typeCodeDB)
                    && ((Column.TypeCode.TYPE_BINARY == typeCodeSchema) || (Column.TypeCode.TYPE_UUID == typeCodeSchema)
                    || (Column.TypeCode.TYPE_JSON == typeCodeSchema))) {
                // avoid unnecessary ALTER TABLE ADD BLOB SQL
                return column.getSize() <= dbColumn.getSize();
            } else if (typeCodeDB == Column.TypeCode.TYPE_INTEGER && typeCodeSchema == Column.TypeCode.TYPE_LONG) {
                // also avoid unnecessary ALTER TABLE ADD INTEGER SQL
                return column.getSize() <= dbColumn.getSize();
            } else if (typeCodeDB == Column.TypeCode.TYPE_BINARY && typeCodeSchema == Column.TypeCode.TYPE_UUID) {
                // also avoid unnecessary ALTER TABLE ADD UUID
                return dbColumn.getSize() == 16;
            }
            // Any other pair of differing types is a mismatch.
            return false;
        }
    }

    protected String createTableStatement(final String schemaName, final Table table) throws SchemaException {

        // A table with no columns or no name cannot produce valid DDL, so both cases throw
        // IllegalArgumentException.
        if (table.getColumns().isEmpty()) {
            throw new IllegalArgumentException("createTableStatement(): table has no columns!");
        }

        if (table.getName() == null) {
            throw new IllegalArgumentException("createTableStatement(): table has no name!");
        }

        final StringBuffer buffer = new StringBuffer(512);

        buffer.append("CREATE TABLE").append(' ').append(getQualifiedName(schemaName, table.getName())).append(' ');
        buffer.append('(').append(' ');

        boolean seperator = false;

        final List<Column> columns = table.getColumns();
        // Sorts the list returned by getColumns with the column comparator, so columns appear in
        // DDL in that order.
        Collections.sort(columns, _columnComparator);

        for (final Column column : columns) {
            // The flag puts ", " before every column except the first.
            if (seperator) {
                buffer.append(',').append(' ');
            }

            seperator = true;

            getColumnStatement(table, column, buffer);
        }

        buffer.append(' ').append(')');

        return buffer.toString();
    }

    private void createColumn(final String schemaName, final Table table, final Column column, final Connection connection)
            throws SchemaException {

        final StringBuffer buffer = new StringBuffer(128);
        // Produces "ALTER TABLE <qualified table> ADD <column definition>" and runs it as a
        // prepared statement.
        buffer.append("ALTER TABLE").append(' ').append(getQualifiedName(schemaName, table.getName()));
        buffer.append(' ').append("ADD").append(' ');
        getColumnStatement(table, column, buffer);

        final String sql = buffer.toString();

        if (isDebugEnabled()) {
            debug(sql);
        }

        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement(sql);
            statement.execute();
        } catch (final SQLException se) {
            // The failing SQL text is carried in the SchemaException message.
            throw new SchemaException(sql, se);
        } finally {
            SQLUtil.finallyClose(statement);
        }
    }

    protected void getColumnStatement(final Table table, final Column column, final StringBuffer buffer) {

        // Column definition is name, SQL type, optional NOT NULL, then an optional default.
        buffer.append(column.getName()).append(' ').append(mapAbstractType(column));

        if (column.isRequired()) {
            buffer.append(' ').append("NOT NULL");
        }

        // autoinkrement (nur bei DB und der Spalte Int, Key und PrimaryKey column)
        if ((column.isRequired() || (column.getDefaultValue() != null))
                && !isIdentityColumn(column, table)) {
            buffer.append(getDefaultValueClause(column));
        }
    }

    protected boolean isIdentityColumn(final Column column, final Table table) {
        // All five conditions must hold. With getAutoIncrementType fixed here, the last one fails,
        // so this implementation returns false.
        return (Column.TypeCode.TYPE_INTEGER == column.getTypeCode())
                && column.isKey()
                && (table.getPrimaryKey() != null)
                && table.getPrimaryKey().isAutoIncrement()
                && (getAutoIncrementType() == AUTOINCREMENT_DB);
    }

    String getValidTableIdentifier(final Schema schema, final Table table) throws SchemaException {
        final IdentifierValidator identifierValidator = getIdentifierValidator();
        // The predicate accepts a candidate when it is the table's current name or unused, and no
        // other table in the schema already has it.
        final String result = identifierValidator.unifyName(table.getName(),
            new UnaryFunction<Boolean, String>() {
                @Override
                public Boolean invoke(final String name) {
                    return (name.equals(table.getName()) || !identifierValidator.isInUse(name))
                            && !isConflictingTableName(name, schema, table);
                }
            });
        if (isTraceEnabled()) {
            trace("getValidTableIdentifier(" + table.getName() + "): " + result);
        }
        return result;
    }

    private static boolean isConflictingTableName(final String name, final Schema schema, final Table table) {
        final Table conflictingTable = schema.getTable(name);
        // Compared by identity, so the table itself is never reported as a conflict with its own
        // name.
        return (conflictingTable != null) && (conflictingTable != table);
    }

    public void setCaseMode(final CaseMode caseMode) {
        // Changes only the comparator and case conversion used in this class; the column validator
        // keeps the mode it was built with.
        _caseMode = caseMode;
    }
}

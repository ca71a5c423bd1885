/*
 * Synchronizes a schema model with a database through JDBC metadata, in both directions.
 * updateSchema reads the database's tables, primary keys and foreign keys into the model. updateDB
 * creates the schema, tables, primary keys and foreign keys that the model describes. The drop
 * methods remove foreign keys, tables or the whole schema. Every public entry point first calls
 * init, which sets the case mode, the name length limits and the forbidden identifiers (SQL
 * keywords, function names and type names). The table, primary key and foreign key synchronizers
 * are created lazily only after init, because initValidator fails until _caseMode is set.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.or.CaseMode;
import de.galbevo.or.SchemaException;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.schema.TableImpl;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The default implementation of the parts of the schemas that are synchronized to and from the DBMS.
 * Subclasses may specialize it for particular DB engines.
 *
 */
public class GenericSchemaSynchronizer extends BaseSynchronizer implements SchemaSynchronizer {
  /**
   * Restricts metadata lookups to plain tables, so views and other object types are never scanned
   * or dropped.
   */
  private static final String[] TABLE_TYPE_TABLE = new String[]{"TABLE"};

  /**
   * Fallback name length, used whenever the driver reports 0 (unknown) for a limit.
   */
  private static final int MAX_IDENTIFIER_LENGTH = 32;

  /**
   * The three synchronizers are created on first use with the catalog for the schema name of that
   * first call, then reused for all later calls on this instance.
   */
  private TableSynchronizer _tableSynchronizer;
  private PrimaryKeySynchronizer _primaryKeySynchronizer;
  private ForeignKeysSynchronizer _foreignKeySynchronizer;

  /**
   * Passed only to the table synchronizer.
   */
  private final Map<String, String> _props;
  private final String _catalog;
  private int _maxIdentifierLength;
  private int _maxTableNameLength;
  /**
   * Filled once by init with upper-cased keywords, function names and type names, and shared with
   * every validator created afterwards.
   */
  private final Set<String> _forbiddenIdentifiers;
  /**
   * Stays null until init runs, so it also marks whether init has happened.
   */
  private CaseMode _caseMode;

  public GenericSchemaSynchronizer(final String pCatalog, final Map<String, String> pProps) {
    _catalog = pCatalog;
    _props = pProps;
    _maxIdentifierLength = MAX_IDENTIFIER_LENGTH;
    _maxTableNameLength = MAX_IDENTIFIER_LENGTH;
    _forbiddenIdentifiers = new HashSet<String>();
  }

  /**
   * Each table is created through the factory and then filled in by the table and primary key
   * synchronizers; a SchemaException for one table is logged and the scan moves on to the next
   * table.
   */
  @Override
  public void updateSchema(final TableFactory pTableFactory, final Schema pSchema, final DatabaseMetaData pMetaData) throws SchemaException {
    // Temporal schemas may only be written to the database, never read back from it.
    if (pSchema.isTemporal()) {
      throw new UnsupportedOperationException("The schema " + pSchema.getName() + " is temporal therefore the sync from the database isn't allowed");
    }
    final String schemaName = pSchema.getDBName();

    // Init object-fields before first call which requires them
    init(pSchema, pMetaData);

    ResultSet rs = null;

    try {
      rs = getTables(pMetaData, schemaName);

      while (rs.next()) {
        final String name = rs.getString("TABLE_NAME");

        if (isTraceEnabled()) {
          trace("scanning database table " + name);
        }

        try {
          final Table table = pTableFactory.createTable(this, name, pMetaData);
          getTableSynchronizer(schemaName).updateSchema(schemaName, table, pMetaData);
          getPKSynchronizer(schemaName).updateSchema(pSchema, table, pMetaData);
        } catch (final SchemaException e) {
          // a table may be broken, log this and try to continue
          warning("cannot create table '" + name + "' - " + e, e);
        }
      }

      // scan again after all the tables have been determined
      final ForeignKeysSynchronizer foreignKeyScanner = getFKSynchronizer(schemaName);
      // Foreign keys are scanned in a second pass over the model's tables so that the referenced
      // tables already exist in the model.
      for (final Table t : pSchema.getTables()) {
        foreignKeyScanner.updateSchema(pTableFactory, pSchema, t, pMetaData);
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(rs);
    }
  }

  @Override
  public void updateSchema(final Schema pSchema, final Table pTable, final DatabaseMetaData pMetaData) throws SchemaException {
    // init must run first because the synchronizers fetched by _updateSchema depend on the case
    // mode it sets.
    init(pSchema, pMetaData);
    _updateSchema(pSchema, pTable, pMetaData);
  }

  /**
   * The steps run in a fixed order: init, create the schema, seed validators with existing names,
   * create the counter table, sync tables and primary keys, then sync foreign keys. In import mode
   * primary keys and foreign keys are skipped.
   */
  @Override
  public void updateDB(final Schema pSchema, final Connection pConnection, final boolean pImportMode) throws SchemaException {
    DatabaseMetaData metaData;
    try {
      metaData = pConnection.getMetaData();
      if (isInfoEnabled()) {
        info("Driver name: " + metaData.getDriverName() + ", version: " + metaData.getDriverVersion());
        info("Database name: " + metaData.getDatabaseProductName() + ", version: " + metaData.getDatabaseProductVersion());
      }
      if (isTraceEnabled()) {
        trace("MaxCharLiteralLength: " + metaData.getMaxCharLiteralLength());
        trace("Catalog term: " + metaData.getCatalogTerm());
        trace("Catalog: " + pConnection.getCatalog());
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    }

    // Init object-fields before first call which requires them
    init(pSchema, metaData);

    // Process the schema
    createSchema(pSchema, metaData, pConnection);
    final String schemaName = pSchema.getDBName();
    // Seeding the validators with names already in the database lets generated table and primary
    // key names avoid collisions with existing ones.
    getTableSynchronizer(schemaName).getIdentifierValidator().setIdentifiersInUse(getTableNamesInUse(schemaName, metaData));
    getPKSynchronizer(schemaName).getIdentifierValidator().setIdentifiersInUse(getPKNamesInUse(schemaName, metaData));

    createTransactionCounterTable(pSchema, pConnection);

    // Process tables
    // copy collection, the schema is modified while iterating
    final Collection<Table> allTables = new ArrayList<Table>(pSchema.getTables());
    for (final Table table : allTables) {
      // Hidden and read-only tables are not written, which includes the hidden counter table
      // created just above.
      if (!table.isHidden() && !table.isReadOnly()) {
        try {
          final String oldName = table.getName();
          getTableSynchronizer(schemaName).updateDB(pSchema, table, pConnection);
          final String newName = table.getName();
          // A null name before the sync means the table was new and got its name from the
          // synchronizer; a changed name re-keys the table in the schema.
          if (oldName != null) {
            if (!newName.equals(oldName)) {
              // identifier has changed, remove old
              ((SchemaImpl) pSchema).removeTable(oldName);
              ((SchemaImpl) pSchema).add(table);
            }
          } else {
            // new table
            ((SchemaImpl) pSchema).add(table);
          }
          if (!pImportMode) {
            getPKSynchronizer(schemaName).updateDB(pSchema, table, pConnection);
          }
        } catch (final SchemaException e) {
          // Rethrown unchanged so it is not wrapped a second time by the generic handler below.
          throw e;
        } catch (final Exception e) {
          error("Exception while verifying/creating table " + table.getName(), e);
          throw new SchemaException(e);
        }
      }
    }

    // Process foreign keys
    if (!pImportMode) {
      // collect the foreign key names already in use
      final Set<String> fkNames = new HashSet<String>(allTables.size());
      // Starts from the model's own foreign key names, then adds names the database already uses.
      for (final Table table : allTables) {
        for (final ForeignKey fk : table.getForeignKeys()) {
          fkNames.add(fk.getDBName());
        }
      }
      // Temporal schemas check collisions against all index names rather than foreign key names.
      if (pSchema.isTemporal()) {
        collectIndexNames(fkNames, schemaName, metaData);
      } else {
        collectForeignKeyNames(fkNames, schemaName, metaData);
      }
      final ForeignKeysSynchronizer fkSynchronizer = getFKSynchronizer(schemaName);
      fkSynchronizer.getIdentifierValidator().setIdentifiersInUse(fkNames);
      for (final Table table : allTables) {
        if (!table.isHidden() && !table.isReadOnly()) {
          try {
            fkSynchronizer.updateDB(pSchema, table, pConnection);
          } catch (final Exception e) {
            error("Exception while verifying/creating foreign key for the table " + table.getName(), e);
            throw new SchemaException(e);
          }
        }
      }
    }
  }

  /**
   * Defines if the text "ON tableSchemaName.tableName"  is used in the index definition statements or not.
   *
   * @return true if the index definition statements should use "ON tableSchemaName.tableName"
   */
  protected boolean useSchemaNameInIndexDefinition() {
    // default
    return false;
  }

  /**
   * Returns the configured catalog.
   */
  protected String getCatalog(final String pSchemaName) {
    return _catalog;
  }

  protected String getCreateSchemaStatement(final String pSchemaName) {
    return "CREATE SCHEMA " + getSchemaName(pSchemaName);
  }

  /**
   * A null DB name means the default schema, and CREATE SCHEMA is issued only when the schema is
   * missing.
   */
  protected void createSchema(final Schema pSchema, final DatabaseMetaData pMetaData, final Connection pConnection) throws SchemaException {
    final String name = pSchema.getDBName();
    if (name == null) {
      return;  // default schema => no-op
    }
    Statement stmt = null;
    try {
      if (!containsSchema(pMetaData, name)) {
        final String ddl = getCreateSchemaStatement(name);
        if (isDebugEnabled()) {
          debug(ddl);
        }
        stmt = pConnection.createStatement();
        stmt.execute(ddl);
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(stmt);
    }
  }

  protected String[] getTableTypes() {
    return TABLE_TYPE_TABLE;
  }

  protected boolean containsSchema(final DatabaseMetaData pMetaData, final String pName) throws SchemaException {
    try {
      return SQLUtil.containsSchema(pMetaData, pName);
    } catch (final SQLException e) {
      throw new SchemaException(e);
    }
  }

  /**
   * Uses "%" as the table pattern, so every table in the resolved catalog and schema is returned.
   */
  protected ResultSet getTables(final DatabaseMetaData pMetaData, final String pSchemaName) throws SQLException {
    if (isTraceEnabled()) {
      trace("Fetch the defined tables in the schema: " + String.valueOf(pSchemaName));
    }

    final String catalog = getCatalog(pSchemaName);
    final String schemaName = getSchemaName(pSchemaName);
    return pMetaData.getTables(catalog, schemaName, "%", TABLE_TYPE_TABLE);
  }

  private PrimaryKeySynchronizer getPKSynchronizer(final String pSchemaName) {
    if (_primaryKeySynchronizer == null) {
      _primaryKeySynchronizer = createPKSynchronizer(getCatalog(pSchemaName));
      // Primary key names are limited by getMaxPrimaryKeyNameLength, which by default equals the
      // column name limit.
      initValidator(_primaryKeySynchronizer.getIdentifierValidator(), getMaxPrimaryKeyNameLength());
    }
    return _primaryKeySynchronizer;
  }

  protected PrimaryKeySynchronizer createPKSynchronizer(final String catalog) {
    return new GenericPrimaryKeySynchronizer(catalog);
  }

  private TableSynchronizer getTableSynchronizer(final String pSchemaName) {
    if (_tableSynchronizer == null) {
      _tableSynchronizer = createTableSynchronizer(getCatalog(pSchemaName), _props, useSchemaNameInIndexDefinition());
      // Column names use the column length limit and table names use the table length limit; these
      // differ when the driver reports different values.
      initValidator(_tableSynchronizer.getColumnValidator(), getMaxIdentifierLength());
      initValidator(_tableSynchronizer.getIdentifierValidator(), getMaxTableNameLength());
    }
    return _tableSynchronizer;
  }

  protected TableSynchronizer createTableSynchronizer(final String catalog, final Map<String, String> props, final boolean useSchemaNameInIndexDefinition) {
    return new GenericTableSynchronizer(catalog, props, useSchemaNameInIndexDefinition);
  }

  private ForeignKeysSynchronizer getFKSynchronizer(final String pSchemaName) {
    if (_foreignKeySynchronizer == null) {
      _foreignKeySynchronizer = createFKSynchronizer(getCatalog(pSchemaName), useSchemaNameInIndexDefinition());
      initValidator(_foreignKeySynchronizer.getIdentifierValidator(), getMaxConstraintNameLength());
    }
    return _foreignKeySynchronizer;
  }

  protected ForeignKeysSynchronizer createFKSynchronizer(final String catalog, final boolean useSchema) {
    return new GenericForeignKeysSynchronizer(catalog, useSchema);
  }

  /**
   * Throws IllegalStateException if init has not run yet, so every getter that calls this one must
   * come after init.
   */
  private void initValidator(final IdentifierValidator pValidator, final int pMaxLen) {
    if (_caseMode == null) {
      throw new IllegalStateException("not initialized");
    }

    pValidator.setIdentifiersInUse(_forbiddenIdentifiers);
    pValidator.setCaseMode(_caseMode);
    pValidator.setMaxLength(pMaxLen);
    pValidator.addForbiddenIdentifieres(_forbiddenIdentifiers);
  }

  /**
   * Collects the names of all tables that are used in the database.
   *
   * @param pSchemaName the schema name
   * @param pMetaData   the JDBC meta data
   * @return a set of table names
   */
  private Set<String> getTableNamesInUse(final String pSchemaName, final DatabaseMetaData pMetaData) throws SchemaException {
    final Set<String> tables = new HashSet<String>();
    ResultSet rs = null;
    try {
      rs = getTables(pMetaData, pSchemaName);
      while (rs.next()) {
        // Column 3 of a JDBC getTables result is TABLE_NAME.
        final String tableName = rs.getString(3);
        if (tableName != null) {
          if (isTraceEnabled()) {
            trace("Found table: " + tableName);
          }
          tables.add(tableName);
        }
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(rs);
    }
    return tables;
  }

  private void collectForeignKeyNames(final Set<String> pFKNames, final String pSchemaName, final DatabaseMetaData pMetaData) throws SchemaException {
    ResultSet rs1 = null;
    ResultSet rs2 = null;
    try {
      rs1 = getTables(pMetaData, pSchemaName);

      while (rs1.next()) {
        final String tableName = rs1.getString(3);
        // Column 12 of getImportedKeys is FK_NAME. Each per-table result set is closed inside the
        // loop, and the finally block covers a loop that exits early.
        rs2 = pMetaData.getImportedKeys(getCatalog(pSchemaName), getSchemaName(pSchemaName), tableName);

        while (rs2.next()) {
          final String fkName = rs2.getString(12);

          if (fkName != null) {
            pFKNames.add(fkName);
          }
        }

        rs2.close();
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(rs2);
      SQLUtil.finallyClose(rs1);
    }
  }

  private void collectIndexNames(final Set<String> pIndexNames, final String pSchemaName, final DatabaseMetaData pMetaData) throws SchemaException {
    ResultSet rs1 = null;
    ResultSet rs2 = null;
    try {
      rs1 = getTables(pMetaData, pSchemaName);

      while (rs1.next()) {
        final String tableName = rs1.getString(3);
        // unique=false returns all indexes, not only unique ones; column 6 is INDEX_NAME.
        rs2 = pMetaData.getIndexInfo(getCatalog(pSchemaName), getSchemaName(pSchemaName), tableName,
                false, true);

        while (rs2.next()) {
          final String indexName = rs2.getString(6);

          if (indexName != null) {
            pIndexNames.add(indexName);
          }
        }

        rs2.close();
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(rs2);
      SQLUtil.finallyClose(rs1);
    }
  }

  private Set<String> getPKNamesInUse(final String pSchemaName, final DatabaseMetaData pMetaData) throws SchemaException {
    final Set<String> pks = new HashSet<String>();
    ResultSet rs1 = null;
    ResultSet rs2 = null;
    try {
      rs1 = getTables(pMetaData, pSchemaName);

      while (rs1.next()) {
        final String tableName = rs1.getString(3);
        if (isTraceEnabled()) {
          trace("Check the primary key of the table: " + tableName);
        }

        // Column 6 of getPrimaryKeys is PK_NAME; null names are skipped.
        rs2 = pMetaData.getPrimaryKeys(getCatalog(pSchemaName), getSchemaName(pSchemaName), tableName);

        while (rs2.next()) {
          final String pkName = rs2.getString(6);

          if (pkName != null) {
            pks.add(pkName);
          }
        }

        rs2.close();
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(rs2);
      SQLUtil.finallyClose(rs1);
    }
    return pks;
  }

  private void createTransactionCounterTable(final Schema pSchema, final Connection pConnection) {
    // The name goes through the validator, so the table name is adjusted to the case mode and
    // length limit before lookup and creation.
    final String counterTableName = getTableSynchronizer(pSchema.getDBName()).getIdentifierValidator().getValidIdentifier("transaction_counter");
    // Check whether the table already exists
    if (pSchema.getTable(counterTableName) == null) {
      if (isTraceEnabled()) {
        trace("create TRANSACTION_COUNTER");
      }
      try {
        // A hidden table holding a single integer key column named counter, with its primary key
        // derived from that column.
        final TableImpl counterTable = new TableImpl(counterTableName);
        counterTable.setHidden(true);
        final Column counterColumn = new ColumnImpl("counter", 0, Column.TypeCode.TYPE_INTEGER, false);
        counterColumn.setKey(true);
        counterTable.add(counterColumn);
        counterTable.updatePrimaryKey(null, null);

        final String schemaName = pSchema.getDBName();
        getTableSynchronizer(schemaName).updateDB(pSchema, counterTable, pConnection);
        getPKSynchronizer(schemaName).updateDB(pSchema, counterTable, pConnection);
        // add to the schema so we already see it there
        ((SchemaImpl) pSchema).add(counterTable);
      } catch (final Exception e) {
        error("Exception while verifying/creating transaction counter table " + counterTableName, e);
      }
    }
  }

  /**
   * Runs only once per instance. A driver limit of 0 means unknown and keeps the fallback: a
   * reported table name limit of 30 gives 30, while 0 keeps 32.
   */
  private void init(final Schema pSchema, final DatabaseMetaData pMetaData) throws SchemaException {
    if (_caseMode == null) {
      try {
        _caseMode = pSchema.getCaseMode();
        initForbiddenIdentifiers(pMetaData);
        final int colLen = pMetaData.getMaxColumnNameLength();
        if (colLen > 0) {
          _maxIdentifierLength = colLen;
        }
        final int tabLen = pMetaData.getMaxTableNameLength();
        if (tabLen > 0) {
          _maxTableNameLength = tabLen;
        }
      } catch (final SQLException e) {
        throw new SchemaException(e);
      }
    }
  }

  /**
   * Subclasses can override this to change which names are reserved; it runs only from init.
   */
  protected void initForbiddenIdentifiers(final DatabaseMetaData metaData) throws SQLException {
    tokenizeForbiddenIdentifieres(metaData.getSQLKeywords());
    tokenizeForbiddenIdentifieres(metaData.getNumericFunctions());
    tokenizeForbiddenIdentifieres(metaData.getStringFunctions());
    tokenizeForbiddenIdentifieres(metaData.getSystemFunctions());
    tokenizeForbiddenIdentifieres(metaData.getTimeDateFunctions());
    addTypeInfos(metaData);
  }

  private void tokenizeForbiddenIdentifieres(final String pStr) {
    final StringTokenizer st = new StringTokenizer(pStr, ",");
    while (st.hasMoreTokens()) {
      // convert to upper case using the English locale, independent of the default locale
      final String token = st.nextToken().trim().toUpperCase(Locale.ENGLISH);
      getForbiddenIdentifiers().add(token);
    }
  }

  protected void addTypeInfos(final DatabaseMetaData metaData) throws SQLException {
    // forbid all type names
    final ResultSet rs = metaData.getTypeInfo();
    try {
      while (rs.next()) {
        // Column 1 of getTypeInfo is TYPE_NAME, so every type name the driver reports becomes
        // forbidden.
        tokenizeForbiddenIdentifieres(rs.getString(1));
      }
    } finally {
      SQLUtil.finallyClose(rs);
    }
  }

  private void _updateSchema(final Schema pSchema, final Table pTable, final DatabaseMetaData pMetaData) throws SchemaException {
    final String schemaName = pSchema.getDBName();
    getTableSynchronizer(schemaName).updateSchema(schemaName, pTable, pMetaData);
    getPKSynchronizer(schemaName).updateSchema(pSchema, pTable, pMetaData);
  }

  @Override
  public void dropForeignKeysFromDB(final Schema pSchema, final Connection pConnection) throws SchemaException {
    try {
      // Init object-fields before first call which requires them
      init(pSchema, pConnection.getMetaData());

      final ForeignKeysSynchronizer fksyn = getFKSynchronizer(pSchema.getDBName());
      for (final Table tab : pSchema.getTables()) {
        fksyn.dropForeignKeys(pSchema, tab, pConnection);
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    }
  }

  @Override
  public void purgeSchemaInDB(final Schema pSchema, final Connection pConnection) throws SchemaException {
    dropTables(pSchema, pConnection, false);
  }

  @Override
  public void dropAllTables(final Schema pSchema, final Connection pConnection) throws SchemaException {
    dropTables(pSchema, pConnection, true);
  }

  /**
   * pDeleteIfInSchema=true drops database tables that also exist in the model (dropAllTables).
   * false drops only tables unknown to the model (purgeSchemaInDB).
   */
  private void dropTables(final Schema pSchema, final Connection pConnection, final boolean pDeleteIfInSchema) {
    final String schemaName = pSchema.getDBName();
    ResultSet rs = null;

    try {
      final DatabaseMetaData metaData = pConnection.getMetaData();

      // Init object-fields before first call which requires them
      init(pSchema, metaData);

      rs = getTables(metaData, schemaName);

      while (rs.next()) {
        final String name = rs.getString("TABLE_NAME");

        // The lookup uses the database's table name as returned by the driver, so a case mismatch
        // with the model counts as not in schema.
        final boolean isInSchema = (pSchema.getTable(name) != null);
        if (isInSchema == pDeleteIfInSchema) {
          // drop tables that are: in schema and pDeleteIfInSchema == true
          // or tables that are: not in schema and pDeleteIfInSchema == false
          final String dropStatement = "drop table " + getQualifiedName(schemaName, name);
          if (isTraceEnabled()) {
            trace(dropStatement);
          }
          pConnection.createStatement().execute(dropStatement);
        } else {
          if (isTraceEnabled()) {
            trace("keep database table " + schemaName + '.' + name);
          }
        }
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(rs);
    }
  }

  private String getDropSchemaStatement(final String pSchemaName) {
    return "DROP SCHEMA " + getSchemaName(pSchemaName);
  }

  @Override
  public void dropSchema(final Schema pSchema, final Connection pConnection) throws SchemaException {
    // Mirrors createSchema: the default schema is left alone, and DROP SCHEMA runs only if the
    // schema exists.
    final String name = pSchema.getDBName();
    if (name == null) {
      return;  // default schema => no-op
    }
    Statement stmt = null;
    try {
      final DatabaseMetaData pMetaData = pConnection.getMetaData();
      if (containsSchema(pMetaData, name)) {
        final String ddl = getDropSchemaStatement(name);
        if (isDebugEnabled()) {
          debug(ddl);
        }
        stmt = pConnection.createStatement();
        stmt.execute(ddl);
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(stmt);
    }
  }

  protected int getMaxIdentifierLength() {
    return _maxIdentifierLength;
  }

  /**
   * Constraint and primary key limits default to the column name limit; subclasses can override
   * them separately.
   */
  protected int getMaxConstraintNameLength() {
    return getMaxIdentifierLength();
  }

  protected int getMaxPrimaryKeyNameLength() {
    return getMaxIdentifierLength();
  }

  protected int getMaxTableNameLength() {
    return _maxTableNameLength;
  }

  protected Set<String> getForbiddenIdentifiers() {
    return _forbiddenIdentifiers;
  }

}

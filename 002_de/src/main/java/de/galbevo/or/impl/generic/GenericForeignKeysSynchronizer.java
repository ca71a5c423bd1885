/*
 * Moves foreign key definitions between a table model and the database, using JDBC metadata and
 * generated DDL. updateSchema reads a table's imported keys, groups the rows by parent table and
 * key name, adds or completes ForeignKey objects, and then asks the table factory for a relation.
 * updateDB creates each model key it cannot find in the database: as an ALTER TABLE constraint for
 * normal schemas, or as a CREATE INDEX for temporal ones. dropForeignKeys removes those
 * constraints, or the fk_-prefixed indexes in temporal schemas. The catalog and the index-schema
 * flag are fixed at construction and shared by every lookup and statement.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.schema.ForeignKeyImpl;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class for synchronizing <code>ForeignKey</code>s.
 */
public class GenericForeignKeysSynchronizer extends BaseSynchronizer implements ForeignKeysSynchronizer {

  /**
   * Passed unchanged to every metadata lookup through getCatalog. Per JDBC, null means the lookup
   * is not narrowed by catalog.
   */
  private final String  _catalog;
  /**
   * When true, temporal index names in CREATE INDEX are qualified as schema.name; otherwise the
   * bare name is used.
   */
  private final boolean _useSchemaByIndexDefinition;

  /* ---------------------------------------------------------------------------------------------------------
   * constructor
   * --------------------------------------------------------------------------------------------------------- */
  public GenericForeignKeysSynchronizer(final String catalog, final boolean useSchemaByIndexDefinition) {
	  _catalog = catalog;
    _useSchemaByIndexDefinition = useSchemaByIndexDefinition;
  }

  /* ---------------------------------------------------------------------------------------------------------
   * @see de.galbevo.or.impl.generic.ForeignKeysSynchronizer#updateSchema(
   * de.galbevo.or.impl.generic.TableFactory, de.galbevo.or.schema.Schema, de.galbevo.or.schema.Table, java.sql.DatabaseMetaData)
   * --------------------------------------------------------------------------------------------------------- */
  @Override
  public void updateSchema(final TableFactory tableFactory, final Schema schema, final Table table, final DatabaseMetaData meta)
      throws SchemaException {

    // Reading from the database is refused for temporal schemas, because updateDB writes their
    // keys as plain indexes, not constraints.
    if(schema.isTemporal()) {
      throw new UnsupportedOperationException("The schema " + schema.getName() + " is temporal therefore the sync from the database isn't allowed");
    }
    final String schemaName = schema.getDBName();
    ResultSet fktab = null;
    try {
      final String tableName = table.getName();

      // getImportedKeys returns one row per column of each key. JDBC orders the rows by parent
      // table and then key sequence, and the grouping below relies on the rows of one parent table
      // arriving together.
      fktab = meta.getImportedKeys(getCatalog(), getSchemaName(schemaName), tableName);
      boolean next = fktab.next();
      // Each pass of this loop handles one parent table. The inner do-while consumes all
      // consecutive rows for that parent and leaves the cursor on the first row of the next
      // parent, or past the end.
      for (; next; ) {
        // new parent table --> new map for columns
        Map<String, List<String>> fkNameToParentColumns = new HashMap<String, List<String>>();
        Map<String, List<String>> fkNameToLocalColumns = new HashMap<String, List<String>>();

        // serialized foreign key to get only one relation
        // for several foreign keys to one parent table
        final String parentTableName = fktab.getString("PKTABLE_NAME");
        // The parent table is looked up in the model by name; the column lookups below assume it
        // is present there.
        final Table parentTable = schema.getTable(parentTableName);

        boolean isNewParentTableName;
        do {
          final String fkName = fktab.getString("FK_NAME");
          List<String> parentColumns = fkNameToParentColumns.get(fkName);
          List<String> localColumns;
          // The first row of a key name creates its paired parent and local column lists, and
          // later rows reuse them. Both lists therefore grow in the same order, so index j pairs a
          // parent column with its local column.
          if (parentColumns == null) {
            parentColumns = new ArrayList<String>(3);
            localColumns = new ArrayList<String>(3);

            fkNameToParentColumns.put(fkName, parentColumns);
            fkNameToLocalColumns.put(fkName, localColumns);
          } else {
            localColumns = fkNameToLocalColumns.get(fkName);
          }

          final String pkcolName = fktab.getString("PKCOLUMN_NAME");

          // A parent column already seen for this key is skipped with a warning. Its local column
          // is not added either, which keeps the two lists the same length.
          if (!parentColumns.contains(pkcolName)) {
            parentColumns.add(pkcolName);
            final String fkcolName = fktab.getString("FKCOLUMN_NAME");
            localColumns.add(fkcolName);
          } else {
            warning("Duplicate column name: " + pkcolName + " (metadata.getImportedKeys(" + getCatalog() + ", " + getSchemaName(schemaName) + ", tableName))");
          }

          next = fktab.next();
          // The group ends when the result set is exhausted or the next row names a different
          // parent table. Example: rows (A,k1,id), (A,k2,id), (B,k3,id) give one pass for A
          // holding keys k1 and k2, then one pass for B.
          isNewParentTableName = !next || !parentTableName.equals(fktab.getString("PKTABLE_NAME"));
        } while (!isNewParentTableName);

        for (final Map.Entry<String, List<String>> fkEntry : fkNameToParentColumns.entrySet()) {
          final String fkName = fkEntry.getKey();
          final List<String> parentColumns = fkEntry.getValue();
          final List<String> fkeyColumns = fkNameToLocalColumns.get(fkName);

          // try to get existing foreign key
          ForeignKey fk = table.getForeignKey(fkName);
          // An existing model key is reused, and its parent table and column pairs are added to it
          // again. Only a newly created key gets its one-to-one flag computed.
          final boolean isNeu = fk == null;
          if (isNeu) {
            // new foreign key for local table
            fk = new ForeignKeyImpl(fkName);
            table.add(fk);
          }
          fk.setParentTable(parentTable);

          for (int j = 0; j < parentColumns.size(); j++) {
            final Column parentCol = parentTable.getColumn(parentColumns.get(j));
            final Column fkCol = table.getColumn(fkeyColumns.get(j));
            fk.add(parentCol, fkCol);
          }
          if (isNeu) {
            // isOneToOne reads the child columns just added, so it must run after the column loop.
            fk.setOneToOne(isOneToOne(fk, table));
          }

          // always create the relation for new and existing foreign keys
          tableFactory.createRelationForForeignKey(fk, table);
        }
      }
    } catch (final SQLException sqe) {
      throw new SchemaException(sqe);
    } finally {
      SQLUtil.finallyClose(fktab);
    }
  }

  /* ---------------------------------------------------------------------------------------------------------
   * @see de.galbevo.or.impl.generic.ForeignKeysSynchronizer#updateDB(
   * de.galbevo.or.schema.Schema, de.galbevo.or.schema.Table, java.sql.Connection)
   * --------------------------------------------------------------------------------------------------------- */
  @Override
  public void updateDB(final Schema schema, final Table table, final Connection con) throws SchemaException {

    final Collection<ForeignKey> fkeys = new ArrayList<ForeignKey>(table.getForeignKeys());
    // Holds the text of the last statement built, so the catch block can log it. It is still empty
    // if the failure came from the first existence check.
    String fkstm = "";

    PreparedStatement pstmt = null;
    try {
      for (final ForeignKey fk : fkeys) {
        final String fkname = fk.getDBName();
        // ForeignKeyConstraintDoesNotExist
        if (!foreignKeyExists(con, schema, fk, table)) {
          // Names that start with neither fk_ nor FK_ are prefixed with the table name, then
          // passed through the identifier validator. Example: key addr on table person becomes
          // person_addr before validation, while FK_ADDR goes in unchanged.
          final String validDBFkName = getValidForeignKeyIdentifier(
              fkname.startsWith("fk_") || fkname.startsWith("FK_") ? fkname : table.getName() + '_' + fkname
          );
          // The model's DB name changes only when validation altered the name, so the statement
          // built next always uses the validated name.
          if (!validDBFkName.equals(fkname)) {
            fk.setDBName(validDBFkName);
          }
          // Temporal schemas get an index over the child columns instead of a constraint.
          if (schema.isTemporal()) {
            fkstm = createIndexStatement(schema.getDBName(), fk, table);
          } else {
            fkstm = createFKStatement(schema.getDBName(), fk, table);
          }

          if (isDebugEnabled()) {
            debug(fkstm);
          }
          pstmt = con.prepareStatement(fkstm);
          pstmt.executeUpdate();
        }
      }
    } catch (final SQLException e) {
      error(fkstm, e);
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(pstmt);
    }
  }

  /* ---------------------------------------------------------------------------------------------------------
   * @see de.galbevo.or.impl.generic.ForeignKeysSynchronizer#dropForeignKeys(
   * de.galbevo.or.schema.Schema, de.galbevo.or.schema.Table, java.sql.Connection)
   * --------------------------------------------------------------------------------------------------------- */
  @Override
  public void dropForeignKeys(final Schema schema, final Table table, final Connection con) throws SchemaException {

    // find the database metadata
    ResultSet resultSet = null;
    try {
      final DatabaseMetaData metaData = con.getMetaData();

      final String tableName = table.getName();
      final String dbSchemaName = getSchemaName(schema.getDBName());


      // Index metadata has one row per indexed column, so the set makes sure each fk_ or FK_ index
      // is dropped only once.
      if(schema.isTemporal()) {
        // unique=false also lists non-unique indexes; approximate=true lets the driver return
        // cached statistics.
        resultSet = metaData.getIndexInfo(getCatalog(), dbSchemaName, tableName, false, true);
        final Set<String> droppedIndexes = new HashSet<String>();

        while (resultSet.next()) {
          final String indexName = resultSet.getString("INDEX_NAME");
          if (indexName != null && (indexName.startsWith("fk_") || indexName.startsWith("FK_"))
              && droppedIndexes.add(indexName)) {
            dropIndex(con, dbSchemaName, table, indexName);
          }
        }
      } else {
      // query foreign keys and drop them
      resultSet = metaData.getImportedKeys(getCatalog(), dbSchemaName, tableName);
      // Imported-key metadata lists each key once per column; the set makes sure each constraint
      // name is dropped only once.
      final Set<String> droppedKeys = new HashSet<String>();

      while (resultSet.next()) {
        final String fkeyName = resultSet.getString("FK_NAME");
        if (fkeyName != null && droppedKeys.add(fkeyName)) {
          dropForeignKey(con, dbSchemaName, table, fkeyName);
        }
      }
      }
    } catch (final SQLException e) {
      throw new SchemaException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
    }
	}

  protected void dropIndex(final Connection con, final String schemaName, final Table table, final String indexName) throws SQLException {
    final Statement statement = con.createStatement();
    try{
      // Gives DROP INDEX schema.index, or the bare index name when the schema is null.
      final String dropForeignKeyStatement = "DROP INDEX " + getQualifiedName(schemaName, indexName);
      trace(dropForeignKeyStatement);
      statement.execute(dropForeignKeyStatement);
    } finally {
      SQLUtil.finallyClose(statement);
    }
  }

  protected void dropForeignKey(final Connection con, final String schemaName, final Table table, final String fkeyName) throws SQLException {
    final Statement statement = con.createStatement();
    try {
      // Gives ALTER TABLE schema.table DROP CONSTRAINT name; only the table is qualified, not the
      // constraint.
      final String dropForeignKeyStatement = "ALTER TABLE " + getQualifiedName(schemaName, table.getName()) + " DROP CONSTRAINT " + fkeyName;
      trace(dropForeignKeyStatement);
      statement.execute(dropForeignKeyStatement);
    } finally {
      SQLUtil.finallyClose(statement);
    }
  }

  /**
   * Non-temporal keys are matched by constraint name. Temporal keys are matched by an index whose
   * column set equals the key's child columns, and then the key's DB name is set to that index
   * name as a side effect.
   */
  protected boolean foreignKeyExists(final Connection con, final Schema schema, final ForeignKey foreignKey, final Table table) throws SQLException {
    final String oldDBName = foreignKey.getDBName();

    final DatabaseMetaData metaData = con.getMetaData();
    final String catalog = getCatalog();
    final String dbSchemaName = getSchemaName(schema.getDBName());

    // non temporal schemas: check the exported foreign keys of the parent table by name
    if (!schema.isTemporal()) {
      final String tableName = foreignKey.getParentTable().getName();

      // Searches the parent table's exported keys and compares FK_NAME case-insensitively with the
      // key's current DB name. A key of any child table with that name counts as a match.
      final ResultSet rs = metaData.getExportedKeys(catalog, dbSchemaName, tableName);
      try {
        while (rs.next()) {
          final String foreignKeyName = rs.getString("FK_NAME");
          if (foreignKeyName != null && foreignKeyName.equalsIgnoreCase(oldDBName)) {
            if (isTraceEnabled()) {
              trace("foreignKeyExists(" + tableName + ", " + oldDBName + ") == " + foreignKeyName + " -> true");
            }
            return true;
          }
        }
        if (isTraceEnabled()) {
          trace("foreignKeyExists(" + tableName + ", " + oldDBName + ") -> false");
        }
      } finally {
        SQLUtil.finallyClose(rs);
      }

      return false;
    }
    final String tableName = table.getName();
    // for temporal tables the index lookup is used
    final ResultSet resultSet = metaData.getIndexInfo(catalog, dbSchemaName, tableName, false, true);
    // Maps each index name to its set of lower-cased column names. Rows with a null COLUMN_NAME,
    // such as JDBC statistic rows, add no column.
    final Map<String, Set<String>> index2columns = new HashMap<String, Set<String>>();
    try {
      while (resultSet.next()) {
        final String indexName = resultSet.getString("INDEX_NAME");
        Set<String> columns = index2columns.get(indexName);
        if (columns == null) {
          columns = new HashSet<String>();
          index2columns.put(indexName, columns);
        }
        final String columnName = resultSet.getString("COLUMN_NAME");
        if (columnName != null) {
          columns.add(columnName.toLowerCase(Locale.ENGLISH));
        }
      }
    } finally {
      SQLUtil.finallyClose(resultSet);
    }

    // searching for a index with exact the same columns as the foreign key
    final List<Column> fkColumns = foreignKey.getChildColumns();
    for (final Map.Entry<String, Set<String>> indexToColumns : index2columns.entrySet()) {
      final Set<String> indexColumns = indexToColumns.getValue();
      // found a index with the same amount of columns --> hasEnoughEntries
      final int size = indexColumns.size();

      // An index matches only if it has as many columns as the key and contains every key column,
      // compared in lower case and ignoring order. Example: key (a,b) matches index {b,a} but not
      // {a,b,c}.
      if (size == fkColumns.size()) {
        boolean foreignKeyFound = true;
        // look for each column of the foreign key, if int the
        // columns of the index current foreign key is checked for
        for (final Column column : fkColumns) {
          final String fkColumn = column.getName().toLowerCase(Locale.ENGLISH);
          if (!indexColumns.contains(fkColumn)) {
            foreignKeyFound = false;
            break;
          }
        }
        if (foreignKeyFound) {
          final String dbName = indexToColumns.getKey();
          // The index name found replaces the key's DB name, so updateDB does not create the index
          // again and later statements use the name in the database.
          foreignKey.setDBName(dbName);
          if (isTraceEnabled()) {
            trace("foreignKeyExists(" + tableName + ", " + oldDBName + ") == " + dbName + " -> true");
          }
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Runs the name through getValidIdentifier and then unifyName, in that order. The base class
   * creates a generic validator lazily if none was set.
   */
  protected String getValidForeignKeyIdentifier(final String name) throws SchemaException {
    String dbName = name;
    dbName = getIdentifierValidator().getValidIdentifier(dbName);
    dbName = getIdentifierValidator().unifyName(dbName);
    if (isTraceEnabled()) {
      trace("getValidForeignKeyIdentifier --> " + dbName);
    }
    return dbName;
  }


  protected String createFKStatement(final String schema, final ForeignKey foreignKey, final Table table)
      throws SchemaException {
    // Builds ALTER TABLE s.t ADD CONSTRAINT name FOREIGN KEY (c1, c2) REFERENCES s.p (p1, p2).
    // Child and parent columns are written in list order, so their positions pair up.
    final StringBuffer str = new StringBuffer(256);

    str.append("ALTER TABLE ").append(getQualifiedName(schema, table.getName()));
    str.append(" ADD CONSTRAINT ").append(foreignKey.getDBName());
    str.append(" FOREIGN KEY (");

    final List<? extends Column> localColumns = foreignKey.getChildColumns();
    for (int i = 0; i < localColumns.size(); i++) {
      if (i > 0) {
        str.append(", ");
      }
      final Column column = localColumns.get(i);
      str.append(column.getName());
    }
    str.append(") REFERENCES ").append(getQualifiedName(schema, foreignKey.getParentTable().getName()));
    str.append(" (");

    final List<? extends Column> parentColumns = foreignKey.getParentColumns();
    for (int i = 0; i < parentColumns.size(); i++) {
      if (i > 0) {
        str.append(", ");
      }
      final Column column = parentColumns.get(i);
      str.append(column.getName());
    }
    str.append(")");
    return str.toString();
  }


  /**
   * Returns the catalog.
   */
  protected String getCatalog() {
    return _catalog;
  }


  /**
   * True only when the owner table has a primary key and every primary key column is among the
   * key's child columns. Example: primary key (id) with key columns (id) gives true; with key
   * columns (parent_id) it gives false.
   */
  private boolean isOneToOne(final ForeignKey fk, final Table ownerTable) {
    boolean isOneToOne = true;

    final List<? extends Column> fkLocalCols = fk.getChildColumns();
    final PrimaryKey pKey = ownerTable.getPrimaryKey();
    if (pKey == null) {
      // one to many, if table doesn't have primary key
      isOneToOne = false;
    } else {
      final List<? extends Column> pKeyCols = pKey.getColumns();
      // table has primary key, but it's not one to one if
      // local columns doesn't contain all pkey columns
      for (final Column column : pKeyCols) {
        if (!fkLocalCols.contains(column)) {
          isOneToOne = false;
        }
      }
    }
    return isOneToOne;
  }


  /**
   * Builds CREATE INDEX name ON s.t (c1, c2). A key without child columns throws SchemaException
   * once the text has been built.
   */
  private String createIndexStatement(final String schema, final ForeignKey foreignKey, final Table table)
      throws SchemaException {
    final StringBuffer str = new StringBuffer(256);

    str.append("CREATE INDEX ");
    if(_useSchemaByIndexDefinition) {
      str.append(getQualifiedName(schema, foreignKey.getDBName()));
    } else {
      str.append(foreignKey.getDBName());
    }
    str.append(" ON ");
    str.append(getQualifiedName(schema, table.getName()));
    str.append(" (");

    boolean columnAppended = false;
    final List<? extends Column> localColumns = foreignKey.getChildColumns();
    for (final Column column : localColumns) {
      if (columnAppended) {
        str.append(", ");
      }
      str.append(column.getName());
      columnAppended = true;
    }
    str.append(")");
    if (!columnAppended) {
      // Reports the key's model name rather than its DB name.
      throw new SchemaException("Can't create the foreign key index for the foreign key " + foreignKey.getName()
          + " on the table " + table.getName());
    }
    return str.toString();
  }

}

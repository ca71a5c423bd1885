package de.galbevo.or.impl.generic;

import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link PrimaryKeySynchronizer}.
 * <p/>
 * See the class {@link PrimaryKeySynchronizer} for details.
 *
 */
@findbugs.SuppressWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
public class GenericPrimaryKeySynchronizer extends BaseSynchronizer implements PrimaryKeySynchronizer {

  /**
   * The catalog to use.
   */
  private final String _catalog;

  /**
   * Creates a new primary key synchronizer for a driver that uses the given <code>catalog</code>.
   *
   * @param catalog the catalog to use.
   */
  public GenericPrimaryKeySynchronizer(final String catalog) {
    _catalog = catalog;
  }


  /**
   * {@inheritDoc}
   */
  public void updateSchema(final Schema schema, final Table table, final DatabaseMetaData metadata) throws SchemaException {
    ResultSet resultSet = null;

    final String tableName = table.getName();

    try {
      // Get primary keys of db-table with 'metadata"
      resultSet = metadata.getPrimaryKeys(getCatalog(), getSchemaName(schema.getDBName()), tableName);

      String keyName = null;
      // Fill Columns with Keys
      while (resultSet.next()) {
        // The key name comes from the first row with a non-empty PK_NAME. Every row marks its
        // column as part of the key.
        if (keyName == null || keyName.length() == 0) {
          keyName = resultSet.getString("PK_NAME");
          if (isTraceEnabled()) {
            trace("found the Primary Key " + keyName + " for the table " + tableName);
          }
        }
        final Column column = table.getColumn(resultSet.getString("COLUMN_NAME"));
        column.setKey(true);
      }
      // If no rows are found, or PK_NAME is never set, the table's primary key is not updated,
      // although any columns found are still marked.
      if (keyName != null) {
        table.updatePrimaryKey(keyName, null);
      }
    }
    catch (SQLException e) {
      throw new SchemaException(e);
    }
    finally {
      SQLUtil.finallyClose(resultSet);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void updateDB(final Schema schema, final Table table, final Connection connection) throws SchemaException {
    final PrimaryKey primaryKey = table.getPrimaryKey();
    if (primaryKey == null) {
      return;
    }

    // A key is only created when the table has none at all. An existing key with different columns
    // is left untouched.
    if (!keyExists(connection, schema.getDBName(), table.getName())) {
      final String name = primaryKey.getDBName();
      // validate the name
      final String newName = getValidKeyIdentifier(name);
      // The validated name is written back to the model, so the model and the generated SQL use
      // the same constraint name.
      if (!name.equals(newName)) {
        // update name of primary key
        primaryKey.setDBName(newName);
      }
      createPrimaryKey(schema.getDBName(), table.getName(), primaryKey, connection);
    }
  }

  /**
   * Drops the given primary key from the given table.
   *
   * @param schemaName the name of the schema containing the table.
   * @param tableName  the name of the table.
   * @param primaryKey the primary key to drop.
   * @param connection the connection to use.
   *
   * @throws SchemaException if the key could not be dropped.
   */
  public void dropPrimaryKey(final String schemaName, final String tableName, final PrimaryKey primaryKey, final Connection connection) throws SchemaException {
    final String name = primaryKey.getDBName();
    // validate the name
    final String newName = getValidKeyIdentifier(name);
    // The name is validated the same way as on creation, so the dropped constraint name matches
    // the one created.
    if (!newName.equals(name)) {
      // update name of primary key
      primaryKey.setDBName(newName);
    }

    final StringBuffer buffer = new StringBuffer(256);
    buffer.append("ALTER TABLE ").append(getQualifiedName(schemaName, tableName));
    buffer.append(" DROP CONSTRAINT ").append(primaryKey.getDBName());

    if (isDebugEnabled()) {
      debug(buffer.toString());
    }

    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(buffer.toString());
      statement.executeUpdate();
    }
    catch (SQLException e) {
      throw new SchemaException(e);
    }
    finally {
      SQLUtil.finallyClose(statement);
    }
  }

  /**
   * Creates the given primary key on the given table.
   *
   * @param schemaName the name of the schema containing the table.
   * @param tableName  the name of the table.
   * @param primaryKey the primary key to create.
   * @param connection the connection to use.
   *
   * @throws SchemaException if the key could not be created.
   */
  public void createPrimaryKey(final String schemaName, final String tableName, final PrimaryKey primaryKey, final Connection connection) throws SchemaException {
    final List<Column> columns = new ArrayList<Column>(primaryKey.getColumns());
    // The copy is sorted with ColumnComparator, so the column order in the constraint does not
    // depend on the order of the model's list.
    Collections.sort(columns, ColumnComparator.INSTANCE);

    String columnString = "";

    for (final Column column : columns) {
      // This joins names with ", ", e.g. columns a and b give "a, b".
      if (columnString.length() > 0) {
        columnString += ", ";
      }
      columnString += column.getName();
    }

    final StringBuffer buffer = new StringBuffer(256);
    buffer.append("ALTER TABLE ").append(getQualifiedName(schemaName, tableName));
    buffer.append(" ADD CONSTRAINT ").append(primaryKey.getDBName());
    buffer.append(" PRIMARY KEY (").append(columnString).append(")");

    final String sql = buffer.toString();
    if (isDebugEnabled()) {
      debug(sql);
    }

    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(sql);
      statement.executeUpdate();
    }
    catch (SQLException e) {
      // The SQL is logged with the error, because SchemaException only carries the SQLException.
      error(e + " - " + sql, e);
      throw new SchemaException(e);
    }
    finally {
      SQLUtil.finallyClose(statement);
    }
  }

  /**
   * Checks if a primary key exists for the given schema and table name.
   *
   * @param connection the connection to use for checking.
   * @param schemaName the name of the schema in which the table is located for which the key is searched.
   * @param tableName  the name of the table for which the key is searched.
   *
   * @return <code>true</code> if a primary key exists <code>false</code> otherwise.
   *
   * @throws ORException if an error occurs while retrieving the primary key.
   */
  protected boolean keyExists(final Connection connection, final String schemaName, final String tableName) throws ORException {
    ResultSet rs = null;

    try {
      final String catalog = getCatalog();
      rs = connection.getMetaData().getPrimaryKeys(catalog, schemaName, tableName);
      // Any returned row counts as an existing key; its columns are not checked.
      final boolean exists = rs.next();
      if (!exists && isTraceEnabled()) {
        trace("No primary key is found for " + catalog + '.' + schemaName + '.' + tableName);
      }
      return exists;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(rs);
    }
  }

  /**
   * Creates the catalog to use for retrieving the primary key.
   *
   * @return the catalog to use for retrieving the primary key.
   */
  protected String getCatalog() {
    return _catalog;
  }

  /**
   * Validates and unifies the given name using the identifier validator.
   *
   * @param value the name to validate and unify.
   *
   * @return a valid and unified name.
   */
  private String getValidKeyIdentifier(String value) {
    // The name is made valid first and then unified, so unification works on an already valid
    // identifier.
    value = getIdentifierValidator().getValidIdentifier(value);
    value = getIdentifierValidator().unifyName(value);
    return value;
  }
}

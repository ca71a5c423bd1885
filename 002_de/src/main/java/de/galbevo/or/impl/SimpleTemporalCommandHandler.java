package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;
import de.galbevo.or.schema.TemporalIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Implementation of the interface CommandHandler that supports commands for
 * temporal attributes.
 */
@findbugs.SuppressWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
public class SimpleTemporalCommandHandler extends TemporalCommandHandler
{
  /**
   * Creates a new instance of SimpleTemporalCommandHandler.
   *
   * @param context
   *      the current persistent context.
   */
  public SimpleTemporalCommandHandler(final PersistentContext context)
  {
    super(context);
  }

  /**
   * Helper method to set to given value on the prepared statement.
   *
   * @param preparedStatement
   *      the prepared statement.
   * @param parameterIndex
   *      the index of the target parameter.
   * @param sqlType
   *      the SQL type.
   * @param value
   *      the value to set.
   *
   * @throws java.sql.SQLException
   *      if an error occurs.
   */
  private void setValue(final PreparedStatement preparedStatement, final int parameterIndex, final int sqlType, Object value) throws SQLException
  {
    // The value is converted to its database form before the null check, so a value that maps to
    // null or to Null.INSTANCE is bound as SQL NULL with the given type instead of through
    // setObject.
    value = Conversion.mapValueToDB(value);

    // Both a Java null and the Null.INSTANCE marker count as "no value"; setObject is only reached
    // with a non-null, non-marker value.
    if (null == value || value == Null.INSTANCE)
    {
      preparedStatement.setNull(parameterIndex, sqlType);
    }
    else
    {
      preparedStatement.setObject(parameterIndex, value);
    }
  }

  /**
   * Returns always true because no artificial temporal identifiers are used in the simple case.
   *
   * @param resultSet
   *      some result set - we should not need one in the specialized implementations ...
   *
   * @return
   *      true.
   */
  @Override
  protected boolean isLast(final ResultSet resultSet) throws SQLException
  {
    return true;
  }

  /**
   * Removes the current entry of the object. See CommandHandler for details.
   *
   * @param resultSet
   *      the result set.
   * @param last
   *      the current id of the object.
   */
@Override
protected void removeRelease(final ResultSet resultSet, final TemporalIdentifier last)
{
    final UpdateStatement updateStatement = new UpdateStatement();

    Table table = getContext().getSchema().getEntityType(last.getEntityTypeName()).getTable();
    updateStatement.setTableName(table.getQualifiedName());

    // The -5 and 4 type codes are passed as they stand; the release-to column is closed at the
    // commit time of the current context.
    updateStatement.add(new ColumnData(getContext().getSchema().getFSRELEASETO(), -5, getContext().getCommitTime()));

    updateStatement.addKey(new ColumnData(getContext().getSchema().getFSID(), 4, last.getId()));
    // Matching on release-to equal to OrUtil.INFINITY limits the update to the row that is still
    // open for this id, so closed historical rows keep their release-to value.
    updateStatement.addKey(new ColumnData(getContext().getSchema().getFSRELEASETO(), -5, OrUtil.INFINITY));

    updateStatement.executeUpdate(getContext());
}

  /**
   * Updates the current entry of the object. See CommandHandler for details.
   *
   * @param resultSet
   *      the result set.
   * @param id
   *      the id of the object.
   * @param fk
   *      the foreign key.
   * @param remoteId
   *      the id of the remote object.
   */
    @Override
    protected void updateForeignKey(final ResultSet resultSet, final Identifier id, final ForeignKey fk, final Identifier remoteId)
    {
        final UpdateStatement updateStatement = new UpdateStatement();

        Table table = getContext().getSchema().getEntityType(id.getEntityTypeName()).getTable();
        updateStatement.setTableName(table.getQualifiedName());

        List<Column> childColumns = fk.getChildColumns();
        List<Column> parentColumns = fk.getParentColumns();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < childColumns.size(); i++)
        {
            // Child and parent columns are paired by position, so the foreign key must list them
            // in the same order and the parent list must be at least as long as the child list;
            // remoteId must hold a value for every parent column name.
            updateStatement.add(new ColumnData(childColumns.get(i).getName(), Conversion.mapTypeCodeToSQLType(childColumns.get(i).getTypeCode()), remoteId.getValue(parentColumns.get(i).getName())));
        }

        // Every part of the identifier becomes a key condition, so a composite id restricts the
        // update to the row matching all of its parts.
        for (int i = 0; i < id.size(); i++)
        {
            updateStatement.addKey(new ColumnData(id.getName(i), Conversion.mapTypeCodeToSQLType(table.getColumn(id.getName(i)).getTypeCode()), id.getValue(i)));
        }

        updateStatement.executeUpdate(getContext());
    }

  /**
   * Sets the current entry of the object to invalid. See CommandHandler for details.
   *
   * @param resultSet
   *      the result set.
   * @param last
   *      the id of the object.
   *
   * @return the datas of the current entry
   * @throws java.sql.SQLException
   */
  @Override
  protected List<ColumnData> setEntryInvalid(final ResultSet resultSet, final Identifier last) throws SQLException
  {
    // The row data is copied from the result set before the update, because the update changes the
    // valid-to or release-to column of that very row and the caller needs the old values to insert
    // the follow-up entry.
    final List<ColumnData> result = saveDatas(resultSet);
    final UpdateStatement stmt = new UpdateStatement();
    final Table table = getContext().getSchema().getEntityType(last.getEntityTypeName()).getTable();
    stmt.setTableName(table.getQualifiedName());
    // In release mode the entry is closed on the release-to column; otherwise the valid-to column
    // is closed. Both use the commit time, so the new entry inserted in the same commit starts
    // exactly where this one ends.
    if (getContext().isRelease())
    {
      stmt.add(new ColumnData(getContext().getSchema().getFSRELEASETO(), -5, getContext().getCommitTime()));
    }
    else
    {
      stmt.add(new ColumnData(getContext().getSchema().getFSVALIDTO(), -5, getContext().getCommitTime()));
    }

    final int size = last.size();
    for (int i = 0; i < size; i++)
    {
      stmt.addKey(new ColumnData(last.getName(i), Conversion.mapTypeCodeToSQLType(table.getColumn(last.getName(i)).getTypeCode()), last.getValue(i)));
    }

    stmt.executeUpdate(getContext());

    return result;
  }

  /**
   * Updates the current entry of the object and sets a foreign key relation. See CommandHandler for details.
   *
   * @param entityName
   *      the name of the object / table.
   * @param resultSet
   *      the result set.
   * @param result
   *      copies of the attributes of the last entry.
   * @param fk
   *      the foreign key.
   * @param remoteId
   *      the id of the remote object.
   *
   * @throws java.sql.SQLException
   *      if an error occurs.
   */
  @Override
  @SuppressWarnings( { "JDBCPrepareStatementWithNonConstantString" } )
  protected void changeForeignKey(final String entityName, final ResultSet resultSet, final List<ColumnData> result, final ForeignKey fk, final Identifier remoteId) throws SQLException
  {
    PreparedStatement preparedStatement = null;

    try
    {
      // The insert lists the columns in the order of result, so the parameter index i + 1 below
      // always matches result.get(i).
      preparedStatement = createInsertStatement(getContext().getSchema().getEntityType(entityName).getTable(), result);

      List<Column> childColumns = fk.getChildColumns();
      List<String> columnNames = new ArrayList<String>(childColumns.size());
      List<Column> parentColumns = fk.getParentColumns();
      for (Column childColumn : childColumns)
        columnNames.add(childColumn.getName());

      String fsValidFrom = getContext().getSchema().getFSVALIDFROM();
      String fsValidReleaseTo = getContext().getSchema().getFSRELEASETO();

      //noinspection ForLoopReplaceableByForEach
      for (int i = 0; i < result.size(); i++)
      {
        final String colName = result.get(i).getName();
        // Column names are compared exactly here, while the temporal columns below are compared
        // ignoring case, so a foreign-key column must have the same spelling as in result to be
        // replaced.
        final int index = columnNames.indexOf(colName);

        // Foreign-key columns take the matching parent value of remoteId; this check runs first,
        // so a temporal column that is also a child column would get the remote value.
        if (index >= 0)
          setValue(preparedStatement, i + 1, result.get(i).getType(), remoteId.getValue(parentColumns.get(index).getName()));
        else if (fsValidFrom.equalsIgnoreCase(colName))
          setValue(preparedStatement, i + 1, -5, getContext().getCommitTime());
        else if (fsValidReleaseTo.equalsIgnoreCase(colName))
          setValue(preparedStatement, i + 1, -5, 0);
        else
          setValue(preparedStatement, i + 1, result.get(i).getType(), result.get(i).getValue());
      }

      preparedStatement.execute();
    }
    finally
    {
      SQLUtil.finallyClose(preparedStatement);
    }
  }

  /**
   * Updates the current entry of the object updated datas. See CommandHandler for details.
   *
   * @param entityType
   *      the name of the objects / table.
   * @param resultSet
   *      the result set.
   * @param lastDatas
   *      copies of the attributes of the last entry.
   * @param updatedDatas
   *      the updated datas.
   *
   * @throws java.sql.SQLException
   *      if an error occurs.
   */
  @Override
  @SuppressWarnings( { "JDBCPrepareStatementWithNonConstantString" } )
  protected void insertUpdatedEntry(final EntityTypeImpl entityType, final ResultSet resultSet, final List<ColumnData> lastDatas, final Map<String, Object> updatedDatas) throws SQLException
  {
    PreparedStatement preparedStatement = null;

    try
    {
      // map the changed attribute names to their column names
      Map<String,Object> cleaned = new HashMap<String,Object>();
      for (Map.Entry<String, Object> e : updatedDatas.entrySet())
      {
        final Attribute attribute = entityType.getAttribute(e.getKey());
        if (attribute instanceof SimpleAttribute)
        {
          Object value = e.getValue();
          cleaned.put(((SimpleAttribute)attribute).getColumn().getName(), value);
        }
      }

      preparedStatement = createInsertStatement(entityType.getTable(), lastDatas);

      String fsValidTo = getContext().getSchema().getFSVALIDTO();
      String fsValidFrom = getContext().getSchema().getFSVALIDFROM();
      String fsRelTo = getContext().getSchema().getFSRELEASETO();

      //noinspection ForLoopReplaceableByForEach
      for (int i = 0; i < lastDatas.size(); i++)
      {
        String colName = lastDatas.get(i).getName();
        // Temporal columns are checked before the updated values, so an update naming one of these
        // columns cannot override them.
        if (colName.equalsIgnoreCase(fsValidTo))
          setValue(preparedStatement, i + 1, -5, getContext().getTn());
        else if (colName.equalsIgnoreCase(fsValidFrom))
          setValue(preparedStatement, i + 1, -5, getContext().getCommitTime());
        else if (colName.equalsIgnoreCase(fsRelTo))
          setValue(preparedStatement, i + 1, -5, 0l);
        else if (cleaned.containsKey(colName))
          setValue(preparedStatement, i + 1, lastDatas.get(i).getType(), cleaned.get(colName));
        else
          setValue(preparedStatement, i + 1, lastDatas.get(i).getType(), lastDatas.get(i).getValue());
      }

      preparedStatement.execute();
    }
    finally
    {
      SQLUtil.finallyClose(preparedStatement);
    }
  }

  /**
   * Adds a new, invalid entry of the object. See CommandHandler for details.
   *
   * @param entityType
   *      the name of the objects / table.
   * @param resultSet
   *      the result set.
   * @param lastDatas
   *      copies of the attributes of the last entry.
   * @param updatedDatas
   *      the updated datas.
   *
   * @throws java.sql.SQLException
   *      if an error occurs.
   */
  @Override
  @SuppressWarnings( { "JDBCPrepareStatementWithNonConstantString" } )
protected void insertInvalidEntry(final EntityTypeImpl entityType, final ResultSet resultSet, final List<ColumnData> lastDatas,
         final Map<String, Object> updatedDatas) throws SQLException
{
    PreparedStatement preparedStatement = null;

    try
    {
        // map the changed attribute names to their column names
        Map<String,Object> cleaned = new HashMap<String,Object>();
        for (Map.Entry<String, Object> e : updatedDatas.entrySet())
        {
            final Attribute attribute = entityType.getAttribute(e.getKey());
            if (attribute instanceof SimpleAttribute)
            {
                Object value = e.getValue();
                cleaned.put(((SimpleAttribute)attribute).getColumn().getName(), value);
            }
        }
        preparedStatement = createInsertStatement(entityType.getTable(), lastDatas);

        final String fsValidTo = getContext().getSchema().getFSVALIDTO();
        final String fsValidFrom = getContext().getSchema().getFSVALIDFROM();
        final String fsRelTo = getContext().getSchema().getFSRELEASETO();
        final long now = getContext().getCommitTime();
        final boolean release = getContext().isRelease();

        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < lastDatas.size(); i++)
        {
            String colName = lastDatas.get(i).getName();
            // Valid-from and valid-to are both set to the same commit time, so the inserted entry
            // covers an empty time span and is never valid at any single point.
            if (colName.equalsIgnoreCase(fsValidTo))
                setValue(preparedStatement, i + 1, -5, now);
            else if (colName.equalsIgnoreCase(fsValidFrom))
            {
                setValue(preparedStatement, i + 1, -5, now);
            }
            else if (colName.equalsIgnoreCase(fsRelTo))
            {
                // set <> 0 in release case - this will invalidate the object
                if (release)
                    setValue(preparedStatement, i + 1, -5, now);
                else
                    setValue(preparedStatement, i + 1, -5, 0l);
            }
            else if (cleaned.containsKey(colName))
                setValue(preparedStatement, i + 1, lastDatas.get(i).getType(), cleaned.get(colName));
            else
                setValue(preparedStatement, i + 1, lastDatas.get(i).getType(), lastDatas.get(i).getValue());
        }

        preparedStatement.execute();
    }
    finally
    {
        SQLUtil.finallyClose(preparedStatement);
    }
}

  /**
   * Updated attribute values go through the same name-to-column mapping as the other insert
   * methods before the shared release helper is called.
   */
  @Override
  @SuppressWarnings( { "JDBCPrepareStatementWithNonConstantString" } )
  protected void releaseEntry(final EntityTypeImpl entityType, final ResultSet resultSet, final List<ColumnData> lastDatas,
        final Map<String, Object> updatedDatas) throws SQLException
  {
    // When updatedDatas is null, pUpdates stays null and the shared helper copies every
    // non-temporal column unchanged from lastDatas.
    Map<String, Object> pUpdates = null;
    if (updatedDatas != null) {
        // map the changed attribute names to their column names
      pUpdates = new HashMap<String, Object>();
      for (Map.Entry<String, Object> e : updatedDatas.entrySet()) {
        final Attribute attribute = entityType.getAttribute(e.getKey());
        if (attribute instanceof SimpleAttribute) {
          pUpdates.put(((SimpleAttribute)attribute).getColumn().getName(), e.getValue());
        }
      }
    }
    _releaseEntry(entityType.getTable(), lastDatas, pUpdates);
  }

  @Override
  protected void releaseEntry(final Table table, final ResultSet resultSet, final List<ColumnData> lastDatas) throws SQLException
  {
    _releaseEntry(table, lastDatas, null);
  }

  @Override
  protected void removeForeignKey(final String entityName, final ResultSet resultSet, final List<ColumnData> result, final ForeignKey fk) throws SQLException
  {
    PreparedStatement preparedStatement = null;

    try
    {
      preparedStatement = createInsertStatement(getContext().getSchema().getEntityType(entityName).getTable(), result);

      List<Column> children = fk.getChildColumns();
      List<String> columnNames = new ArrayList<String>(children.size());
      for (Column child : children)
        columnNames.add(child.getName());

      String fsValidTo = getContext().getSchema().getFSVALIDTO();
      String fsValidFrom = getContext().getSchema().getFSVALIDFROM();
      String fsReleaseTo = getContext().getSchema().getFSRELEASETO();

      for (int i = 0; i < result.size(); i++)
      {
        String colName = result.get(i).getName();
        // As in changeForeignKey, foreign-key columns are matched by exact name, and this check
        // comes before the temporal columns.
        final int index = columnNames.indexOf(colName);

        if (index >= 0)
          preparedStatement.setNull(i + 1, Conversion.mapTypeCodeToSQLType(children.get(index).getTypeCode()));
        else if (fsValidTo.equalsIgnoreCase(colName))
          setValue(preparedStatement, i + 1, result.get(i).getType(), getContext().getTn());
        else if (fsValidFrom.equalsIgnoreCase(colName))
          setValue(preparedStatement, i + 1, result.get(i).getType(), getContext().getCommitTime());
        else if (fsReleaseTo.equalsIgnoreCase(colName))
          setValue(preparedStatement, i + 1, result.get(i).getType(), 0l);
        else
          setValue(preparedStatement, i + 1, result.get(i).getType(), result.get(i).getValue());
      }

      preparedStatement.execute();
    }
    finally
    {
      SQLUtil.finallyClose(preparedStatement);
    }
  }
  /**
   * Helper method called by <code>release()</code> some methods in SimpleTemporalCommandHandler.
   *
   * @param table
   *      the table.
   * @param lastDatas
   *      copies of the attributes of the last entry.
   * @param updatedDatas
   *      the new datas
   * @throws java.sql.SQLException
   *      if an error occurs.
   */
  @SuppressWarnings( { "JDBCPrepareStatementWithNonConstantString" } )
  private void _releaseEntry(final Table table, final List<ColumnData> lastDatas, final Map<String, Object> updatedDatas) throws SQLException
  {
    PreparedStatement preparedStatement = null;

    try
    {
      preparedStatement = createInsertStatement(table, lastDatas);

      String fsValidTo = getContext().getSchema().getFSVALIDTO();
      String fsValidFrom = getContext().getSchema().getFSVALIDFROM();
      String fsReleaseTo = getContext().getSchema().getFSRELEASETO();

      //noinspection ForLoopReplaceableByForEach
      for (int i = 0; i < lastDatas.size(); i++)
      {
        String colName = lastDatas.get(i).getName();
        if (colName.equalsIgnoreCase(fsValidTo))
          setValue(preparedStatement, i + 1, -5, getContext().getTn());
        else if (colName.equalsIgnoreCase(fsValidFrom))
          setValue(preparedStatement, i + 1, -5, getContext().getCommitTime());
        else if (colName.equalsIgnoreCase(fsReleaseTo))
          setValue(preparedStatement, i + 1, -5, getContext().getTn());
        else if (updatedDatas != null && updatedDatas.containsKey(colName))
          setValue(preparedStatement, i + 1, lastDatas.get(i).getType(), updatedDatas.get(colName));
        else
          setValue(preparedStatement, i + 1, lastDatas.get(i).getType(), lastDatas.get(i).getValue());
      }

      preparedStatement.execute();
    }
    finally
    {
      SQLUtil.finallyClose(preparedStatement);
    }
  }

  /**
   * Helper method to create the insert statement.
   *
   * @param table
   *      the table.
   * @param result
   *      data to insert into insertStatement
   * @return PreparedStatement
   *      the generated PreparedStatement
   * @throws SQLException
   *      when the prepared statement can not be generated (e.g. caused by validation of input parameters)
   */
  @SuppressWarnings( { "JDBCPrepareStatementWithNonConstantString" } )
  private PreparedStatement createInsertStatement(final Table table, final List<ColumnData> result) throws SQLException
  {
    // Names are taken from ColumnData as they are and placed into the SQL text; only the values
    // are bound as parameters.
    StringBuffer insertStatement = new StringBuffer(1024);

    insertStatement.append("INSERT INTO ");
    insertStatement.append(table.getQualifiedName());
    insertStatement.append(" (");

    //noinspection ForLoopReplaceableByForEach
    for (int i = 0; i < result.size(); i++)
    {
      if (i > 0)
        insertStatement.append(',');

      insertStatement.append(result.get(i).getName());
    }

    insertStatement.append(") VALUES (");

    //noinspection ForLoopReplaceableByForEach
    for (int i = 0; i < result.size(); i++)
    {
      if (i > 0)
        insertStatement.append(",?");
      else
        insertStatement.append('?');
    }

    insertStatement.append(')');

    String sql = insertStatement.toString();

    if (isDebugEnabled())
      debug(sql);

    // The statement is prepared on the connection of the context, so the insert runs in the same
    // transaction as the updates made through UpdateStatement.
    Connection connection = getContext().getConnection();

    // The caller owns the returned statement and closes it in its finally block.
    return connection.prepareStatement(sql);
  }

 /**
  * Removes a relationship between the given tables.
  *
  * @param table
  *      the table.
  * @param id
  *      the id of the object.
  * @param fk
  *      the foreign key.
  *
  * @throws java.sql.SQLException
  *      if an error occurs.
  */
  @Override
protected ResultSet removeForeignKeyRelation(final Table table, final TemporalIdentifier id, final ForeignKey fk)
         throws SQLException
{
    final UpdateStatement stmt = new UpdateStatement();
    stmt.setTableName(table.getQualifiedName());

    final List<Column> children = fk.getChildColumns();
    for (final Column child : children)
    {
        // Each child column is set to SQL NULL with its own type, so the reference is removed in
        // place and no new row is inserted.
        stmt.add(new ColumnData(child.getName(), Conversion.mapTypeCodeToSQLType(
                 child.getTypeCode()), null));
    }

    final int size = id.size();
    for (int i = 0; i < size; i++)
    {
        stmt.addKey(new ColumnData(id.getName(i), Conversion.mapTypeCodeToSQLType(
                    table.getColumn(id.getName(i)).getTypeCode()), id.getValue(i)));
    }

    // The update is expected to change exactly one row; zero or several matching rows throw, and
    // the message includes the commit time.
    final int result = stmt.executeUpdate(getContext());
    if (result == 0)
        throw new IllegalStateException("no entity found for " + id + " / " + getContext().getCommitTime());

    if (result > 1)
        throw new IllegalStateException("multiple entities found for " + id + " / " + getContext().getCommitTime());

    // This method always returns null; callers cannot read the changed row from the result.
    return null;
}
}

/*
 * Applies create, delete, update, relation and release commands to tables that keep every row
 * version, using the schema's valid-from, valid-to and release-to columns alongside the entity id.
 * Most changes read the addressed row with a select-for-update into an updatable result set and
 * close it with setEntryInvalid, which writes the commit time into valid-to, or into release-to in
 * release mode. A copy is then built on the insert row with the changed values and stored by
 * insertRow with a fresh time range. Link tables for n:m relations and by-value aggregations are
 * changed with bulk INSERT and UPDATE text run through executeCommand. The shared
 * PersistentContext supplies schema, connection, commit time and release mode, and is told about
 * each created, changed, deleted or released object.
 */
package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.common.base.Logging;
import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;
import de.galbevo.or.schema.TemporalIdentifier;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemporalCommandHandler extends ORLogging implements CommandHandler {

  /**
   * Read afresh on every call, so one handler always follows the context's current commit time and
   * release flag.
   */
  private final PersistentContext _context;
  /**
   * Key passed to the static Logging calls in handle(CreateRelationCommand) and executeCommand.
   */
  private static final Class<?> LOGGER = TemporalCommandHandler.class;

  TemporalCommandHandler(PersistentContext context) {
    _context = context;
  }

  /**
   * Builds a single INSERT from the simple attribute values plus FSID and the three time columns.
   * The values for those four columns are read back from the temporal identifier the context
   * creates. objectCreated is reached only after executeUpdate returns, so a failed insert is
   * never reported as created.
   */
  @Override
  public void handle(CreateCommand command) throws ORException {
    final String entityTypeName = command.getEntityTypeName();
    final SchemaImpl schema = _context.getSchema();
    final AbstractUpdateStatement sqlStatement = new InsertStatement();

    final EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
    final Table table = entityType.getTable();
    sqlStatement.setTableName(table.getQualifiedName());
    // setChanged adds only entries whose attribute is a SimpleAttribute; list and aggregate
    // entries in the map are skipped here.
    setChanged(sqlStatement, entityType, command.getValues());

    final IdentifierImpl identifier = _context.createTemporalIdentifier(command, entityTypeName);

    sqlStatement.add(new ColumnData(schema.getFSID(), Types.INTEGER,
            identifier.getValue(schema.getFSID())));
    sqlStatement.add(new ColumnData(schema.getFSVALIDFROM(), Types.BIGINT,
            identifier.getValue(schema.getFSVALIDFROM())));
    sqlStatement.add(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT,
            identifier.getValue(schema.getFSVALIDTO())));
    sqlStatement.add(new ColumnData(schema.getFSRELEASETO(), Types.BIGINT,
            identifier.getValue(schema.getFSRELEASETO())));

    sqlStatement.executeUpdate(_context);

    _context.objectCreated(command, identifier);
  }

  /**
   * Nothing is physically deleted: invalidate closes the current version. It may also add a
   * zero-length version carrying changed system values, and only then is the context told.
   */
  @Override
  public void handle(DeleteCommand command) throws ORException {
    final TemporalIdentifier identifier = (TemporalIdentifier)command.getIdentifier();
    final String entityTypeName = identifier.getEntityTypeName();
    final SchemaImpl schema = _context.getSchema();

    final EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
    invalidate(entityType.getTable(), identifier, command.getChangedSystemValues());
    _context.objectDeleted(identifier);
  }

  /**
   * Sets the foreign key on the source row. The row is changed in place when it already belongs to
   * this commit; otherwise the old version is closed and a new version holding the key is
   * inserted.
   */
  @Override
  public void handle(CreateRelationCommand command) throws ORException {
    final SchemaImpl schema = _context.getSchema();
    TemporalIdentifier identifier =
            (TemporalIdentifier)command.getSourceIdentifier(_context.getGeneratedValues());
    if (identifier == null) {
      throw new ORException("invalid command received - schema changed?\n" + command);
    }
    // isChanged is checked before the lookup because an earlier change in this commit has already
    // replaced the row the identifier names.
    boolean alreadyChanged = _context.isChanged(identifier);
    if (alreadyChanged) {
      // Retargets the identifier at the version written earlier in this commit. For example, an
      // identifier with valid-from 100 at commit 500 becomes valid-from 500. An infinite
      // release-to becomes 0, matching what insertRow(set, false) wrote.
      identifier = identifier.setValidFrom(_context.getCommitTime());
      if (OrUtil.isInfinity(identifier.getReleaseTo())) {
        identifier = identifier.setReleaseTo(0);
      }
    }
    final Table table = schema.getTable(command.getTableName());
    if (table == null) {
      throw new ORException("table not found in schema: " + command.getTableName());
    }

    java.sql.ResultSet set = null;
    try {
      // getEntry matches on every identifier component, so any stale time value yields null and
      // ends in ConcurrentChangeException.
      set = getEntry(table, identifier);
      if (set == null) {
        Logging.logError("no entity found for " + identifier + ", command was " + command
                + " / " + _context.getCommitTime() + (alreadyChanged ? " / changed" : " / not changed")
                , LOGGER);
        throw new ConcurrentChangeException("Entity is changed : " + identifier);
      }

      List<ColumnData> datas;
      // A row whose valid-from equals the commit time was written in this commit, so it is changed
      // in place rather than versioned a second time.
      if (alreadyChanged || identifier.getValidFrom() == _context.getCommitTime()) {
        if (isTraceEnabled()) {
          trace("Update row (handle CreateRelationCommand):" + set);
        }
        ForeignKey foreignKey = table.getForeignKey(command.getForeignKeyName());
        Identifier parentId = command.getTargetIdentifier(_context.getGeneratedValues());
        updateForeignKey(set, identifier, foreignKey, parentId);
      } else {
        // The snapshot returned before closing the row is the template for the new version.
        datas = setEntryInvalid(set, identifier);
        _context.objectChanged(identifier);
        ForeignKey foreignKey = table.getForeignKey(command.getForeignKeyName());
        Identifier parentId = command.getTargetIdentifier(_context.getGeneratedValues());
        changeForeignKey(identifier.getEntityTypeName(), set, datas, foreignKey, parentId);
      }
    } catch (SQLException e) {
      trace(e.getMessage());
      throw new ORException(e);
    } finally {
      // Runs on every path, including the ConcurrentChangeException above.
      SQLUtil.finallyClose(set);
    }
  }

  /**
   * Inserts one link row holding the key columns of every sub-command, valid from the commit time,
   * with infinite valid-to and release-to 0. The table comes from the first sub-command, so at
   * least one command is required and all are expected to share that table.
   */
  @Override
  public void handle(CreateN2MRelationCommand command) throws ORException {
    List<CreateRelationCommand> commands = command.getCommands();
    AbstractUpdateStatement sqlStatement = new InsertStatement();

    final SchemaImpl schema = _context.getSchema();
    final Table table = schema.getTable(commands.get(0).getTableName());
    sqlStatement.setTableName(table.getQualifiedName());
    for (CreateRelationCommand c : commands) {
      ForeignKey foreignKey = table.getForeignKey(c.getForeignKeyName());
      List<Column> childColumns = foreignKey.getChildColumns();
      List<Column> parentColumns = foreignKey.getParentColumns();

      Identifier identifier = c.getTargetIdentifier(_context.getGeneratedValues());
      if (identifier == null) {
        throw new ORException("No identifier was found for the command: " + c);
      }

      // Child and parent columns pair by index. For a key (A_ID) to (ID), A_ID receives the target
      // identifier's ID value.
      for (int index = 0; index < childColumns.size(); index++) {
        Column childColumn = childColumns.get(index);
        final int sqlType = Conversion.mapTypeCodeToSQLType(childColumn.getTypeCode());
        sqlStatement.add(new ColumnData(childColumn.getName(), sqlType,
                identifier.getValue(parentColumns.get(index).getName())));
      }
    }

    sqlStatement.add(new ColumnData(schema.getFSVALIDFROM(), Types.BIGINT, _context.getCommitTime()));
    sqlStatement.add(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT, OrUtil.INFINITY));
    sqlStatement.add(new ColumnData(schema.getFSRELEASETO(), Types.BIGINT, 0l));

    sqlStatement.executeUpdate(_context);
  }

  /**
   * Clears a foreign key in one of three ways. If the entity was already changed in this commit
   * and this is not a release, the key is nulled on that commit's row in place; in release mode
   * nothing is done. If the entity is unchanged, the relation is not a cascading delete or is
   * one-to-one, and this is not a release, the old version is closed and a copy without the key is
   * inserted. In release mode only the close happens. Otherwise no row is touched.
   */
  @Override
  public void handle(RemoveRelationCommand command) throws ORException {
    final TemporalIdentifier identifier = (TemporalIdentifier)command.getIdentifier();
    final String entityTypeName = identifier.getEntityTypeName();
    final SchemaImpl schema = _context.getSchema();

    final EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
    final Table table = entityType.getTable();
    final ForeignKey foreignKey = table.getForeignKey(command.getForeignKeyName());
    java.sql.ResultSet entry = null;
    try {
      if (_context.isChanged(identifier)) {
        if (!_context.isRelease()) {
          long releaseTo = identifier.getReleaseTo();
          // An open release-to is turned into 0 because versions inserted with insertRow(set,
          // false) carry 0, and the lookup must match them exactly.
          if (Long.MAX_VALUE == releaseTo) {
            releaseTo = 0;
          }
          // Addresses the version created earlier in this commit: same id and valid-to, with
          // valid-from set to the commit time.
          TemporalIdentifier actualId = IdentifierImpl.createTemporalIdentifier(
                  schema,
                  identifier.getEntityTypeName(),
                  identifier.getId(),
                  _context.getCommitTime(),
                  identifier.getValidTo(),
                  releaseTo
          );

          entry = removeForeignKeyRelation(table, actualId, foreignKey);
        }
      } else if (!command.isCascadingDelete() || foreignKey.isOneToOne()) {
        entry = getEntry(table, identifier);
        if (entry == null) {
          throw new IllegalStateException("no entity found for " + identifier +
                  ", command was " + command + " / " + _context.getCommitTime());
        }
        // In release mode this closes release-to instead of valid-to, and no key-free copy is
        // written.
        final List<ColumnData> datas = setEntryInvalid(entry, identifier);
        if (!_context.isRelease()) {
          removeForeignKey(entityTypeName, entry, datas, foreignKey);
        }
        // Reported even in release mode, where only the close was written.
        _context.objectChanged(identifier);
      }
    } catch (SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(entry);
    }
  }

  // Clears the foreign key columns of the matching entry in place.
  protected java.sql.ResultSet removeForeignKeyRelation(Table table, TemporalIdentifier identifier,
                                                        ForeignKey foreignKey) throws SQLException {
    // The open result set is handed back so the caller closes it. The key is cleared on the
    // existing row with updateRow, so no history version is written.
    java.sql.ResultSet entry = getEntry(table, identifier);
    if (entry == null) {
      throw new IllegalStateException("no entity found for " + identifier +
              " / " + _context.getCommitTime());
    }
    setForeignKeyColumnsToNull(entry, foreignKey); // foreign key column setNull
    entry.updateRow();
    return entry;
  }

  /**
   * Closes the open link rows with one UPDATE instead of deleting them. Every sub-command's child
   * key columns become WHERE conditions. The table comes from the composite command itself, not
   * from a sub-command.
   */
  @Override
  public void handle(RemoveN2MRelationCommand command) throws ORException {
    List<RemoveRelationCommand> commands = command.getCommands();
    AbstractUpdateStatement sqlStatement = new UpdateStatement();

    final SchemaImpl schema = _context.getSchema();
    final Table table = schema.getTable(command.getTableName());
    sqlStatement.setTableName(table.getQualifiedName());
    for (RemoveRelationCommand c : commands) {
      ForeignKey foreignKey = table.getForeignKey(c.getForeignKeyName());
      List<Column> childColumns = foreignKey.getChildColumns();
      List<Column> parentColumns = foreignKey.getParentColumns();

      for (int index = 0; index < childColumns.size(); index++) {
        Column column = childColumns.get(index);
        final int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
        sqlStatement.addKey(new ColumnData(column.getName(), sqlType,
                c.getIdentifier().getValue(parentColumns.get(index).getName())));
      }
    }

    // The same column appears twice: as a key it selects only the open row, and as a set value it
    // closes that row. A link row with infinite valid-to at commit 500 ends with valid-to 500.
    sqlStatement.addKey(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT, OrUtil.INFINITY));
    sqlStatement.add(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT, _context.getCommitTime()));
    sqlStatement.executeUpdate(_context);
  }

  /**
   * System updates overwrite the row directly without history; all others create a new version.
   * The method is final, so subclasses cannot change this routing.
   */
  @Override
  public final void handle(UpdateCommand command) throws ORException {
    if (command.isSystemUpdate()) {
      systemUpdate(command);
    } else {
      update(command);
    }
  }

  /**
   * Release runs in order. First the previously released version, whose release-to is infinite,
   * gets the commit time. Then the current version is closed and a released copy with the changed
   * values is inserted. Finally the closed versions of by-value aggregated children are stamped.
   */
  @Override
  public void handle(ReleaseCommand command) throws ORException {
    final Map<String, Object> values = command.getValues();
    TemporalIdentifier identifier = (TemporalIdentifier)command.getIdentifier();
    final SchemaImpl schema = _context.getSchema();
    final EntityTypeImpl entityType = schema.getEntityType(identifier.getEntityTypeName());
    Table table = entityType.getTable();
    java.sql.ResultSet set = null;
    try {
      set = getLastReleasedEntry(table, identifier);
      if (set != null) {
        removeRelease(set, identifier);
        // When the identifier named the released version just stamped, its release-to is rewritten
        // to the commit time so getEntry still finds that row. For example, MAX_VALUE becomes 500
        // at commit 500.
        if (identifier.getReleaseTo() == Long.MAX_VALUE) {
          identifier = identifier.setReleaseTo(_context.getCommitTime());
        }
        // Closed here because set is reassigned next; the finally block closes only the last
        // value.
        SQLUtil.finallyClose(set);
      }
      set = getEntry(table, identifier);
      if (set == null) {
        throw new ConcurrentChangeException("Release error: No entity with the id ("
                + identifier + ") " + _context.getCommitTime());
      }
      List<ColumnData> datas = setEntryInvalid(set, identifier);
      // Copies the snapshot by column position, applies the command's values, then inserts with
      // release-to set to MAX_VALUE.
      releaseEntry(entityType, set, datas, values);
      _context.objectChanged(identifier);
      _context.objectReleased(identifier);

        /*----- Aggregations -----*/

      // Aggregation by value
      for (AbstractAttribute<?> attribute : entityType.getAttributes()) {
        if (attribute instanceof ListAttribute) {
          ListAttribute listAttribute = (ListAttribute) attribute;
          if (listAttribute.isAggregateByValue()) {
            // Only the first child column of the list's key is used in the filter.
            Column column = listAttribute.getForeignKey().getChildColumns().get(0);
            String id = String.valueOf(identifier.getId());
            String commitTime = Long.toString(_context.getCommitTime());
            // Marks child versions that are no longer valid but still have an infinite release-to
            // as released at the commit time. The values are joined into the SQL as text.
            String sql = "UPDATE " + listAttribute.getTargetType().getTable().getQualifiedName() +
                    " SET " + getFsReleaseTo() + " = " + commitTime + " WHERE " +
                    column.getName() + " = " + id +
                    " AND " + getFsReleaseTo() + " = " + OrUtil.INFINITY_STRING +
                    " AND " + getFsValidTo() + " < " + OrUtil.INFINITY_STRING;

            executeCommand(sql);
          }
        }
      }
    } catch (SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(set);
    }
  }

  @Override
  public void handle(ReleaseN2MRelationCommand command) {
    releaseN2M((TemporalIdentifier)command.getIdentifier());
  }

  /**
   * For each aggregate attribute, picks the link table's key column that filters by this entity's
   * id and the opposed column that is copied along, then runs the three-step release on that
   * table.
   */
  private void releaseN2M(final TemporalIdentifier identifier) {
    final EntityTypeImpl entityType = _context.getSchema().getEntityType(identifier.getEntityTypeName());
    for (AbstractAttribute<?> attribute : entityType.getAttributes()) {
      if (attribute instanceof AggregateAttribute) {
        AggregateAttribute aggregateAttribute = (AggregateAttribute) attribute;
        final Table relationTable = aggregateAttribute.getRelationTable();
        final ForeignKey foreignKey = relationTable.getForeignKeyToTable(aggregateAttribute, false);
        final ForeignKey opposedForeignKey = relationTable.getForeignKeyToTable(aggregateAttribute, true);

        releaseN2M(relationTable,
                foreignKey.getChildColumns().get(0),
                opposedForeignKey.getChildColumns().get(0),
                identifier);
      }
    }
  }

  /**
   * The three statements run in this order. Step one copies each link row of this id that is still
   * valid but not released into a new row valid from the commit time, with infinite valid-to and
   * release-to. Step two closes those source rows at the commit time. Step three stamps the
   * release-to of rows already invalid whose release-to is still infinite. Step one must come
   * before step two, because after step two its source rows no longer have infinite valid-to. For
   * example, at commit 500 a row (7, 9, 100, infinite, r), with r below infinity, yields a new row
   * (7, 9, 500, infinite, infinite), and the source row becomes (7, 9, 100, 500, r).
   */
  private void releaseN2M(final Table table, final Column column, final Column opposedColumn,
                          final TemporalIdentifier identifier) throws ORException {
    String id = String.valueOf(identifier.getId());
    String commitTime = Long.toString(_context.getCommitTime());

    executeCommand("INSERT INTO " + table.getQualifiedName() + " (" +
            column.getName() + ", " + opposedColumn.getName() + ", " +
            getFsValidFrom() + ", " + getFsValidTo() + ", " + getFsReleaseTo() +
            ") SELECT " + column.getName() + ", " + opposedColumn.getName() +
            ", " + commitTime + ", " + OrUtil.INFINITY_STRING + ", " + OrUtil.INFINITY_STRING +
            " FROM " + table.getQualifiedName() + " WHERE " + column.getName() + " = " + id +
            " AND " + getFsValidTo() + " = " + OrUtil.INFINITY_STRING +
            " AND " + getFsReleaseTo() + " < " + OrUtil.INFINITY_STRING);

    executeCommand("UPDATE " + table.getQualifiedName() +
            " SET " + getFsValidTo() + " = " + commitTime + " WHERE " +
            column.getName() + " = " + id +
            " AND " + getFsValidTo() + " = " + OrUtil.INFINITY_STRING +
            " AND " + getFsReleaseTo() + " < " + OrUtil.INFINITY_STRING);

    executeCommand("UPDATE " + table.getQualifiedName() +
            " SET " + getFsReleaseTo() + " = " + commitTime + " WHERE " +
            column.getName() + " = " + id +
            " AND " + getFsValidTo() + " < " + OrUtil.INFINITY_STRING +
            " AND " + getFsReleaseTo() + " = " + OrUtil.INFINITY_STRING);
  }

  /**
   * Creates a statement per call and always closes it. Text that starts with exactly "UPDATE "
   * goes to executeUpdate, everything else to execute. ORException is thrown without a throws
   * clause, so it is unchecked, and its message carries the SQL.
   */
  private void executeCommand(final String sql) {
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace(sql, LOGGER);
    }
    Statement statement = null;
    try {
      statement = _context.getConnection().createStatement();
      if (sql.startsWith("UPDATE ")) {
        statement.executeUpdate(sql);
      } else {
        statement.execute(sql);
      }
    } catch (SQLException e) {
      throw new ORException(e + " - " + sql, e);
    } finally {
      SQLUtil.finallyClose(statement);
    }
  }

  /**
   * Stamps the release-to of the row the set is positioned on and writes it back at once.
   */
  protected void removeRelease(java.sql.ResultSet set, TemporalIdentifier identifier)
          throws SQLException {
    set.updateLong(getFsReleaseTo(), _context.getCommitTime());
    set.updateRow();
  }

  /**
   * Builds the new version on the insert row, copying the snapshot by column name. It then
   * replaces the foreign key columns with the parent's values and stores the row with valid-from
   * set to the commit time, valid-to MAX_VALUE and release-to 0.
   */
  protected void changeForeignKey(String entityTypeName, java.sql.ResultSet set,
                                  List<ColumnData> datas, ForeignKey foreignKey,
                                  Identifier parentId) throws SQLException {
    set.moveToInsertRow();
    for (ColumnData data : datas) {
      set.updateObject(data.getName(), data.getValue());
    }
    setForeignKeyValues(set, foreignKey, parentId);
    insertRow(set, false);
  }

  /**
   * Changes the key on the current row in place, so no history version is written; it is used only
   * for rows created in this commit.
   */
  protected void updateForeignKey(java.sql.ResultSet set, Identifier identifier,
                                  ForeignKey foreignKey, Identifier parentId)
          throws SQLException {
    setForeignKeyValues(set, foreignKey, parentId);
    set.updateRow();
  }

  /**
   * Child column i receives the parent identifier's value for parent column i, so parentId must
   * carry values under the parent column names.
   */
  private void setForeignKeyValues(java.sql.ResultSet set, ForeignKey foreignKey,
                                   Identifier parentId) throws SQLException {
    List<Column> childColumns = foreignKey.getChildColumns();
    List<Column> parentColumns = foreignKey.getParentColumns();
    for (int i = 0; i < childColumns.size(); i++) {
      Object value = parentId.getValue(parentColumns.get(i).getName());
      set.updateObject(childColumns.get(i).getName(), value);
    }
  }

  protected PersistentContext getContext() {
    return _context;
  }

  /**
   * Like changeForeignKey, but the key columns of the new version are set to null.
   */
  protected void removeForeignKey(String entityTypeName, java.sql.ResultSet set,
                                  List<ColumnData> datas, ForeignKey foreignKey)
          throws SQLException {
    set.moveToInsertRow();
    for (ColumnData data : datas) {
      set.updateObject(data.getName(), data.getValue());
    }
    setForeignKeyColumnsToNull(set, foreignKey);
    insertRow(set, false);
  }

  private void setForeignKeyColumnsToNull(java.sql.ResultSet set, ForeignKey foreignKey)
          throws SQLException {
    List<Column> childColumns = foreignKey.getChildColumns();
    for (Column column : childColumns) {
      set.updateObject(column.getName(), null);
    }
  }

  /**
   * Snapshots every column in result-set order using 1-based JDBC indices. releaseEntry,
   * insertInvalidEntry and insertUpdatedEntry replay these values by position i + 1, so the order
   * must stay as read. DATE and TIMESTAMP columns go through readDate.
   */
  protected List<ColumnData> saveDatas(java.sql.ResultSet set) throws SQLException {
    ResultSetMetaData metaData = set.getMetaData();
    int count = metaData.getColumnCount();
    List<ColumnData> datas = new ArrayList<ColumnData>(count);
    for (int i = 1; i <= count; i++) {
      String name = metaData.getColumnName(i);
      int type = metaData.getColumnType(i);
      Object value;
      if (type == Types.DATE || type == Types.TIMESTAMP) {
        value = readDate(set, i);
      } else {
        value = set.getObject(i);
      }
      datas.add(new ColumnData(name, type, value));
    }
    return datas;
  }

  /**
   * If the driver cannot supply a Timestamp, the error is logged and the raw object is used
   * instead of failing the command.
   */
  private Object readDate(java.sql.ResultSet resultSet, int i) throws SQLException {
    try {
      return resultSet.getTimestamp(i);
    } catch (SQLException e) {
      error("cannot read timestamp - " + e, e);
      return resultSet.getObject(i);
    }
  }

  /**
   * Checks that the column this mode closes is still infinite; otherwise another change got there
   * first and ConcurrentChangeException is thrown. The snapshot is taken before the update so the
   * copy keeps the original values. Its time columns are overwritten later by insertRow. For
   * example, at commit 500 outside release mode, valid-to goes from infinity to 500.
   */
  protected List<ColumnData> setEntryInvalid(java.sql.ResultSet set, Identifier identifier)
          throws SQLException {
    List<ColumnData> datas = saveDatas(set);
    if (_context.isRelease()) {
      long validTo = set.getLong(getFsReleaseTo());
      if (validTo != OrUtil.INFINITY.longValue()) {
        throw new ConcurrentChangeException("entity has changed: " + identifier);
      }
      set.updateLong(getFsReleaseTo(), _context.getCommitTime());
    } else {
      long validTo = set.getLong(getFsValidTo());
      if (validTo != OrUtil.INFINITY.longValue()) {
        throw new ConcurrentChangeException("entity has changed: " + identifier);
      }
      set.updateLong(getFsValidTo(), _context.getCommitTime());
    }
    if (isTraceEnabled()) {
      trace("Update row (setEntryInvalid): " + set);
    }
    set.updateRow();

    return datas;
  }

  /**
   * insertRow(set, true) reads release-to from the copied snapshot. A version whose release-to was
   * already MAX_VALUE is rejected with ORException.
   */
  protected void releaseEntry(EntityTypeImpl entityType, java.sql.ResultSet set,
                              List<ColumnData> datas, Map<String, Object> changed)
          throws SQLException {
    set.moveToInsertRow();
    for (int i = 0; i < datas.size(); i++) {
      set.updateObject(i + 1, datas.get(i).getValue());
    }

    updateChanged(entityType, set, changed);

    insertRow(set, true);
  }

  /**
   * Same positional copy as above, with no attribute changes applied.
   */
  protected void releaseEntry(Table table, java.sql.ResultSet set,
                              List<ColumnData> datas) throws SQLException {
    set.moveToInsertRow();
    for (int i = 0; i < datas.size(); i++) {
      set.updateObject(i + 1, datas.get(i).getValue());
    }

    insertRow(set, true);
  }

  /**
   * Stores a zero-length version with valid-from and valid-to both set to the commit time.
   * Release-to is the commit time in release mode and 0 otherwise. set.insertRow is called
   * directly so insertRow cannot reopen valid-to.
   */
  protected void insertInvalidEntry(EntityTypeImpl entityType, java.sql.ResultSet set,
                                    List<ColumnData> datas, Map<String, Object> changed)
          throws SQLException {
    set.moveToInsertRow();
    for (int i = 0; i < datas.size(); i++) {
      set.updateObject(i + 1, datas.get(i).getValue());
    }

    updateChanged(entityType, set, changed);

    final long commitTime = _context.getCommitTime();

    set.updateLong(getFsValidFrom(), commitTime);
    if (_context.isRelease()) {
      set.updateLong(getFsValidTo(), commitTime);
      set.updateLong(getFsReleaseTo(), commitTime);
    } else {
      set.updateLong(getFsValidTo(), commitTime);
      set.updateLong(getFsReleaseTo(), 0);
    }

    if (isTraceEnabled()) {
      trace("marking entry invalid:" + datas);
    }
    set.insertRow();
  }

  /**
   * The new current version gets valid-from set to the commit time, valid-to MAX_VALUE and
   * release-to 0.
   */
  protected void insertUpdatedEntry(EntityTypeImpl entityType, java.sql.ResultSet set,
                                    List<ColumnData> datas, Map<String, Object> changed) throws SQLException {
    set.moveToInsertRow();
    for (int i = 0; i < datas.size(); i++) {
      set.updateObject(i + 1, datas.get(i).getValue());
    }

    updateChanged(entityType, set, changed);

    insertRow(set, false);
  }

  /**
   * Called right after next() to confirm exactly one row matched.
   */
  protected boolean isLast(java.sql.ResultSet set) throws SQLException {
    return set.isLast();
  }

  /**
   * Plain UPDATE keyed on every primary key column. No version row is written and no
   * concurrent-change check is made.
   */
  private void systemUpdate(final UpdateCommand command)
          throws ORException {
    final IdentifierImpl identifier = command.getIdentifier();
    final String entityTypeName = identifier.getEntityTypeName();
    final SchemaImpl schema = _context.getSchema();

    final AbstractUpdateStatement sqlStatement = new UpdateStatement();
    final EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
    final Table table = entityType.getTable();
    sqlStatement.setTableName(table.getQualifiedName());

    for (Column column : table.getPrimaryKey().getColumns()) {
      int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
      sqlStatement.addKey(new ColumnData(column.getName(), sqlType,
              identifier.getValue(column.getName())));
    }
    setChanged(sqlStatement, entityType, command.getValues());

    sqlStatement.executeUpdate(_context);
    _context.objectChanged(identifier);
  }

  /**
   * Looks up, closes and re-inserts. A missing row means the identifier no longer names the stored
   * version, which is reported as ConcurrentChangeException.
   */
  private void update(final UpdateCommand command) throws ORException {
    final TemporalIdentifier identifier = (TemporalIdentifier)command.getIdentifier();
    final String entityTypeName = identifier.getEntityTypeName();
    final SchemaImpl schema = _context.getSchema();
    final EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
    java.sql.ResultSet set = null;
    try {
      if (isTraceEnabled()) {
        trace("Update command: " + identifier.toString());
      }
      set = getEntry(entityType.getTable(), identifier);
      if (set == null) {
        throw new ConcurrentChangeException("Entity is changed : " + identifier);
      }
      List<ColumnData> datas = setEntryInvalid(set, identifier);
      insertUpdatedEntry(entityType, set, datas, command.getValues());
      _context.objectChanged(identifier);
    } catch (SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(set);
    }
  }

  /**
   * Does nothing when either argument is null. Only SimpleAttribute entries are written. Both null
   * and Null.INSTANCE become SQL NULL; other values pass through Conversion.mapValueToDB first.
   */
  private void updateChanged(EntityTypeImpl entityType, java.sql.ResultSet set,
                             Map<String, Object> changed) throws SQLException {
    if ((entityType != null) && (changed != null)) {
      for (Map.Entry<String, Object> entry : changed.entrySet()) {
        Attribute attribute = entityType.getAttribute(entry.getKey());
        if (attribute instanceof SimpleAttribute) {
          Column column = ((SimpleAttribute)attribute).getColumn();
          Object value = entry.getValue();
          if ((value == Null.INSTANCE) || (value == null)) {
            set.updateNull(column.getName());
          } else {
            value = Conversion.mapValueToDB(value);
            set.updateObject(column.getName(), value);
          }
        }
      }
    }
  }

  /**
   * Finds the version of this id whose release-to is infinite and returns null when there is none.
   * More than one match throws after closing the set. A returned set is positioned on the row, and
   * the caller must close it.
   */
  private java.sql.ResultSet getLastReleasedEntry(Table table, TemporalIdentifier identifier)
          throws ORException {
    java.sql.ResultSet set = null;
    try {
      List<ColumnEqual> constraint = new ArrayList<ColumnEqual>(2);
      constraint.add(new ColumnEqual(_context.getSchema().getFSID(), identifier.getId()));
      constraint.add(new ColumnEqual(getFsReleaseTo(), OrUtil.INFINITY));
      PreparedStatement statement = _context.getSQLBuilder()
              .createSelectForUpdate(_context.getConnection(), table, constraint);
      set = statement.executeQuery();
      if (!set.next()) {
        SQLUtil.finallyClose(set);
        return null;
      }
      if (!isLast(set)) {
        throw new ORException("More than one released entity exist for " +
                identifier + " of type " + identifier.getEntityTypeName());
      }
      return set;
    } catch (SQLException e) {
      SQLUtil.finallyClose(set);
      throw new ORException(e);
    } catch (RuntimeException e) {
      SQLUtil.finallyClose(set);
      throw e;
    }
  }

  /**
   * One equality per identifier component, using the table's external column name. An identifier
   * with id, valid-from, valid-to and release-to gives four conditions. On any exception the set
   * is closed before rethrowing; a returned set must be closed by the caller.
   */
  private java.sql.ResultSet getEntry(Table table, TemporalIdentifier identifier)
          throws ORException {
    java.sql.ResultSet set = null;
    try {
      int len = identifier.size();
      List<ColumnEqual> constraint = new ArrayList<ColumnEqual>(len);
      for (int i = 0; i < len; i++) {
        constraint.add(new ColumnEqual(table.getColumn(identifier.getName(i)).getExtName(),
                                       identifier.getValue(i)));
      }
      PreparedStatement statement = _context.getSQLBuilder()
              .createSelectForUpdate(_context.getConnection(), table, constraint);
      set = statement.executeQuery();

      if (!set.next()) {
        SQLUtil.finallyClose(set);
        return null;
      }
      if (!isLast(set)) {
        throw new ORException("More than one entry exist for the entity " +
                identifier + " of type " + identifier.getEntityTypeName());
      }
      return set;
    } catch (SQLException e) {
      SQLUtil.finallyClose(set);
      throw new ORException(e);
    } catch (RuntimeException e) {
      SQLUtil.finallyClose(set);
      throw e;
    }
  }

  /**
   * Values are added raw, with no conversion, and only for SimpleAttribute entries.
   */
  private void setChanged(final AbstractUpdateStatement sqlStatement,
                          final EntityTypeImpl entityType,
                          final Map<String, Object> values)
          throws ORException {
    final Set<Map.Entry<String, Object>> entries = values.entrySet();
    for (Map.Entry<String, Object> entry : entries) {
      Attribute attribute = entityType.getAttribute(entry.getKey());
      if (attribute instanceof SimpleAttribute) {
        final Column column = ((SimpleAttribute)attribute).getColumn();
        int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
        sqlStatement.add(new ColumnData(column.getName(), sqlType, entry.getValue()));
      }
    }
  }

  /**
   * Finishes a new current version. release is true only for release copies: the copied release-to
   * must not already be MAX_VALUE and becomes MAX_VALUE. Otherwise it is set to 0. At commit 500
   * without release this gives (500, MAX_VALUE, 0).
   */
  private void insertRow(java.sql.ResultSet set, boolean release) throws SQLException {
    set.updateLong(getFsValidFrom(), _context.getCommitTime());
    set.updateLong(getFsValidTo(), Long.MAX_VALUE);
    if (release) {
      if (set.getLong(getFsReleaseTo()) == Long.MAX_VALUE) {
        throw new ORException("invalid value in result-set");
      }
      set.updateLong(getFsReleaseTo(), Long.MAX_VALUE);
    } else {
      set.updateLong(getFsReleaseTo(), 0);
    }
    set.insertRow();
  }

  private void invalidate(final Table table, final TemporalIdentifier identifier,
                          final Map<String, Object> changedSystemValues)
          throws ORException {
    // In release mode, deleting the version that is both current and released is refused before
    // any row is read.
    if (_context.isRelease() &&
            OrUtil.INFINITY.equals(identifier.getValidTo()) &&
            OrUtil.INFINITY.equals(identifier.getReleaseTo())) {
      throw new ORException("Delete an actual valid entity which is in released state isn't allowed");
    }

    java.sql.ResultSet set = null;
    try {
      set = getEntry(table, identifier);
      if (set == null) {
        throw new ConcurrentChangeException("Entity is changed : " + identifier);
      }

      List<ColumnData> datas = setEntryInvalid(set, identifier);
      // Only a non-empty map adds the zero-length version; otherwise the delete is just the close.
      if ((changedSystemValues != null) && (changedSystemValues.size() > 0)) {
        EntityTypeImpl entityType = _context.getSchema().getEntityType(identifier.getEntityTypeName());
        insertInvalidEntry(entityType, set, datas, changedSystemValues);
      }
    } catch (SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(set);
    }
  }

  /**
   * These helpers look the column names up from the schema on every call.
   */
  private String getFsValidFrom() {
    return _context.getSchema().getFSVALIDFROM();
  }

  private String getFsValidTo() {
    return _context.getSchema().getFSVALIDTO();
  }

  private String getFsReleaseTo() {
    return _context.getSchema().getFSRELEASETO();
  }
}

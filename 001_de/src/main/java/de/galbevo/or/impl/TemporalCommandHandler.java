/*
 * Writes entity and relation changes to temporal tables whose rows carry valid-from, valid-to and
 * release-to columns. Most handlers do not overwrite a row. They fetch the current version through
 * a select-for-update ResultSet, close it with the commit time, and insert a new row built from
 * the saved column values. For this to work, setEntryInvalid must snapshot the row and call
 * updateRow before moveToInsertRow and the insert helpers run. All handlers share the
 * PersistentContext for the schema, connection, commit time and release flag, and report each
 * outcome back to it. Release and N:M release also run hand-built SQL over child and relation
 * tables.
 */
package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.TsFeatures;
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
import java.util.UUID;

public class TemporalCommandHandler extends ORLogging implements CommandHandler {

	/**
	 * Thrown by getGid when none of the values maps to a simple FS_GID attribute.
	 */
	static final String ERROR_GID_IS_NULL = "GID is null.";

	private static final Class<?> LOGGER = TemporalCommandHandler.class;

	/**
	 * Supplies the schema, connection, SQL builder, generated values, commit time and release
	 * flag, and receives the created, changed, deleted and released notifications.
	 */
	private final PersistentContext _context;
 
	TemporalCommandHandler(PersistentContext context) {
		_context = context;
	}

	/**
	 * Builds one INSERT from the command's simple-attribute values plus the four system columns;
	 * getGid throws unless the values include an FS_GID attribute.
	 */
	@Override
	public void handle(final CreateCommand command) throws ORException {
		String entityTypeName = command.getEntityTypeName();
		SchemaImpl schema = _context.getSchema();

		// insert statement
		AbstractUpdateStatement stmt = new InsertStatement();

		// set values and system values
		EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
		Table table = entityType.getTable();
		stmt.setTableName(table.getQualifiedName());
		setChanged(stmt, entityType, command.getValues());
		UUID gid = getGid(entityType, command.getValues());
		// The context creates the identifier, and the system columns are read back from it, so the
		// inserted row carries exactly the values registered through objectCreated.
		IdentifierImpl.TemporalIdentifierImpl id = _context.createTemporalIdentifier(command, entityTypeName, gid);
		stmt.add(new ColumnData(schema.getFSID(), Types.INTEGER, id.getValue(schema.getFSID())));
		stmt.add(new ColumnData(schema.getFSVALIDFROM(), Types.BIGINT, id.getValue(schema.getFSVALIDFROM())));
		stmt.add(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT, id.getValue(schema.getFSVALIDTO())));
		stmt.add(new ColumnData(schema.getFSRELEASETO(), Types.BIGINT, id.getValue(schema.getFSRELEASETO())));

		stmt.executeUpdate(_context);

		// Reached only after executeUpdate returns, so a failed insert never registers the object.
		_context.objectCreated(command, id);
	}

	/**
	 * No row is removed: invalidate closes the current version and, if changed system values are
	 * present, adds a zero-length marker row.
	 */
	@Override
	public void handle(final DeleteCommand command) throws ORException {
		TemporalIdentifier id = (TemporalIdentifier) command.getIdentifier();
		String entityTypeName = id.getEntityTypeName();
		SchemaImpl schema = _context.getSchema();
		EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
		Table table = entityType.getTable();
		invalidate(table, id, command.getChangedSystemValues());
		_context.objectDeleted(id);
	}

	/**
	 * Points a child row's foreign key at the target; both identifiers are resolved through the
	 * generated values, and a null source identifier means the command can no longer be resolved.
	 */
	@Override
	public void handle(final CreateRelationCommand command) throws ORException {
		final SchemaImpl schema = _context.getSchema();

		TemporalIdentifier id = (TemporalIdentifier) command.getSourceIdentifier(_context.getGeneratedValues());
		if (id == null) {
			throw new ORException("invalid command received - schema changed?\n" + command);
		}
		boolean isChanged = _context.isChanged(id);
		// An object already changed in this commit has a row with valid-from equal to the commit
		// time and release-to 0 (as insertRow writes for non-release copies), so the identifier is
		// moved onto that row before the lookup.
		if (isChanged) {
			id = id.setValidFrom(_context.getCommitTime());
			if (OrUtil.isInfinity(id.getReleaseTo())) {
				id = id.setReleaseTo(0L);
			}
		}

		final Table table = schema.getTable(command.getTableName());
		if (table == null) {
			throw new ORException("table not found in schema: " + command.getTableName());
		}

		//get resultset based on the identifier
		ResultSet rs = null;
		try {
			rs = getEntry(table, id);
			if (rs == null) {
				Logging.logError("no entity found for " + id + ", command was " + command + " / " + _context.getCommitTime() + (isChanged ? " / changed" : " / not changed"), LOGGER);
				throw new ConcurrentChangeException("Entity is changed : " + id);
			}

			// Example with commit time 500: an unchanged identifier with valid-from 200 gets its
			// row's valid-to set to 500, and a copy with the new key is inserted with validity 500
			// to MAX_VALUE; otherwise the row already belongs to this commit and is edited in
			// place.
			if (!isChanged && id.getValidFrom() != _context.getCommitTime()) {
				//old entry - should become invalid
				List<ColumnData> originalEntry = setEntryInvalid(rs, id);
				_context.objectChanged(id);
				ForeignKey key = table.getForeignKey(command.getForeignKeyName());
				Identifier identifier = command.getTargetIdentifier(_context.getGeneratedValues());
				changeForeignKey(id.getEntityTypeName(), rs, originalEntry, key, identifier);
			} else {
				//entry already written in this commit - update it in place
				if (isTraceEnabled()) {
					trace("Update row (handle CreateRelationCommand):" + rs);
				}
				ForeignKey key = table.getForeignKey(command.getForeignKeyName());
				Identifier identifier = command.getTargetIdentifier(_context.getGeneratedValues());
				updateForeignKey(rs, id, key, identifier);
			}
		} catch (final SQLException e) {
			trace(e.getMessage());
			throw new ORException(e);
		} finally {
			// Closes the ResultSet opened by getEntry on success and on every exception path.
			SQLUtil.finallyClose(rs);
		}
	}

	/**
	 * Inserts relation rows into the table named by the first sub-command, so all sub-commands are
	 * expected to share that table; rows are valid from the commit time to infinity with
	 * release-to 0.
	 */
	@Override
	public void handle(final CreateN2MRelationCommand command) throws ORException {
		final List<CreateRelationCommand> commands = command.getCommands();
		final AbstractUpdateStatement stmt = new InsertStatement();
		final SchemaImpl schema = _context.getSchema();
		final Table table = schema.getTable(commands.get(0).getTableName());
		if (TsFeatures.CORE_12774.isEnabled() && table == null) {
			throw new ORException("Table " + commands.get(0).getTableName() +
			                      " was not found in schema for the command: " + command);
		}
		stmt.setTableName(table.getQualifiedName());
		for (CreateRelationCommand c: commands) {
			final ForeignKey foreignKey = table.getForeignKey(c.getForeignKeyName());
			final List<Column> childColumns = foreignKey.getChildColumns();
			final List<Column> parentColumns = foreignKey.getParentColumns();
			final Identifier identifier = c.getTargetIdentifier(_context.getGeneratedValues());
			if (identifier == null) {
				throw new ORException("No identifier was found for the command: " + c);
			}
			// Child and parent columns are paired by position; for example, child column i takes
			// the target identifier's value stored under parent column i's name.
			for (int i = 0; i < childColumns.size(); ++i) {
				final Column childColumn = childColumns.get(i);
				final int sqlType = Conversion.mapTypeCodeToSQLType(childColumn.getTypeCode());
				stmt.add(new ColumnData(childColumn.getName(), sqlType,
				                        identifier.getValue(parentColumns.get(i).getName())));
			}
		}
		stmt.add(new ColumnData(schema.getFSVALIDFROM(), Types.BIGINT, Long.valueOf(_context.getCommitTime())));
		stmt.add(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT, Long.valueOf(OrUtil.INFINITY)));
		stmt.add(new ColumnData(schema.getFSRELEASETO(), Types.BIGINT, Long.valueOf(0)));
		stmt.executeUpdate(_context);
	}

	/**
	 * Clears a one-to-one or many-side foreign key; what happens depends on whether the object was
	 * already changed in this commit and on release mode.
	 */
	@Override
	public void handle(final RemoveRelationCommand command) throws ORException {
		TemporalIdentifier id = (TemporalIdentifier) command.getIdentifier();
		String entityTypeName = id.getEntityTypeName();
		SchemaImpl schema = _context.getSchema();
		EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
		Table table = entityType.getTable();

		ForeignKey key = table.getForeignKey(command.getForeignKeyName());
		if (key == null) {
			throw new IllegalStateException("Foreign key not found! Table: " +
			table.getName() + ", Foreign Key: " + command.getForeignKeyName());
		}

		ResultSet rs = null;
		try {
			// For an object changed in this commit, the key is nulled in place on the row written
			// by this commit; in release mode this branch does nothing.
			if (_context.isChanged(id)) {
				if (!_context.isRelease()) {// in case of release, all entries (valid and old entries) are released
					long releaseTo = id.getReleaseTo();
					// MAX_VALUE is mapped to 0 because rows inserted in this commit through
					// insertRow(false) carry release-to 0, and getEntry matches the identifier's
					// values exactly.
					if (Long.MAX_VALUE == releaseTo) {
						releaseTo = 0L;
					}
					id = IdentifierImpl.createTemporalIdentifier(schema, id.getEntityTypeName(), id.getId(), id.getGid(), _context.getCommitTime(), id.getValidTo(), releaseTo);
					rs = removeForeignKeyRelation(table, id, key);
				}
			} else if (!command.isCascadingDelete() || key.isOneToOne()){// in case of composition related removes do nothing
				rs = getEntry(table, id);
				if (rs == null) {
					throw new IllegalStateException("no entity found for " + id + ", command was " + command + " / " + _context.getCommitTime());
				}
				// In release mode the row's release-to is closed without inserting a copy, and
				// only one-to-one keys get that far; outside release mode the row is closed and a
				// copy with nulled key columns is inserted.
				if (_context.isRelease()) {
					 // we only invalidate one-to-one relations
					if (!key.isOneToOne()) {
						// This return skips objectChanged; the finally block still closes the
						// ResultSet.
						return;
					}
					setEntryInvalid(rs, id);
				} else {
					List<ColumnData> entry = setEntryInvalid(rs, id);
					removeForeignKey(entityTypeName, rs, entry, key);
				}
				_context.objectChanged(id);
			}
		} catch (SQLException e) {
			throw new ORException(e);
		} finally {
			SQLUtil.finallyClose(rs);
		}
	}

	/**
	 * Removes the relationship between the given identifier and its parent entity through setting
	 * the foreign key column to null in the table.
	 */
	protected ResultSet removeForeignKeyRelation(Table table, TemporalIdentifier id, ForeignKey key) throws SQLException {
		// The ResultSet is returned still open on the updated row, and the caller must close it.
		ResultSet rs = getEntry(table, id);
		if (rs != null) {
			setForeignKeyColumnsToNull(rs, key);
			rs.updateRow();
		} else {
			throw new IllegalStateException("no entity found for " + id + " / " + _context.getCommitTime());
		}
		return rs;
	}

	/**
	 * Issues one UPDATE that sets valid-to to the commit time on relation rows. Those rows are
	 * matched by each sub-command's key values and by valid-to still being infinity, so only the
	 * currently valid rows are closed.
	 */
	public void handle(final RemoveN2MRelationCommand command) throws ORException {
		final List<RemoveRelationCommand> commands = command.getCommands();
		final AbstractUpdateStatement stmt = new UpdateStatement();
		final SchemaImpl schema = _context.getSchema();
		final Table table = schema.getTable(command.getTableName());
		stmt.setTableName(table.getQualifiedName());

		for (final RemoveRelationCommand c: commands) {
			final ForeignKey foreignKey = table.getForeignKey(c.getForeignKeyName());
			final List<Column> childColumns = foreignKey.getChildColumns();
			final List<Column> parentColumns = foreignKey.getParentColumns();
			for (int i = 0; i < childColumns.size(); ++i) {
				final Column column = childColumns.get(i);
				final int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
				stmt.addKey(new ColumnData(column.getName(), sqlType, c.getIdentifier().getValue(parentColumns.get(i).getName())));
			}
		}
		// FS_VALIDTO appears twice: addKey makes it a match condition on infinity, and add makes
		// it the column being set to the commit time.
		stmt.addKey(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT, Long.valueOf(OrUtil.INFINITY)));
		stmt.add(new ColumnData(schema.getFSVALIDTO(), Types.BIGINT, Long.valueOf(_context.getCommitTime())));
		stmt.executeUpdate(_context);
	}

	/**
	 * A system update overwrites the current row in place without a new version; any other update
	 * closes the row and inserts a new version.
	 */
	@Override
	public final void handle(final UpdateCommand command) throws ORException {
		if (command.isSystemUpdate()) {
			systemUpdate(command);
		}
		else {
			update(command);
		}
	}

	/**
	 * Ends any previous release of the object, closes the current version, inserts a released copy
	 * that includes the update values, and then ends the release of invalid aggregated children.
	 */
	@Override
	public void handle(ReleaseCommand command) throws ORException {
		//get data to update
		Map<String, Object> update = command.getValues();
		TemporalIdentifier id = (TemporalIdentifier) command.getIdentifier();
		SchemaImpl schema = _context.getSchema();
		EntityTypeImpl et = schema.getEntityType(id.getEntityTypeName());
		Table table = et.getTable();

		ResultSet rs = null;
		try {

			long releaseTo;

			rs = getLastReleasedEntry(table, id);
			if (rs != null) {
				// The row still marked released (release-to infinity) has its release ended at the
				// commit time.
				removeRelease(rs, id);
				releaseTo = id.getReleaseTo();
				// The identifier's release-to is replaced by the commit time, so an identifier
				// that pointed at that row still matches it after removeRelease changed it.
				if (releaseTo == Long.MAX_VALUE) {
					releaseTo = _context.getCommitTime();
					id = id.setReleaseTo(releaseTo);
				}
				// The first ResultSet must be closed here because rs is reassigned below, and the
				// finally block closes only the last one.
				SQLUtil.finallyClose(rs);
			}

			rs = getEntry(table, id);

			if (rs != null) {
				List<ColumnData> entry = setEntryInvalid(rs, id);
				// releaseEntry copies the snapshot, applies the update values and inserts through
				// insertRow(true), which gives the copy release-to MAX_VALUE.
				releaseEntry(et, rs, entry, update);
			} else {
				throw new ConcurrentChangeException("Release error: No entity with the id (" + String.valueOf(id) + ") " +
				                                    _context.getCommitTime());
			}

			_context.objectChanged(id);
			_context.objectReleased(id);
			for (AbstractAttribute<?> attr : et.getAttributes()) {
				// For list attributes that are aggregate by value, the directly connected
				// children that are no longer valid but still marked as released get their
				// release ended at the commit time (through a separate statement).
				if (attr instanceof ListAttribute) {
					ListAttribute listAttr = (ListAttribute) attr;

					if (listAttr.isAggregateByValue()) {

						// Assumption for SQL statement:
						//		Connection is done through the foreign key and not through a relation table
						ForeignKey fKeyInTarget = listAttr.getForeignKey();
						Column targetColumn = fKeyInTarget.getChildColumns().get(0);
						// Both values are concatenated as numbers. For example, with id 42 and
						// commit 900, child rows whose first key column is 42, release-to is
						// infinity and valid-to is below infinity get release-to 900.
						String idStr = String.valueOf(id.getId());
						String relTo = Long.toString(_context.getCommitTime());

						String releaseStatement =
								"UPDATE " + listAttr.getTargetType().getTable().getQualifiedName() +
								" SET " + getFsReleaseTo() + " = " + relTo +
								" WHERE " + targetColumn.getName() + " = " + idStr + " AND " + getFsReleaseTo() + " = " + OrUtil.INFINITY_STRING +
										" AND " + getFsValidTo() + " < " + OrUtil.INFINITY_STRING;
						executeCommand(releaseStatement);
					}
				}
			}

		} catch(SQLException e) {
			throw new ORException(e);
		} finally {
			SQLUtil.finallyClose(rs);
		}
	}


	/**
	 * Runs the three-step relation release for every aggregate attribute of the identifier's
	 * entity type; ORException is unchecked, so it propagates without a throws clause.
	 */
	public void handle(ReleaseN2MRelationCommand command) {
		TemporalIdentifier id = (TemporalIdentifier) command.getIdentifier();
		releaseN2M(id);
	}

	private void releaseN2M(TemporalIdentifier id) {
		SchemaImpl schema = _context.getSchema();
		EntityTypeImpl et = schema.getEntityType(id.getEntityTypeName());
		for (AbstractAttribute<?> attr : et.getAttributes()) {
			if (attr instanceof AggregateAttribute) {
				AggregateAttribute aggregateAttr = (AggregateAttribute) attr;
				Table relationTable = aggregateAttr.getRelationTable();
				// The false and true arguments select the key pointing back at this entity and the
				// key pointing at the opposite side; only the first child column of each key is
				// used.
				ForeignKey myFKey = relationTable.getForeignKeyToTable(aggregateAttr, false);
				ForeignKey opFKey = relationTable.getForeignKeyToTable(aggregateAttr, true);

				releaseN2M(relationTable, myFKey.getChildColumns().get(0), opFKey.getChildColumns().get(0), id);
			}
		}
	}

	/**
	 * The three statements must run in this order. Example with commit 700: a row A (valid-to INF,
	 * release-to 0) is copied in step one as A' (700, INF, INF). Step two sets A's valid-to to
	 * 700. Step three matches neither A (release-to 0) nor A' (valid-to INF), and only closes an
	 * older row B (valid-to 300, release-to INF) with release-to 700.
	 */
	private void releaseN2M(Table table, Column myColumn, Column opColumn, TemporalIdentifier id) throws ORException {

		String myId = String.valueOf(id.getId());
		String relTo = Long.toString(_context.getCommitTime());
		String sql;

		//
		// First: copy all valid, unreleased relations as new released rows. (The old relations are still valid!)
		//
		sql = "INSERT INTO " + table.getQualifiedName() +
				" (" + myColumn.getName() + ", " + opColumn.getName() + ", " + getFsValidFrom() + ", " + getFsValidTo() + ", " + getFsReleaseTo() + ") " +
				"SELECT " + myColumn.getName() + ", " + opColumn.getName() + ", " + relTo + ", " + OrUtil.INFINITY_STRING + ", " + OrUtil.INFINITY_STRING +
				" FROM " + table.getQualifiedName() +
				" WHERE " + myColumn.getName() + " = " + myId + " AND " + getFsValidTo() + " = " + OrUtil.INFINITY_STRING + " AND " + getFsReleaseTo() + " < " + OrUtil.INFINITY_STRING;
		executeCommand(sql);


		//
		// Second: Invalidate all old relations.
		// (Every unreleased row that is currently valid should become invalid now.)
		//
		sql = "UPDATE " + table.getQualifiedName() +
				" SET " + getFsValidTo() + " = " + relTo +
				" WHERE " + myColumn.getName() + " = " + myId + " AND " + getFsValidTo() + " = " + OrUtil.INFINITY_STRING + " AND " + getFsReleaseTo() + " < " + OrUtil.INFINITY_STRING;
		executeCommand(sql);


		//
		// Third: End the release of invalid relations that are still marked as released.
		//
		sql = "UPDATE " + table.getQualifiedName() +
				" SET " + getFsReleaseTo() + " = " + relTo + " WHERE " + myColumn.getName() + " = " + myId + " AND " + getFsValidTo() + " < " + OrUtil.INFINITY_STRING +
				" AND " + getFsReleaseTo() + " = " + OrUtil.INFINITY_STRING;
		executeCommand(sql);
	}

	/**
	 * Statements starting with "UPDATE " go through executeUpdate and all others through execute.
	 * The statement is closed in every case, and a failure is rethrown as ORException with the SQL
	 * text appended.
	 */
	private void executeCommand(String sql) {
		if (Logging.isTraceEnabled(LOGGER)) {
			Logging.logTrace(sql, LOGGER);
		}
		Statement stmt = null;
		try {
			stmt = _context.getConnection().createStatement();
			if (sql.startsWith("UPDATE ")) {
				stmt.executeUpdate(sql);
			} else {
				stmt.execute(sql);
			}
		} catch (SQLException e) {
			throw new ORException(e + " - " + sql, e);
		} finally {
			SQLUtil.finallyClose(stmt);
		}
	}

	protected void removeRelease(ResultSet rs, TemporalIdentifier id) throws SQLException {
		// Ends the release at the commit time directly on the current row, without inserting a
		// copy.
		rs.updateLong(getFsReleaseTo(), _context.getCommitTime());
		rs.updateRow();
	}

	/**
	 * Must follow setEntryInvalid: the insert row is filled by column name from the pre-update
	 * snapshot, the key columns are overwritten, and insertRow(false) sets validity from the
	 * commit time with release-to 0.
	 */
	protected void changeForeignKey(String entityTypeName, ResultSet rs, List<ColumnData> entry,
			ForeignKey key, Identifier identifier) throws SQLException {
		rs.moveToInsertRow();
		for (ColumnData col : entry) {
			rs.updateObject(col.getName(), col.getValue());
		}
		setForeignKeyValues(rs, key, identifier);
		insertRow(rs, false);
	}

	/**
	 * Changes the key columns of the current row in place; this is used when the row already
	 * belongs to this commit.
	 */
	protected void updateForeignKey(ResultSet rs, Identifier id, ForeignKey key, Identifier identifier) throws SQLException {
		setForeignKeyValues(rs, key, identifier);
		rs.updateRow();
	}

	/**
	 * Sets the given identifier value as foreign key in the given ResultSet using the given foreign key.
	 */
	private void setForeignKeyValues(ResultSet rs, ForeignKey key, Identifier identifier) throws SQLException {
		List<Column> childColumns = key.getChildColumns();
		List<Column> parentColumns = key.getParentColumns();
		// Child and parent columns are paired by index; each child column gets the identifier's
		// value stored under the matching parent column's name.
		for (int i = 0; i < childColumns.size(); i++) {
			Column parentColumn = parentColumns.get(i);
			Object value = identifier.getValue(parentColumn.getName());
			Column childColumn = childColumns.get(i);
			rs.updateObject(childColumn.getName(), value);
		}
	}

	protected PersistentContext getContext() {
		return _context;
	}

	/**
	 * Works like changeForeignKey, except that the copied row has all of the key's child columns
	 * set to null instead of new values.
	 */
	protected void removeForeignKey(String entityTypeName, ResultSet rs, List<ColumnData> entry,
			ForeignKey key) throws SQLException {
		rs.moveToInsertRow();
		for (ColumnData col : entry) {
			rs.updateObject(col.getName(), col.getValue());
		}
		setForeignKeyColumnsToNull(rs, key);
		insertRow(rs, false);
	}

	/**
	 * Sets the given ResultSet's foreign key column to null.
	 */
	private void setForeignKeyColumnsToNull(ResultSet rs, ForeignKey key) throws SQLException {
		List<Column> childColumns = key.getChildColumns();
		// Every child column is nulled, so a composite key is cleared completely.
		for (Column childColumn : childColumns) {
			rs.updateObject(childColumn.getName(), null);
		}
	}

	/**
	 * Snapshots every column in ResultSet order, as name, JDBC type and value. The insert helpers
	 * copy the entries back by position (entry i goes to column i + 1), so the order must match
	 * the ResultSet.
	 */
	protected List<ColumnData> saveDatas(ResultSet rs) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		int numcols = metaData.getColumnCount();
		List<ColumnData> datas = new ArrayList<ColumnData>(numcols);

		for (int i = 1; i <= numcols; i++) {
			String name = metaData.getColumnName(i);
			int type = metaData.getColumnType(i);
			Object value;
			if (type == Types.DATE || type == Types.TIMESTAMP) {
				value = readDate(rs, i);
			} else {
				value = rs.getObject(i);
			}
			datas.add(new ColumnData(name, type, value));
		}

		return datas;
	}

	/**
	 * If getTimestamp fails, the error is logged and getObject is tried; an exception from
	 * getObject propagates to the caller.
	 */
	private Object readDate(ResultSet rs, int i) throws SQLException {
		try {
			return rs.getTimestamp(i);
		} catch (SQLException e) {
			error("cannot read timestamp - " + e, e);
			return rs.getObject(i);
		}
	}

	/**
	 * Takes the snapshot before updating, so the returned entry keeps the old validity values. In
	 * release mode release-to is checked, otherwise valid-to. The checked value must still be
	 * infinity. Example: valid-to infinity becomes commit 800, while a row already closed at 650
	 * raises ConcurrentChangeException.
	 */
	protected List<ColumnData> setEntryInvalid(ResultSet rs, Identifier identifier) throws SQLException {
		List<ColumnData> entry = saveDatas(rs);
		if (_context.isRelease()) {
			long validTo = rs.getLong(getFsReleaseTo());
			if (validTo != OrUtil.INFINITY) {
				throw new ConcurrentChangeException("entity has changed: " + identifier);
			}
			rs.updateLong(getFsReleaseTo(), _context.getCommitTime());
		} else {
			long validTo = rs.getLong(getFsValidTo());
			if (validTo != OrUtil.INFINITY) {
				throw new ConcurrentChangeException("entity has changed: " + identifier);
			}
			rs.updateLong(getFsValidTo(), _context.getCommitTime());
		}
		if (isTraceEnabled()) {
			trace("Update row (setEntryInvalid): "+rs);
		}
		// The cursor stays on the updated row, and the callers then call moveToInsertRow on the
		// same ResultSet.
		rs.updateRow();
		return entry;
	}


	//update entry which should become released
	protected void releaseEntry(EntityTypeImpl et, ResultSet rs, List<ColumnData> entry, Map<String, Object> update) throws SQLException {
		rs.moveToInsertRow();
		for (int i = 0; i < entry.size(); i++) {
			ColumnData col = entry.get(i);
			rs.updateObject(i + 1, col.getValue());
		}

		//update-handling
		updateChanged(et, rs, update);

		insertRow(rs, true);
	}

	//release old entries which should stay in the database
	protected void releaseEntry(Table table, ResultSet rs, List<ColumnData> entry) throws SQLException {
		rs.moveToInsertRow();
		for (int i = 0; i < entry.size(); i++) {
			ColumnData col = entry.get(i);
			rs.updateObject(i + 1, col.getValue());
		}
		insertRow(rs, true);
	}

	//an entry becomes invalid (i.e. a delete has occurred)
	protected void insertInvalidEntry(EntityTypeImpl et, ResultSet rs, List<ColumnData> entry, Map<String, Object> update) throws SQLException {
		rs.moveToInsertRow();
		for (int i = 0; i < entry.size(); i++) {
			ColumnData col = entry.get(i);
			rs.updateObject(i + 1, col.getValue());
		}

		//update-handling
		updateChanged(et, rs, update);

		long currentTime = _context.getCommitTime();
		//standard columns
		rs.updateLong(getFsValidFrom(), currentTime);
		if (_context.isRelease()) {
			rs.updateLong(getFsValidTo(), currentTime);
			rs.updateLong(getFsReleaseTo(), currentTime);
		} else {
			rs.updateLong(getFsValidTo(), currentTime);
			rs.updateLong(getFsReleaseTo(), 0L);
		}

		if (isTraceEnabled()) {
			trace("marking entry invalid:" + entry);
		}

		rs.insertRow();
	}

	//if an updated is made then a new row is inserted
	protected void insertUpdatedEntry(EntityTypeImpl et, ResultSet rs, List<ColumnData> entry, Map<String, Object> update) throws SQLException {
		rs.moveToInsertRow();

		for (int i = 0; i < entry.size(); i++) {
			ColumnData col = entry.get(i);
			rs.updateObject(i + 1, col.getValue());
		}

		//update-handling
		updateChanged(et, rs, update);

		insertRow(rs, false);
	}

	/**
	 * Whether the cursor of the given ResultSet is on its last row; subclasses may override this.
	 */
	protected boolean isLast(ResultSet rs) throws SQLException {
		return rs.isLast();
	}

	/**
	 * Matches the row by the identifier's primary-key values and sets only the given
	 * simple-attribute columns; the validity columns are left untouched.
	 */
	private void systemUpdate(final UpdateCommand command) throws ORException {
		final IdentifierImpl id = command.getIdentifier();
		String entityTypeName = id.getEntityTypeName();

		final SchemaImpl schema = _context.getSchema();

		// update statement
		AbstractUpdateStatement stmt = new UpdateStatement();

		EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
		Table table = entityType.getTable();
		stmt.setTableName(table.getQualifiedName());

		// set key columns
		for (Column column : table.getPrimaryKey().getColumns()) {
			final int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
			stmt.addKey(new ColumnData(column.getName(), sqlType, id.getValue(column.getName())));
		}

		// set values
		setChanged(stmt, entityType, command.getValues());

		stmt.executeUpdate(_context);

		_context.objectChanged(id);
	}

	/**
	 * Closes the current version and inserts the updated copy. The gid is refreshed only after the
	 * insert succeeds, and a missing row is reported as a concurrent change.
	 */
	private void update(final UpdateCommand command) throws ORException {
		TemporalIdentifier id = (TemporalIdentifier) command.getIdentifier();
		String entityTypeName = id.getEntityTypeName();

		SchemaImpl schema = _context.getSchema();
		EntityTypeImpl et = schema.getEntityType(entityTypeName);
		ResultSet rs = null;
		try {
			if (isTraceEnabled()) {
				trace("Update command: " + id.toString());
			}

			rs = getEntry(et.getTable(), id);
			if (rs != null) {
				List<ColumnData> entry = setEntryInvalid(rs, id);
				insertUpdatedEntry(et, rs, entry, command.getValues());
				updateGid(id, command.getValues());
				_context.objectChanged(id);
			} else {
				throw new ConcurrentChangeException("Entity is changed : " + id);
			}
		} catch(SQLException e) {
			throw new ORException(e);
		} finally {
			SQLUtil.finallyClose(rs);
		}
	}

	/**
	 * Takes the first FS_GID key (compared case-insensitively) that holds a non-null UUID other
	 * than the zero UUID; any other value leaves the identifier's gid unchanged.
	 */
	void updateGid(TemporalIdentifier identifier, Map<String, Object> update) {
 		for (Map.Entry<String, Object> entry : update.entrySet()) {
			if ("FS_GID".equalsIgnoreCase(entry.getKey())) {
				UUID gid = (UUID)entry.getValue();
				if (gid != null && !OrUtil.ZERO_UUID.equals(gid)) {
					identifier.setGid(gid);
					return;
				}
			}
		}
	}



	/**
	 * Keys that do not resolve to a simple attribute are skipped. Null and Null.INSTANCE become
	 * SQL NULL, and other values pass through Conversion.mapValueToDB before being written.
	 */
	private void updateChanged(EntityTypeImpl et, ResultSet rs, Map<String, Object> update) throws SQLException {
		if (et == null || update == null) {
			return;
		}
		for (Map.Entry<String, Object> col : update.entrySet()) {
			Attribute<?> att = et.getAttribute(col.getKey());
			//Only SimpleAttributes (or subclasses) are allowed!
			if (att instanceof SimpleAttribute) {
				Column column = ((SimpleAttribute<?>) att).getColumn();
				Object value = col.getValue();
				if(value == Null.INSTANCE || value == null) {
					rs.updateNull(column.getName());
				} else {
					value = Conversion.mapValueToDB(value);
					rs.updateObject(column.getName(), value);
				}
			}
		}
	}

	/**
	 * Looks up rows by FS_ID with release-to infinity. No row returns null, exactly one returns
	 * the open ResultSet on that row for the caller to close, and more than one throws after
	 * closing it.
	 */
	private ResultSet getLastReleasedEntry(Table table, TemporalIdentifier id) throws ORException {
		ResultSet rs = null;

		try {
			List<ColumnEqual> cons = new ArrayList<ColumnEqual>(2);
			cons.add(new ColumnEqual(_context.getSchema().getFSID(), Long.valueOf(id.getId())));
			cons.add(new ColumnEqual(getFsReleaseTo(), OrUtil.INFINITY));

			PreparedStatement ps = _context.getSQLBuilder().createSelectForUpdate(_context.getConnection(), table, cons);

			rs = ps.executeQuery();
			if (rs.next()) {// just to be sure, that only one entity will be gotten
				if (isLast(rs)) {
					return rs;
				} else {
					throw new ORException("More than one released entity exist for " + id
					                      + " of type " + id.getEntityTypeName());
				}
			} else {
				SQLUtil.finallyClose(rs);
				return null;
			}
		} catch(SQLException e) {
			SQLUtil.finallyClose(rs);
			throw new ORException(e);
		} catch(RuntimeException e) {
			SQLUtil.finallyClose(rs);
			throw e;
		}
	}

	/**
	 * Same contract as getLastReleasedEntry, but the conditions come from every component of the
	 * identifier.
	 */
	private ResultSet getEntry(Table table, TemporalIdentifier id) throws ORException {
		ResultSet rs = null;

		try {
			List<ColumnEqual> cons = createColumnEqualsConstraints(table, id);

			PreparedStatement ps = _context.getSQLBuilder().createSelectForUpdate(_context.getConnection(), table, cons);

			rs = ps.executeQuery();
			if (rs.next()) {// just to be sure, that only one entity will be gotten
				if (isLast(rs)) {
					return rs;
				} else {
					throw new ORException("More than one entry exist for the entity " + id
					                      + " of type " + id.getEntityTypeName());
				}
			} else {
				SQLUtil.finallyClose(rs);
				return null;
			}
		} catch(SQLException e) {
			SQLUtil.finallyClose(rs);
			throw new ORException(e);
		} catch(RuntimeException e) {
			SQLUtil.finallyClose(rs);
			throw e;
		}
	}

	/**
	 * Adds every identifier component except FS_GID under the table's external column name.
	 * Changing a temporal value on the identifier therefore changes which row version getEntry
	 * selects.
	 */
	List<ColumnEqual> createColumnEqualsConstraints(Table table, TemporalIdentifier id) {
		final int size = id.size();
		List<ColumnEqual> cons = new ArrayList<ColumnEqual>(size);
		for (int i = 0; i < size; i++) {
			String name = id.getName(i);
  		if (!"FS_GID".equalsIgnoreCase(name)) {
				cons.add(new ColumnEqual(table.getColumn(name).getExtName(), id.getValue(i)));
			}
		}
		return cons;
	}

	/**
	 * Values are passed as given, with the SQL type taken from the column's type code; unlike
	 * updateChanged, they are not run through Conversion.
	 */
	private void setChanged(final AbstractUpdateStatement stmt, final EntityTypeImpl et, final Map<String, Object> values) throws ORException {
		final Set<Map.Entry<String,Object>> entries = values.entrySet();
		for (Map.Entry<String, Object> entry: entries) {
			Attribute<?> att = et.getAttribute(entry.getKey());
			if (att instanceof SimpleAttribute) {
				Column column = ((SimpleAttribute<?>) att).getColumn();
				int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
				stmt.add(new ColumnData(column.getName(), sqlType, entry.getValue()));
			}
		}
	}

	/**
	 * Returns the value of the first simple FS_GID attribute, which may be null; only an absent
	 * attribute throws.
	 */
	UUID getGid(final EntityTypeImpl et, final Map<String, Object> values) throws ORException {
 		for (Map.Entry<String, Object> entry: values.entrySet()) {
			Attribute<?> att = et.getAttribute(entry.getKey());
			if (att instanceof SimpleAttribute && "FS_GID".equalsIgnoreCase(att.getName())) {
				return (UUID)entry.getValue();
			}
		}
		throw new ORException(ERROR_GID_IS_NULL);
	}

	/**
	 * Gives the new row validity from the commit time to MAX_VALUE. A released copy first refuses
	 * a source release-to of MAX_VALUE, then gets MAX_VALUE; any other copy gets release-to 0.
	 */
	private void insertRow(final ResultSet rs, final boolean isLast) throws SQLException {
		rs.updateLong(getFsValidFrom(), _context.getCommitTime());
		rs.updateLong(getFsValidTo(), Long.MAX_VALUE);
		if (isLast) {
			if (rs.getLong(getFsReleaseTo()) == Long.MAX_VALUE) {
				throw new ORException("invalid value in result-set");
			}
			rs.updateLong(getFsReleaseTo(), Long.MAX_VALUE);
		} else {
			rs.updateLong(getFsReleaseTo(), 0);
		}
		rs.insertRow();
	}

	private void invalidate(final Table table, final TemporalIdentifier id, Map<String, Object> systemValues) throws ORException {
		if (_context.isRelease()) {
			// In release mode, deleting a version that is both currently valid and released is
			// refused before any row is read.
			if (OrUtil.INFINITY.equals(id.getValidTo()) && OrUtil.INFINITY.equals(id.getReleaseTo())) {
				throw new ORException("Delete an actual valid entity which is in released state isn't allowed");
			}
		}

		ResultSet rs = null;
		try {
			rs = getEntry(table, id);
			if (rs != null) {
				List<ColumnData> entry = setEntryInvalid(rs, id);
				// The marker row is inserted only when system values are present; otherwise the
				// version is just closed.
				if ((systemValues != null) && (systemValues.size() > 0)) {
					EntityTypeImpl type = _context.getSchema().getEntityType(id.getEntityTypeName());
					insertInvalidEntry(type, rs, entry, systemValues);
				}
			} else {
				throw new ConcurrentChangeException("Entity is changed : " + id);
			}
		} catch(SQLException e) {
			throw new ORException(e);
		} finally {
			SQLUtil.finallyClose(rs);
		}
	}

	/**
	 * The column names are read from the schema on every call rather than cached.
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

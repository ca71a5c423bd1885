/*
 * Loads the rows of one DumpData container into a database table over JDBC. The constructor
 * resolves the target table and the ordered column list, either through the named entity type or
 * by table name, and collects the key columns. doImport batches plain inserts. For the
 * transaction_counter table it instead issues a guarded update when the table already has rows.
 * doImportUpdate chooses between that path, a per-row insert-or-update merge by key, and a
 * temporal path that deletes, closes and reinserts versions grouped by id. Each path uses one
 * connection, commits at the end, rolls back when the commit was not reached, and closes its
 * statements and connection.
 */
package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.or.CaseMode;
import de.galbevo.or.ConnectionManager;
import de.galbevo.or.DumpData;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Importiert die Daten für eine Tabelle.
 */
public class TableDataImporter extends ORLogging
{
	private final ConnectionManager _connectionManager;
	private final SchemaImpl _schema;
	private final Layer _layer;
	/**
	 * Container after cleanup, so for transaction_counter it may hold only the counter attribute.
	 */
	private final DumpData _data;
	private final Table _table;
	/**
	 * Same order as the attribute values of each data row: value i of a row binds to column i and
	 * to placeholder i + 1 in every statement built here.
	 */
	private final List<Column> _columns;
	/**
	 * Key columns of _columns in column order; importUpdate builds its WHERE clause and binds key
	 * values in this order.
	 */
	private final List<Column> _keyColumns;

	/**
	 * @param connectionManager Der ConnectionManager
	 * @param layer Das Layer
	 * @param schema Das Schema
	 * @param data Die zu importierenden Daten
	 */
	public TableDataImporter(final ConnectionManager connectionManager, final Layer layer, final SchemaImpl schema, final DumpData data)
	{
		_connectionManager = connectionManager;
		_schema = schema;
		_layer = layer;
		// Cleanup runs before the attribute names are read, so a reduced transaction_counter
		// container yields just one column.
		_data = cleanup(data);
		final String entityTypeName = _data.getEntityTypeName();
		List<String> names = _data.getAttributes();
		final EntityType entityType;
		Table lTable = null;
		// Without an entity type name the table is looked up by name; unless the schema is mixed
		// case, table and attribute names are first converted to the schema's case so they match
		// the stored names.
		if(entityTypeName == null)
		{
			String tableName = _data.getTableName();
			entityType = null;
			CaseMode caseMode = _schema.getCaseMode();
			if(caseMode != CaseMode.MIXED_CASE)
			{
				tableName = caseMode.convertCase(tableName);
				names = OrUtil.toCase(names, caseMode);
			}
			lTable = _schema.getTable(tableName);
			OrUtil.cleanUpNames(names);
		}
		else
		{
			// With an entity type, the attribute names are used unchanged and the table comes from
			// the entity type.
			entityType = _schema.getEntityType(entityTypeName);
			lTable = entityType.getTable();
		}
		_table = lTable;
		_columns = OrUtil.getColumns(names, entityType, lTable);
		_keyColumns = new ArrayList<Column>();
		for(Column column : _columns)
		{
			if(column.isKey())
				_keyColumns.add(column);
		}
	}

	/**
	 * For the transaction_counter table, compared ignoring case, the container must have exactly
	 * one data row, else an ORException is thrown. With more than one attribute, a new container
	 * with the same entity type and table name is built by adding only the counter attribute with
	 * its value from row 0. Example: attributes [id, counter] and row [7, 42] give a container
	 * with just counter and 42. Without a counter attribute it throws; other tables, or a single
	 * attribute, pass through unchanged.
	 */
	static DumpData cleanup(final DumpData data)
	{
		if("transaction_counter".equalsIgnoreCase(data.getTableName()))
		{
			final List<List<Object>> datas = data.getDatas();
			if(datas == null || datas.size() != 1)
				throw new ORException("invalid row count for transction counter table: " + data.rowCount());
			if(data.getAttributes().size() > 1)
			{
				final DumpData fixedData = new DumpData(data.getEntityTypeName());
				fixedData.setTableName(data.getTableName());
				final List<String> attributes = data.getAttributes();
				final int attributesSize = attributes.size();
				for(int i = 0; i < attributesSize; i++)
				{
					final String attribute = attributes.get(i);
					if("counter".equalsIgnoreCase(attribute))
					{
						fixedData.add(attribute, datas.get(0).get(i));
						return fixedData;
					}
				}
				throw new ORException("missing attribute 'counter' for transaction counter table");
			}
		}
		return data;
	}

	/**
	 * Führt den Import auf die Datenbank bei einer Tabelle durch. Falls der Import aufgrund eines Fehlers nicht durchgeführt werden kann,
	 * wird eine Exception geworfen.
	 *
	 * @throws de.galbevo.or.ORException Falls ein Fehler bei der Ausführung aufgetreten ist.
	 */
	public void doImport() throws ORException
	{
		// No resolved columns means nothing to bind, so the method returns before taking a
		// connection.
		if(_columns.isEmpty()) return;

		// committed decides the rollback in finally; valueIndex is the 1-based parameter being
		// bound, or -1 outside binding, so error messages can name the column; rowIndex counts
		// rows already added to the batch.
		boolean committed = false;
		int valueIndex = -1;
		int rowIndex = 0;
		PreparedStatement statement = null;
		final Connection connection = _connectionManager.getConnection();
		try
		{
			// find out which statement to use
			final String sql;
			Object counterLimit = null;
			// The counter table gets an insert only while it is empty; otherwise its single row is
			// updated.
			if("transaction_counter".equalsIgnoreCase(_table.getName()))
			{
				ResultSet resultSet = null;
				final int count;
				try
				{
					statement = connection.prepareStatement("SELECT COUNT(*) FROM " + _table.getQualifiedName());
					resultSet = statement.executeQuery();
					resultSet.next();
					count = resultSet.getInt(1);
				}
				finally
				{
					// This count statement is closed here because the variable is reused for the
					// batch statement below.
					SQLUtil.finallyClose(resultSet);
					SQLUtil.finallyClose(statement);
				}
				if(count == 0)
				{
					sql = getInsertStatement();
				}
				else
				{
					// Sets the first column to the imported value only where the stored value is
					// smaller, so the counter never goes down. Placeholder 1 is bound by the row
					// loop and placeholder 2 from counterLimit, the first value of row 0. Example:
					// stored 40 and imported 42 give 42; stored 50 stays 50.
					final StringBuilder sb = new StringBuilder();
					sb.append("UPDATE ");
					sb.append(_table.getQualifiedName());
					sb.append(" SET ");
					sb.append(_columns.get(0).getName());
					sb.append(" = ? WHERE ");
					sb.append(_columns.get(0).getName());
					sb.append(" < ?");
					counterLimit = _data.getDatas().get(0).get(0);
					sql = sb.toString();
				}
			}
			else
			{
				sql = getInsertStatement();
			}
			// debug
			String name = _data.getEntityTypeName();
			// Log messages use the entity type name and fall back to the table name.
			if(name == null)
				name = _data.getTableName();
			if(isDebugEnabled())
			{
				debug(sql);
				debug("The container '" + name + "' contains " + _data.rowCount() + " rows");
			}
			// execute
			statement = connection.prepareStatement(sql);
			for(final List<Object> values : _data.getDatas())
			{
				// open temporal bounds after the current data time
				adjustTimestamps(values);	
				final int valueSize = values.size();
				for(int index = 0; index < valueSize; ++index)
				{
					valueIndex = index + 1;
					Object value = values.get(index);
					// Both null and Null.INSTANCE are bound as a typed SQL null through the
					// column.
					if(value != null && value != Null.INSTANCE)
					{
						value = Conversion.mapValueToDB(value);
						statement.setObject(valueIndex, value);
					}
					else
					{
						final Column column = _columns.get(index);
						OrUtil.setValueToNull(_layer, statement, valueIndex, column);
					}
				}
				// Rows shorter than the column list get the remaining placeholders set to null;
				// with 3 columns and a 2-value row, placeholder 3 is null.
				for(int index = valueSize; index < _columns.size(); ++index)
				{
					OrUtil.setValueToNull(_layer, statement, index + 1, _columns.get(index));
				}
				// Only set for the counter update; it binds the WHERE limit after the row's own
				// values.
				if(counterLimit != null)
				{
					statement.setObject(2, Conversion.mapValueToDB(counterLimit));
				}
				// Reset so a failure in addBatch or later is not reported against a column.
				valueIndex = -1;
				statement.addBatch();
				++rowIndex;
			}
			//execute batch
			statement.executeBatch();
			connection.commit();
			if(isDebugEnabled()) { debug("Commited  container '" + name + '\''); }
			committed = true;
		}
		catch(final RuntimeException e)
		{
			// Runtime errors are logged with row and, if binding was in progress, column, then
			// rethrown unchanged; SQL errors below are logged the same way and wrapped in
			// ORException.
			if(valueIndex == -1)
				error("Error for table '" + _table.getQualifiedName() + "' at row " + rowIndex + ": " + e, e);
			else
				error("Error for table '" + _table.getQualifiedName() + "' at row " + rowIndex + ", column " +
					_columns.get(valueIndex - 1).getName() + ": " + e, e);
			throw e;
		}
		catch(final SQLException e)
		{
			if(valueIndex == -1)
				error("Error for table '" + _table.getQualifiedName() + "' at row " + rowIndex + ": " +
					SQLUtil.toString(e));
			else
				error("Error for table '" + _table.getQualifiedName() + "' at row " + rowIndex + ", column " +
					_columns.get(valueIndex - 1).getName() + '\n' + SQLUtil.toString(e));
			throw new ORException(e);
		}
		finally
		{
			// Rollback only when the commit was not reached; the statement and connection are
			// closed in every case.
			if(!committed) SQLUtil.finallyRollback(connection);
			SQLUtil.finallyClose(statement);
			SQLUtil.finallyClose(connection);
		}
	}

	/**
	 * Builds an INSERT listing the columns in _columns order with one placeholder each; columns A,
	 * B, C give "INSERT INTO <table> (A, B, C) VALUES (?, ?, ?)". The callers return early when
	 * there are no columns.
	 */
	private String getInsertStatement()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ");
		sb.append(_table.getQualifiedName());
		sb.append(" (");
		for(int index = 0; index < _columns.size(); ++index)
		{
			if(index > 0) sb.append(", ");
			sb.append(_columns.get(index).getName());
		}
		sb.append(") VALUES (?");
		for(int index = 1; index < _columns.size(); ++index)
			sb.append(", ?");
		sb.append(')');
		final String sql = sb.toString();
		return sql;
	}

	/**
	 * Placeholders are the id values in getIdNames order followed by the valid-from value, which
	 * is how temporalImportUpdate binds them.
	 */
	private String getDeleteStatement(final TemporalDbValues value)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ");
		sb.append(_table.getQualifiedName());
		sb.append(" WHERE ");
		appendIdNamesConstraint(sb, value);
		sb.append(" AND ");
		sb.append(_schema.getFSVALIDFROM()).append(" = ?");
		return sb.toString();
	}

	/**
	 * Führt den UpdateImport auf die Datenbank bei einer Tabelle durch.
	 *
	 * @throws de.galbevo.or.ORException Falls ein Fehler bei der Ausführung aufgetreten ist.
	 */
	public void doImportUpdate() throws ORException
	{
		if(_columns.isEmpty()) return;

		// transaction_counter always takes doImport's insert or guarded update; non-temporal
		// schemas merge by key; temporal schemas use the versioned path.
		if("transaction_counter".equalsIgnoreCase(_table.getName()))
			doImport();
		else if(!_schema.isTemporal())
			importUpdate();
		else
			temporalImportUpdate();
	}

	/**
	 * Collects consecutive rows with equal id values into a group and processes a group when the
	 * ids change. Only adjacent runs are grouped: ids A, A, B, A give groups [A, A], [B], [A]. The
	 * last group is handled after the loop. All inserts share one statement and are executed once,
	 * just before the commit.
	 */
	private void temporalImportUpdate() throws ORException
	{
		final String insertSql = getInsertStatement();
		if(isDebugEnabled())
		{
			debug(insertSql);
			debug("The container '" + _data.getEntityTypeName() + "' contains " + _data.rowCount() + " rows");
		}
		PreparedStatement insert = null;
		boolean committed = false;
		int rowIndex = 0;
		final Connection connection = _connectionManager.getConnection();
		try
		{
			insert = connection.prepareStatement(insertSql);
			List<TemporalDbValues> sameIdValues = new ArrayList<TemporalDbValues>();
			// Starting empty, with the isEmpty check, keeps the first row from flushing an empty
			// group.
			List<Object> lastIds = Collections.emptyList();
			for(final List<Object> values : _data.getDatas())
			{
				final TemporalDbValues tempValues = new TemporalDbValues(rowIndex, values);
				List<Object> currentIds = tempValues.getIdValues();
				if(!lastIds.equals(currentIds) && !sameIdValues.isEmpty())
				{
					temporalImportUpdate(connection, insert, sameIdValues);
					sameIdValues.clear();
				}
				lastIds = currentIds;
				sameIdValues.add(tempValues);
				++rowIndex;
			}
			temporalImportUpdate(connection, insert, sameIdValues);
			sameIdValues.clear();
			insert.executeBatch();
			connection.commit();
			if(isDebugEnabled()) { debug("Committed container '" + _data.getEntityTypeName() + '\''); }
			committed = true;
		}
		catch(final SQLException e)
		{
			// The SQLException is logged and rethrown as an ORException; the finally block still
			// rolls back.
			error("Error at row " + rowIndex + ": " + e, e);
			throw new ORException(e);
		}
		finally
		{
			if(!committed) SQLUtil.finallyRollback(connection);
			SQLUtil.finallyClose(insert);
			SQLUtil.finallyClose(connection);
		}
	}

	/**
	 * Sorts the group by ids and then valid-from, valid-to and release-to. For each row it deletes
	 * a stored row with the same ids and valid-from, then closes overlapping versions for valid-to
	 * and, when release-to is positive, for release-to. Last it adds the row to the insert batch.
	 * Deletes and updates run at once while inserts wait for the final executeBatch, so they only
	 * ever meet rows that existed before this call.
	 */
	private void temporalImportUpdate(final Connection connection, final PreparedStatement insert, final List<TemporalDbValues> values)
		throws ORException, SQLException
	{
		Collections.sort(values);
		for(final TemporalDbValues value : values)
		{
			PreparedStatement delete = null;
			try
			{
				delete = connection.prepareStatement(getDeleteStatement(value));
				int index = 1;
				index = setIdValues(index, delete, value);
				delete.setLong(index, value.getValidFrom());
				delete.executeUpdate();
			}
			finally
			{
				SQLUtil.finallyClose(delete);
			}
			prapareTemporalUpdate(connection, value, _schema.getFSVALIDTO());
			if(value.getReleaseTo() > 0)
				prapareTemporalUpdate(connection, value, _schema.getFSRELEASETO());
			// No key values are passed, so only the column placeholders of the insert are bound.
			setStatementValues(value.getRowIndex(), insert, _columns, value.getValues(), null);
			insert.addBatch();
		}
	}

	
	/**
	 * Finds stored versions with the same ids whose given temporal field lies after the new
	 * valid-from and that began before it. Each is updated so that field becomes the new
	 * valid-from, matched exactly on ids and its three stored bounds. Example: stored version
	 * 100..MAX and new valid-from 200: the select finds it (MAX > 200, 100 < 200) and its valid-to
	 * becomes 200.
	 */
	private void prapareTemporalUpdate(final Connection connection, final TemporalDbValues value, 
			                           final String temporalFieldName) 
	  throws SQLException
	{
		PreparedStatement select = null;
		PreparedStatement update = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE ");
			sb.append(_table.getQualifiedName());
			sb.append(" SET ");
			// Update placeholders: the new value first, then the id values, then valid-from,
			// valid-to and release-to of the matched version.
			sb.append(temporalFieldName).append(" = ?");
			sb.append(" WHERE ");
			appendIdNamesConstraint(sb, value);
			sb.append(" AND ");
			sb.append(_schema.getFSVALIDFROM()).append(" = ?");
			sb.append(" AND ");
			sb.append(_schema.getFSVALIDTO()).append(" = ?");
			sb.append(" AND ");
			sb.append(_schema.getFSRELEASETO()).append(" = ?");
			final String updateSql = sb.toString();
			update = connection.prepareStatement(updateSql);

			sb = new StringBuilder();
			sb.append("SELECT ");
			sb.append(_schema.getFSVALIDFROM()).append(", ");
			sb.append(_schema.getFSVALIDTO()).append(", ");
			sb.append(_schema.getFSRELEASETO());
			sb.append(" FROM ");
			sb.append(_table.getQualifiedName());
			sb.append(" WHERE ");
			appendIdNamesConstraint(sb, value);
			sb.append(" AND ");
			sb.append(temporalFieldName).append(" > ?");
			sb.append(" AND ");
			sb.append(_schema.getFSVALIDFROM()).append(" < ?");
			final String selectSql = sb.toString();
			select = connection.prepareStatement(selectSql);
			int index;
			index = 1;
			index = setIdValues(index, select, value);
			// The new valid-from bounds both the temporal field (greater) and the stored
			// valid-from (smaller).
			select.setLong(index++, value.getValidFrom());
			select.setLong(index, value.getValidFrom());
			final ResultSet resultSet = select.executeQuery();
			while(resultSet.next())
			{
				long validFrom = resultSet.getLong(1);
				long validTo = resultSet.getLong(2);
				long releaseTo = resultSet.getLong(3);
				index = 1;
				update.setLong(index++, value.getValidFrom());
				index = setIdValues(index, update, value);
				update.setLong(index++, validFrom);
				update.setLong(index++, validTo);
				update.setLong(index, releaseTo);
				update.addBatch();
			}
			// The closing updates execute before the caller adds the new row to its insert batch.
			update.executeBatch();
		}
		finally
		{
			SQLUtil.finallyClose(select);
			SQLUtil.finallyClose(update);
		}
	}
	
	/**
	 * For each row, counts stored rows with the same key values; a row whose key exists goes to
	 * the update batch, otherwise to the insert batch. Both batches execute after the loop,
	 * inserts before updates, followed by one commit.
	 */
	private void importUpdate() throws ORException
	{
		final String insertSql = getInsertStatement();

		// Key columns in order give " WHERE K1 = ? AND K2 = ?", shared by the count and the
		// update.
		StringBuilder sb = new StringBuilder();
		sb.append(" WHERE ");
		for(int i = 0; i < _keyColumns.size(); i++)
		{
			if(i > 0) sb.append(" AND ");
			sb.append(_keyColumns.get(i).getName()).append(" = ?");
		}
		final String whereSql = sb.toString();

		final String selectSql = "SELECT COUNT(*) FROM " + _table.getQualifiedName() + whereSql;

		// Every column, keys included, is set; parameters are all column values followed by the
		// key values. Columns K, V with key K give "UPDATE <table> SET K = ?, V = ? WHERE K = ?"
		// bound as k, v, k.
		sb = new StringBuilder();
		sb.append("UPDATE ");
		sb.append(_table.getQualifiedName());
		sb.append(" SET ");
		for(int i = 0; i < _columns.size(); i++)
		{
			if(i > 0) sb.append(", ");
			sb.append(_columns.get(i).getName()).append(" = ?");
		}
		sb.append(whereSql);
		final String updateSql = sb.toString();

		if(isDebugEnabled())
		{
			debug(selectSql);
			debug(insertSql);
			debug(updateSql);
			debug("The container '" + _data.getEntityTypeName() + "' contains " + _data.rowCount() + " rows");
		}
		PreparedStatement select = null;
		PreparedStatement insert = null;
		PreparedStatement update = null;
		boolean committed = false;
		int rowIndex = 0;
		final Connection connection = _connectionManager.getConnection();
		try
		{
			insert = connection.prepareStatement(insertSql);
			update = connection.prepareStatement(updateSql);
			for(final List<Object> values : _data.getDatas())
			{
				final List<Object> keyValues = OrUtil.getKeyValues(_columns, values);
				// The count statement is prepared per row and closed once its count is read;
				// finally closes it too if the row fails earlier.
				select = connection.prepareStatement(selectSql);
				setStatementValues(rowIndex, select, _keyColumns, keyValues, null);
				final ResultSet result = select.executeQuery();
				// COUNT(*) returns one row, so a missing row is treated as an illegal state.
				if(!result.next()) throw new IllegalStateException("Empty select statement result!");
				final int count = result.getInt(1);
				SQLUtil.finallyClose(select);
				if(count > 0)
				{
					setStatementValues(rowIndex, update, _columns, values, keyValues);
					update.addBatch();
				}
				else
				{
					setStatementValues(rowIndex, insert, _columns, values, null);
					insert.addBatch();
				}
				++rowIndex;
			}
			insert.executeBatch();
			update.executeBatch();
			connection.commit();
			if(isDebugEnabled()) { debug("Commited  container '" + _data.getEntityTypeName() + '\''); }
			committed = true;
		}
		catch(final SQLException e)
		{
			error("Error at row " + rowIndex + ": " + e, e);
			throw new ORException(e);
		}
		finally
		{
			if(!committed) SQLUtil.finallyRollback(connection);
			SQLUtil.finallyClose(select);
			SQLUtil.finallyClose(insert);
			SQLUtil.finallyClose(update);
			SQLUtil.finallyClose(connection);
		}
	}

	/**
	 * Binds values to placeholders 1 to columns.size() in column order, using a typed null for
	 * missing entries, null and Null.INSTANCE. When keyValues are given, they follow on the next
	 * placeholders. SQL errors are logged with row and column and wrapped in ORException, so they
	 * reach callers as ORException, not SQLException.
	 */
	private void setStatementValues(final int rowIndex, final PreparedStatement statement, final List<Column> columns,
		final List<Object> values, final List<Object> keyValues)
	{
		int valueIndex = 0;
		try
		{
			for(int i = 0; i < columns.size(); ++i)
			{
				valueIndex++;
				Object value = null;
				if(i < values.size())
					value = values.get(i);
				if(value != null && value != Null.INSTANCE)
					statement.setObject(valueIndex, Conversion.mapValueToDB(value));
				else
					OrUtil.setValueToNull(_layer, statement, valueIndex, columns.get(i));
			}
			if(keyValues != null)
			{
				for(final Object keyValue : keyValues)
				{
					valueIndex++;
					statement.setObject(valueIndex, Conversion.mapValueToDB(keyValue));
				}
			}
		}
		catch(final RuntimeException e)
		{
			if(valueIndex == 0)
				error("Error at row " + rowIndex + ": " + e, e);
			else
				error("Error at row " + rowIndex + ", column " + columns.get(valueIndex - 1).getName() + ": " + e, e);
			throw e;
		}
		catch(final SQLException e)
		{
			if(valueIndex == 0)
				error("Error at row " + rowIndex + ": " + SQLUtil.toString(e));
			else
				error("Error at row " + rowIndex + ", column " + columns.get(valueIndex - 1).getName() + '\n' +
					SQLUtil.toString(e));
			throw new ORException(e);
		}
	}
	
	/**
	 * When the container has a current data time (not -1), valid-to and release-to values later
	 * than it and below Long.MAX_VALUE are replaced by Long.MAX_VALUE, making them open-ended.
	 * Example: current time 1000, valid-to 1500 becomes Long.MAX_VALUE, 800 stays. The list is
	 * modified in place, and those columns must hold Number values.
	 */
	private void adjustTimestamps(final List<Object> values)
	{
		// only if a current data time is set
		if(_data.getCurrentDataTime() == -1) 
			return;  
		
		// bounds after the current data time become unlimited
		for(int i = 0; i < values.size(); i++)
		{
			final Column column = _columns.get(i);
			if(column.getName().equals(_schema.getFSVALIDTO()))
			{
				long validTo = ((Number)values.get(i)).longValue();
				if(validTo < Long.MAX_VALUE && validTo > _data.getCurrentDataTime())
					values.set(i, Long.MAX_VALUE);
			}
			else if(column.getName().equals(_schema.getFSRELEASETO()))
			{
				long releaseTo = ((Number)values.get(i)).longValue();
				if(releaseTo < Long.MAX_VALUE && releaseTo > _data.getCurrentDataTime())
					values.set(i, Long.MAX_VALUE);
			}
		}
	}
	
	/**
	 * Compares the two objects: 
	 * if both have the same class, Comparable objects are compared directly 
	 * and others by hash code; otherwise the class names are compared 
	 */
	private static int compareObjects(final Object o1, final Object o2)
	{
		final Class<?> c1 = o1.getClass();
		final Class<?> c2 = o2.getClass();
		if(c1 == c2)
		{
			if(Comparable.class.isAssignableFrom(c1)) 
				return Comparable.class.cast(o1).compareTo(o2); 
			else 
				return o1.hashCode() - o2.hashCode();
		}
		return c1.getName().compareTo(c2.getName());
	}
	
	/**
	 * Binds the id values in order from startIndex and returns the next free index; start 1 with
	 * two ids binds 1 and 2 and returns 3.
	 */
	private static int setIdValues(final int startIndex, final PreparedStatement statement, final TemporalDbValues value)
		throws SQLException
	{
		int index = startIndex;
		for(final Object idValue : value.getIdValues())
		{
			statement.setObject(index, Conversion.mapValueToDB(idValue));
			index++;
		}
		return index;
	}	

	/**
	 * Appends "id1 = ? AND id2 = ?" in getIdNames order, the same order setIdValues binds.
	 */
	private static void appendIdNamesConstraint(final StringBuilder sql, final TemporalDbValues value)
	{
		final Iterator<String> idNames = value.getIdNames().iterator();
		while(idNames.hasNext())
		{
			final String idName = idNames.next();
			sql.append(idName).append(" = ?");
			if(idNames.hasNext())
				sql.append(" AND ");
		}
	}

	/**
	 * One data row split into its key values, its non-temporal key columns (the ids) and the three
	 * temporal bounds; it orders by ids, then by the bounds.
	 */
	private class TemporalDbValues implements Comparable<TemporalDbValues>
	{
		private final int _rowIndex;
		private final List<Object> _values;
		private final List<Object> _keyValues;
		private final List<String> _idNames;
		private final List<Object> _idValues;
		private final long _validFrom;
		private final long _validTo;
		private final long _releaseTo;
		/**
		 * Cached hash, -1 meaning not yet computed.
		 */
		private int _hash;

		TemporalDbValues(final int rowIndex, final List<Object> values)
		{
			_rowIndex = rowIndex;
			_values = values;
			_keyValues = new ArrayList<Object>();
			_idNames = new ArrayList<String>();
			_idValues = new ArrayList<Object>();
			// Bounds stay -1 when the matching column is not among the key columns.
			long validFrom = -1;
			long validTo = -1;
			long releaseTo = -1;
			_hash = -1;
			// Applied before the bounds are read, so both the bounds and the values inserted later
			// are the open-ended ones.
			adjustTimestamps(_values);
			for(int i = 0; i < _columns.size(); ++i)
			{
				final Column column = _columns.get(i);
				// Only key columns are examined: the three temporal columns fill the bounds, every
				// other key column becomes an id in column order.
				if(column.isKey())
				{
					final Object value = _values.get(i);
					_keyValues.add(value);
					if(column.getName().equals(_schema.getFSVALIDFROM()))
					{
						validFrom = ((Number)value).longValue();
					}
					else if(column.getName().equals(_schema.getFSVALIDTO()))
					{
						validTo = ((Number)value).longValue();
					}
					else if(column.getName().equals(_schema.getFSRELEASETO()))
					{
						releaseTo = ((Number)value).longValue();
					}
					else
					{
						_idNames.add(column.getName());
						_idValues.add(value);
					}
				}
			}
			_validFrom = validFrom;
			_validTo = validTo;
			_releaseTo = releaseTo;
		}

		public int getRowIndex()
		{
			return _rowIndex;
		}

		public List<String> getIdNames()
		{
			return _idNames;
		}

		public List<Object> getIdValues()
		{
			return _idValues;
		}

		public long getValidFrom()
		{
			return _validFrom;
		}

		public long getValidTo()
		{
			return _validTo;
		}

		public long getReleaseTo()
		{
			return _releaseTo;
		}

		public List<Object> getValues()
		{
			return _values;
		}

		@Override
		public int hashCode()
		{
			if(_hash == -1)
				_hash = _keyValues.hashCode();
			return _hash;
		}

		@Override
		public boolean equals(final Object obj)
		{
			if(obj instanceof TemporalDbValues)
			{
				final TemporalDbValues v = (TemporalDbValues) obj;
				return _idValues.equals(v.getIdValues()) && _validFrom == v.getValidFrom() && _validTo == v.getValidTo() &&
					_releaseTo == v.getReleaseTo();
			}
			return false;
		}

		@Override
		public int compareTo(final TemporalDbValues v)
		{
			// Fewer ids sort first, then ids pairwise through compareObjects, then valid-from,
			// valid-to and release-to ascending, so a sorted group is handled in order of
			// valid-from.
			int i = _idValues.size() - v.getIdValues().size();
			if(i != 0) return i;

			for(int j = 0; j < _idValues.size(); j++)
			{
				i = compareObjects(_idValues.get(j), v.getIdValues().get(j));
				if(i != 0) return i;
			}

			if(_validFrom != v.getValidFrom()) return _validFrom < v.getValidFrom() ? -1 : 1;
			if(_validTo != v.getValidTo()) return _validTo < v.getValidTo() ? -1 : 1;
			if(_releaseTo != v.getReleaseTo()) return _releaseTo < v.getReleaseTo() ? -1 : 1;
			return 0;
		}
	}
}

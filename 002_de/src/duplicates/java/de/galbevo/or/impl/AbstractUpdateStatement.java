/*
 * Builds and runs one SQL statement that changes rows, using column/value pairs and key columns. A
 * subclass writes the SQL text into _sqlStatement in buildSqlStatement and binds the placeholders
 * in fillParameters. executeUpdate creates the buffer and asks the subclass to build the
 * statement. If buildSqlStatement returns true, the statement is prepared on the context's
 * connection, bound, executed and then closed. Key criteria turn null values into IS NULL with no
 * placeholder, and fillParameterFromKeys leaves out the same null keys, so parameter positions
 * stay in line with the SQL text.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.Conversion;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

abstract class AbstractUpdateStatement extends ORLogging
{
	//------------------------------------------------------------------------
	// static section
	//------------------------------------------------------------------------
	protected static final int    DEF_STATEMENT_SIZE   = 512;
	protected static final int    DEF_COLUMN_NAME_SIZE = 12;
	protected static final int    DEF_WHERE_SIZE       = 256;
	protected static final int    DEF_ORDER_SIZE       = 128;
	//------------------------------------------------------------------------
	// non static section
	//------------------------------------------------------------------------
	// non static fields
	String              _tableName;
	/**
	 * Non-key column values. Stays null until the first add or replace.
	 */
	List<ColumnData>    _datas;
	/**
	 * Key columns used for the WHERE criterion. Stays null until the first addKey.
	 */
	List<ColumnData>    _keyDatas;
	/**
	 * Created once in executeUpdate and then handed as is to every later buildSqlStatement call on
	 * this object.
	 */
	StringBuilder       _sqlStatement;
	// non static methods
	protected abstract boolean buildSqlStatement();

	/**
	 * Must bind every placeholder that buildSqlStatement wrote, in the same order, starting at
	 * JDBC index 1.
	 */
	protected abstract void fillParameters(PreparedStatement stm, PersistentContext persistentContext) throws ORException;

	public void setTableName( final String tableName )
	{
		_tableName = tableName;
	}

	public void add( final ColumnData data )
	{
		if ( _datas == null )
			_datas = new ArrayList<ColumnData>();

		_datas.add( data );
	}

	/**
	 * Because ColumnData equality compares names only, an entry with the same column name is
	 * overwritten in place. For example, [a, b] with replace(b') becomes [a, b']; an unknown name
	 * is appended.
	 */
	public void replace( final ColumnData data )
	{
		if ( _datas == null )
			_datas = new ArrayList<ColumnData>();

		final int index = _datas.indexOf( data );
		if ( index == -1 )
			_datas.add( data );
		else
			_datas.set( index, data);
	}


	public void addKey( final ColumnData data )
	{
          if ( _keyDatas == null )
          {
            _keyDatas = new ArrayList<ColumnData>();
          }

          _keyDatas.add( data );
	}

	/**
	 * Returns the affected row count, or 0 without touching the database when buildSqlStatement
	 * reports nothing to execute.
	 */
	public final int executeUpdate( final PersistentContext context ) throws ORException
	{
		if ( _sqlStatement == null )
			_sqlStatement = new StringBuilder(DEF_STATEMENT_SIZE);

		if ( buildSqlStatement() )
			return execute( context );

		return 0;
	}

	protected String createCriterionFromKeys()
	{
		return createAndCriterion(_keyDatas, true);
	}

	/**
	 * Returns the next free parameter index. For example, index 3 with keys k1=5, k2=null, k3="x"
	 * binds k1 at 3 and k3 at 4, then returns 5.
	 */
	protected int fillParameterFromKeys( final PreparedStatement stm, final int index ) throws ORException
	{
		if ( _keyDatas == null )
			return index;

		// Null keys are written as IS NULL without a placeholder, so they get no parameter.
		final List<ColumnData> keys = new ArrayList<ColumnData>();
		for ( ColumnData data : _keyDatas )
			if ( data.getValue() != null )
				keys.add( data );

		return fillParameters( stm, index, keys );
	}

	/**
	 * Returns an empty string for a null or empty list, and also when every value is null and
	 * bWithNull is false. The result carries no WHERE keyword.
	 */
	protected String createAndCriterion(final List<ColumnData> datas, final boolean bWithNull)
	{
		if (datas != null && !datas.isEmpty())
		{
			final StringBuffer buffer = new StringBuffer(DEF_WHERE_SIZE);
			createAndCriterion(buffer, datas, bWithNull);
			return buffer.toString();
		}

		return "";
	}

	/**
	 * AND is written only when the buffer already holds text, so a non-empty buffer passed in gets
	 * an AND before the first criterion. Example: id=7 and name=null with bWithNull give "id=? AND
	 * name IS NULL ".
	 */
	protected void createAndCriterion(final StringBuffer buffer, final List<ColumnData> datas, final boolean bWithNull)
	{
		if (datas != null && !datas.isEmpty())
		{
			for(ColumnData data : datas)
			{
				final Object value = data.getValue();
				if ( value != null )
				{
					if (buffer.length() > 0)
						buffer.append("AND ");
					buffer.append(data.getName());
					buffer.append("=? ");
				}
				else if (bWithNull)
				{
					if (buffer.length() > 0)
						buffer.append("AND ");
					buffer.append(data.getName());
					// Trailing space as with "=? ", so a following "AND " stays separate.
					buffer.append(" IS NULL ");
				}
			}
		}
	}

	/**
	 * Unlike createAndCriterion, this binds null values too, through setNull with the column's
	 * type code. Callers whose SQL skipped null placeholders must filter the list first. Non-null
	 * values pass through Conversion.mapValueToDB. The next free index is returned, and any
	 * SQLException is wrapped in ORException.
	 */
	protected int fillParameters(final PreparedStatement stm, int index, final List<ColumnData> datas) throws ORException
	{
		if (datas != null && !datas.isEmpty())
		{
			try
			{
				for (ColumnData data : datas)
				{
					Object value = data.getValue();

					if ( value != null )
					{
						value = Conversion.mapValueToDB( value );
						stm.setObject(index++, value);
					}
					else
					{
						stm.setNull(index++, data.getType());
					}

					if ( isDebugEnabled() )
						debug(String.valueOf(value));
				}

				return index;
			}
			catch (SQLException e)
			{
				throw new ORException(e);
			}
                }

                return index;
	}

	/**
	 * Expects addKey to have been called at least once, since _keyDatas is created there.
	 */
	boolean hasKeys()
	{
		return !_keyDatas.isEmpty();
	}

	/**
	 * The statement is closed in finally, whether binding or execution fails or not. On failure,
	 * the message carries the SQL and both column lists.
	 */
	private int execute( final PersistentContext context ) throws ORException
	{
		int rc = 0;
		PreparedStatement stm = null;

		final String sql = _sqlStatement.toString();
		try
		{
			if (isDebugEnabled())
				debug( sql );

			stm = context.getConnection().prepareStatement( sql );

			fillParameters(stm, context);

			rc = stm.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new ORException( e + " / SQL = " + sql + " / " + _keyDatas + " / " + _datas, e );
		}
		finally
		{
                  SQLUtil.finallyClose( stm );
		}

		return rc;
	}
}

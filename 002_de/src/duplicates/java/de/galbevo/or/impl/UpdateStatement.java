/*
 * Builds a parameterized SQL UPDATE for one row and binds its values. buildSqlStatement writes the
 * SET placeholders and the key WHERE clause, and fillParameters must walk _datas in the same order
 * so each value lands on its placeholder.
 */
package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.Conversion;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdateStatement extends AbstractUpdateStatement
{
	@Override
	protected boolean buildSqlStatement()
	{
		// With no column data no SQL is built and false is returned.
		if ((_datas == null) || (_datas.size() == 0))
		{
			return false;
		}

		_sqlStatement.append("UPDATE ");
		_sqlStatement.append(_tableName);
		_sqlStatement.append(" ");
		_sqlStatement.append("SET ");

		boolean bInserted = false;
		for (final ColumnData data : _datas)
		{
			if (bInserted == true)
			{
				_sqlStatement.append(", ");
			}
			_sqlStatement.append(data.getName());
			_sqlStatement.append("=? ");
			bInserted = true;
		}

		if (bInserted)
		{
			_sqlStatement.append("WHERE ");
			_sqlStatement.append(createCriterionFromKeys());
		}

		return bInserted;
	}

	@Override
	protected void fillParameters(final PreparedStatement stm, final PersistentContext context) throws ORException
	{
		try
		{
			int index = 1;
			if (_datas != null)
			{
				for (final ColumnData data : _datas)
				{
					Object value = data.getValue();
					if (isDebugEnabled())
					{
						debug(String.valueOf(value));
					}

					// Null.INSTANCE is handled like null and bound as SQL NULL with the column's
					// type.
					if (value != null && value != Null.INSTANCE)
					{
						value = Conversion.mapValueToDB(value);
						stm.setObject(index++, value);
					}
					else
					{
						stm.setNull(index++, data.getType());
					}
				}
			}

			// Key parameters follow the SET values: with two columns, indices 1 and 2 are used and
			// keys start at 3.
			if (index > 1)
			{
				fillParameterFromKeys(stm, index);
			}
		}
		catch (final SQLException e)
		{
			throw new ORException(e);
		}
	}
}

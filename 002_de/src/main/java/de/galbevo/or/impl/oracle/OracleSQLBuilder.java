package de.galbevo.or.impl.oracle;

import de.galbevo.or.impl.generic.GenericSQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class OracleSQLBuilder extends GenericSQLBuilder
{

	@Override
	protected PreparedStatement createStatementForUpdate(String sql, Connection connection) throws SQLException
	{
		if (isDebugEnabled())
		{
			debug(sql);
		}
		return connection.prepareStatement(sql,
				ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
	}

	@Override
	public String applyLimit(String sql, int limit, List<Object> values)
	{
		values.add(limit);
		// With no ORDER BY, GROUP BY or WHERE, ROWNUM can filter directly in a WHERE clause of its own.
		if (!sql.contains("ORDER BY ") && !sql.contains("GROUP BY ") && !sql.contains("WHERE "))
		{
			return sql + " WHERE ROWNUM <= ?";
		}
		else
		{
			// The statement is wrapped so that ROWNUM limits rows only after sorting or grouping, and
			// applies to the whole condition. The check is textual, so any "WHERE " in the statement,
			// even in a subquery, leads to the wrapping.
			return "SELECT * FROM (" + sql + ") WHERE ROWNUM <= ?";
		}
	}

}

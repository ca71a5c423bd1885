/*
 * Builds MySQL row limits by appending a "LIMIT ?" placeholder and adding the limit as the last
 * bind value.
 */
package de.galbevo.or.impl.mysql;

import de.galbevo.or.impl.generic.GenericSQLBuilder;

import java.util.List;

public class MySQLBuilder extends GenericSQLBuilder
{

	public MySQLBuilder()
	{
		super();
	}

	@Override
	public String applyLimit(String sql, int limit, List<Object> values)
	{
		values.add(limit);
		return sql + " LIMIT ?";
	}
}

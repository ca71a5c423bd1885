/*
 * Abstracts database-specific SQL. Implementations build a row-locking select for a table from
 * column-equality conditions, and they add a row limit to a SQL string while receiving the
 * bind-parameter list alongside.
 */
package de.galbevo.or;

import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * DB-specifische Provider für Select-Statements berücksichtigen <code>applyLimit</code>, <code>createSelectForUpdate</code>.
 */
public interface SQLBuilder
{
	public PreparedStatement createSelectForUpdate(
			Connection con, Table table, List<ColumnEqual> columnEquals) throws SQLException;
	
    public String applyLimit(String sql, int limit, List<Object> paramList);

}

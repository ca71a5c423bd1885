package de.galbevo.or.impl.mssql;

import de.galbevo.or.impl.generic.GenericSQLBuilder;
import de.galbevo.or.schema.Table;

import java.util.List;

/**
 * Der Generator fuer SQL-Statements.
 * Spezialisierung fuer MS-SQL (Microsoft SQL-Server).
 * Es wird for update durch ein SQL-Hint WITH (ROWLOCK, UPDLOCK) ersetzt
 * 
 */
public class MSSQLSQLBuilder extends GenericSQLBuilder
{
  @Override
  protected void appendTableForUpdate( Table table, StringBuffer sqlBuffer )
  {
    sqlBuffer.append( " FROM " );
    // The lock hint follows the table name, which takes the place of a trailing FOR UPDATE clause.
    sqlBuffer.append( table.getExtName() );

    // row-level update lock instead of FOR UPDATE
    sqlBuffer.append( " WITH (ROWLOCK, UPDLOCK)" );
  }

  @Override
  protected void appendForUpdate( StringBuffer sql )
  {
    // no constraint after order by
  }

  /**
   * Das Limit fuer ein SQL-Statement wird durch das Setzen des entsprechenden Hints erreicht.
   * Dieses muss nach SELECT eingefuegt werden.
   *
   * @see de.galbevo.or.SQLBuilder#applyLimit(String, int, java.util.List)
   */
  @Override
  public String applyLimit( String sqlStmt, int limit, List<Object> values )
  {
    if( sqlStmt.startsWith( "SELECT " ) )
    {
      final int distinctIndex = sqlStmt.indexOf( " DISTINCT " );
      // Only a DISTINCT right after the opening SELECT (index 6) is handled; a later one, e.g. in a
      // subquery, gets the plain TOP.
      if( distinctIndex == 6 )
      {
        // special handling for select distinct
        return "SELECT DISTINCT TOP " + limit + sqlStmt.substring( 9 + distinctIndex );
      }
      else
      {
        // Example: "SELECT a FROM t" with limit 10 becomes "SELECT TOP 10 a FROM t".
        return "SELECT TOP " + limit + sqlStmt.substring( 6 );
      }
    }

    // Statements not starting with an upper-case "SELECT " are returned unchanged.
    return sqlStmt;
  }
}

/*
 * Adapts the generic SQL builder for DB2: it appends no FOR UPDATE clause, so update statements
 * get their updatability from a result set prepared as forward-only and CONCUR_UPDATABLE instead.
 */
package de.galbevo.or.impl.db2;

import de.galbevo.or.impl.generic.GenericSQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DB2SQLBuilder extends GenericSQLBuilder {

  @Override
  protected void appendForUpdate(StringBuffer buffer) {
    // not supported
  }

  @Override
  protected PreparedStatement createStatementForUpdate(String sql, Connection connection) throws SQLException {
    if(isDebugEnabled()) {
      debug(sql);
    }
    return connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
  }
}

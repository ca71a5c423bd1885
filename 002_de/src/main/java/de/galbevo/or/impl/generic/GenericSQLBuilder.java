/*
 * Builds JDBC statements that select and lock rows of one table by column equality, along with a
 * pass-through limit hook. createSelectForUpdate assembles the SQL from the protected hooks in a
 * fixed order (column list, FROM clause, WHERE, FOR UPDATE), prepares it through
 * createStatementForUpdate and then binds the predicate values by position.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.or.SQLBuilder;
import de.galbevo.or.impl.ORLogging;
import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Default SQLBuilder Implementation
 *
 */
public class GenericSQLBuilder extends ORLogging implements SQLBuilder {

  /**
   * Unlimited, no changes
   */
  @Override
  public String applyLimit(final String pInSQL, final int pLimit, final List<Object> pParameters) {
    // The limit and the parameter list are ignored, so the generic dialect never restricts the row
    // count.
    return pInSQL;
  }

  @Override
  public PreparedStatement createSelectForUpdate(final Connection pConnection, final Table pTable,
                                                 final List<ColumnEqual> pPredicates) throws SQLException {
    final StringBuffer sql = new StringBuffer(512);
    // The WHERE text is built separately so it can be left out entirely when there are no
    // predicates.
    final StringBuffer where = new StringBuffer(256);
    final List<Object> parameters = new ArrayList<Object>();

    sql.append("SELECT ");
    appendColumnClause(pTable.getColumns(), sql);
    appendTableForUpdate(pTable, sql);

    // Predicates on attributes a and b give "a=? AND b=? ", and their values are added to
    // parameters in the same order, which keeps each placeholder aligned with its value.
    for (final ColumnEqual ce : pPredicates) {
      if (where.length() > 0) {
        where.append("AND ");
      }
      where.append(ce.getAttributeName());
      where.append("=? ");

      parameters.add(ce.getValue());
    }

    if (parameters.size() > 0) {
      sql.append(" WHERE ");
      sql.append(where.toString());
    }

    // With two predicates the full text is "SELECT x, y FROM T WHERE a=? AND b=?  FOR UPDATE";
    // with none it is "SELECT x, y FROM T FOR UPDATE".
    appendForUpdate(sql);

    final PreparedStatement stmt = createStatementForUpdate(sql.toString(), pConnection);

    // apply query parameters
    for (int i = 0; i < parameters.size(); ++i) {
      final Object param = parameters.get(i);
      debug(String.valueOf(param));
      // JDBC parameter indexes are 1-based, so list entry i binds to placeholder i + 1.
      stmt.setObject(i + 1, param);
    }

    return stmt;
  }

  private void appendColumnClause(final Collection<Column> pColumns, final StringBuffer pSQL) {
    boolean separator = false;
    for (final Column column : pColumns) {
      if (separator) {
        pSQL.append(", ");
      }
      pSQL.append(column.getExtName());
      separator = true;
    }
  }

  protected void appendTableForUpdate(final Table pTable, final StringBuffer pSQL) {
    pSQL.append(" FROM ");
    pSQL.append(pTable.getExtName());
  }

  protected void appendForUpdate(final StringBuffer pSQL) {
    pSQL.append(" FOR UPDATE");
  }

  protected PreparedStatement createStatementForUpdate(final String pSQL, final Connection pConnection)
          throws SQLException {
    if (isDebugEnabled()) {
      debug(pSQL);
    }

    // The scroll-sensitive, updatable result type lets callers modify the locked rows through the
    // returned result set.
    return pConnection.prepareStatement(pSQL, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
  }

}

/*
 * Builds a parameterized INSERT for the table name and column data held by the base class. Column
 * names go into one buffer and one "?" per column into another, and both are appended to the
 * statement only when at least one column exists. fillParameters then binds the column values in
 * the same order, starting at index 1.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;

import java.sql.PreparedStatement;

/**
 * Represents and generates an INSERT-statement
 */
class InsertStatement extends AbstractUpdateStatement {

  private StringBuffer _columnClause;
  private StringBuffer _valueClause;

  @Override
  protected boolean buildSqlStatement() {
    boolean bInserted;

    // The buffers are created on first use and are not cleared here, so a second build on the same
    // instance appends to the earlier text.
    initSqlStatement();

    // Example: columns A and B on table T give "INSERT INTO T (A, B)VALUES (?, ?)"; the missing
    // space before VALUES is still valid SQL.
    bInserted = fillColumns();
    if (bInserted) {
      _columnClause.append(")");
      _valueClause.append(")");

      _sqlStatement
        .append(_columnClause)
        .append(_valueClause);
    }

    return bInserted;
  }

  /*
   * Fills the prepared statement with the column values.
   */
  protected void fillParameters(PreparedStatement stm, PersistentContext context) throws ORException {
    // Parameter 1 matches the first "?" because fillColumns writes the placeholders in the same
    // order as _datas.
    fillParameters(stm, 1, _datas);
  }

  private void initSqlStatement() {
    if (_columnClause == null) {
      _columnClause = new StringBuffer(512);
    }

    if (_valueClause == null) {
      _valueClause = new StringBuffer(512);
    }

    _sqlStatement.append("INSERT INTO ");
    _sqlStatement.append(_tableName);
    _sqlStatement.append(" ");

    _columnClause.append("(");
    _valueClause.append("VALUES ");
    _valueClause.append("(");
  }

  private boolean fillColumns() {
    // With no columns, false is returned and the statement holds only the "INSERT INTO T " prefix.
    if (_datas.isEmpty()) {
      return false;
    }

    boolean notFirstColumn = false;
    for (ColumnData data : _datas) {
      // Separators go before every column except the first, which keeps both lists free of a
      // trailing comma.
      if (notFirstColumn) {
        _columnClause.append(", ");
        _valueClause.append(", ");
      }

      _valueClause.append("?");
      _columnClause.append(data.getName());

      notFirstColumn = true;
    }
    return notFirstColumn;
  }
}

/*
 * Builds a DELETE FROM statement whose WHERE clause comes from the key columns. Only the keys are
 * bound as parameters.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;

import java.sql.PreparedStatement;

class DeleteStatement extends AbstractUpdateStatement {

    @Override
    protected boolean buildSqlStatement() {
        _sqlStatement.append("DELETE ");
        _sqlStatement.append("FROM ");
        _sqlStatement.append(_tableName);
        _sqlStatement.append(' ');

        StringBuffer whereClause = new StringBuffer(512);
        whereClause.append(createCriterionFromKeys());

        // If the key criterion is empty, the WHERE clause is left out and the statement applies to
        // every row of the table.
        if (whereClause.length() > 0) {
            _sqlStatement.append("WHERE ");
            _sqlStatement.append(whereClause);
        }

        return true;
    }

    @Override
    protected void fillParameters(PreparedStatement stm, PersistentContext ctx) throws ORException {
        // With no SET values, key parameters start at index 1.
        fillParameterFromKeys(stm, 1);
    }
}

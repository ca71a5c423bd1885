/*
 * Builds and binds a JDBC UPDATE for one table, with the SET list taken from the collected column
 * data and the WHERE clause built by createCriterionFromKeys and bound by fillParameterFromKeys.
 */
package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.Conversion;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdateStatement extends AbstractUpdateStatement {

   @Override
   protected boolean buildSqlStatement() {
      if (_datas == null || _datas.size() == 0) {
         return false;
      }
      // TODO: cache sql statement
      _sqlStatement.append("UPDATE ");
      _sqlStatement.append(_tableName);
      _sqlStatement.append(" ");
      _sqlStatement.append("SET ");

      boolean bInserted = false;
      for (final ColumnData data : _datas) {
         if (bInserted) {
            _sqlStatement.append(", ");
         }
         _sqlStatement.append(data.getName());
         _sqlStatement.append("=? ");
         bInserted = true;
      }
      if (bInserted) {
         _sqlStatement.append("WHERE ");
         _sqlStatement.append(createCriterionFromKeys());
      }
      return bInserted;
   }

   @Override
   protected void fillParameters(final PreparedStatement stm, final PersistentContext context) throws ORException {
      try {
         int index = 1;
         if (_datas != null) {
            for (final ColumnData data : _datas) {
               final Object value = data.getValue();
               final Object mappedValue;
               if (value == Null.INSTANCE || value == null) {
                  mappedValue = value;
                  stm.setNull(index++, data.getType());
               } else {
                  mappedValue = Conversion.mapValueToDB(value);
                  stm.setObject(index++, mappedValue);
               }
               if (isDebugEnabled()) {
                  // The converted value is shown in parentheses only when conversion returned a
                  // different object.
                  final String mapping = value == mappedValue ? "" : " (" + mappedValue + ')';
                  debug(data.getName() + '=' + value + mapping);
               }
            }
         }
         if (index > 1) {
            fillParameterFromKeys(stm, index);
         }
      } catch (final SQLException sqle) {
         throw new ORException(sqle);
      }
   }

}

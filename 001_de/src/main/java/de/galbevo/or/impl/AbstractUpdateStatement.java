/*
 * Base for the insert, update and delete statements. Callers set a table name, collect value
 * columns with add or replace and key columns with addKey, then call executeUpdate. Subclasses
 * write the SQL into the shared builder in buildSqlStatement and bind values in fillParameters.
 * The helpers here build AND criteria and bind parameters in matching order. execute prepares the
 * statement on the context's connection, runs it and closes it in a finally block.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.Conversion;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation for update statements (delete, insert, update)
 */
abstract class AbstractUpdateStatement extends ORLogging {
  
  /**
   * Initial capacities for the StringBuilder and StringBuffer instances; they only presize buffers
   * and do not limit lengths.
   */
  protected static final int DEF_STATEMENT_SIZE = 512;
  protected static final int DEF_COLUMN_NAME_SIZE = 12;
  protected static final int DEF_WHERE_SIZE = 256;
  protected static final int DEF_ORDER_SIZE = 128;
  
  String _tableName;
  /**
   * Value columns and key columns; each list is created on its first add, so it stays null when
   * nothing was added.
   */
  List<ColumnData> _datas;
  List<ColumnData> _keyDatas;
  /**
   * Created by executeUpdate on first use and kept afterwards; subclasses append the SQL to it.
   */
  StringBuilder _sqlStatement;
  
  protected abstract boolean buildSqlStatement();

  protected abstract void fillParameters(PreparedStatement stm, PersistentContext context) throws ORException;

  public void setTableName(String tableName) {
    _tableName = tableName;
  }
  
  public void add(ColumnData data) {
    if (_datas == null) {
      _datas = new ArrayList<ColumnData>();
    }
    _datas.add(data);
  }

  public void replace(ColumnData data) {
    if (_datas == null) {
      _datas = new ArrayList<ColumnData>();
    }
    // Matching relies on ColumnData.equals: an equal entry is overwritten in place and keeps its
    // position, otherwise the data is appended.
    int index = _datas.indexOf(data);
    if (index == -1) {
      _datas.add(data);
    } else {
      _datas.set(index, data);
    }
  }
  
  public void addKey(ColumnData data) {
    if (_keyDatas == null) {
      _keyDatas = new ArrayList<ColumnData>();
    }
    _keyDatas.add(data);
  }

  public final int executeUpdate(PersistentContext context) throws ORException {
    if (_sqlStatement == null) {
      _sqlStatement = new StringBuilder(DEF_STATEMENT_SIZE);
    }

    // When buildSqlStatement returns false, execution is skipped and zero affected rows are
    // reported.
    if (buildSqlStatement()) {
      return execute(context);
    }
    return 0;
  }

  protected String createCriterionFromKeys() {
    return createAndCriterion(_keyDatas, true);
  }

  protected int fillParameterFromKeys(PreparedStatement stm, int index) throws ORException {
    // Null key values are left out because the criterion writes them as IS NULL with no
    // placeholder. The return value is the next free parameter index.
    List<ColumnData> keys = new ArrayList<ColumnData>();
    if (_keyDatas != null) {
      for (ColumnData data : _keyDatas) {
        if (data.getValue() != null) {
          keys.add(data);
        }
      }
    }
    return fillParameters(stm, index, keys);
  }
  
  protected String createAndCriterion(final List<ColumnData> datas, boolean bWithNull) {
    if (datas == null || datas.isEmpty()) {
      return "";
    }
    StringBuffer buffer = new StringBuffer(DEF_WHERE_SIZE);
    createAndCriterion(buffer, datas, bWithNull);
    return buffer.toString();
  }
  
  protected void createAndCriterion(StringBuffer buffer, final List<ColumnData> datas, boolean bWithNull) {
    if (datas == null || datas.isEmpty()) {
      return;
    }
    
    for (ColumnData data : datas) {
      Object value = data.getValue();
      // Only non-null values get a "?" placeholder; fillParameterFromKeys skips null keys in the
      // same way, so the parameter indexes match.
      if (value != null) {
        // Separators depend on the buffer length, so a caller passing a buffer that already holds
        // text gets AND before the first term. With keys A=1 and B=null and bWithNull set, the
        // result is A=? AND B IS NULL; without bWithNull it is A=?.
        if (buffer.length() > 0) {
          buffer.append("AND ");
        }
        buffer.append(data.getName());
        buffer.append("=? ");
      } else if (bWithNull) {
        if (buffer.length() > 0) {
          buffer.append("AND ");
        }
        buffer.append(data.getName());
        buffer.append(" IS NULL ");
      }
    }
  }
  
  protected int fillParameters(PreparedStatement stm, int index, final List<ColumnData> datas) throws ORException {
    if (datas != null && !datas.isEmpty()) {
      try {
        for (ColumnData data : datas) {
          Object value = data.getValue();
          Object mappedValue;
          if (value != null) {
            // Non-null values are converted by Conversion.mapValueToDB before binding, and nulls
            // are bound with the column's SQL type. The index advances either way: starting at 1
            // with three columns returns 4.
            mappedValue = Conversion.mapValueToDB(value);
            stm.setObject(index++, mappedValue);
          } else {
            mappedValue = null;
            stm.setNull(index++, data.getType());
          }
          
          if (isDebugEnabled()) {
            // The mapped value is logged only when conversion returned a different object.
            String mapping = (value != mappedValue ? " (" + mappedValue + ')' : "");
            debug(data.getName() + '=' + value + mapping);
          }
          
        }
      } catch (SQLException ex) {
        throw new ORException(ex);
      }
    }
    return index;
  }
  
  boolean hasKeys() {
    return _keyDatas != null && !_keyDatas.isEmpty();
  }
  
  private int execute(PersistentContext context) throws ORException {
    int rc = 0;
    PreparedStatement stm = null;
    String sql = _sqlStatement.toString();
    
    try {
      if (isDebugEnabled()) {
        debug(sql);
      }
      
      stm = context.getConnection().prepareStatement(sql);
      fillParameters(stm, context);
      rc = stm.executeUpdate();
      
    } catch (SQLException ex) {
      // The message carries the SQL and both column lists, which helps locate the failing
      // statement.
      throw new ORException(ex + " / SQL = " + sql + " / " + _keyDatas + " / " + _datas, ex);
    } finally {
      // Closing in finally releases the statement on success and on failure.
      SQLUtil.finallyClose(stm);
    }
    return rc;
  }
  
}

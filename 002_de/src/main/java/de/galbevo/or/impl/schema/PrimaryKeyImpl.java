package de.galbevo.or.impl.schema;

import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.PrimaryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Primary key of a table: its name and key columns.
 */
public final class PrimaryKeyImpl implements PrimaryKey
{
   private static final long serialVersionUID = 0L;

   private final String _name;
   private String _dbName;
   private boolean _autoIncrement;
   private final List<Column> _columns;


   public PrimaryKeyImpl(final String name, final List<Column> columns)
   {
      _name = name;
      // Copied, so later changes to the caller's list do not alter the key.
      _columns = new ArrayList<Column>(columns);
   }


   @Override
   public String getName()
   {
      return _name;
   }


   @Override
   public String getDBName()
   {
      // Until a database name is set, the logical name is used.
      if (_dbName == null) return _name;
      return _dbName;
   }


   @Override
   public void setDBName(final String dbName)
   {
      _dbName = dbName;
   }


   @Override
   public boolean isAutoIncrement()
   {
      return _autoIncrement;
   }


   @Override
   public void setAutoIncrement(final boolean autoIncrement)
   {
      _autoIncrement = autoIncrement;
   }


   @Override
   public List<Column> getColumns()
   {
      // This is a read-only view of the copied list.
      return Collections.unmodifiableList(_columns);
   }


   /** Whether the key consists of exactly the given columns (in any order). */
   public boolean isDefinedBy(final List<Column> columns)
   {
      // Order is ignored, and the size check keeps a larger column set from matching a smaller
      // one.
      return _columns.size() == columns.size() && _columns.containsAll(columns);
   }


   @Override
   public String toString()
   {
      // For example "PRIMARY KEY PK_T (ID, VERSION)".
      final StringBuilder buffer = new StringBuilder("PRIMARY KEY ").append(getDBName()).append(" (");
      for (int i = 0; i < _columns.size(); i++)
      {
         if (i > 0) buffer.append(", ");
         buffer.append(_columns.get(i).getName());
      }
      return buffer.append(')').toString();
   }
}

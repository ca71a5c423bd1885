/*
 * Describes one foreign key: a name and an optional database name, the parent table, paired lists
 * of parent and child columns filled through add, a one-to-one flag and the attribute it serves.
 * Each name falls back to the other when unset. The column lists start empty, become a singleton
 * on the first pair and an ArrayList copy from the second pair on. The column getters return only
 * unmodifiable lists.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.common.util.Objects;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements a <code>ForeignKey</code>.
 */
public final class ForeignKeyImpl
implements ForeignKey
{
   private static final long serialVersionUID = 0L;

   /**
    * Name given by the no-argument constructor.
    */
   private static final String EMPTY                 = "";
   /**
    * Initial capacity only; the first add replaces these lists.
    */
   private static final int    DEF_COLUMN_SIZE       = 3;


   private boolean _oneToOne;
   private String _name;
   private String _dbName;
   private String _attributeName;
   private Table _parentTable;

   /**
    * Parallel lists: the child column at each index references the parent column at the same
    * index, kept in step by add.
    */
   private List<Column> _parentColumns = new ArrayList<Column>(DEF_COLUMN_SIZE);
   private List<Column> _childColumns = new ArrayList<Column>(DEF_COLUMN_SIZE);


   public ForeignKeyImpl()
   {
      this(EMPTY);
   }


   public ForeignKeyImpl(final String name)
   {
      this(name, null);
   }


   public ForeignKeyImpl(final String name, final String dbName)
   {
      this(name, dbName, false);
   }


   public ForeignKeyImpl(final String name, final String dbName, final boolean oneToOne)
   {
      _name = name;
      _dbName = dbName;
      _oneToOne = oneToOne;
   }


   @Override
   public String getName()
   {
      // Falls back to the database name, so a key built with only a dbName still has a name.
      if (_name == null) return _dbName;
      return _name;
   }


   @Override
   public void setName(final String name)
   {
      _name = name;
   }


   @Override
   public String getDBName()
   {
      if (_dbName == null) return _name;
      return _dbName;
   }


   @Override
   public void setDBName(final String name)
   {
      _dbName = name;
   }


   @Override
   public Table getParentTable()
   {
      return _parentTable;
   }


   @Override
   public void setParentTable(final Table table)
   {
      _parentTable = table;
   }


   @Override
   public void add(final Column parentColumn, final Column childColumn)
   {
      if (_parentColumns.size() == 0)
      {
         // Sizes 0 and 1 swap in a new list because the singleton list cannot grow; from size 2
         // on, the ArrayList is appended in place.
         _parentColumns = Collections.singletonList(parentColumn);
      }
      else if (_parentColumns.size() == 1)
      {
         _parentColumns = new ArrayList<Column>(_parentColumns);
         _parentColumns.add(parentColumn);
      }
      else
      {
         _parentColumns.add(parentColumn);
      }

      if (_childColumns.size() == 0)
      {
         _childColumns = Collections.singletonList(childColumn);
      }
      else if (_childColumns.size() == 1)
      {
         _childColumns = new ArrayList<Column>(_childColumns);
         _childColumns.add(childColumn);
      }
      else
      {
         _childColumns.add(childColumn);
      }
   }


   @Override
   public List<Column> getChildColumns()
   {
      // Size 1 returns the stored singleton, already immutable; larger lists are wrapped so
      // callers cannot change them.
      switch (_childColumns.size())
      {
         case 0: return Collections.emptyList();
         case 1: return _childColumns;
         default: return Collections.unmodifiableList(_childColumns);
      }
   }


   @Override
   public List<Column> getParentColumns()
   {
      switch (_parentColumns.size())
      {
         case 0: return Collections.emptyList();
         case 1: return _parentColumns;
         default: return Collections.unmodifiableList(_parentColumns);
      }
   }


   @Override
   public boolean isOneToOne()
   {
      return _oneToOne;
   }


   @Override
   public void setOneToOne(final boolean oneToOne)
   {
      _oneToOne = oneToOne;
   }


   @Override
   public String getAttributeName()
   {
      return _attributeName;
   }


   @Override
   public void setAttributeName(final String attributeName)
   {
      _attributeName = attributeName;
   }


   @Override
   public boolean equals(final Object o)
   {
      return o != null && (o == this|| o.getClass() == getClass() && _equals((ForeignKeyImpl) o));
   }


   /**
    * Keys with the same name but different parent tables are not equal, though they hash alike.
    */
   private boolean _equals(final ForeignKeyImpl o)
   {
      // This compares getName, so the DB name fallback matches the one hashCode uses.
      return Objects.equal(getName(), o.getName()) && Objects.equal(_parentTable, o._parentTable);
   }


   @Override
   public int hashCode()
   {
      return getName().hashCode();
   }


   @Override
   public String toString()
   {
      final StringBuffer buffer = new StringBuffer(512);
      toString(buffer);
      return buffer.toString();
   }


   protected void toString(final StringBuffer buffer)
   {
      buffer.append("Foreign key: ");
      buffer.append(getName());
      buffer.append(", ");
      buffer.append(getDBName());
      if (_attributeName != null)
      {
         buffer.append(", attr=");
         buffer.append(_attributeName);
      }
      buffer.append(" (");
      // Each column name is followed by ', ', so two child columns print as '(a_id, b_id, )'.
      for (Column c : _childColumns)
      {
         buffer.append(c.getName()).append(", ");
      }
      buffer.append(")\n");
      buffer.append("  Parent: ");
      if (_parentTable != null) buffer.append(_parentTable.getName());
      buffer.append(" (");
      for (Column c : _parentColumns)
      {
         buffer.append(c.getName()).append(", ");
      }
      buffer.append(")");
   }
}

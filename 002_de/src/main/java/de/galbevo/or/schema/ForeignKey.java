package de.galbevo.or.schema;

import java.io.Serializable;
import java.util.List;

/**
 * Interface of all foreign keys.
 */
public interface ForeignKey extends Serializable {
   /**
    * Returns the name of the foreign key.
    *
    * @return The name of the foreign key.
    */
   String getName();

   /**
    * Sets the name of the foreign key.
    *
    * @param name The name of the foreigen key.
    */
   void setName(final String name);

   /**
    * Sets the name of the foreign key to persist it on the database.
    */
   void setDBName(String dbName);

   /**
    * Returns the name of the foreign key to persist it on the database.
    *
    * @return The name of the foreign key.
    */
   String getDBName();

   /**
    * Returns the parent table of the foreign key.
    *
    * @return The parent table of the foreign key.
    */
   Table getParentTable();

   /**
    * Sets the parent table of this foreign key. The parent table is the table
    * which contains the primary and/or unique key.
    *
    * @param table The parent table of the foreign key.
    * @throws NullPointerException If the given table is <code>null</code>.
    */
   void setParentTable(final Table table);

   /**
    * Adds a column pair to this foreign key.
    *
    * @param childColumn  Defines which column belongs to the child table.
    * @param parentColumn Defines which column defines the key column which has this column as
    *                     a reference.
    * @throws NullPointerException If one of the column parmaters are <code>null</code>.
    */
   void add(final Column childColumn, final Column parentColumn);

   /**
    * Returns all columns which represents the references to the parent table.
    *
    * @return A list of columns which represents the references to the parent table.
    */
   List<Column> getChildColumns();

   /**
    * Returns all columns which represents the columns of the parent table.
    *
    * @return A List of columns which represents the columns of the parent table.
    */
   List<Column> getParentColumns();

   /**
    * Returns <code>true</code> if this is a One-to-One relation, else <code>false</code>.
    */
   boolean isOneToOne();

   /**
    * Marks whether the relation represented by this foreign key is one-to-one; isOneToOne reports
    * the value set here.
    */
   void setOneToOne(boolean oneToOne);

   /**
    * Sets the name of the attribute which is representing this foreign key.
    *
    * @param attributeName The name of the attribute which is representing this foreign key.
    */
   void setAttributeName(final String attributeName);

   /**
    * Returns the name of the attribute which is representing this foreign key.
    *
    * @return The name of the attribute which is representing this foreign key.
    */
   String getAttributeName();
}

package de.galbevo.or.schema;

import java.io.Serializable;
import java.util.List;

/**
 * Instances of classes which implements this interface representing the primary key structure of an
 * {@link de.galbevo.or.schema.EntityType}.
 */
public interface PrimaryKey extends Serializable {
   /**
    * Returns the name of the primary key.
    *
    * @return The name of the primary key if one is set, else <code>null</code>.
    */
   String getName();

   /**
    * Returns the name of the primary key to persist it on the database.
    *
    * @return The name of the primary key.
    */
   String getDBName();

   /**
    * Sets the name of the primary key to persist it on the database.
    */
   void setDBName(String dbName);

   /**
    * Checks whether the current primary key is autoincremented by the database
    * system or not.
    *
    * @return <code>true</code> if this primary key is autoincremented.
    */
   boolean isAutoIncrement();

   /**
    * Sets the autoincrement flag for this primary key.
    *
    * @param autoIncrement The autoincrement flag for this primary key.
    */
   void setAutoIncrement(boolean autoIncrement);

   /**
    * Returns all primary keys. In normal cases, this list contains only one
    * object. But sometimes primary keys are spread across multiple columns.
    *
    * @return All primary keys.
    */
   List<Column> getColumns();
}

package de.galbevo.or.schema;

import java.io.Serializable;

/**
 * This interface represents a column of a database table.
 *
 */
public interface Column extends Cloneable, Serializable {
   String UNKNOWN = "UNKNOWN";

   String XML_INTEGER = "xs:integer";

   String XML_BOOLEAN = "xs:boolean";

   String XML_STRING = "xs:string";

   String XML_DATE = "xs:date";

   String XML_DECIMAL = "xs:decimal";

   String XML_XML = "xml";

   String XML_BINARY = "binary";

   String XML_LONG = "xs:long";

   String XML_UUID = "xs:uuid";

   String XML_JSON = "xs:json";

   /**
    * The order of the constants must stay as it is if ordinals are stored or compared elsewhere.
    */
   enum TypeCode {
      TYPE_UNKNOWN,
      TYPE_INTEGER,
      TYPE_BOOLEAN,
      TYPE_STRING,
      TYPE_DATE,
      TYPE_DECIMAL,
      TYPE_XML,
      TYPE_BINARY,
      TYPE_LONG,
      TYPE_UUID,
      TYPE_JSON;

      /**
       * Strips the "TYPE_" prefix, so TYPE_DECIMAL displays as "DECIMAL"; every constant must keep
       * that prefix or substring would yield a wrong name.
       */
      public String displayName() {
         return this.name().substring("TYPE_".length());
      }
   }

   Column clone();

   /**
    * Returns the name of the column.
    *
    * @return The name of the column.
    */
   String getName();

   /**
    * Sets the name of the column.
    *
    * @param name The name of the column.
    */
   void setName(final String name);

   /**
    * Return the qualified column name (tablealias.columnname).
    *
    * @return The qualified column name.
    */
   String getExtName();

   /**
    * Return the table alias defined within the database schema or the name of the table,
    * to which this column belongs.
    */
   String getTableAlias();


   /**
    * Returns the extended column name (tablealias.columnname).
    *
    * @param aliasName The table name to use for the extended column name.
    * @return The extended column name.
    */
   String getExtName(final String aliasName);

   /**
    * Returns the type code of the column.
    *
    * @return The type code of the column.
    * @see TypeCode
    */
   TypeCode getTypeCode();

   /**
    * Sets the type code for this attribute.
    *
    * @param typeCode The given type code.
    */
   void setTypeCode(final TypeCode typeCode);

   /**
    * Returns the length of the column.
    *
    * @return The length of the column.
    */
   int getSize();

   /**
    * Sets the size for the column.
    *
    * @param size The size in bytes of the column.
    */
   void setSize(final int size);

   /**
    * Checks whether the current column is a key column.
    *
    * @return <code>true</code> if the current column is a key column.
    */
   boolean isKey();

   /**
    * Checks whether the current column is required.
    *
    * @return <code>true</code> if the current column is required.
    */
   boolean isRequired();

   /**
    * Indicates that this attribute is marked as invalid, if a strict schema parsing is done.
    */
   boolean isInvalid();

   /**
    * Returns the "default" value of the column.
    *
    * @return The default value of the column.
    */
   Object getDefaultValue();

   /**
    * A helper method which encapsulates all necessary changes for object "cloning" and
    * data type access.
    *
    * @param value The value to set.
    * @return The converted value.
    */
   Object convert(Object value);

   void setKey(boolean key);

   void setRequired(boolean required);

   void setInvalid(boolean invalid);
}

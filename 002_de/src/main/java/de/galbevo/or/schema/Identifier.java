package de.galbevo.or.schema;

import java.io.Serializable;
import java.util.List;

/**
 * This interface represents any technical database identifier or a list of primary key attribute values.
 */
public interface Identifier extends Serializable {
   /**
    * Returns the EntityType name describing the target objects of this closure.
    *
    * @return The EntityType name of this closure.
    */
   String getEntityTypeName();

   /**
    * Returns the value of the identifier at the specified position.
    *
    * @param index The index of the value of the desired value of the identifier.
    * @return The value of the identifier at the specified position.
    */
   Object getValue(int index);

   /**
    * Returns the value of the identifier for the attribute specified by its name.
    *
    * @param attributeName A unique name of the desired parameter.
    * @return The value of the identifier for the attribute specified by its name.
    */
   Object getValue(String attributeName);

   /**
    * Returns a list of all values of this identifier.
    *
    * @return A list of all values of this identifier.
    */
   List<Object> getValues();

   /**
    * Returns the name of the keyattribute at the given position.
    *
    * @param index The index of the desired keyattribute.
    * @return The name of the keyattribute at the specified position.
    */
   String getName(int index);

   /**
    * Returns a list of all names of attributes that are used as key or id.
    *
    * @return a list of all names of attributes that are used as key or id.
    */
   List<String> getNames();

   /**
    * Returns the size of the KeyValues.
    *
    * @return size of KeyValues.
    */
   int size();
}

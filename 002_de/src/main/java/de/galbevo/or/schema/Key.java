package de.galbevo.or.schema;

import java.util.List;

/**
 * Interface of all keys.
 */
public interface Key {
   /**
    * Returns all attributes within the current key.
    *
    * @return All key attributes.
    */
   List<SimpleAttribute<?>> getAttributes();

   /**
    * Returns the name of the current key.
    *
    * @return The name of the current key.
    */
   String getName();
}

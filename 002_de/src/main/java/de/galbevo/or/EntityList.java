package de.galbevo.or;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.util.List;

/**
 * A {@link List} of entities with access by key value.
 */
public interface EntityList extends List<Entity> {
   /**
    * Maps a key to its position, the counterpart of getKeyValue(int), which maps a position to its
    * key.
    */
   int indexOfId(KeyValue key);
   /**
    * Resolves the {@link KeyValue} at the given index.
    */
   KeyValue getKeyValue(int index);
   /**
    * Internal maintenance method which only removes the contained entry.
    */
   @HideJavaDoc
   void removeOnly(int index);
}

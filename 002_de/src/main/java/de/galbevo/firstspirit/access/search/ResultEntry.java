package de.galbevo.firstspirit.access.search;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.io.Serializable;

/**
 * Represents an entry within a search result that references a store element.
 * <p>
 * The default implementation is {@link DefaultResultEntry}. Subclasses may define
 * additional information, such as entity IDs.
 *
 */
public interface ResultEntry extends Serializable
{

   /**
    * Returns the ID of the store element this {@link ResultEntry} does refer.
    * <p>
    * This method is commonly used in methods like {@link #toStoreElement(de.galbevo.firstspirit.agency.SpecialistsBroker)} to resolve the store element.
    *
    *
    * @return a long containing the internal id of the referenced store element.
    */
   long getId();

   /**
    * Returns the type of the store where this {@link ResultEntry} does refer to.
    * <p>
    * This method is commonly used in methods like {@link #toStoreElement(de.galbevo.firstspirit.agency.SpecialistsBroker)} to resolve the store element.
    *
    *
    * @return an {@link Store.Type} value, which contains the referenced store's type.
    */
   Store.Type getStoreType();

   /**
    * Returns the score of this search result entry.
    *
    *
    * @return the score of this search result entry.
    */
   float getScore();

   /**
    * Returns the referenced store element this {@link ResultEntry} represents.
    * <p>
    * Starting from the {@link Store.Type} and the id of this {@link ResultEntry}, the element in the corresponding
    * {@link Store} is returned.
    *
    *
    * @param agent The currently used {@link de.galbevo.firstspirit.agency.SpecialistsBroker}.
    * @return This representation of this {@link ResultEntry} as store element.
    */
   IDProvider toStoreElement( SpecialistsBroker agent );

   /**
    * Returns additional meta information for the given key.
    * <p>
    * Not all implementations have to provide additional information.
    *
    *
    * @param key The key of the desired data item.
    * @return data entry corresponding to the specified key or {@code null} if there is no such key.
    */
   Object getData( String key );

}

package de.galbevo.common.util;

import java.util.List;

/**
 * Implementations of this interface allows to identify (i.e. to reference) their entries directly by some kind of key.
 * <br>Usually it's not wise to store those keys locally as there may be no possibility to update (or delete) them in case
 * the list changed.
 *
 * @param <K> The type of the keys being assigned to each entry.
 * @param <E> The type of values being stored in this list.
 *
 */
public interface IdentifierList<K, E> extends List<E> {
  /**
   * Returns the id being assigned to the element residing at the given list <code>index</code>.
   *
   * @param index The list index of the entry in question.
   * @return Returns the id of the element.
   */
  K getKey(int index);
}

package de.galbevo.common.util;

import de.galbevo.common.ApiDoc;

/**
 * Mapping interface for a dictionary of keys and values.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface Dict<K, V> {

    /**
     * @return <code>true</code> if the given key is set, <code>false</code> otherwise
     */
    @ApiDoc(since = "4.0.17", comment = "Indicates whether the given key is set or not.")
    boolean isSet(K key);

    /**
     * @return the mapped value of <code>key</code>, or <code>null</code> if not defined
     */
    @ApiDoc(since = "4.0.17",
            comment = "Returns the value mapped to the given key or null if the given key isn't mapped.")
    V get(K key);
}

package de.galbevo.firstspirit.registry;

import java.io.Serializable;

/**
 * Key representation. 
 *
 * @param <T> the type of this Key.
 */
public interface Key<T> extends Serializable, Comparable<Key<?>> {
    
    /**
     * @return The name of this key.
     */
    String getName();

    /**
     * @return The type of this key.
     */
    Class<T> getType();
}

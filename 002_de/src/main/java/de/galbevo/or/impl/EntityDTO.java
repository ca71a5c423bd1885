/*
 * A serializable bag of named values. The public constructor starts with an empty HashMap, and the
 * package constructor uses the given map as its backing store.
 */
package de.galbevo.or.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EntityDTO implements Serializable {

    private static final long serialVersionUID = 0L;
    private final Map<String, Object> _values;

    public EntityDTO() {
        this(new HashMap<String, Object>());
    }

    EntityDTO(Map<String, Object> values) {
        super();

        _values = values;
    }

    Object get(String key) {
        return _values.get(key);
    }

    Object set(String key, Object value) {
        // Returns the value previously stored under the key, or null, following Map.put.
        return _values.put(key, value);
    }

    Set<Map.Entry<String, Object>> entrySet() {
        return _values.entrySet();
    }

    @Override
    public String toString() {
        // Appends the map contents to the default Object text.
        return super.toString() + _values;
    }
}

package de.galbevo.firstspirit.transport.schema;

import java.util.Map;
import java.util.TreeMap;

/**
 * Holds a mapping for schema element to their database names.
 */
public class Mapping {

	/**
	 * Separator used in combined keys of the form table.column.
	 */
	static final char DELIMITER = '.';

	/**
	 * The TreeMap keeps keys sorted, so iteration order is stable, and it rejects null keys.
	 */
	private final Map<String, String> _mapping = new TreeMap<>();

	/**
	 * Create an empty mapping.
	 */
	public Mapping() {
		// Null stands for "no entries".
		this(null);
	}

	/**
	 * Creates a new mapping with the given mapping.
	 *
	 * @param mapping
	 * 			mapping which should be contained into this mapping.
	 */
	public Mapping(Map<String, String> mapping) {
		if (mapping != null) {
			// Entries are added through set, so subclasses that override it also transform the
			// initial keys.
			mapping.forEach(this::set);
		}
	}

	/**
	 * Add a new mapping from source to target. An existing mapping for the same source is replaced.
	 *
	 * @param key source entry which should be mapped to the namely target entry.
	 * @param value target value which should be mapped to by the source value.
	 */
	public void set(String key, String value) {
		_mapping.put(key, value);
	}

	/**
	 * Check if the source value is known by this mapping.
	 *
	 * @param key source value to test.
	 *
	 * @return if this mapping contains a mapping for the given source value
	 */
	public boolean contains(String key) {
		return _mapping.containsKey(key);
	}

	/**
	 *
	 * @return number of mappings contained.
	 */
	public int size() {
    	// Counts the mappings held by this instance.
    	return getMapping().size();
    }

    /**
     *
     * @return A {@link Map} representation of this {@link Mapping}.
     */
    public Map<String, String> getMapping() {
        // This is the live internal map, not a copy. Changes through it bypass set and any key
        // transformation.
        return _mapping;
    }

	/**
	 * Returns the mapped name for the specified key
	 * or a default value if no mapping has been specified.
	 *
	 * @param key the key to look up
	 * @param defaultValue the value to use if the key was not found in the mapping
	 * @return the mapped name or {@code defaultValue} if not found in the mapping
	 */
	public String getMappedName(String key, String defaultValue) {
		// Uses the key as given. Subclasses transform the key before calling this.
		return getMapping().getOrDefault(key, defaultValue);
	}

	/**
	 * Returns a concatenated string created from the given table name and the column name.
	 *
	 * @param tableName the name of the table
	 * @param columnName the name of the column
	 * @return a concatenation of the two names as {@code tableName.columnName}
	 */
	public static String getCombinedKey(String tableName, String columnName) {
		// No escaping is applied. For example ("a.b", "c") and ("a", "b.c") both give "a.b.c".
		return tableName + DELIMITER + columnName;
	}
}

package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.NullSafe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An exception signalling that a repository conversion is needed to accommodate
 * changed revision properties. Additional information can be retrieved on which
 * revision properties have changed.
 */
public class RepositoryConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<PropertyChange> _changes;
    
    
    /**
     * Creates a new instance and creates a human readable message from the given changes.
     * @param changes the changed revision properties 
     */
    public RepositoryConversionException(List<PropertyChange> changes) {
        // The message is built before the list is copied, so it reflects the changes as passed in.
        super(getMessage(changes));
        _changes = new ArrayList<RepositoryConversionException.PropertyChange>(changes);
    }

    /**
     * Returns the changed revision properties which triggered this Exception 
     * @return the changed revision properties which triggered this Exception
     */
    public List<PropertyChange> getChanges() {
        // Callers get a read-only view; the copy made in the constructor keeps it apart from the
        // caller's list.
        return Collections.unmodifiableList(_changes);
    }
    
    /**
     * Returns one change per key whose value differs, sorted by key through the TreeMap. Keys
     * found only on one side give a change with a null old or new value. Example: old {a=1, b=2},
     * new {b=3, c=4} gives changes for a (1 to null), b (2 to 3) and c (null to 4).
     */
    public static List<PropertyChange> getPropertyChanges(final Map<String, String> oldProperties,
                                                          final Map<String, String> newProperties) {
        final Map<String, PropertyChange> changes = new TreeMap<String, PropertyChange>();
        
        for (final String key : oldProperties.keySet()) {
            final String oldValue = oldProperties.get(key);
            final String newValue = newProperties.get(key);
            if (!NullSafe.equal(oldValue, newValue)) {
                changes.put(key, new PropertyChange(key, oldValue, newValue));
            }
        }

        // Covers keys present only in the new map; keys in both maps are simply put again with the
        // same values.
        for (final String key : newProperties.keySet()) {
            final String oldValue = oldProperties.get(key);
            final String newValue = newProperties.get(key);
            if (!NullSafe.equal(oldValue, newValue)) {
                changes.put(key, new PropertyChange(key, oldValue, newValue));
            }
        }
    
        return new ArrayList<PropertyChange>(changes.values());
    }
    
    /**
     * Creates a human readable message for the given changes. 
     * @param changes the changes
     * @return a human readable message for the given changes.
     */
    static String getMessage(List<PropertyChange> changes) {
        final StringBuilder sb = new StringBuilder();
        for (final PropertyChange c : changes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(c.getKey());
        }
        sb.insert(0, "A repository conversion is needed to change the following properties: ");
        return sb.toString();
    }

    /**
     * Represents a changed repository revision property.
     */
    public static class PropertyChange implements Comparable<PropertyChange>, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private final String _key, _oldValue, _newValue;
        
        PropertyChange(String key, String oldValue, String newValue) {
            _key = key;
            _oldValue = oldValue;
            _newValue = newValue;
        }

        /**
         * Returns the changed property's key.
         * @return the changed property's key.
         */
        public String getKey() {
            return _key;
        }

        /**
         * Returns the changed property's new value.
         * @return the changed property's new value.
         */
        public String getNewValue() {
            return _newValue;
        }

        /**
         * Returns the changed property's old value.
         * @return the changed property's old value.
         */
        public String getOldValue() {
            return _oldValue;
        }

        /**
         * Ordering uses only the key, so a null key makes this throw.
         */
        @Override
        public int compareTo(PropertyChange c) {
            return _key.compareTo(c.getKey());
        }
        
    }
}

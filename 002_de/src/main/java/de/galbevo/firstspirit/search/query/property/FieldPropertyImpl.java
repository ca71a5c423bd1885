/*
 * Pairs a field name with one value property. The constructor adds the value to the inherited
 * typed element list, and getValueProperty reads it back from there.
 */
package de.galbevo.firstspirit.search.query.property;

import de.galbevo.firstspirit.search.query.common.TypedElements;

/**
 * A property that restricts the field of an element.
 */
public class FieldPropertyImpl extends TypedElements<ValuePropertyImpl> implements FieldProperty {
    private static final long serialVersionUID = 0;

    private final String _name;

    public FieldPropertyImpl(String name, ValuePropertyImpl fieldData) {
        _name = name;
        add(fieldData);
    }

    public String getName() {
        return _name;
    }

    public ValuePropertyImpl getValueProperty() {
        // Reads the first element, which is the value the constructor added.
        return getElements().get(0);
    }

}

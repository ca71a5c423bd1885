/*
 * Stores report parameter values keyed by parameter name. A value that its parameter reports as
 * empty is stored as null.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.client.plugin.report.EmptySupporting;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;

import java.util.HashMap;
import java.util.Map;

public class IndexParameterMap implements ParameterMap {
    private static final long serialVersionUID = 0;
    private final HashMap<String,Object> _values = new HashMap<>();

    public <T> void put(final Parameter<T> parameter, final T value) {
        this._values.put(parameter.getName(), resolveValue(parameter, value));
    }

    /**
     * Only parameters implementing EmptySupporting can turn a value into null; any other value is
     * kept as given.
     */
    private <T> T resolveValue(final Parameter<T> parameter, final T value) {
        if(parameter instanceof EmptySupporting) {
            final EmptySupporting<T> emptySupporting = (EmptySupporting<T>)parameter;
            if(emptySupporting.isEmpty(value)) {
                return null;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final Parameter<T> parameter) {
        // Lookup is by name alone, so two parameters with the same name share one entry, and the
        // cast is unchecked.
        return (T)this._values.get(parameter.getName());
    }

    /**
     * True when the map has no entries or every stored value is null. Example: putting only empty
     * values leaves isEmpty true.
     */
    public boolean isEmpty() {
        for (final Map.Entry<String, Object> entry : _values.entrySet()) {
            if(entry.getValue() != null) {
                return false;
            }
            
        }
        return true;
    }
}

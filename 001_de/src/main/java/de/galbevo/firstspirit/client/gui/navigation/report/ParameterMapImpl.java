/*
 * Holds report parameter values keyed by parameter name, so two Parameter objects with the same
 * name share one entry. copy returns a separate map holding the same value objects, and later puts
 * on either map do not affect the other.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;

import java.util.HashMap;

class ParameterMapImpl implements ParameterMap {
    private static final long serialVersionUID = 1;
    private final HashMap<String, Object> _values = new HashMap<>();

    @Override
    public <T> void put(Parameter<T> parameter, T value) {
        this._values.put(parameter.getName(), value);
    }

    @Override
    public <T> T get(Parameter<T> parameter) {
        return (T) this._values.get(parameter.getName());
    }

    public ParameterMapImpl copy() {
        ParameterMapImpl map = new ParameterMapImpl();
        map._values.putAll(this._values);
        return map;
    }
}

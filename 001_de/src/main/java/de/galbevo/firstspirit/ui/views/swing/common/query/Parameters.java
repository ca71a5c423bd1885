package de.galbevo.firstspirit.ui.views.swing.common.query;

import de.galbevo.common.base.Logging;
import de.galbevo.or.ORException;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utilities for handling {@link de.galbevo.or.query.Parameter query parameters}.
 *
 */
public enum Parameters {
    /**
     * This enum has no constants and only serves as a holder for static utilities.
     */
    ;

    /**
     * Extract the parameter values of a given select.
     *
     * @param select The Select.
     * @return The Parameter Value List.
     */
    public static List<Value> read(final Select select) {
        final List<Value> parameters = new LinkedList<Value>();
        // A null select gives an empty list rather than an exception.
        if (select != null) {
            final Collection<Parameter> params = select.getParameters();
            for (final Parameter param : params) {
                final String identifier = param.getIdentifier();
                // The value is looked up with toString() of the parameter, while the stored key is
                // getIdentifier(). The two are used for different purposes here.
                final Object parameterValue = select.getParameterValue(param.toString());
                final Value value = new Value(identifier, param.getValueClass());
                // The initial value is left null, so the first load into the table model supplies
                // the baseline for change tracking.
                value.setValue(parameterValue);

                parameters.add(value);
            }
        }
        return parameters;
    }

    /**
     * Writes the parameter-values to the given select.
     *
     * @param select    The Select.
     * @param parameters The parameter List.
     */
    public static void write(final Select select,
                             final List<Value> parameters) {
        if (select != null) {
            for (final Value parameter : parameters) {
                final String identifier = parameter.getIdentifier();
                // Values whose identifier the select no longer contains are skipped. This avoids
                // setting stale parameters.
                if (select.containsParameter(identifier)) {
                    try {
                        select.setParameter(identifier, parameter.getValue());
                    } catch (final ORException e) {
                        // A failed parameter is logged and skipped, so the remaining parameters
                        // are still written.
                        Logging.logWarning("Failed setting parameter '" + identifier + "'. " + e.getMessage(), Parameters.class);
                    }
                }
            }
        }
    }

    /**
     * Converts the given parameters to a map from the identifier of the
     * parameter to its value.
     *
     * @param parameters The List.
     * @return The Map.
     */
    public static Map<String, Object> toValueMap(final List<Value> parameters) {
        final Map<String, Object> values = new HashMap<String, Object>();
        for (final Value parameter : parameters) {
            // If two values share an identifier, the later one in the list wins.
            values.put(parameter.getIdentifier(), parameter.getValue());
        }

        return values;
    }

    /**
     * Helper Holder for Parameter Values.
     *
     */
    public static class Value {
        private final String _identifier;
        private final Class<?> _type;
        private Object _value;
        private Object _initialValue;

        /**
         * Constructor
         *
         * @param identifier The identifier.
         * @param type The type.
         */
        public Value(final String identifier,
                     final Class<?> type) {
            super();

            _identifier = identifier;
            _type = type;
        }

        /**
         * Gets the identifier.
         *
         * @return The Identifier, not null.
         */
        public String getIdentifier() {
            return _identifier;
        }

        /**
         * Gets the type.
         *
         * @return The type, not null.
         */
        public Class<?> getType() {
            return _type;
        }

        /**
         * Gets the value.
         *
         * @return The Value, if any.
         */
        public Object getValue() {
            return _value;
        }

        /**
         * Sets the value.
         *
         * @param value The Value.
         */
        public void setValue(final Object value) {
            _value = value;
        }

        /**
         * Gets the initial value.
         *
         * @return The initial value of the information object.
         */
        public Object getInitialValue() {
            return _initialValue;
        }

        /**
         * Sets the initial value.
         *
         * @param initialValue The new initial value.
         */
        public void setInitialValue(final Object initialValue) {
            _initialValue = initialValue;
        }
    }
}

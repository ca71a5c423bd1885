/*
 * Holds named preview parameters and an optional time, and turns them into a Base64 string of JSON
 * and back. serialize merges the parameters and the time into one map, with the time under a
 * reserved key. prepareForJson then wraps dates and numbers as type/value maps so their Java type
 * survives JSON, and the UTF-8 bytes of the JSON text are Base64 encoded. deserialize reverses
 * these steps through restoreFromJson and splits the time key back out. simplify reduces values
 * given to adoptParameter to the types prepareForJson handles. Dates are copied both in and out.
 */
package de.galbevo.firstspirit.client.mpp;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.common.json.JsonTokener;
import de.galbevo.firstspirit.access.editor.value.Option;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreviewParameterImpl implements PreviewParameter {

    private static final String ENCODING = "UTF-8";
    /**
     * Reserved key for the time. deserialize skips it when copying parameters, so a parameter with
     * this name can only come back as the time, never as a parameter.
     */
    private static final String TIME = "$$time";
    /**
     * Keys of the wrapper map that prepareForJson builds for dates and numbers. restoreFromJson
     * treats any map holding non-null values for both keys as such a wrapper.
     */
    private static final String CONVERSION_TYPE = "$$type";
    private static final String CONVERSION_VALUE = "$$value";

    /**
     * Stays null until the first setParameter and goes back to null after clearParameter;
     * getParameter and isEmpty treat null like an empty map.
     */
    private Map<String, Object> _parameter;
    private Date _time;

    @Override
    public Object getParameter(String parameter) {
        if (_parameter != null) {
            return _parameter.get(parameter);
        }
        return null;
    }

    public void setParameter(String parameter, Object value) {
        if (_parameter == null) {
            _parameter = new HashMap<String, Object>();
        }

        // Null removes the entry, so the map never holds null values and a null from getParameter
        // always means the parameter is absent.
        if (null == value) {
            _parameter.remove(parameter);
        } else {
            _parameter.put(parameter, value);
        }
    }

    public void adoptParameter(String parameter, Object value) {
        // Values that simplify cannot map turn into null, so adopting one removes the parameter
        // instead of storing it.
        setParameter(parameter, simplify(value));
    }

    public void clearParameter() {
        _parameter = null;
    }

    @Override
    public Date getTimeParameter() {
        if (_time != null) {
            // Returns a copy because Date is mutable, so callers cannot change the stored time
            // through the returned object.
            return new Date(_time.getTime());
        }
        return null;
    }

    public void setTimeParameter(Date timeParameter) {
        _time = timeParameter != null ? new Date(timeParameter.getTime()) : null;
    }


    public boolean isEmpty() {
        // deserialize relies on this check to return null instead of an instance that holds
        // nothing.
        return (_parameter == null || _parameter.isEmpty()) && _time == null;
    }

    public String serialize() {
        final Map<String, Object> values = new HashMap<String, Object>();
        if (_parameter != null) {
            values.putAll(_parameter);
        }
        if (_time != null) {
            values.put(TIME, _time);
        }

        // Fallback result when serialization throws: the text of JsonObject.NULL, which is not
        // Base64 encoded.
        String result = JsonObject.NULL.toString();

        try {
            // Keys or values of unsupported types are not dropped; they become null entries in the
            // prepared map.
            final Object prepared = prepareForJson(values);
            if (prepared != null) {
                final Object serialized = JsonObjects.toJson(prepared);
                result = Base64.encode(serialized.toString().getBytes(ENCODING), false);
            }
        } catch (JsonException e) {
            Logging.logWarning("Failed to serialize preview parameter: " + e, e, PreviewParameterImpl.class);
        } catch (UnsupportedEncodingException e) {
            Logging.logWarning("Failed to serialize preview parameter: " + e, e, PreviewParameterImpl.class);
        }

        return result;
    }

    public static PreviewParameterImpl deserialize(String data) {
        final PreviewParameterImpl previewParameter = new PreviewParameterImpl();
        if (data != null && !data.isEmpty()) {

            try {
                // Mirrors serialize in reverse: Base64 to UTF-8 text, JSON parse, library
                // conversion, then unwrapping the type/value maps.
                final String decoded = new String(Base64.decode(data), ENCODING);
                final Object json = new JsonTokener(decoded).nextValue();
                final Object deserialized = JsonObjects.fromJson(json);
                final Object restored = restoreFromJson(deserialized);

                if (restored instanceof Map) {
                    // The time is taken only if it restored to a Date, that is, only if it was
                    // written as a Date wrapper.
                    final Object time = ((Map)restored).get(TIME);
                    if (time instanceof Date) {
                        previewParameter.setTimeParameter((Date)time);
                    }

                    for (final Map.Entry entry : ((Map<?, ?>)restored).entrySet()) {
                        // Keys must be strings. A ClassCastException from this cast is not caught
                        // here and propagates to the caller.
                        final String parameter = (String)entry.getKey();
                        if (!TIME.equals(parameter)) {
                            previewParameter.setParameter(parameter, entry.getValue());
                        }
                    }
                }

            } catch (JsonException e) {
                Logging.logWarning("Failed to deserialize preview parameter: " + e, e, PreviewParameterImpl.class);
            } catch (UnsupportedEncodingException e) {
                Logging.logWarning("Failed to deserialize preview parameter: " + e, e, PreviewParameterImpl.class);
            }

        }

        // Example: data that is null, empty, fails to decode, or decodes to a map holding only a
        // non-Date time key gives null.
        return !previewParameter.isEmpty() ? previewParameter : null;
    }

    /**
     * Numbers, booleans, strings and dates pass through unchanged, an Option becomes its key,
     * lists and maps are rebuilt with simplified elements, and anything else becomes null. For
     * example, a list holding an Option and a Long 5 becomes a list of the Option's key and 5.
     */
    public static Object simplify(Object value) {
        // Simple ones
        if ((value instanceof Number)
                || (value instanceof Boolean)
                || (value instanceof String)
                || (value instanceof Date)) {
            return value;
        }

        // Option -> key
        if (value instanceof Option) {
            return ((Option)value).getKey();
        }

        // Collection
        if (value instanceof List) {
            final List<Object> simplified = new ArrayList<Object>();
            for (final Object obj : (List<?>)value) {
                simplified.add(simplify(obj));
            }
            return simplified;
        }

        // Map
        if (value instanceof Map) {
            final Map<Object, Object> simplified = new HashMap<Object, Object>();
            for (final Map.Entry entry : ((Map<?, ?>)value).entrySet()) {
                simplified.put(simplify(entry.getKey()), simplify(entry.getValue()));
            }
            return simplified;
        }

        return null;
    }

    /**
     * Example: Integer 3 becomes a map with type java.lang.Integer and value 3, and a Date becomes
     * a map with type java.util.Date and its milliseconds. Strings and booleans pass through;
     * other types become null.
     */
    private static Object prepareForJson(Object value) {
        // Number: distinction between number types not possible in JSON, retain info as "inner map"...
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }

        if (value instanceof Date) {
            final Map<String, Object> wrapped = new HashMap<String, Object>();
            wrapped.put(CONVERSION_TYPE, Date.class.getName());
            wrapped.put(CONVERSION_VALUE, ((Date)value).getTime());
            return wrapped;
        }

        if (value instanceof Number) {
            final Map<String, Object> wrapped = new HashMap<String, Object>();
            wrapped.put(CONVERSION_TYPE, value.getClass().getName());
            wrapped.put(CONVERSION_VALUE, value);
            return wrapped;
        }

        // Collection
        if (value instanceof List) {
            final List<Object> list = new ArrayList<Object>();
            for (final Object obj : (List<?>)value) {
                list.add(prepareForJson(obj));
            }
            return list;
        }

        // Map
        if (value instanceof Map) {
            final Map<Object, Object> map = new HashMap<Object, Object>();
            for (final Map.Entry entry : ((Map<?, ?>)value).entrySet()) {
                map.put(prepareForJson(entry.getKey()), prepareForJson(entry.getValue()));
            }
            return map;
        }

        return null;
    }

    private static Object restoreFromJson(Object value) {
        // Simple ones
        if ((value instanceof String) || (value instanceof Boolean) || (value instanceof Number)) {
            return value;
        }

        // A wrapper whose type is unrecognized, or whose value is not a number, returns no value
        // inside this block. It then falls through to the final return null.
        if (value instanceof Map) {
            final Object conversionType = ((Map<?, ?>)value).get(CONVERSION_TYPE);
            final Object conversionValue = ((Map<?, ?>)value).get(CONVERSION_VALUE);
            if (conversionType != null && conversionValue != null) {
                if (Date.class.getName().equals(conversionType)
                        && conversionValue instanceof Number) {
                    // Rebuilt from milliseconds; for example, a value of 1500 gives a Date 1.5
                    // seconds after the epoch.
                    return new Date(((Number)conversionValue).longValue());
                }

                // Narrows the value back to the recorded boxed type, so a Long 7 that the JSON
                // parser read as a smaller number type still comes back as a Long.
                if (conversionValue instanceof Number) {
                    if (Long.class.getName().equals(conversionType)) {
                        return ((Number)conversionValue).longValue();
                    }

                    if (Double.class.getName().equals(conversionType)) {
                        return ((Number)conversionValue).doubleValue();
                    }

                    if (Integer.class.getName().equals(conversionType)) {
                        return ((Number)conversionValue).intValue();
                    }

                    if (Float.class.getName().equals(conversionType)) {
                        return ((Number)conversionValue).floatValue();
                    }

                    if (Short.class.getName().equals(conversionType)) {
                        return ((Number)conversionValue).shortValue();
                    }

                    if (Byte.class.getName().equals(conversionType)) {
                        return ((Number)conversionValue).byteValue();
                    }
                }


            } else { // regular Map
                final Map<Object, Object> map = new HashMap<Object, Object>();
                for (final Map.Entry entry : ((Map<?, ?>)value).entrySet()) {
                    // Keys are kept exactly as parsed; only the values are restored recursively.
                    map.put(entry.getKey(), restoreFromJson(entry.getValue()));
                }
                return map;
            }
        }

        // Collection
        if (value instanceof List) {
            final List<Object> list = new ArrayList<Object>();
            for (final Object obj : (List<?>)value) {
                list.add(restoreFromJson(obj));
            }
            return list;
        }

        return null;
    }
}

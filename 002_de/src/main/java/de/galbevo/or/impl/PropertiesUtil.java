package de.galbevo.or.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Util zum Auslesen von Werten aus den Properties.
 */
public class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Liefert eine Sublist aus dem Properties-Objekt deren Key den angegebenen Prefix enthält.
     * So liefert ein Prefix 'foo' zum Beispiel alle Properties mit dem Key foo.bar=value und foo.bas = value
     *
     * @param props  properties
     * @param prefix Prefix
     * @return String map
     */
    public static Map<String, String> extract(final Properties props, final String prefix) {
        Map<String, String> extractedProperties = new HashMap<String, String>();

        if (props != null) {
            final Set<Map.Entry<Object, Object>> entries = props.entrySet();
            // A trailing dot is added if missing: prefix "foo" matches "foo.bar" but not "foobar".
            final String dotPrefix = prefix.endsWith(".") ? prefix : prefix + '.';
            for (Map.Entry<Object, Object> entry : entries) {
                // Assumes all keys are Strings; any other key type throws ClassCastException.
                final String key = (String) entry.getKey();

                // Same as startsWith; entries whose key is exactly the prefix are skipped because
                // the remaining key would be empty.
                if (key.indexOf(dotPrefix) == 0) {
                    final String extractedKey = key.substring(dotPrefix.length());
                    if (!extractedKey.isEmpty() && entry.getValue() != null) {
                        extractedProperties.put(extractedKey, (String) entry.getValue());
                    }
                }
            }
        }

        return extractedProperties;
    }

    /**
     * Fetches the value for the given key and returns it. If no value could be found the default value is returned.
     *
     * @param properties Properties object.
     * @param key        Key to fetch the value.
     * @param defValue   Default value.
     * @return Value for the key or the default value.
     */
    public static String getString(final Properties properties, final String key, final String defValue) {
        if (properties == null) {
            return defValue;
        }

        final String value = properties.getProperty(key);
        // An empty value counts as missing and yields the default.
        if (value == null || value.isEmpty()) {
            return defValue;
        } else {
            return value;
        }
    }

    /**
     * Fetches the value for the given key and returns it. If no value could be found the default value is returned.
     *
     * @param properties Properties object.
     * @param key        Key to fetch the value.
     * @param defValue   Default value.
     * @return Value for the key or the default value.
     */
    public static String getString(final Map<String, String> properties, final String key, final String defValue) {
        if (properties == null) {
            return defValue;
        }

        final String value = properties.get(key);
        if (value == null || value.isEmpty()) {
            return defValue;
        } else {
            return value;
        }
    }

    /**
     * Returns the properties value for the given key as an integer. If the key couldn't be found or the value
     * isn't a valid integer the default value will be returned.
     *
     * @param properties Properties containing the data.
     * @param key        Key to lookup a value for.
     * @param defValue   Default value if no or invalid value could be found.
     * @return Returns the value for the given key.
     */
    public static int getInt(final Properties properties, final String key, final int defValue) {
        if (properties == null) {
            return defValue;
        }
        final String value = properties.getProperty(key);
        return getInt(value, defValue);
    }

    /**
     * Returns the properties value for the given key as an integer. If the key couldn't be found or the value
     * isn't a valid integer the default value will be returned.
     *
     * @param properties Properties containing the data.
     * @param key        Key to lookup a value for.
     * @param defValue   Default value if no or invalid value could be found.
     * @return Returns the value for the given key.
     */
    public static int getInt(final Map<String, String> properties, final String key, final int defValue) {
        if (properties == null) {
            return defValue;
        }

        final String value = properties.get(key);
        return getInt(value, defValue);
    }

    /**
     * Only "true" or "false", in any case, are read; any other value yields the default.
     */
    public static boolean getBoolean(final Map<String, String> props, final String key, final boolean defValue) {
        if (props == null) {
            return defValue;
        }

        final String value = props.get(key);
        if (value == null) {
            return defValue;
        } else if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        } else {
            return defValue;
        }
    }

    /**
     * Null or unparsable text, such as "12a" or a value beyond int range, yields the default.
     */
    private static int getInt(final String value, final int defValue) {
        if (value == null) {
            return defValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}

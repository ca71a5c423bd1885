package de.galbevo.firstspirit.client.common.locale;

import de.galbevo.common.locale.LoggingMissingLocalizationHandler;
import de.galbevo.common.locale.MissingLocalizationHandler;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.locale.ExtendedResourceBundleBasedLocalization;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link ResourceBundle} wrapper that supports replacement of spacers like ${0} or ${name}
 * and reports missing keys instead of throwing.
 */
public class ExtendedResourceBundle extends ResourceBundle {
    private final ResourceBundle _bundle;
    private static final String SPACER_PREFIX = "${";
    private static final String SPACER_SUFFIX = "}";
    private static final String THIS_CLASS_NAME = ExtendedResourceBundle.class.getName();
    /**
     * Frames of these classes are skipped by the logging handler so the report points at the real
     * caller.
     */
    private static final List<String> CLASSES_TO_IGNORE = Arrays.asList(THIS_CLASS_NAME, ResourceBundle.class.getName(), ExtendedResourceBundleBasedLocalization.class.getName());
    private static final MissingLocalizationHandler SYSTEM_HANDLER = new LoggingMissingLocalizationHandler(ExtendedResourceBundle.class, CLASSES_TO_IGNORE);

    private final Locale _locale;
    private final Map<String, String> _missing;
    private MissingLocalizationHandler _missingLocalizationHandler;

    public ExtendedResourceBundle(ResourceBundle bundle, Locale locale) {
        // Setting the parent lets ResourceBundle lookups fall through to the wrapped bundle as
        // well as through handleGetObject.
        setParent(bundle);
        _bundle = bundle;
        // Concurrent map because lookups may run on several threads; each missing key is reported
        // only once and then served from here.
        _missing = new ConcurrentHashMap<String, String>();
        _locale = locale;
        _missingLocalizationHandler = SYSTEM_HANDLER;
    }

    /**
     * Sets the handler that gets reported locale specific identifiers that were missing (not found) in {@link #getString(String)}.
     * By default a logging handler is used.
     */
    public void setMissingLocalizationHandler(MissingLocalizationHandler missingLocalizationHandler) {
        _missingLocalizationHandler = missingLocalizationHandler;
    }

    @Override
    public Locale getLocale() {
        return _locale;
    }

    @Override
    protected Object handleGetObject(String key) {
        // Missing keys cached as placeholder text, so a repeated miss neither reaches the wrapped
        // bundle nor reports again.
        Object o = _missing.get(key);
        if (null != o) {
            return o;
        }
        try {
            return _bundle.getObject(key);
        }
        catch (MissingResourceException e) {
            _missingLocalizationHandler.report(key);
            // Callers detect a miss by this prefix; keep it in step with getMessage and
            // getStringOrBase.
            String s = "missing resource key: " + key;
            _missing.put(key, s);
            return s;
        }
    }



    /**
     * Like {@link #getString(String, String...)}, but throws MissingResourceException if the key was not found.
     */
    public String getMessage(final String key, String... params) throws MissingResourceException {
        // A miss yields the placeholder rather than an exception, so the prefix test turns it back
        // into MissingResourceException.
        final String string = getString(key);
        if (string.startsWith("missing resource key: "))
            throw new MissingResourceException(string, THIS_CLASS_NAME, key);
        if (params.length == 0) return string;
        StringBuffer result = new StringBuffer(string);
        for (int i = 0; i < params.length; i++) {
            // Parameters are applied in order, so a value that itself contains a later spacer such
            // as ${1} is replaced again.
            result = replaceSpacers(result, i, params[i]);
        }
        return result.toString();
    }


    /**
     * Extension with replacement option for spacers (${i}).
     * The spacer ${i} is replaced with the string of the given
     * replacement.
     *
     * @param params    some strings (Must not be null)
     */
    public String getString(final String key, String... params) {
        // Each params[i] replaces ${i}; for key text "Copy ${0} to ${1}" with ("a","b") the result
        // is "Copy a to b".
        StringBuffer result = new StringBuffer(getString(key));
        for (int i = 0; i < params.length; i++) {
            result = replaceSpacers(result, i, params[i]);
        }
        return result.toString();
    }

    /**
     * Extension with replacement option for spacers (${i}).
     * The spacer ${i} is replaced with the string at row i
     * of the given params list.
     *
     * @param params    some strings (Must not be null)
     */
    public String getString(final String key, List<String> params) {
        StringBuffer result = new StringBuffer(getString(key));
        for (int i = 0; i < params.size(); i++) {
            result = replaceSpacers(result, i, params.get(i));
        }
        return result.toString();
    }

    /**
     * Extension with replacement option for spacers (${0}).
     * The spacer ${0} is replaced with the string.
     *
     * @param param    Must not be null
     */
    public String getString(final String key, final String param) {
        StringBuffer result = new StringBuffer(getString(key));
        result = replaceSpacers(result, 0, param);
        return result.toString();
    }

    /**
     * Extension with replacement option for spacers (${name}).
     * The spacer ${name} is replaced with the string at entry name
     * of the given params map.
     *
     * @param params    some strings (Must not be null)
     */
    public String getString(final String key, final Map<String, ?> params) {
        StringBuffer result = new StringBuffer(getString(key));
        // Uses the map keys as spacer names; how the spacer syntax is matched is up to StringUtil.
        result = StringUtil.replaceInStringBuffer(result, params);
        return result.toString();
    }

    /**
     * If the key is missing in this bundle, the part of the key after its last '_' is returned
     * (or the whole key if there is no such part).
     */
    public String getStringOrBase(String key) {
        try {
            String string = getString(key);
            if (!string.startsWith("missing resource key: ")) {
                return string;
            }
        }
        catch (MissingResourceException ex) {
            // ignored
        }
        // For key "menu_file_open" the result is "open"; a key ending in '_' or without '_' is
        // returned whole.
        final int lastDot = key.lastIndexOf('_');
        return (lastDot < 0 || lastDot + 1 == key.length()) ? key : key.substring(lastDot + 1);
    }

    /**
     * {@inheritDoc}
     *
     * @return the keys of the underlying resource bundle
     */
    @Override
    public Enumeration<String> getKeys() {
        // Keys come only from the wrapped bundle, never the cached missing keys.
        return _bundle.getKeys();
    }


    private StringBuffer replaceSpacers(StringBuffer string, int index, String value) {
        // Index 2 becomes the spacer text "${2}".
        return replaceSpacers(string, String.valueOf(index), value);
    }

    /**
     * Replaces the spacer ${key} in the given string with the given value.
     */
    public static StringBuffer replaceSpacers(StringBuffer string, String key, String value) {
        return StringUtil.replaceInStringBuffer(string, SPACER_PREFIX + key + SPACER_SUFFIX, value);
    }

}

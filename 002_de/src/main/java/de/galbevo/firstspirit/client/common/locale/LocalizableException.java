package de.galbevo.firstspirit.client.common.locale;

import java.util.HashMap;
import java.util.Map;

/**
 * The class {@link LocalizableException} is the mother of all locale-sensitive exceptions.
 * It implements the class {@link Localizable} in a generic way.
 *
 * @see Localizable
 */
public class LocalizableException extends Exception implements Localizable {
    private static final long serialVersionUID = -3125286970412663960L;

    private String _descriptor;
    /**
     * Default headline is a resource key, not display text.
     */
    private String _headline = "error006";
    private Map<String, String> _params;

    private boolean _recoverable = true;

    /**
     * No parameters; the map is created on the first addParameter call.
     */
    protected LocalizableException(String descriptor) {
        _descriptor = descriptor;
    }


    /**
     * Constructs a new {@link LocalizableException}.
     *
     * @param descriptor
     *          Key for the lookup in the locale-specific {@link java.util.ResourceBundle}.
     * @param params
     *          The field substituters.
     */
    public LocalizableException(String descriptor, Map<String, String> params) {
        _descriptor = descriptor;
        // The given map is kept, not copied; addParameter writes into it, so it must be mutable.
        _params = params;
    }

    /**
     * Constructs a new {@link LocalizableException} with cause.
     *
     * @param descriptor
     *          Key for the lookup in the locale-specific {@link java.util.ResourceBundle}.
     * @param params
     *          The field substituters.
     * @param cause
     *          The original {@link Throwable cause} of this exception.
     */
    public LocalizableException(String descriptor, Map<String, String> params, Throwable cause) {
        super(cause);
        _descriptor = descriptor;
        _params = params;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescriptor() {
        return _descriptor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toFormattedString(String format) {
        // Each entry replaces ${key} with its value; with {"file"="a.txt"}, "Cannot open ${file}"
        // gives "Cannot open a.txt". Map order decides the order of replacement.
        if (_params != null && !_params.isEmpty()) {
            StringBuffer result = new StringBuffer(format);
            for (Map.Entry<String, String> element : _params.entrySet()) {
                result = ExtendedResourceBundle.replaceSpacers(result, element.getKey(), element.getValue());
            }
            return result.toString();
        }
        return format;
    }

    /**
     * @see #getHeadline()
     */
    public void setHeadline(String headline) {
        _headline = headline;
    }

    /**
     * Retrieve the headline of this {@link Localizable}.
     * Default headline is "error006".
     */
    public String getHeadline() {
        return _headline;
    }

    /**
     * Sets if the occurred exception was recoverable.
     */
    public void setRecoverable(boolean recoverable) {
        _recoverable = recoverable;
    }

    /**
     * @return <code>true</code> iff the occurred exception was recoverable. Default is true (unless explicitly set to false) at this point.
     */
    public boolean isRecoverable() {
        return _recoverable;
    }

    /**
     * Adds a new parameter to the localized message of this exception.
     *
     * @param value Substituter that replaces the given name in the localized message
     */
    public void addParameter(String name, String value) {
        if (_params == null) {
            // A HashMap, so duplicate names keep the last value and replacement order is not
            // defined.
            _params = new HashMap<String, String>();
        }
        _params.put(name, value);
    }

    /**
     * Gets the substituter map of this exception.
     *
     * @return The substituters that are mapped like specified by the individual locale-specific substitution syntax.
     */
    public Map<String, String> getParams() {
        // Returns the live map or null, not a copy.
        return _params;
    }

}

package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.common.json.JsonTokener;
import de.galbevo.firstspirit.common.crypto.FsHtmlIdentifier;
import de.galbevo.firstspirit.common.text.PlainString;
import de.galbevo.firstspirit.parser.impl.FailSafeComperator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A preview id with parameters.
 */
public class FsButtonIdentifier
{
    /**
     * Logging takes the class as its category; this is not a logger instance.
     */
    private final static Class<FsButtonIdentifier> LOGGER = FsButtonIdentifier.class;

    private static final String EDITOR_NAME = "editorName";
    private static final String TEMPLATE_ID = "templateId";
    private static final String PARAMETER = "parameter";
    private static final String PLAINSTRINGS = "plainstrings";
    private static final String CALLBACK = "callback";

    private final String _id;
    private final Map<String, Object> _identity;

    /**
     * Creates a new {@code FsButtonIdentifier}.
     *
     * @param id The id
     *
     * @see FsHtmlIdentifier#decode(String)
     */
    public FsButtonIdentifier(final String id)
    {
        assert id != null : "Id must be given!";
        _id = id;

        // The id is kept as given even when parsing fails; the identity map then stays empty and
        // the getters return their defaults.
        final String fsHtmlId = FsHtmlIdentifier.decode(id);
        _identity = createIdentityMap();
        try {
            // Parse errors are only logged at debug level, so a malformed id never fails
            // construction.
            parseJsonFromCode(fsHtmlId, _identity);
        } catch (final JsonException e) {
            Logging.logDebug("Failed parsing preview ID: " + e.getMessage(), e, LOGGER);
        }
    }

    public FsButtonIdentifier(final Builder builder)
    {
        // The sorted map makes the JSON key order, and so the encoded id, deterministic for equal
        // contents.
        _identity = createIdentityMap();
        _identity.put(EDITOR_NAME, builder.editorName);
        _identity.put(TEMPLATE_ID, builder.templateId);
        // Empty optional parts are left out, so they are absent from the JSON rather than written
        // as null.
        if (builder.parameter != null) {
            _identity.put(PARAMETER, builder.parameter);
        }
        if (builder.plainstrings != null) {
            _identity.put(PLAINSTRINGS, builder.plainstrings);
        }
        if (builder.callback != null) {
            _identity.put(CALLBACK, builder.callback);
        }

        try {
            final Object json = JsonObjects.toJson(_identity);
            _id = FsHtmlIdentifier.encode(json.toString());
        } catch (JsonException e) {
            // A value that cannot be turned into JSON makes the builder fail with an unchecked
            // exception.
            throw new IllegalArgumentException("FsButtonIdentifier: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the ID string.
     *
     * @return The ID
     *
     * @see #FsButtonIdentifier(String)
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Returns the editor name.
     *
     * @return The editor name, or {@code null} if no editor name is defined
     */
    public String getEditorName()
    {
        try {
            return (String) _identity.get(EDITOR_NAME);
        } catch (ClassCastException e) {
            Logging.logDebug(e.getMessage(), LOGGER);
        }
        return null;
    }

    /**
     * Returns the template id.
     *
     * @return The template id, or -1 if the stored value is not a number
     */
    public long getTemplateId()
    {
        try {
            // A missing template id or a non number value maps to -1.
            return ((Number) _identity.get(TEMPLATE_ID)).longValue();
        } catch (ClassCastException | NullPointerException e) {
            Logging.logDebug(e.getMessage(), LOGGER);
        }
        return -1;
    }

    /**
     * Returns the assigned preview parameters.
     *
     * @return The parameters, or {@code null} if they cannot be read
     */
    public Map<String, Object> getParameter()
    {
        try {
            // Plain strings are stored as their text and rebuilt here as PlainString objects; a
            // plain string overrides a normal parameter of the same name.
            Map<String, Object> result = new HashMap<>();
            @SuppressWarnings("unchecked")
            final Map<String, Object> parameter = (Map<String, Object>) _identity.get(PARAMETER);
            if (parameter != null) {
                result.putAll(parameter);
            }
            @SuppressWarnings("unchecked")
            final Map<String, String> plainstrings = (Map<String, String>) _identity.get(PLAINSTRINGS);
            if (plainstrings != null) {
                for (final Map.Entry<String, String> entry : plainstrings.entrySet()) {
                    result.put(entry.getKey(), new PlainString(entry.getValue()));
                }
            }
            // A fresh map is returned each time, so changes by the caller do not reach the
            // identity.
            return result;
        } catch (ClassCastException e) {
            Logging.logDebug(e.getMessage(), LOGGER);
        }
        return null;
    }

    public String getCallback()
    {
        try {
            return (String) _identity.get(CALLBACK);
        } catch (ClassCastException e) {
            Logging.logDebug(e.getMessage(), LOGGER);
        }
        return null;
    }

    /**
     * Parses the given code and assigns the result to the given map.
     *
     * @param code The code to parse
     * @param map  The map to assign the result JSON to
     * @see FsHtmlIdentifier#encode(String)
     */
    @SuppressWarnings("unchecked")
    private static void parseJsonFromCode(final String code, final Map<String, Object> map) throws JsonException {
        final JsonTokener tokener = new JsonTokener(code);
        final Object object = tokener.nextValue();
        // Only a JSON object is taken over; any other top level value leaves the map empty without
        // error.
        if (object instanceof JsonObject) {
            final JsonObject json = (JsonObject) object;
            final Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                final Object value = JsonObjects.fromJson(json.get(key));
                map.put(key, value);
            }
        }
    }

    /**
     * Creates a new identity map with a deterministic order
     *
     * @return A new identity map
     */
    private static TreeMap<String, Object> createIdentityMap()
    {
        return new TreeMap<>(FailSafeComperator.instance);
    }


    // /////////////////////////////////////////////////////////////////////
    // FLUENT BUILDER
    // /////////////////////////////////////////////////////////////////////

    /**
     * Creates a new builder.
     *
     * @param editorName The editor name
     * @param templateId id of the template (page) that should be rendered
     */
    public static Builder on(final String editorName, final long templateId)
    {
        return new Builder(editorName, templateId);
    }

    /**
     * The builder.
     * <p>
     * In order to get an instance of this builder, call {@link FsButtonIdentifier#on(String, long)}.
     * </p>
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static class Builder
    {
        private final String editorName;
        private final long templateId;
        private Map<String, Object> parameter;
        private Map<String, String> plainstrings;
        private String callback;

        public Builder(final String editorName, final long templateId)
        {
            this.editorName = editorName;
            this.templateId = templateId;
        }

        /**
         * Adds a preview parameter.
         *
         * @param name  The name of the parameter
         * @param value The value of the parameter; {@link PlainString} values are kept separately so they are
         *              restored as such
         * @return This builder for fluent building
         */
        public Builder parameter(final String name, final Object value)
        {
            // PlainString values go into a separate map so they can be told apart after the JSON
            // round trip.
            if (value instanceof PlainString) {
                if (plainstrings == null) {
                    plainstrings = new HashMap<>();
                }
                plainstrings.put(name, value.toString());
            } else {
                if (parameter == null) {
                    parameter = new HashMap<>();
                }
                parameter.put(name, value);
            }
            return this;
        }

        public Builder callback(final String callback)
        {
            this.callback = callback;
            return this;
        }

        /**
         * Creates a new {@code FsButtonIdentifier} object with the properties set in this builder.
         * <p>
         * After this method is called, the fluent builder should not be used anymore.
         * </p>
         *
         * @return The preview with optional parameters
         */
        public FsButtonIdentifier build()
        {
            // The builder's maps are put into the identity without copying, so later changes to
            // the builder would show in the built object.
            return new FsButtonIdentifier(this);
        }
    }
}

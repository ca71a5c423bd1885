package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.common.json.JsonTokener;
import de.galbevo.firstspirit.common.crypto.FsHtmlIdentifier;
import de.galbevo.firstspirit.parser.impl.FailSafeComperator;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * An id for a position in a template.
 */
public class FsTemplateIdentifier
{
    private final static Class<FsTemplateIdentifier> LOGGER = FsTemplateIdentifier.class;

    private static final String TEMPLATE_ID = "templateId";
    private static final String TEMPLATE_LINE = "templateLine";
    private static final String TEMPLATE_COLUMN = "templateColumn";
    private static final String TEMPLATESET_ID = "templateSetId";

    private final String _id;
    private final Map<String, Object> _identity;

    /**
     * Creates a new {@code FsTemplateIdentifier}.
     *
     * @param id The id
     *
     * @see FsHtmlIdentifier#decode(String)
     */
    public FsTemplateIdentifier(final String id)
    {
        assert id != null : "Id must be given!";
        _id = id;

        // As with button ids, a malformed id leaves the identity empty and is only logged at debug
        // level.
        final String fsHtmlId = FsHtmlIdentifier.decode(id);
        _identity = createIdentityMap();
        try {
            parseJsonFromCode(fsHtmlId, _identity);
        } catch (final JsonException e) {
            Logging.logDebug("Failed parsing preview ID: " + e.getMessage(), e, LOGGER);
        }
    }

    public FsTemplateIdentifier(long templateId, long templateSetId, int templateLine, int templateColumn)
    {
        _identity = createIdentityMap();
        // Keys are sorted by the map's comparator, giving the same encoded id for the same four
        // values.
        _identity.put(TEMPLATE_ID, templateId);
        _identity.put(TEMPLATESET_ID, templateSetId);
        _identity.put(TEMPLATE_LINE, templateLine);
        _identity.put(TEMPLATE_COLUMN, templateColumn);

        try {
            final Object json = JsonObjects.toJson(_identity);
            _id = FsHtmlIdentifier.encode(json.toString());
        } catch (JsonException e) {
            throw new IllegalArgumentException("FsButtonIdentifier: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the ID string.
     *
     * @return The ID
     *
     * @see #FsTemplateIdentifier(String)
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Returns the template id.
     *
     * @return The template id, or -1 if the stored value is not a number
     */
    public long getTemplateId()
    {
        try {
            // A missing or non number value makes -1 be returned.
            return ((Number) _identity.get(TEMPLATE_ID)).longValue();
        } catch (ClassCastException | NullPointerException e) {
            Logging.logDebug(e.getMessage(), LOGGER);
        }
        return -1;
    }

    /**
     * Returns the templateSet id.
     *
     * @return The templateSet id, or -1 if the stored value is not a number
     */
    public long getTemplateSetId()
    {
        try {
            return ((Number) _identity.get(TEMPLATESET_ID)).longValue();
        } catch (ClassCastException | NullPointerException e) {
            Logging.logDebug(e.getMessage(), LOGGER);
        }
        return -1;
    }

    /**
     * Returns the source code line
     *
     * @return The source code line, or -1 if the stored value is not a number
     */
    public int getTemplateLine()
    {
        try {
            // Numbers read back from JSON may be of another type, so the value is narrowed through
            // Number.
            return ((Number) _identity.get(TEMPLATE_LINE)).intValue();
        } catch (ClassCastException | NullPointerException e) {
            Logging.logDebug(e.getMessage(), LOGGER);
        }
        return -1;
    }

    /**
     * Returns the source code column
     *
     * @return The source code column, or -1 if the stored value is not a number
     */
    public int getTemplateColumn()
    {
        try {
            return ((Number) _identity.get(TEMPLATE_COLUMN)).intValue();
        } catch (ClassCastException | NullPointerException e) {
            Logging.logDebug(e.getMessage(), LOGGER);
        }
        return -1;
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
}

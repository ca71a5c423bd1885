/*
 * Parses a list-field configuration entry of the form name:label[params] into a name, label,
 * editor type, default value and ordered parameters. It also converts attribute maps and form data
 * to and from a single URL-encoded string of key=value pairs joined by ":|:". The constructor does
 * all parsing once, and the getters only read the fields it filled. parseAttributes reverses
 * formatAttributes: encoding turns every "=" into an escape, so a string without "=" is taken as
 * encoded and is decoded first. The two getListStyleType methods turn the numeric "style" option
 * of a form into a CSS list-style-type keyword, with "disc" as the fallback.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.editor.ComboboxEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ToggleEditorValue;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.EditorType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ListConfigProperty {
    private final static Class<?> LOGGER = ListConfigProperty.class;

    /**
     * Editor keys that may stand alone in the brackets, as in name:label[key], to choose the type
     * directly without any key=value parameters.
     */
    private static final List<String> _editors =
            Arrays.asList(EditorType.TEXT.key(), EditorType.BOOLEAN
                    .key(), EditorType.CHOICE.key(), EditorType.PASSWORD
                    .key(), EditorType.COLOR.key(), EditorType.NUMBER.key(),
                    EditorType.DOUBLE.key(), EditorType.FILE.key(),
                    EditorType.FONT.key(), EditorType.MULTICOLOR.key());

    /**
     * Separates pairs in attribute strings; it contains "|", a regex metacharacter, so split()
     * calls must quote it.
     */
    public static final String ATTRIBUTE_DELIMITER = ":|:";
    public static final String ATTRIBUTE_VALUE_DELIMITER = "=";

    private String _name;
    private String _label;
    private EditorType _type;

    private String _defaultValue;
    /**
     * Parameter names in parse order, duplicates included; _parameters keeps only the last value
     * for each name.
     */
    private List<String> _parametersNames = new ArrayList<>();
    private Map<String, String> _parameters = new HashMap<>();

    /**
     * Expects config like "size:Size[type=number;min=0]", which gives name "size", label "Size",
     * parameters type and min, and the type looked up from the key "number". A missing "[" or a
     * last character other than "]" makes the whole string the name:label part, with type TEXT and
     * no parameters.
     */
    public ListConfigProperty(String config, Map<String, String> defautValues) {
        final int valuesIndex = config.indexOf('[');
        if (valuesIndex == -1 || !config.endsWith("]")) {
            _type = EditorType.TEXT;
        } else {
            // Takes the text between the first "[" and the closing "]", and cuts config down to
            // what precedes "[" so the name and label split below sees no brackets.
            String params = config.substring(valuesIndex + 1, config.length() - 1);
            config = config.substring(0, valuesIndex);

            if (_editors.contains(params)) {
                _type = EditorType.fromKey(params);
            } else {
                // Tries key=value pairs separated by ";" first; tokens without "=" are skipped, so
                // a choice list like "l:Left|r:Right" adds nothing here.
                parseParameters(params, ';', '=');

                if (_parametersNames.contains("type")) {
                    _type = EditorType.fromKey(_parameters.get("type"));
                } else {
                    // Without a type parameter, a "|" marks a choice list: "l:Left|r:Right" is
                    // reparsed with "|" and ":" into l mapped to Left and r mapped to Right, after
                    // any pairs the first pass found. Otherwise _type stays null and only a
                    // message goes to standard error.
                    if (params.indexOf('|') != -1) {
                        _type = EditorType.CHOICE;
                        parseParameters(params, '|', ':');
                    } else
                        System.err.println("Cannot determine type for '"
                                + config + "'");
                }
            }
        }

        // The split is at the first ":", so a label may itself contain colons; with no colon,
        // _name and _label stay null and the default below is looked up with a null key.
        final int colonIndex = config.indexOf(':');
        if (colonIndex != -1) {
            _name = config.substring(0, colonIndex);
            _label = config.substring(colonIndex + 1);
        }

        _defaultValue = defautValues.get(_name);
    }

    public String getName() {
        return _name;
    }

    public String getLabel() {
        return _label;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public String[] getParameterNames() {
        // Copies the names into a new array in parse order, with duplicates kept.
        return _parametersNames.toArray(new String[_parametersNames.size()]);
    }

    public String getParameterValue(final String name) {
        return _parameters.get(name);
    }

    /**
     * Returns the internal map itself, so changes made through it alter this property.
     */
    public Map<String, String> getParameters() {
        return _parameters;
    }

    public EditorType getType() {
        return _type;
    }

    public String toString() {
        return "name=" + _name + ", label=" + _label + ", type=" + _type
                + ", defaultValue=" + _defaultValue + ", parameters="
                + _parameters;
    }

    /**
     * Splits text at delim, with StringTokenizer skipping empty tokens, then splits each token at
     * its first keyValueDelim, so "a=b=c" gives key a and value b=c. Tokens without the separator
     * are dropped. A repeated key is listed again in _parametersNames while its map value is
     * overwritten.
     */
    private void parseParameters(final String text, final char delim,
                                 final char keyValueDelim) {
        final StringTokenizer tokenizer = new StringTokenizer(text, Character
                .toString(delim));
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            final int separatorIndex = token.indexOf(keyValueDelim);
            if (separatorIndex != -1) {
                final String key = token.substring(0, separatorIndex);
                final String value = token.substring(separatorIndex + 1);
                _parametersNames.add(key);
                _parameters.put(key, value);
            }
        }
    }

    /**
     * Parse a String for different attribute key-value pairs and return as a Map
     *
     * @param attributes A string that contains the attribute key-value pairs "key=value", separated by ":|:".
     *                   If the string contains no "=", it is URL-decoded (UTF-8) first.
     * @return A HashMap that contains the different attribute pairs.
     * The Map key represents the key of each String pair divided by ATTRIBUTE_VALUE_DELIMITER and
     * the Map value contains a String that represents the value String pair.
     */
    public static Map<String, String> parseAttributes(String attributes) {
        // A non-empty string with no "=" is taken as encoded and decoded; decoding also turns "+"
        // into a space. If decoding throws, the string is used as it was.
        if (!StringUtil.isEmpty(attributes) && !attributes.contains("=")) {
            try {
                attributes = URLDecoder.decode(attributes, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {

            }
        }

        Map<String, String> result = new HashMap<>();
        if (attributes != null) {
            // The \Q...\E quoting makes the delimiter's "|" match literally rather than act as
            // regex alternation.
            String[] tokens = attributes.split("\\Q" + ListConfigProperty.ATTRIBUTE_DELIMITER + "\\E");
            for (String token : tokens) {
                String[] nameAndValue = token.split(ListConfigProperty.ATTRIBUTE_VALUE_DELIMITER);
                // Only tokens that split into exactly two parts are kept, so "a=1:|:b=2" gives
                // {a=1, b=2}. The token "a=1=2" has three parts and is dropped. The token "a=" is
                // dropped because split removes the trailing empty part. The token "=b" is kept
                // under an empty key.
                if (nameAndValue.length == 2) {
                    result.put(nameAndValue[0], nameAndValue[1]);
                }
            }
        }
        return result;
    }


    /**
     * Formats the Map as String, representing attributes key-value pairs
     *
     * @param attributes Map that represents attributes key-value pairs.
     *                   The left string of Map represents a key string of the attribute pair
     *                   and the right String stands for the value string.
     * @return URL-encoded (UTF-8) String of key-value attribute pairs separated by a ":|:"
     */
    public static String formatAttributes(final Map<String, String> attributes) {
        // Entries are joined in the map's iteration order and written unescaped, so a pair reads
        // back through parseAttributes only if neither key nor value contains "=" or ":|:". A null
        // or empty map yields an empty string.
        StringBuilder builder = new StringBuilder();

        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                if (builder.length() > 0) {
                    builder.append(ListConfigProperty.ATTRIBUTE_DELIMITER);
                }

                builder.append(entry.getKey());
                builder.append(ListConfigProperty.ATTRIBUTE_VALUE_DELIMITER);
                builder.append(entry.getValue());
            }
        }

        try {
            // Encoding the whole joined string turns "=" into an escape, which is how
            // parseAttributes recognises encoded input.
            return URLEncoder.encode(builder.toString(), "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            throw logAndMakeUnchecked(exc);
        }
    }

    /**
     * Formats the Data as String, representing attributes key-value pairs
     *
     * @param data Data that represents attributes key-value pairs.
     * @return URL-encoded (UTF-8) String of key-value attribute pairs separated by a ":|:"
     */
    public static String formatAttributes(final Data data) {
        StringBuilder builder = new StringBuilder();
        for (String name : data.getVariableNames()) {
            DataValue dataValue = data.get(name);
            if (dataValue != null) {
                EditorValue<?> editor = dataValue.getEditor();
                // Only variables whose editor is set for SOLE_LANGUAGE are written; unset or
                // editor-less ones are left out entirely rather than written empty.
                if (editor != null && editor.isSet(EditorValue.SOLE_LANGUAGE)) {
                    if (builder.length() > 0) {
                        builder.append(ListConfigProperty.ATTRIBUTE_DELIMITER);
                    }
                    builder.append(name).append(ListConfigProperty.ATTRIBUTE_VALUE_DELIMITER);

                    if (editor instanceof ToggleEditorValue) { //Use uniform 1/0 for Boolean-Values
                        Boolean value = ((ToggleEditorValue) editor).get(EditorValue.SOLE_LANGUAGE);
                        // A null toggle value is written as 0, the same as false.
                        builder.append(Boolean.TRUE.equals(value) ? "1" : "0");
                    } else { //Use default get()-method for editors
                        builder.append(editor.get(EditorValue.SOLE_LANGUAGE));
                    }
                }
            }
        }

        try {
            return URLEncoder.encode(builder.toString(), "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            throw logAndMakeUnchecked(exc);
        }
    }

    /**
     * Logs under LOGGER and returns the wrapper instead of throwing it, so callers write "throw
     * logAndMakeUnchecked(...)" and the compiler sees the method end there.
     */
    private static UncheckedException logAndMakeUnchecked(Exception exc) {
        Logging.logError(exc.getMessage(), exc, LOGGER);
        return new UncheckedException(exc);
    }

    /**
     * Reads the form property "style" and maps its value to a CSS list-style-type
     */
    public static String getListStyleType(Data data) {
        String styleValue = null;

        // Only a set combobox named "style" with a non-null option counts, and its option value is
        // turned into a string for the String overload. Every other case falls through to the null
        // call and so gives "disc".
        DataValue dataValue = data.get("style");
        if (dataValue != null) {
            EditorValue<?> editor = dataValue.getEditor();
            if (editor instanceof ComboboxEditorValue && editor.isSet(EditorValue.SOLE_LANGUAGE)) {
                ComboboxEditorValue cb = (ComboboxEditorValue) editor;
                Option option = cb.get(EditorValue.SOLE_LANGUAGE);
                if (option != null) {
                    styleValue = String.valueOf(option.getValue());
                    return getListStyleType(styleValue);
                }
            }
        }

        // The cast picks the String overload; a bare null would match both overloads and not
        // compile.
        return getListStyleType((String) null);
    }

    /**
     * Maps the numbers 2 to 7 to CSS keywords, so "3" gives lower-latin. Null, non-numeric text
     * such as "abc" or " 3" (parseInt does not trim), and other numbers such as "1" all give disc.
     */
    public static String getListStyleType(String style) {
        if (style != null) {
            try {
                switch (Integer.parseInt(style)) {
                    case 2:
                        return "decimal";
                    case 3:
                        return "lower-latin";
                    case 4:
                        return "upper-latin";
                    case 5:
                        return "lower-roman";
                    case 6:
                        return "upper-roman";
                    case 7:
                        return "none";
                }
            } catch (final NumberFormatException ex) {
            }
        }

        return "disc";
    }
}

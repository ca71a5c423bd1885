/*
 * An option whose value and key are the string form of a wrapped object, with labels stored per
 * language abbreviation. Label lookup falls back from the given language to the "*" entry and then
 * to the value itself.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;

import java.util.HashMap;
import java.util.Map;

/**
 * Eine einfache Option ohne Objekt Data
 */
public class SimpleOption extends OptionImpl {

    /**
     * The key "*" acts as the default label for every language without its own entry.
     */
    private final Map<String, String> _labels = new HashMap<String, String>();

    protected SimpleOption(final String value) {
        super(value);
    }

    /**
     * Erzeugt eine Option des übergebenen Werts.
     *
     * @param object
     *            Der zugrundeliegende Wert
     * @return die Option
     */
    public static SimpleOption valueOf(final Object object) {
        // A null input gives null, not an option holding an empty string.
        if (object == null) {
            return null;
        }
        return new SimpleOption(object.toString());
    }

    @Override
    public String getValue() {
        return (String) super.getValue();
    }

    @Override
    public String getKey() {
        return getValue();
    }

    @Override
    public String getLabel(final Language language) {
        // Unlike the String overload, an empty label becomes a single space, e.g. a stored "" for
        // "de" yields " " here but "" there.
        String label = getLabel(language.getAbbreviation());
        return StringUtil.isEmpty(label) ? " " : label;
    }

    @Override
    public String getLabel(final String lang) {
        // Example: value "x" with labels {"*": "All"} gives "All" for "de"; with no labels it
        // gives "x".
        String label = _labels.get(lang);
        if (label == null) {
            label = _labels.get("*");
        }
        return label == null ? getValue() : label;
    }

    @Override
    public void putLabel(final Language language, final String label) {
        _labels.put(language.getAbbreviation(), label);
    }

    @Override
    public void putLabel(final String lang, final String label) {
        _labels.put(lang, label);
    }

}

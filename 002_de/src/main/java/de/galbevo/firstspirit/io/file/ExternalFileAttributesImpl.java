/*
 * Keeps an ExternalFile's custom attributes, meta attributes, per-language display names and
 * comment in memory, using HashMaps for the keyed values and one field for the comment. Setting a
 * null value removes the key instead of storing null, so getters return null both for entries
 * never set and for entries reset.
 */
package de.galbevo.firstspirit.io.file;

import de.galbevo.firstspirit.access.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ExternalFileAttributesImpl implements ExternalFileAttributes {
    private final Map<String, String> _attributes = new HashMap<String, String>();
    private final Map<String, String> _metaAttributes = new HashMap<String, String>();
    /**
     * Keyed by Language abbreviation, with "*" holding the language-independent default used when
     * no language is given or none matches.
     */
    private final Map<String, String> _displayNames = new HashMap<String, String>();
    private String _comment;

    @Override
    public String getAttribute(final String name) {
        return _attributes.get(name);
    }

    @Override
    public void setAttribute(final String name, final String value) {
        if (value != null) {
            _attributes.put(name, value);
        } else {
            _attributes.remove(name);
        }
    }

    @Override
    public String getDisplayName(final Language language) {
        String displayName = null;
        if (language != null) {
            displayName = _displayNames.get(language.getAbbreviation());
        }
        // Falls back to the default entry: after setDisplayName(null, "Media") and
        // setDisplayName(de, "Bild"), de gets "Bild" while a language with no entry of its own
        // gets "Media".
        if (displayName == null) {
            displayName = _displayNames.get("*");
        }
        return displayName;
    }

    @Override
    public void setDisplayName(final Language language, final String displayName) {
        String key = "*";
        if (language != null) {
            key = language.getAbbreviation();
        }
        if (displayName != null) {
            _displayNames.put(key, displayName);
        } else {
            _displayNames.remove(key);
        }
    }

    @Override
    public String getComment() {
        return _comment;
    }

    @Override
    public void setComment(final String comment) {
        _comment = comment;
    }

    @Override
    public String getMetaAttribute(final String name) {
        return _metaAttributes.get(name);
    }

    @Override
    public List<String> getMetaAttributeNames() {
        // A copy, so callers can change the list without touching the map; its order follows the
        // HashMap and is not defined.
        return new ArrayList<String>(_metaAttributes.keySet());
    }

    @Override
    public void setMetaAttribute(final String name, final String value) {
        if (value != null) {
            _metaAttributes.put(name, value);
        } else {
            _metaAttributes.remove(name);
        }
    }
}

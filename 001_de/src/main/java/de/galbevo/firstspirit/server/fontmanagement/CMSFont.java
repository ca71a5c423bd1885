package de.galbevo.firstspirit.server.fontmanagement;

import java.io.Serializable;

/**
 * A server font: its name and the TrueType file ({@code <name>.ttf}) in the fonts directory.
 */
public class CMSFont implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String EXTENSION = ".ttf";

    /**
     * Equality and hash code rest on the name only; two fonts with a null name are equal.
     */
    private String _name;

    public CMSFont() {
    }

    public CMSFont(final String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        _name = name;
    }

    public String getFileName() {
        // A null name gives "null.ttf".
        return _name + EXTENSION;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof CMSFont && (_name == null ? ((CMSFont) obj)._name == null : _name.equals(((CMSFont) obj)._name));
    }

    @Override
    public int hashCode() {
        return _name == null ? 0 : _name.hashCode();
    }

    @Override
    public String toString() {
        return "CMSFont[" + _name + ']';
    }
}

/*
 * Holds a mode, one of three values, and a list of ids. Both are fixed when the object is built.
 */
package de.galbevo.firstspirit.search.query.property;

import de.galbevo.firstspirit.search.query.constraint.IdProperty;

public class ChildProperty implements IdProperty {
    private static final long serialVersionUID = 0;

    public enum Mode {EXACT, RECURSIVE, SPECIFIC}

    private final Mode _mode;
    private final long[] _ids;

    public ChildProperty(Mode mode, long... ids) {
        _mode = mode;
        // The varargs array is stored as given, so later changes to it by a caller show through
        // getIds.
        _ids = ids;
    }

    public Mode getMode() {
        return _mode;
    }

    public long[] getIds() {
        return _ids;
    }

}

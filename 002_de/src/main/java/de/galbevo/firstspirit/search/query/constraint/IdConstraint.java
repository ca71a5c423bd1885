package de.galbevo.firstspirit.search.query.constraint;

import java.util.Collection;
import java.util.HashSet;

/**
 * Constraint to search elements based on their id. A recursive id constraint selects all elements which are in the parent-child-hierarchy between any of the
 * selected ids (including ancestor and descendants) and the corresponding store root.
 * <p>
 * <b>Warning:</b> This class is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public class IdConstraint implements CommonStoreConstraint, VisitableElementConstraint, IdConstraintProvider {

    private static final long serialVersionUID = 1L;

    public static enum Mode {
        EXACT, RECURSIVE
    }

    /**
     * A set, so repeated ids collapse into one.
     */
    private final Collection<Long> _ids;
    private Mode _mode;

    /**
     * A null id is stored as given.
     */
    public IdConstraint(Long id) {
        _ids = new HashSet<Long>();
        _ids.add(id);
    }

    public IdConstraint(Collection<Long> ids) {
        _ids = new HashSet<Long>(ids);
    }

    /**
     * Changes this instance and returns it for chaining.
     */
    public IdConstraintProvider and(Long id) {
        _ids.add(id);
        return this;
    }

    public CommonStoreConstraint exact() {
        setMode(Mode.EXACT);
        return this;
    }

    public CommonStoreConstraint recursive() {
        setMode(Mode.RECURSIVE);
        return this;
    }

    /**
     * The mode can be set only once; a second exact() or recursive() throws IllegalStateException.
     */
    private void setMode(Mode mode) {
        if (_mode != null) {
            throw new IllegalStateException("mode already set to " + _mode);
        }
        _mode = mode;
    }

    public Mode getMode() {
        // Unset mode is reported as EXACT.
        if (_mode == null) {
            return Mode.EXACT;
        }
        return _mode;
    }

    public Collection<Long> getIds() {
        return _ids;
    }

    public void visit(ElementConstraintVisitor visitor) {
        visitor.visit(this);
    }
}

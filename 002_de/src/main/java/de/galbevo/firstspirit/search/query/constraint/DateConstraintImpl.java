/*
 * Mutable time span whose bounds start as null and are set through chained from and to calls.
 */
package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

public class DateConstraintImpl implements Serializable, DateConstraint {

    private static final long serialVersionUID = 1L;

    /**
     * Null means the bound was never set, so the getters return null rather than zero in that
     * case.
     */
    private Long _from;
    private Long _to;

    /**
     * Returns the concrete type so callers keep access to the getters.
     */
    public DateConstraintImpl from(long time) {
        _from = time;
        return this;
    }
    public DateConstraintImpl to(long time) {
        _to = time;
        return this;
    }

    public Long getFrom() {
        return _from;
    }

    public Long getTo() {
        return _to;
    }
}

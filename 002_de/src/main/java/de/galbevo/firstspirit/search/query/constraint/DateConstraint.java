package de.galbevo.firstspirit.search.query.constraint;

/**
 * Provides specification of time span.
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface DateConstraint {

    /**
     * Times are plain longs; either end may be left open.
     */
    DateConstraint from(long time);
    DateConstraint to(long time);
}

package de.galbevo.firstspirit.search.query;

import de.galbevo.firstspirit.search.query.factory.FromFactory;
import de.galbevo.firstspirit.search.query.factory.HavingFactory;
import de.galbevo.firstspirit.search.query.factory.ResolvingFactory;
import de.galbevo.firstspirit.search.query.factory.SelectFactory;
import de.galbevo.firstspirit.search.query.factory.WithFactory;

/**
 * Root facade for query creation.
 */
public class Query {

    /** factory to create SELECT clause */
    public final SelectFactory SELECT;

    /** factory to create FROM clause */
    public final FromFactory FROM;

    /** factory to create WITH clause */
    public final WithFactory WITH;

    /** factory to create HAVING clause */
    public final HavingFactory HAVING;

    /** factory to create RESOLVING clause */
    public final ResolvingFactory RESOLVING;

    /**
     * The five factories are read once here, so a later change in the context does not reach an
     * existing query.
     */
    public Query(QueryContext context) {
        SELECT = context.getSelectFactory();
        FROM = context.getFromFactory();
        WITH = context.getWithFactory();
        HAVING = context.getHavingFactory();
        RESOLVING = context.getResolvingFactory();
    }
}

/*
 * An ArrayList of query results that also carries the query time given at construction; that time
 * is fixed and does not change when elements are added or removed.
 */
package de.galbevo.or.impl;

import java.io.Serializable;
import java.util.ArrayList;

public class QueryResultList<E> extends ArrayList<E> implements Serializable {
    private static final long serialVersionUID = 0L;

    private final long _queryTime;

    public QueryResultList(final long queryTime, final int initialCapacity) {
        super(initialCapacity);
        _queryTime = queryTime;
    }

    public QueryResultList(final long queryTime) {
        super();
        _queryTime = queryTime;
    }

    public long getQueryTime() {
        return _queryTime;
    }
}

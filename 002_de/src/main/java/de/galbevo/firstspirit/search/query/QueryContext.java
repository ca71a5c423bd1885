package de.galbevo.firstspirit.search.query;

import de.galbevo.firstspirit.search.query.factory.FromFactory;
import de.galbevo.firstspirit.search.query.factory.HavingFactory;
import de.galbevo.firstspirit.search.query.factory.ResolvingFactory;
import de.galbevo.firstspirit.search.query.factory.SelectFactory;
import de.galbevo.firstspirit.search.query.factory.WithFactory;

/**
 * Provides access to all factories needed to built a query.
 */
public interface QueryContext {

    /**
     * Returns the factory for creation of the SELECT clause.
     * 
     * @return the select factory
     */
    public SelectFactory getSelectFactory();

    /**
     * Returns the factory for creation of the FROM clause.
     * 
     * @return the from factory
     */
    public FromFactory getFromFactory();

    /**
     * Returns the factory for creation of the WITH clause.
     * 
     * @return the with factory
     */
    public WithFactory getWithFactory();

    /**
     * Returns the factory for creation of the HAVING clause.
     * 
     * @return the having factory
     */
    public HavingFactory getHavingFactory();

    /**
     * Returns the factory for creation of the RESOLVING clause.
     * 
     * @return the resolving factory
     */
    public ResolvingFactory getResolvingFactory();
}

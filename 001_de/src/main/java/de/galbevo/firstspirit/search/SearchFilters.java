/*
 * Creates search filter objects for a connection by asking ModuleUtil for public instances of
 * either SearchFilter or its SearchPreFilter subtype, and reflectively builds the UI object that a
 * filter names. All members are static and the private constructor keeps the class from being
 * instantiated.
 */
package de.galbevo.firstspirit.search;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.common.util.ReflectionUtil;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public class SearchFilters {
    private final static Class<?> LOGGER = SearchFilters.class;

    private SearchFilters() {
        // only factory methods
    }

    public static Collection<SearchFilter> createFilters(final Connection connection) {
        return createFilters(connection, SearchFilter.class);
    }

    public static Collection<SearchFilter.SearchPreFilter> createPreFilters(final Connection connection) {
        return createFilters(connection, SearchFilter.SearchPreFilter.class);
    }

    /**
     * Both public factory methods delegate here and differ only in the type token, which decides
     * which module-provided instances are collected.
     */
    private static <T extends SearchFilter> Collection<T> createFilters(final Connection connection, final Class<T> type) {
        return ModuleUtil.createPublicInstances(connection, type);
    }

    /**
     * The args go straight to the constructor of the filter's UI class; on a reflective failure
     * the error is only logged at debug level and null is returned, so callers must handle null.
     */
    public static SearchFilter.SearchFilterUI<?> createUIClassInstance(SearchFilter searchFilter, Object... args) {
        try {
            return (SearchFilter.SearchFilterUI) ReflectionUtil.newInstance(searchFilter.getUIClass(), args);
        } catch (InvocationTargetException e) {
            // For InvocationTargetException the cause thrown by the constructor itself is logged
            // rather than the reflective wrapper.
            Logging.logDebug("SearchPreFilterUI instantiation failed.", e.getTargetException(), LOGGER);
        } catch (IllegalAccessException e) {
            Logging.logDebug("SearchPreFilterUI instantiation failed.", e, LOGGER);
        } catch (InstantiationException e) {
            Logging.logDebug("SearchPreFilterUI instantiation failed.", e, LOGGER);
        }
        return null;
    }

}

/*
 * Creates search filter objects from the connection's modules, and builds the UI object that a
 * filter names by reflection. Both public create methods go through one generic helper that hands
 * the requested type, either SearchFilter or its SearchPreFilter subtype, to
 * ModuleUtil.createPublicInstances. createUIClassInstance works on its own, and it turns any
 * reflective failure into a debug log entry and a null result.
 */
package de.galbevo.firstspirit.search;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.common.util.ReflectionUtil;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * Utility class for instantiating and accessing all implemented {@link SearchFilter}
 * implementations.
 *
 */
public class SearchFilters {

	private static final Class<?> LOGGER = SearchFilters.class;

	/**
	 * The private constructor keeps the class from being instantiated outside itself.
	 */
	private SearchFilters() {
	}

	public static Collection<SearchFilter> createFilters(final Connection connection) {
		return createFilters(connection, SearchFilter.class);
	}

	public static Collection<SearchFilter.SearchPreFilter> createPreFilters(final Connection connection) {
		return createFilters(connection, SearchFilter.SearchPreFilter.class);
	}

	private static <T extends SearchFilter> Collection<T> createFilters(final Connection connection,
			final Class<T> type) {
		return ModuleUtil.createPublicInstances(connection, type);
	}

	public static SearchFilter.SearchFilterUI<?> createUIClassInstance(final SearchFilter searchFilter,
			final Object... constructorArgs) {
		try {
			return ReflectionUtil.newInstance(searchFilter.getUIClass(), constructorArgs);
		} catch (InvocationTargetException e) {
			// When the constructor itself threw, the exception thrown inside it is logged rather
			// than the reflective wrapper.
			Logging.logDebug("SearchPreFilterUI instantiation failed.", e.getTargetException(), LOGGER);
		} catch (IllegalAccessException e) {
			Logging.logDebug("SearchPreFilterUI instantiation failed.", e, LOGGER);
		} catch (InstantiationException e) {
			Logging.logDebug("SearchPreFilterUI instantiation failed.", e, LOGGER);
		}
		return null;
	}
}

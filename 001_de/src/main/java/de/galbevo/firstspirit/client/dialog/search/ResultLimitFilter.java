package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.util.Locale;

/**
 * Filter object, holding the desired limit for search results.
 *
 */
public class ResultLimitFilter extends AbstractSearchFilter<ResultLimitFilter.ResultLimit> {

	private final static int DEFAULT_LIMIT = 500;
	/**
	 * Used as the effective cap when all results are requested, so even "all" is bounded.
	 */
	private final static int NO_LIMIT = 200000;

	/**
	 * possible search limit values
	 */
	enum ResultLimit {
		LIMIT25("25"),
		LIMIT50("50"),
		LIMIT100("100"),
		LIMIT250("250"),
		LIMIT500("500"),
		LIMIT1000("1000"),
		/**
		 * Label comes from the resource bundle, lowercased with an English locale so the result
		 * does not depend on the default locale.
		 */
		ALL(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search_All").toLowerCase(Locale.ENGLISH)),
		CUSTOM(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_UserDefined"));

		private String _label;
		ResultLimit(String label) {
			_label = label;
		}

		@Override
		public String toString() {
			return _label;
		}
	}
	
	/**
	 * Creates a ResultLimitFilter
	 *
	 * @param name the filter name
	 */
	public ResultLimitFilter(String name) {
		// Starts with no limit chosen; the component sets the selected value once its GUI is
		// built.
		super(name);
		set(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void visit(final SearchFilterVisitor visitor) {
		// the limit does not contribute to the query
	}

	/**
	 * Returns the default search limit.
	 *
	 * @return the default search limit.
	 */
	public static int getDefaultLimit() {
		return DEFAULT_LIMIT;
	}

	/**
	 * @return the limit used when all results are requested
	 */
	public static int getNoLimit() {
		return NO_LIMIT;
	}
}

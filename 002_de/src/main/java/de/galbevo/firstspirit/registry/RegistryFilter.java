package de.galbevo.firstspirit.registry;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.registry.key.CompositeValue;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Registry filter. Either filters by the given {@link #_filterKey} and the {@link #_filterValue}
 * or inspects values of the given {@link #_searchKeyName} via {@link #_searchMode} and {@link #_searchValue}.
 */
public class RegistryFilter implements Filter<ValueMap<?>> {

    /**
     * The version of this class for serialization purposes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Search modes for {@link #_searchValue} comparison.
     */
    public enum FulltextMode {
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH
    };

    /**
     * The key/value fields and the search fields are exclusive to each other; each constructor
     * sets one group and leaves the other null.
     */
    private final Key<?> _filterKey;
    /**
     * Transient, so a deserialized filter has a null filter value.
     */
    private final transient Object _filterValue;
    private final FulltextMode _searchMode;
    private final String _searchKeyName;
    private final String _searchValue;
    private final boolean _regex;

    /**
     * Creates a new filter for Registry values by a key/value map.
     * 
     * @param filterKey  The {@link Key} for filtering.
     * @param filterValue The value for filtering.
     */
    public RegistryFilter(final Key<?> filterKey, final Object filterValue) {
        // The search key name stays null, so accept always returns false for a filter built this
        // way.
        _filterKey  = filterKey;
        _filterValue = filterValue;
        _searchMode = FulltextMode.CONTAINS;
        _searchKeyName = null;
        _searchValue = null;
        _regex = false;
    }

	/**
     * Creates a new filter for Registry values by a String value.
	 * The field is compared via its toString representation.
	 * The comparison is case-insensitive.
     * 
     * @param searchKeyName  The key name of the field to inspect.
     * @param searchValue The value for filtering. Can have prefixes or suffixes of '*' for {@link FulltextMode#ENDS_WITH} or {@link FulltextMode#STARTS_WITH} respectively.
     * @param regex If {@code true}, interpret searchValue as a regular expression.
	 */
	public RegistryFilter(final String searchKeyName, final String searchValue, final boolean regex) {
        _filterKey  = null;
        _filterValue = null;

        _searchKeyName = searchKeyName;
        _regex = regex;
		// A single "*" is handled as ENDS_WITH with an empty value, so it matches everything.
		// "*ab*" gives CONTAINS "ab", "*ab" gives ENDS_WITH "ab",
		// and "ab*" gives STARTS_WITH "ab".
		if (regex) {
            _searchMode = FulltextMode.CONTAINS;
            _searchValue = searchValue;
        } else if (searchValue.length() > 1 && searchValue.startsWith("*") && searchValue.endsWith("*")) {
            _searchMode = FulltextMode.CONTAINS;
            // The search value is lowercased once here so that accept only has to lowercase the
            // field value.
            _searchValue = searchValue.substring(1, searchValue.length() - 1).toLowerCase(Locale.ENGLISH);
        } else if (searchValue.startsWith("*")) {
			_searchMode = FulltextMode.ENDS_WITH;
            _searchValue = searchValue.substring(1).toLowerCase(Locale.ENGLISH);
		} else if (searchValue.endsWith("*")) {
			_searchMode = FulltextMode.STARTS_WITH;
            _searchValue = searchValue.substring(0, searchValue.length() - 1).toLowerCase(Locale.ENGLISH);
		} else {
			_searchMode = FulltextMode.CONTAINS;
            _searchValue = searchValue.toLowerCase(Locale.ENGLISH);
		}
    }

    /**
     * True only for filters built with the string constructor.
     */
    public boolean isFulltextSearch() {
        return this._searchKeyName != null && this._searchValue != null;
    }

    /*! @return the filter key */
    @SuppressWarnings("unchecked")
    public <T> Key<T> getFilterKey() {
        return (Key<T>)this._filterKey;
    }

    /*! @return the filter value */
    public Object getFilterValue() {
        return this._filterValue;
    }

    @Override
    public boolean accept(final ValueMap<?> vm) {
        String stringValue = value2String(_searchKeyName, vm);
        if (stringValue != null) {
            // A regex is matched case-insensitively against the whole value, using the pattern
            // as given.
            if (_regex) {
                return Pattern.compile(_searchValue, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                        .matcher(stringValue).matches();
            }

            // Locale.ENGLISH keeps case folding independent of the default locale.
            stringValue = stringValue.toLowerCase(Locale.ENGLISH);
            switch (_searchMode) {
                case STARTS_WITH:
                    return stringValue.startsWith(_searchValue);
                case ENDS_WITH:
                    return stringValue.endsWith(_searchValue);
                case CONTAINS:
                    return stringValue.contains(_searchValue);
                default:
                    break;
            }
        }
        return false;
    }
    
    /**
     * A composite value is joined with commas, so for example the parts 1 and "a" become "1,a". A
     * missing key returns null, which the filter treats as no match.
     */
    static String value2String(final String name, final ValueMap<?> vm) {
        final Object value = vm.get(name);
        if (value != null) {
            if (value instanceof CompositeValue) {
                final CompositeValue cmpValue = (CompositeValue)value;
                final StringBuilder sb = new StringBuilder();
                for (final Object o : cmpValue.getValues()) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    // A null part inside a composite value throws here.
                    sb.append(o.toString());
                }
                return sb.toString();
            }
            return value.toString();
        }
        return null;
    }
}

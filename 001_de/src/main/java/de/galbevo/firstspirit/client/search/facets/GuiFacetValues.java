package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

/**
 * Factory for {@link de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacetValue} instances.
 */
public final class GuiFacetValues {

	/**
	 * Static factory only; not instantiable.
	 */
	private GuiFacetValues() {
    /* private constructor */
	}

	/**
	 * Factory for creating a {@link de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacetValue} instance.
	 * @param guiFacet The associated gui facet.
	 * @param filter The filter that will be added to the result list.
	 * @param facet The facet itself.
	 * @param text The text that is used to describe the filter
	 * @param alternateText An alternate text for the filter
	 * @param icon The icon associated to the facet (optional)
	 * @param selectedFacetValue The FacetValue that is selected
	 * @return The {@link GuiFacets.GuiFacetValue} instance.
	 */
	public static GuiFacets.GuiFacetValue create(GuiFacets.GuiFacet guiFacet, Filter<ResultEntryWrapper> filter, Facet facet, String text, final String alternateText, final Icon icon, FacetValue selectedFacetValue) {
		return new GuiFacetValueImpl(guiFacet, filter, facet, text, alternateText, icon, selectedFacetValue);
	}

	/**
	 * Factory for creating a {@link de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacetValue} instance.
	 * @param guiFacet The associated gui facet.
	 * @param filter The filter that will be added to the result list.
	 * @param facet The facet itself.
	 * @param selectedFacetValue The FacetValue that is selected
	 * @return The {@link GuiFacets.GuiFacetValue} instance.
	 */
	public static GuiFacets.GuiFacetValue create(GuiFacets.GuiFacet guiFacet, Filter<ResultEntryWrapper> filter, Facet facet, FacetValue selectedFacetValue) {
		// Creates a value with no text, alternate text or icon.
		return create(guiFacet, filter, facet, null, null, null, selectedFacetValue);
	}

	/**
	 * Values for a gui facet, taking a filter, facet and texts.
	 * Icons are not serializable and therefore transient.
	 */
	@findbugs.SuppressWarnings({"SE_TRANSIENT_FIELD_NOT_RESTORED", "SE_BAD_FIELD"})
  private static class GuiFacetValueImpl implements GuiFacets.GuiFacetValue {

    private static final long serialVersionUID = 1L;

    // Icons are not serializable, so the icon is transient and comes back as null after
    // deserialization; the other fields carry their own serializability.
    private final transient Icon _icon;
    private final FacetValue _selectedFacetValue;
    private final String _alternateText;
		private final String _text;
		private final Facet _facet;
		private final GuiFacets.GuiFacet _guiFacet;
		private final Filter<ResultEntryWrapper> _filter;
		private final String _name;

		/**
		 * Constructor
		 * @param guiFacet The {@link GuiFacets.GuiFacet} instance.
		 * @param filter The filter.
		 * @param facet The facet.
		 * @param text The text of the element.
		 */
		private GuiFacetValueImpl(GuiFacets.GuiFacet guiFacet, Filter<ResultEntryWrapper> filter, Facet facet, String text, final String alternateText, final Icon icon, FacetValue selectedFacetValue) {
			_guiFacet = guiFacet;
			_filter = filter;
			_facet = facet;
			_text = text;
			_alternateText = alternateText;
			_icon = icon;
      _selectedFacetValue = selectedFacetValue;
      // Name is taken from the facet at construction, so facet must not be null here even though
      // equals and hashCode allow a null facet.
      _name = _facet.getName();
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public String getText() {
			return _text;
		}

		@Override
		public String getAlternateText() {
			return _alternateText;
		}

		@Override
		public Icon getIcon() {
			return _icon;
		}

		@Override
		public Facet getFacet() {
			return _facet;
		}

		@Override
		public GuiFacets.GuiFacet getGuiFacet() {
			return _guiFacet;
		}

    @Override
    public FacetValue getFacetValue() {
      return _selectedFacetValue;
    }

    @Override
		public boolean accept(ResultEntryWrapper element) {
			return _filter.accept(element);
		}

		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			// Equality uses only facet and name; two values with different filters, texts or
			// selected FacetValue for the same facet are equal, so a set holds at most one value
			// per facet.
			if(!(o instanceof GuiFacetValueImpl)) return false;

			final GuiFacetValueImpl that = (GuiFacetValueImpl)o;

			if(_facet != null ? !_facet.equals(that._facet) : that._facet != null) return false;
			if(_name != null ? !_name.equals(that._name) : that._name != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Same fields as equals, combined the usual way: 31 times the facet hash plus the name
			// hash, 0 for null.
			int result = _facet != null ? _facet.hashCode() : 0;
			result = 31 * result + (_name != null ? _name.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "GuiFacetValueImpl{" +
				"_alternateText='" + _alternateText + '\'' +
				", _text='" + _text + '\'' +
				", _facet=" + _facet +
				'}';
		}
	}
}

package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

/**
 * Instances of this class can be used for the different search index data fields that cannot be
 * assigned to one of the other subclasses of {@link Facet}:<br>
 * Meta data columns with a name that starts with 'meta_' and all data columns.
 */
public class CustomFacet extends SimpleFacet {
	private static final long serialVersionUID = -1829867529535435093L;
	/**
	 * Only used to name the facet type when looking facets up; its own name is empty.
	 */
	static final CustomFacet PROTOTYPE = new CustomFacet("");

	/**
	 * Initializes a new facet instance with the specified name.
	 *
	 * @param facetName the facet name
	 */
	public CustomFacet(String facetName) {
		super(facetName);
	}

	@Override
	Facet createInstance(String name, SearchSettings settings) {
		return new CustomFacet(name);
	}

	/**
	 * Indicates if this facet refers to a meta column.
	 *
	 * @return {@code true} if this facet refers to a meta column, else {@code false}.
	 */
	public boolean isMeta() {
		return getName().startsWith("meta_");
	}

	/**
	 * Indicates if this facet refers to a data column.
	 *
	 * @return {@code true} if this facet refers to a data column, else {@code false}.
	 */
	public boolean isData() {
		return getName().startsWith("data_");
	}

	/**
	 * Determines the field name of the column represented by this facet.
	 *
	 * @return the field name of the column represented by this facet without the prefix {@code meta_} or {@code data_}.
	 */
	public String getFieldName() {
		String fieldName = getName();
		// Names of five characters or fewer come back unchanged; longer names lose their first
		// five characters whatever they are, so "meta_title" gives "title" and "xyzabcd" gives
		// "cd".
		if (fieldName.length() > 5) {
			fieldName = fieldName.substring(5);
			// A trailing "_ALL" is removed after the prefix cut, so "data_name_ALL" gives "name".
			if (fieldName.endsWith("_ALL")) {
				fieldName = fieldName.substring(0, fieldName.length() - 4);
			}
		}

		return fieldName;
	}
}

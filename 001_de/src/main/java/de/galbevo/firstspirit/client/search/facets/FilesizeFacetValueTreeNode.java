/*
 * Tree node for one file size range value: the stored value names a FilesizeFacet range, whose
 * display text is shown in place of the raw value, and no icon is provided.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.FacetValue;
import de.galbevo.firstspirit.server.search.FilesizeFacet;

import javax.swing.Icon;

/**
 * Range facet model.
 *
 */
public class FilesizeFacetValueTreeNode extends FacetValueTreeNode {
	private static final long serialVersionUID = 6911300835688625796L;

	private final FilesizeFacet.FilesizeRange _fileSizeLimit;

	public FilesizeFacetValueTreeNode(SpecialistsBroker broker, String facetName, FacetValue facetValue) {
		super(broker, facetName, facetValue);

		// The range is looked up by name once, when the node is built.
		_fileSizeLimit = FilesizeFacet.FilesizeRange.valueOf(facetValue.getValue());
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public String getText() {
		return _fileSizeLimit.getDisplayText();
	}

	@Override
	public boolean accept(final ResultEntryWrapper element) {
		String facetValue = getFacetValue().getValue();
		final Object data = element.getData(getFacetName());

		// A multi-valued entry matches if any one of its values equals the facet value.
		if (data instanceof String[]) {
			for (String value : (String[])data) {
				if (value.equals(facetValue)) {
					return true;
				}
			}
			return false;
		}

		// Otherwise any non-null data, not only a String, matches when it equals the facet value.
		return data != null && data.equals(facetValue);
	}
}

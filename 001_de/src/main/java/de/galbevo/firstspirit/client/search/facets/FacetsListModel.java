/*
 * Serves a facet's values as a list and combo box model. Values are copied from the facet on
 * construction and can later be appended or cleared, while the selected item is kept apart from
 * the list. Every change is reported to listeners as a contents change.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

class FacetsListModel extends AbstractListModel implements ComboBoxModel {

	private final List<FacetValue> _elements;
	private Object _selectedObject;
	private final Facet _facet;

	FacetsListModel(final Facet facet) {
		_facet = facet;
		_elements = new ArrayList<FacetValue>();
		fill(facet);
	}

	/**
	 * Appends the facet's values to the current list without clearing it first, so a second call
	 * adds them again.
	 */
	public void fill(final Facet facet) {
		final Iterable<FacetValue> values = facet.getValues();
		for (FacetValue value : values) {
			_elements.add(value);
		}
	}

	@Override
	public Object getElementAt(final int i) {
		return _elements.get(i);
	}

	public FacetValue get(final int index) {
		return _elements.get(index);
	}

	@Override
	public int getSize() {
		return _elements.size();
	}

	public void clear() {
		_elements.clear();
		// The range 0..0 is reported even when several values were removed.
		fireStructureChanged(0, 0);
	}

	public void add(final FacetValue element) {
		_elements.add(element);
		fireStructureChanged(_elements.size() - 1, _elements.size() - 1);
	}

	@Override
	public void setSelectedItem(final Object anObject) {
		// Listeners are notified only when the selection really changes by equals, including
		// changes from or to null.
		if (_selectedObject != null && !_selectedObject.equals(anObject) || _selectedObject == null && anObject != null) {
			_selectedObject = anObject;
			// Passing -1 for both ends signals that no list positions changed, only the selection.
			fireStructureChanged(-1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return _selectedObject;
	}

	public Facet getFacet() {
		return _facet;
	}

	public int indexOf(final FacetValue facetValue) {
		return _elements.indexOf(facetValue);
	}

	/**
	 * @param index0 the first index of the affected range
	 * @param index1 the last index of the affected range
	 */
	public void fireStructureChanged(final int index0, final int index1) {
		super.fireContentsChanged(this, index0, index1);
	}
}

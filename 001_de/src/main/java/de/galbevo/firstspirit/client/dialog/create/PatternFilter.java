/*
 * Tree filter that shows or hides store elements by matching their display name against the
 * current search pattern, after applying an optional display filter and selection filter. A
 * PatternNotifier listener created in TreeModelGenerator calls setPattern, which updates the
 * pattern and hands the filter to its tree model again.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;

import java.util.HashMap;
import java.util.regex.Pattern;

class PatternFilter extends StoreElementFilter {
	private static final long serialVersionUID = 6536549160611104587L;

	/**
	 * Transient, so these two fields are not written when the filter is serialized.
	 */
	private final transient SpecialistsBroker _broker;
	private final transient AccessChildTreeModel _model;
	private final Filter<StoreElement> _displayFilter;
	private final Filter<StoreElement> _selectionFilter;
	/**
	 * Display names are cached for the filter's lifetime and never cleared, so a name fetched once
	 * is reused for later patterns.
	 */
	private final HashMap<IDProvider, String> _element2DisplayName;
	private Pattern _pattern;

	PatternFilter(SpecialistsBroker broker, AccessChildTreeModel model, Filter<StoreElement> displayFilter, Filter<StoreElement> selectionFilter) {
		_broker = broker;
		_model = model;
		_displayFilter = displayFilter;
		_selectionFilter = selectionFilter;
		_element2DisplayName = new HashMap<IDProvider, String>();
	}

	public void setPattern(Pattern pattern) {
		_pattern = pattern;
		// The pattern is assigned before the model receives the filter again, so it is already in
		// effect during that call.
		_model.setFilter(this);
	}

	@Override
	public boolean accept(StoreElement element) {
		if (!(element instanceof IDProvider)) {
			return false;
		}

		//elements rejected by the display filter are hidden,
		//elements rejected by the selection filter are shown regardless of the pattern
		if ((_displayFilter != null) && (!_displayFilter.accept(element))) {
			return false;
		}
		else {
			if (_selectionFilter != null) {
				if (!_selectionFilter.accept(element)) {
					return true;
				}
			}
		}

		//no pattern - accepted
		if (_pattern == null) {
			return true;
		}

		//match the display name
		IDProvider idProvider = (IDProvider) element;
		String displayName = _element2DisplayName.get(idProvider);
		if (displayName == null) {
			displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(idProvider);
			_element2DisplayName.put(idProvider, displayName);
		}
		// matches() needs the whole name to match; the trailing .* that the search field adds
		// makes this a prefix match.
		return _pattern.matcher(displayName).matches();
	}
}

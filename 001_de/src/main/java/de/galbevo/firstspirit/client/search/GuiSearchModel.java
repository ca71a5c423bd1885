package de.galbevo.firstspirit.client.search;

import de.galbevo.firstspirit.client.search.facets.GuiFacets;
import de.galbevo.firstspirit.client.search.sources.GuiSearchSources;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is a model to combine the {@link GuiFacets} and the {@link GuiSearchSources}
 * components together.
 *
 */
public class GuiSearchModel implements GuiFacets.GuiFacetSelectionCallback, GuiSearchSources.GuiSearchSourceSelectionCallback {
	/**
	 * Keyed by facet name, so each facet holds at most one selected value; a new value for the
	 * same facet replaces the old one.
	 */
	private final ConcurrentMap<String, GuiFacets.GuiFacetValue> _appliedGuiFacets = new ConcurrentHashMap<String, GuiFacets.GuiFacetValue>();
	/**
	 * Keyed by source UID, so each search source holds at most one selected value.
	 */
	private final ConcurrentMap<String, GuiSearchSources.GuiSearchSourceValue> _appliedGuiSearchSources = new ConcurrentHashMap<String, GuiSearchSources.GuiSearchSourceValue>();

	public GuiSearchModel() {
	}

	/**
	 * Gets the selected gui-facets.
	 *
	 * @return the selected facets
	 */
	public Map<String, GuiFacets.GuiFacetValue> getGuiFacetsSelection() {
		// Read-only view, not a copy: later selections show through it, but callers cannot change
		// the selection directly.
		return Collections.unmodifiableMap(_appliedGuiFacets);
	}

	/**
	 * Callback to add and remove selected values to the search model.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void onFacetSelection(GuiFacets.GuiFacetValue oldSelection, GuiFacets.GuiFacetValue newSelection) {
		// A null new selection means deselect; with both arguments null nothing changes.
		if (newSelection == null && oldSelection != null) {
			// remove Entry
			_appliedGuiFacets.remove(oldSelection.getFacet().getName());
		} else {
			// The old entry is removed first, so moving to a value of a different facet leaves no
			// stale entry behind.
			if (oldSelection != null) {
				_appliedGuiFacets.remove(oldSelection.getFacet().getName());
			}
			if (newSelection != null) {
				_appliedGuiFacets.put(newSelection.getFacet().getName(), newSelection);
			}
		}
	}

	/**
	 * Callback to add and remove source values to the search model.
	 */
	@Override
	public void onSourceSelection(GuiSearchSources.GuiSearchSourceValue oldSelection,
	                              GuiSearchSources.GuiSearchSourceValue newSelection) {
		// Same rules as for facets, keyed by source UID instead of facet name.
		if (newSelection == null && oldSelection != null) {
			// remove Entry
			_appliedGuiSearchSources.remove(oldSelection.getGuiSource().getUid());
		} else {
			if (oldSelection != null) {
				_appliedGuiSearchSources.remove(oldSelection.getGuiSource().getUid());
			}
			if (newSelection != null) {
				_appliedGuiSearchSources.put(newSelection.getGuiSource().getUid(), newSelection);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GuiSearchModel{");
		sb.append("_appliedGuiFacets=").append(_appliedGuiFacets.size());
		sb.append(", _appliedGuiSearchSources=").append(_appliedGuiSearchSources.size());
		// Prints only the counts of applied facets and sources, not their values.
		sb.append('}').append(' ').append(super.toString());
		return sb.toString();
	}
}

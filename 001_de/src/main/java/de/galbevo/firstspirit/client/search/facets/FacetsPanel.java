/*
 * Stacks two selection panels, one for sources and one for drill-down facets, and builds a result
 * filter from what is selected in both. Facets from a search result are fed to the facet panel
 * together with the current search state, which has to be set through setSearchState beforehand.
 * The combined filter is built lazily and cached, then dropped whenever either panel reports a
 * change or clearFilter is called.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.search.SearchState;
import de.galbevo.firstspirit.client.search.GuiSearchModel;
import de.galbevo.firstspirit.client.search.SearchOperationConfigurationProvider;
import de.galbevo.firstspirit.client.search.sources.SourcesSelectionPanel;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.Facets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class FacetsPanel extends JPanel implements FilterProvider<ResultEntryWrapper> {

	private static final boolean FEATURE_TEST_TS141825 = true;

	private final GuiSearchModel _guiSearchModel;
	private Filter<ResultEntryWrapper> _filter;

	private final FacetSelectionPanel _sourceSelectionPanel;
	private final FacetSelectionPanel _facetSelectionPanel;

	/**
	 * Volatile so that a state written by setSearchState on one thread is seen by setFacets on
	 * another.
	 */
	private volatile SearchState _searchState;

	public FacetsPanel(final SpecialistsBroker broker, final GuiSearchModel guiSearchModel) {
		super(new GridBagLayout());

		_guiSearchModel = guiSearchModel;
		// A single column; the sources panel sits on row 0 and takes no extra height.
		final GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		final String sourcePanelTitle = broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.search.FacetsPanel_FilerAndSources_Title");
		_sourceSelectionPanel = new SourcesSelectionPanel(_guiSearchModel, broker, sourcePanelTitle);
		add(_sourceSelectionPanel, c);

		// The facet panel goes on the next row with weighty 1, so it takes all spare vertical
		// space.
		c.gridy++;
		c.weighty = 1;
		final String pathBasedPanelTitle = broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
				"fs-resource.fs.client.gui.navigation.search.FacetsPanel_DrillDownFacets_Title");

		_facetSelectionPanel = new FacetSelectionPanel(_guiSearchModel, broker, pathBasedPanelTitle);
		// A one-pixel top line in the look and feel's caption border colour separates the two
		// panels.
		_facetSelectionPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("activeCaptionBorder")));
		add(_facetSelectionPanel, c);

		// Any change in either panel drops the cached filter, so the next getFilter call rebuilds
		// it from the new selection.
		addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				_filter = null;
			}
		});
	}

	public SearchOperationConfigurationProvider getSearchOperationConfiguration() {
		// The cast relies on the sources panel created in the constructor.
		return (SearchOperationConfigurationProvider) _sourceSelectionPanel;
	}

	public void showFlyout(final boolean show) {
		_facetSelectionPanel.showFlyout(show);
	}

	public void setFacets(final Facets facets) {
		// A null facet set leaves the panel unchanged.
		if (facets == null) {
			return;
		}

		for (Facet facet: facets.getFacets()) {
			// The state is handed over before each facet is added, so the facet panel already has
			// it while building that facet.
			_facetSelectionPanel.setSearchState(_searchState);
			_facetSelectionPanel.addFacet(facet);
		}
	}

	public void addChangeListener(final javax.swing.event.ChangeListener changeListener) {
		// Listeners are registered on both panels, so a change in either one reaches them.
		_sourceSelectionPanel.addChangeListener(changeListener);
		_facetSelectionPanel.addChangeListener(changeListener);
	}

	public Collection<GuiFacets.GuiFacet> getGuiFacets() {
		return _facetSelectionPanel.getGuiFacets();
	}

	public Set<GuiFacets.GuiFacetValue> getSelection() {
		return _facetSelectionPanel.getSelection();
	}

	public GuiSearchModel getGuiSearchModel() {
		return _guiSearchModel;
	}

	@Override
	public Filter<ResultEntryWrapper> getFilter() {
		// We combine multiple facet values from the same category by "or"
		// and we "and" the resulting filters over all categories:
		if (_filter == null) {
			Map<GuiFacets.GuiFacetValue, Set<Filter<ResultEntryWrapper>>> facet2Filters = new HashMap<GuiFacets.GuiFacetValue, Set<Filter<ResultEntryWrapper>>>();
			// Selections from the sources panel and from the facet panel are collected in the same
			// way.
			for (FacetSelectionPanel facetSelectionPanel : Arrays.asList(_sourceSelectionPanel, _facetSelectionPanel)) {
				final Set<GuiFacets.GuiFacetValue> selection = facetSelectionPanel.getSelection();
				for (GuiFacets.GuiFacetValue guiFacetValue : selection) {
					// Values are grouped in a map keyed by the selected value itself, and each
					// group's set is created on first use.
					Set<Filter<ResultEntryWrapper>> filters = facet2Filters.get(guiFacetValue);
					if (filters == null) {
						filters = new HashSet<Filter<ResultEntryWrapper>>();
						facet2Filters.put(guiFacetValue, filters);
					}
					filters.add(guiFacetValue);
				}
			}

			Collection<Filter<ResultEntryWrapper>> filters = new HashSet<Filter<ResultEntryWrapper>>();
			for (Map.Entry<GuiFacets.GuiFacetValue, Set<Filter<ResultEntryWrapper>>> entry : facet2Filters.entrySet()) {
				// Each group becomes one or-filter, and the groups are then combined with and.
				filters.add(Filter.Util.or(entry.getValue()));
			}
			if (!filters.isEmpty()) {
				_filter = Filter.Util.and(filters);
			} else {
				// With nothing selected there is no filter and the method returns null; since null
				// is not cached, the next call checks the selection again.
				_filter = null;
			}
		}
		return _filter;
	}

	public void clearFilter() {
		_filter = null;
	}

	public void setSearchState(final SearchState searchState) {
		_searchState = searchState;
	}
}

/*
 * Shows search results and search facets as two register cards, the facets card weighted .3 and
 * the results list .7. The search calls onSearchStarted, then onProgress and onResult, then
 * onSearchFinished or onSearchError, and each callback is forwarded to the registered listeners.
 * Every result is stored twice under ELEMENTS_LOCK: in arrival order in _rawElements and in
 * display order in _sortedElements. Only entries that pass the current display filter reach the
 * list model, and those entries also feed the local facet counts. Facet and sort changes rebuild
 * the list from the stored results, and clicking a row opens its element with the search term
 * highlighted.
 */
package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.HighlightAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SearchOperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.StoreElementDragHandler;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.gui.tree.MatchesHighlighting;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.search.GuiSearchModel;
import de.galbevo.firstspirit.client.search.NSearchStoreElementsOperation.SearchProgressListener;
import de.galbevo.firstspirit.client.search.SearchOperationAgentImpl;
import de.galbevo.firstspirit.client.search.SearchProgress;
import de.galbevo.firstspirit.client.search.facets.FacetsPanel;
import de.galbevo.firstspirit.client.search.facets.GuiDefaultOrderDummyFacet;
import de.galbevo.firstspirit.client.search.facets.GuiFacets;
import de.galbevo.firstspirit.client.search.sources.SourcesSelectionPanel;
import de.galbevo.firstspirit.client.ui.register.JRegister;
import de.galbevo.firstspirit.client.ui.register.RegisterCardConfiguration;
import de.galbevo.firstspirit.common.gui.FsList;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.Facets;
import de.galbevo.firstspirit.ui.views.View;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.jxlayer.JXLayer;

/**
 * Suppresses the FindBugs warning about non-serializable instance fields in a serializable class;
 * the broker, the lists and the listener set are such fields.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public final class SearchPanel extends JRegister implements SearchProgressListener, TransferDataProvider<IDProvider>,
		PropertyChangeListener {
	/**
	 * Row height in pixels. Because every cell has this fixed height, the JList does not ask the
	 * renderer to measure each row.
	 */
	final static int FIXED_CELL_HEIGHT = 35;

	/**
	 * Test identifier
	 */
	public static final String TEST_NAME = SearchPanel.class.getName();

	/**
	 * Guards both element lists and the rebuilds of the list model. Search callbacks and the
	 * rebuild runnables passed to GuiUtil.execute both take it, so a rebuild never sees a list
	 * that a new result is changing.
	 */
	private final Object ELEMENTS_LOCK = new Object();
	private final SpecialistsBroker _broker;
	private final SearchStatusPanel _statusComponent;
	private final FacetsPanel _facetsPanel;

	private final ResultEntryListModel _listModel;
	private final JList _list;
	/**
	 * Holds the current display order. A sort-by change sorts it, sortAscending reverses it, and
	 * choosing the default order refills it from _rawElements.
	 */
	private final List<ResultEntryWrapper> _sortedElements;
	/**
	 * Holds results in arrival order and is only appended to or cleared, so the default order can
	 * always be restored from it.
	 */
	private final List<ResultEntryWrapper> _rawElements;
	private final GuiSearchModel _guiSearchModel;
	/**
	 * A null filter accepts every entry. setFilter compares it by identity, not by equals.
	 */
	private Filter<ResultEntryWrapper> _displayFilter;
	/**
	 * The facets last reported by onProgress; add() walks their names to decide which entry data
	 * to count.
	 */
	private Facets _serverFacets;
	/**
	 * Counts only the entries that passed the display filter, using the structure copied from the
	 * server facets.
	 */
	private Facets _localFacets;
	private final SortByPanel _sortByPanel;
	private final SearchPanelLayerUI _searchPanelLayerUI;
	private final SortByPanelLayerUI _sortByPanelLayerUI;
	private final IDProviderListCellRenderer _cellRenderer;
	private String _searchString;
	private final GuiDefaultOrderDummyFacet _guiDefaultOrderDummyFacet;
	/**
	 * True from onSearchStarted to onSearchFinished; while it is set, sortBy events are ignored.
	 */
	private final AtomicBoolean _searchRunning;
	/**
	 * A concurrent set, so listeners can be added or removed while a callback loop is iterating
	 * it.
	 */
	private final Set<SearchProgressListener> _searchProgressListener;

	public SearchPanel(SpecialistsBroker broker, final SearchStatusPanel statusComponent) {
		_broker = broker;
		_statusComponent = statusComponent;
		_searchRunning = new AtomicBoolean(false);
		_searchProgressListener = new ConcurrentHashSet<>();
		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		GuiUtil.setGuiTestName(this, TEST_NAME);
		_guiDefaultOrderDummyFacet = new GuiDefaultOrderDummyFacet(_broker);

		_guiSearchModel = new GuiSearchModel();
		_facetsPanel = new FacetsPanel(broker, _guiSearchModel);
		add(new FacetsRegisterCardConfiguration(_facetsPanel, localizationAgent), .3f);

		_listModel = new ResultEntryListModel();
		_list = new FsList(_listModel);
		_cellRenderer = new IDProviderListCellRenderer(broker);
		_list.setCellRenderer(_cellRenderer);

		// The fixed width of 100 also spares the list from measuring each cell.
		_list.setFixedCellHeight(FIXED_CELL_HEIGHT);
		_list.setFixedCellWidth(100);
		// List-level drag is off; drag support comes from the handler created below, which gets
		// its items from getTransferableDataItems because this panel is passed as the provider.
		_list.setDragEnabled(false);
		_list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				// Clears the search highlighting once the list is removed from its window
				// hierarchy, so stale highlights do not outlive the panel.
				_broker.requireSpecialist(HighlightAgent.TYPE).reset();
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}
		});
		_list.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				// Enter or Space opens the selected row; with nothing selected the index is -1 and
				// handleListSelection ignores it.
				if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
					handleListSelection(e, _list.getSelectedIndex());
				}
			}
		});
		_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				if (!GuiUtil.isRightMouseButton(e)) {
					// Right clicks are left to the context menu. locationToIndex returns -1 only
					// for an empty list; otherwise it picks the nearest row, even for a click
					// below the last one.
					handleListSelection(e, _list.locationToIndex(e.getPoint()));
				}
			}
		});
		final JPanel resultsPanel = new JPanel(new BorderLayout());
		_sortByPanel = new SortByPanel(_broker);
		_sortByPanel.addPropertyChangeListener(this);
		// The sort-by panel is wrapped in a JXLayer so that its layer UI can lock it while results
		// are loading or being re-sorted.
		final JXLayer<JPanel> sortByLayer = new JXLayer<>(_sortByPanel);
		_sortByPanelLayerUI = new SortByPanelLayerUI();
		sortByLayer.setUI(_sortByPanelLayerUI);
		resultsPanel.add(sortByLayer, BorderLayout.NORTH);

		final WheelingScrollPane resultsScrollPane = new WheelingScrollPane(_list);
		resultsPanel.add(resultsScrollPane, BorderLayout.CENTER);
		resultsScrollPane.setBorder(BorderFactory.createEmptyBorder());

		// The results area gets its own layer UI, which locks the list and shows info or error
		// messages over it.
		final JXLayer<JPanel> jxLayer = new JXLayer<>(resultsPanel);
		_searchPanelLayerUI = new SearchPanelLayerUI(_broker);
		jxLayer.setUI(_searchPanelLayerUI);
		add(new ResultsRegisterCardConfiguration(jxLayer, localizationAgent), .7f);

		final StoreElementDragHandler<IDProvider> dragHandler = IDProviderDndHelper.createDragHandler(_list, this);
		TooltipHandler.registerToolTipHandler(this, dragHandler, _list);
		_sortedElements = new ArrayList<>();
		_rawElements = new ArrayList<>();

		_facetsPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				// A change from the sources panel changes what is searched, so the last pattern is
				// run again; every other change only alters filtering or sorting of results
				// already held.
				if (e.getSource() instanceof SourcesSelectionPanel) {
					// Repeat the search with the last pattern
					final SearchOperationAgentImpl searchOperationAgent = (SearchOperationAgentImpl)_broker.requireSpecialist(SearchOperationAgent.TYPE);
					ClientUtil.search(searchOperationAgent.getLastPattern());
				} else {
					// If the change event doesn't come from the source panel, it is a facet change. Only "apply" that.
					_facetsPanel.clearFilter();
					setFilter(_facetsPanel.getFilter());
					setSortBy(_facetsPanel.getGuiFacets());
					// The rebuilt list may no longer contain the old selection, so the selection
					// is dropped.
					_list.clearSelection();
				}
			}
		});
	}

	/**
	 * Opens the entry at the given index. An index of -1, a missing entry, or an entry that no
	 * longer resolves to a store element does nothing. Otherwise it highlights the search words
	 * and builds a focus whose identifier picks the first view able to highlight the pattern. It
	 * then shows the element, taking its options from the triggering key or mouse event, and
	 * closes the facets flyout.
	 */
	private void handleListSelection(final InputEvent inputEvent, final int index) {
		if (index != -1) {
			final ResultEntryWrapper element = (ResultEntryWrapper)_listModel.getElementAt(index);

			if (element != null) {
				final IDProvider storeElement = element.toStoreElement(_broker);

				if (storeElement != null) {
					final HighlightAgent highlightAgent = _broker.requireSpecialist(HighlightAgent.TYPE);
					highlightAgent.highlightWords(_searchString);
					final HighlightIdentifier identifier = new HighlightIdentifier(_searchString);
					final UIViewAgent agent = _broker.requireSpecialist(UIViewAgent.TYPE);
					final ViewFocus viewFocus = agent.createFocus(identifier, null);
					ClientUtil.show(storeElement).configureFrom(inputEvent).focusOn(viewFocus).execute();
					_facetsPanel.showFlyout(false);
				}
			}
		}
	}

	FacetsPanel getFacetsPanel() {
		return _facetsPanel;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<TransferDataItem<? extends IDProvider>> getTransferableDataItems() {
		final Collection<TransferDataItem<? extends IDProvider>> result = new ArrayList<>();
		for (int row : _list.getSelectedIndices()) {
			final ResultEntry entry = (ResultEntry)_list.getModel().getElementAt(row);
			final IDProvider element = entry.toStoreElement(_broker);
			if (element != null) {
				result.add(IDProviderTransferDataItems.create(element, element.getProject(), null, _broker));
			}
		}
		return result;
	}

	ResultEntryListModel getModel() {
		return _listModel;
	}

	JList getList() {
		return _list;
	}

	@Override
	public void eraseFlavorMappedDataItems(final DataFlavor flavor) {
	}

	@Override
	public boolean isEraseSupporting() {
		return false;
	}

	/**
	 * Always resets the result count, even when the filter is unchanged; the same instance returns
	 * early. A new filter starts fresh local facets with the server structure, clears the list and
	 * queues a rebuild.
	 */
	private void setFilter(final Filter<ResultEntryWrapper> filter) {
		_statusComponent.resetResultCount();

		if (_displayFilter == filter) { return; }
		_displayFilter = filter;

		_localFacets = new Facets();
		if (_serverFacets != null) {
			_localFacets.adoptStructure(_serverFacets);
		}

		_listModel.clear();
		GuiUtil.execute(new Runnable() {
			@Override
			public void run() {
				// The rebuild re-adds every stored entry through add(), which counts the entry
				// into the local facets and adds it to the model only if it passes the new filter.
				synchronized (ELEMENTS_LOCK) {
					for (ResultEntryWrapper resultEntry : _sortedElements) {
						add(resultEntry);
					}
					// The facets panel is replaced only if the local facets hold at least one
					// facet, so an empty structure does not wipe what the panel shows.
					if (_localFacets.getFacets().iterator().hasNext()) {
						_facetsPanel.setFacets(_localFacets);
					}
					_statusComponent.onSearchFinished();
				}
			}
		});
	}

	/**
	 * This sets the guiFacets to create the {@link de.galbevo.firstspirit.client.gui.navigation.search.SortByPanel} comboBox composition during search.<br>
	 * Additionally the instances compare {@link ResultEntryWrapper} instances to order the {@link #_list}.
	 * {@link #_sortedElements} holds the list of comparable instances.
	 *
	 * @param guiFacets to set
	 */
	private void setSortBy(final Collection<GuiFacets.GuiFacet> guiFacets) {
		// Appends the dummy facet to the given collection itself, so the default order, which is
		// arrival order, is always offered as a sort choice.
		guiFacets.add(_guiDefaultOrderDummyFacet);
		_sortByPanel.setGuiFacets(guiFacets, _guiDefaultOrderDummyFacet);
	}

	SpecialistsBroker getBroker() {
		return _broker;
	}

	@Override
	public void onSearchStarted(final String pattern) {
		_statusComponent.onSearchStarted(pattern);
		_cellRenderer.setSortByGuiFacet(null);
		_cellRenderer.clearIconCache();
		_searchRunning.set(true);
		_facetsPanel.setSearchState(SearchState.STARTED);

		_searchString = pattern;
		_cellRenderer.setSearchString(_searchString);
		_facetsPanel.clearFilter();
		// Empty rather than null, so add() can walk the server facets before the first onProgress
		// arrives.
		_serverFacets = new Facets();
		_localFacets = new Facets();
		// Reset highlighting
		final HighlightAgent highlightAgent = _broker.requireSpecialist(HighlightAgent.TYPE);
		highlightAgent.reset();

		synchronized (ELEMENTS_LOCK) {
			_sortedElements.clear();
			_rawElements.clear();
			_sortByPanelLayerUI.setLocked(true);
			_searchPanelLayerUI.setLocked(true);
			_listModel.clear();
			// This runs while ELEMENTS_LOCK is held; the rebuild queued by setFilter takes the
			// lock again when it runs.
			setFilter(_facetsPanel.getFilter());
			setSortBy(_facetsPanel.getGuiFacets());
		}

		for (SearchProgressListener searchProgressListener : _searchProgressListener) {
			searchProgressListener.onSearchStarted(pattern);
		}
	}

	@Override
	public void onProgress(final SearchProgress searchProgress) {
		// Replaces the server facets outright; results added later are counted against these facet
		// names.
		_serverFacets = searchProgress.getFacets();
		for (SearchProgressListener searchProgressListener : _searchProgressListener) {
			searchProgressListener.onProgress(searchProgress);
		}
		_statusComponent.onProgress(searchProgress);
	}

	@Override
	public void onResult(final ResultEntryWrapper resultEntry) {
		synchronized (ELEMENTS_LOCK) {
			_sortedElements.add(resultEntry);
			_rawElements.add(resultEntry);
			add(resultEntry);
		}
		// The facets panel shows the server facets for every result while the search runs; the
		// local counts are only published by setFilter's rebuild.
		_facetsPanel.setFacets(_serverFacets);

		for (SearchProgressListener searchProgressListener : _searchProgressListener) {
			searchProgressListener.onResult(resultEntry);
		}
	}

	/**
	 * For each server facet, gets or creates the local facet of that name and adds the entry's
	 * value for it. For example, with server facets "type" and "project", an accepted entry adds
	 * its "type" and "project" data to the local counts. Rejected entries are neither counted nor
	 * listed.
	 */
	private void add(final ResultEntryWrapper resultEntry) {
		if (_displayFilter == null || _displayFilter.accept(resultEntry)) {

			for (final Facet facet : _serverFacets.getFacets()) {
				final String facetName = facet.getName();

				final Facet localFacet = _localFacets.getFacetNotNull(facetName, facet, getSearchSettings(resultEntry));
				final Object value = resultEntry.getData(facetName);
				localFacet.add(value);
			}
			_listModel.add(resultEntry);
			_statusComponent.onResult(resultEntry);
		}
	}

	private SearchSettings getSearchSettings(ResultEntryWrapper resultEntry) {
		final UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);
		// Built for each entry, because entries can come from different projects.
		return new SearchSettings(resultEntry.getProjectId(), userAgent.getUser().getId(), resultEntry.getProjectSymName(), false);
	}

	@Override
	public void onSearchFinished() {
		// Unlocks both layers and publishes the final server facets and sort choices before the
		// listeners and the status panel hear that the search ended.
		_searchRunning.set(false);
		_searchPanelLayerUI.setLocked(false);
		_sortByPanelLayerUI.setLocked(false);
		_facetsPanel.setSearchState(SearchState.FINISHED);
		_facetsPanel.setFacets(_serverFacets);
		setSortBy(_facetsPanel.getGuiFacets());

		// An empty or null pattern that yields no results shows the search-settings-incomplete
		// notice as information, not as an error.
		if((_searchString == null || _searchString.isEmpty()) && _listModel.isEmpty()) {
			final String message = getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.search.SearchPanel_SearchSettingsIncomplete");
			_searchPanelLayerUI.showInfo(message, false);
		}

		for (final SearchProgressListener searchProgressListener : _searchProgressListener) {
			searchProgressListener.onSearchFinished();
		}
		_statusComponent.onSearchFinished();
	}

	@Override
	public void onSearchError(final String exceptionMessage) {
		// A null or empty message shows no notice, but the listeners are still told about the
		// error.
		if (exceptionMessage != null && !exceptionMessage.isEmpty()) {
			_searchPanelLayerUI.showInfo(exceptionMessage, true);
		}

		for (final SearchProgressListener searchProgressListener : _searchProgressListener) {
			searchProgressListener.onSearchError(exceptionMessage);
		}
	}

	void addSearchProgressListener(final SearchProgressListener progressListener) {
		_searchProgressListener.add(progressListener);
	}

	void removeSearchProgressListener(final SearchProgressListener progressListener) {
		_searchProgressListener.remove(progressListener);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		final String propertyName = evt.getPropertyName();
		// Reversing is enough because the list is already in one direction. For example, [A, B, C]
		// becomes [C, B, A], and a second toggle restores it. Both layers stay locked until the
		// queued rebuild ends.
		if ("sortAscending".equals(propertyName)) {
			_searchPanelLayerUI.setLocked(true);
			_sortByPanelLayerUI.setLocked(true);
			GuiUtil.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (ELEMENTS_LOCK) {
						Collections.reverse(_sortedElements);
						_listModel.clear();

						for (final ResultEntryWrapper sortedElement : _sortedElements) {
							add(sortedElement);
						}
					}
					_searchPanelLayerUI.setLocked(false);
					_sortByPanelLayerUI.setLocked(false);
				}
			});
		} else if ("sortBy".equals(propertyName)) {
			// Ignore sortBy change events while a search is running.
			if (_searchRunning.get()) { return; }
			// Locks both layers right away and unlocks them only after the queued rebuild, so the
			// user cannot trigger a second reorder in between.
			_searchPanelLayerUI.setLocked(true);
			_sortByPanelLayerUI.setLocked(true);
			final GuiFacets.GuiFacet sortByGuiFacet = (GuiFacets.GuiFacet)evt.getNewValue();
			GuiUtil.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (ELEMENTS_LOCK) {
						if (!(sortByGuiFacet instanceof GuiDefaultOrderDummyFacet)) {
							// Collections.sort is stable, so entries that compare equal keep their
							// previous relative order; the renderer is then told which facet to
							// display.
							Collections.sort(_sortedElements, sortByGuiFacet.getComparator(_sortByPanel.isSortAscending()));
							_cellRenderer.setSortByGuiFacet(sortByGuiFacet);
						} else {
							_cellRenderer.setSortByGuiFacet(null);
							// The dummy facet means arrival order, so the list is refilled from
							// the raw copy instead of being sorted.
							_sortedElements.clear();
							_sortedElements.addAll(_rawElements);
						}

						_listModel.clear();
						for (final ResultEntryWrapper sortedElement : _sortedElements) {
							add(sortedElement);
						}
					}
					_searchPanelLayerUI.setLocked(false);
					_sortByPanelLayerUI.setLocked(false);
				}
			});
		}
	}

	/**
	 * Card for the facets panel: the same icon whether or not it is active, no header component,
	 * and a localized title.
	 */
	private static class FacetsRegisterCardConfiguration implements RegisterCardConfiguration {
		private final JComponent _component;
		private final LocalizationAgent _localizationAgent;

		private FacetsRegisterCardConfiguration(final JComponent component, final LocalizationAgent localizationAgent) {
			_component = component;
			_localizationAgent = localizationAgent;
		}

		@Override
		public JComponent getComponent() {
			return _component;
		}

		@Override
		public Icon getIcon(boolean active) {
			return IconLibrary.navigationCardSearchSettingsActive;
		}

		@Override
		public JComponent getCardHeaderComponent() {
			return null;
		}

		@Override
		public String getText() {
			return _localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.search.SearchPanel_SearchSettings");
		}

		@Override
		public String toString() {
			return "FacetsRegisterCardConfiguration";
		}
	}

	/**
	 * Card for the results layer, built like the facets card but with the results icon and title.
	 */
	private static class ResultsRegisterCardConfiguration implements RegisterCardConfiguration {
		private final JComponent _component;
		private final LocalizationAgent _localizationAgent;

		private ResultsRegisterCardConfiguration(final JComponent component, final LocalizationAgent localizationAgent) {
			_component = component;
			_localizationAgent = localizationAgent;
		}

		@Override
		public JComponent getComponent() {
			return _component;
		}

		@Override
		public Icon getIcon(boolean active) {
			return IconLibrary.navigationCardSearchResultsActive;
		}

		@Override
		public JComponent getCardHeaderComponent() {
			return null;
		}

		@Override
		public String getText() {
			return _localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.search.SearchPanel_SearchResults");
		}

		@Override
		public String toString() {
			return "ResultsRegisterCardConfiguration";
		}
	}

	/**
	 * Finds the view in which a search hit should be highlighted, matching on the search string as
	 * a pattern.
	 */
	private static class HighlightIdentifier implements View.Identifier {
		private final Pattern _pattern;

		/**
		 * Tries the search string as a regular expression first. If it does not compile, for
		 * example "a(b", it is quoted and matched literally instead.
		 */
		HighlightIdentifier(String expression) {
			Pattern compiledPattern;
			try {
				compiledPattern = Pattern.compile(expression);
			} catch (RuntimeException e) {
				compiledPattern = Pattern.compile(Pattern.quote(expression));
			}
			_pattern = compiledPattern;
		}

		@Override
		public View identify(Collection<? extends View> views) {
			for (View view : views) {
				MatchesHighlighting matchesHighlighting = view.getAspect(MatchesHighlighting.TYPE);
				if (matchesHighlighting != null && matchesHighlighting.canHighlight(_pattern)) {
					return view;
				}
			}
			return null;
		}
	}
}

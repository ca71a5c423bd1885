/*
 * Builds a three-slot horizontal split view for one search: facet filters on the left, search
 * progress and the result list in the middle, and the host's element view on the right once the
 * tab is shown. The constructor lays out the slots first. It then gets a search operation from the
 * host's broker, registers itself as the progress listener, groups the chosen elements into one
 * restriction filter per project, and starts the search. Progress callbacks clear and fill the
 * result list and refresh the facets. Facet changes install a display filter on the result list,
 * and selection changes update the store-type lines and the add button.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;
import de.galbevo.firstspirit.client.search.GuiSearchModel;
import de.galbevo.firstspirit.client.search.facets.FacetsPanel;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class SearchResultTabViewComponent extends FsMultiSplitPane implements SearchStoreElementsOperation.ProgressListener {
	/**
	 * Fixed height of the bottom strip in both the left and middle panels.
	 */
	private static final int BUTTON_PANEL_HEIGHT = 35;
	private final SearchHost _searchHost;
	private SearchProgressPanel _searchProgressPanel;
	private ResultPanel _resultPanel;
	private FsButton _addElementButton;
	private SelectionProvider _selectionProvider;
	private StoreLinePanel _storeLinePanel;
	private StoreLinePanel _storeLinePanel2;
	private FacetsPanel _facetsPanel;
	/**
	 * Passed to the operation as its search pattern and to the result panel for highlighting.
	 */
	private final String _pattern;
	/**
	 * Position of divider 1, recorded only while the tab is showing and restored by onShow.
	 */
	private int _lastDividerLocation;

	public SearchResultTabViewComponent(final SearchHost host, final Set<IDProvider> searchElements, final String pattern) {
		super(Alignment.HORIZONTAL, 3);

		_searchHost = host;
		_pattern = pattern;

		addDividerListener(new DividerAdapter() {
			@Override
			public void onDividerMove(final int dividerIndex, final int newLocation) {
				// Moves while the tab is hidden are ignored, so layout changes made off screen
				// don't overwrite the remembered position.
				if (dividerIndex == 1 && SearchResultTabViewComponent.this.isShowing()) {
					_lastDividerLocation = newLocation;
				}
			}

			@Override
			public void onSlotVisibilityChange(final int slotIndex, final boolean visible) {
				// If the user collapses the right slot while the tab is visible, the host switches
				// to thumbnail mode.
				if (slotIndex == 2 && !visible && SearchResultTabViewComponent.this.isShowing()) {
					host.setViewMode(SearchHost.ViewMode.THUMBNAILS);
				}
			}
		});

		final JPanel textPanel = createLeftPanel();
		setComponentAt(0, textPanel, 0.0);
		final JPanel mediaPanel = createMidPanel();
		setComponentAt(1, mediaPanel, 0.0);
		// Slot 2 gets an empty placeholder with weight 1.0, so it takes the extra width; onShow
		// replaces it with the host's element view. Divider 0 at 268 matches the preferred width
		// of the left panel.
		setComponentAt(2, new JPanel(), 1.0);
		setDividerLocation(0, 268);
		setDividerLocation(1, 530);

		// If no operation is returned, nothing is searched and the panels stay empty.
		final SearchStoreElementsOperation operation = host.getSpecialistsBroker().requireSpecialist(OperationAgent.TYPE)
				.getOperation(SearchStoreElementsOperation.TYPE);

		if (operation != null) {
			// add search properties
			operation.setPattern(_pattern);
			// Registered before perform so that onSearchStarted is not missed.
			operation.addProgressListener(this);

			// restrict to selected store elements
			final Map<Project, StoreElementSearchFilter> filters = new HashMap<Project, StoreElementSearchFilter>();
			// Elements are grouped first by project, then by store type. For example, two elements
			// of one project in different stores give one filter holding two store types, each
			// with its own id set. With no elements, no project is added but perform still runs.
			for (final IDProvider searchElement : searchElements) {
				final Project project = searchElement.getProject();
				StoreElementSearchFilter filter = filters.get(project);
				if (filter == null) {
					// The filter name contains the project id, so each project's filter has a
					// distinct name.
					filter = new StoreElementSearchFilter("elementRestrictions_project-" + project.getId());
					filters.put(project, filter);
				}

				// The ids are put into the map returned by get() and never written back, so the
				// code relies on that map being the filter's own. The assert expects a new filter
				// to already hold one.
				final Map<Store.Type, Set<Long>> typeToIds = filter.get();
				assert typeToIds != null;
				Set<Long> ids = typeToIds.get(searchElement.getStore().getType());
				if (ids == null) {
					ids = new HashSet<Long>();
					typeToIds.put(searchElement.getStore().getType(), ids);
				}
				// A set, so the same element given twice is stored once.
				ids.add(searchElement.getId());
			}

			for (final Map.Entry<Project, StoreElementSearchFilter> entry : filters.entrySet()) {
				operation.addProject(entry.getKey(), entry.getValue());
			}

			operation.perform();
		}
	}

	/**
	 * Created lazily on first call, which happens while createMidPanel builds the result panel.
	 * The add button later uses the same instance.
	 */
	public SelectionProvider getSelectionProvider() {
		if (_selectionProvider == null) {
			final SelectionProvider selectionProvider = new SelectionProvider();
			selectionProvider.registerSelectionListener(new SelectionListener() {
				@Override
				public void selectionChanged(final SelectionEvent e) {
					// Selection events are ignored while the tab is off screen.
					if (!SearchResultTabViewComponent.this.isShowing()) {
						return;
					}

					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Only single or empty selections in the list group change the
							// store-type line. An empty selection clears it to null, and a
							// multiple selection leaves it as it was.
							if (e.getGroup() == SelectionProvider.Group.LIST && e.getSelection().size() <= 1) {
								final IDProvider element = e.getSelection().isEmpty() ? null : e.getSelection().get(0);
								setStoreType(element != null ? element.getStore().getType() : null);
							}

							// Both fields may still be null. The add button exists only in
							// multi-selection mode.
							if (_resultPanel != null) {
								_resultPanel.repaint();
							}

							// The add button is enabled only for a non-empty selection that the
							// host's selection filter accepts.
							if (_addElementButton != null) {
								_addElementButton.setEnabled(_searchHost instanceof NSearchPanel
										? ((NSearchPanel) _searchHost).filterAcceptsSelection(e.getSelection())
										: !e.getSelection().isEmpty());
							}
						}
					});
				}
			});
			_selectionProvider = selectionProvider;
		}
		return _selectionProvider;
	}

	/**
	 * Needs both line panels, which createLeftPanel and createMidPanel set up.
	 */
	private void setStoreType(final Store.Type type) {
		_storeLinePanel.setType(type);
		_storeLinePanel2.setType(type);
	}

	/**
	 * Created lazily and shared. On each facet change, the listener builds a new element filter
	 * and hands it to the result panel.
	 */
	private FacetsPanel getFacetsPanel() {
		if (_facetsPanel == null) {
			_facetsPanel = new FacetsPanel(_searchHost.getSpecialistsBroker(), new GuiSearchModel());
			_facetsPanel.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					final Filter<IDProvider> filter = new Filter<IDProvider>() {
						private static final long serialVersionUID = 8289844143602245905L;

						@Override
						public boolean accept(final IDProvider element) {
							// The facet filter is read when an element is tested, not when this
							// filter is built. When no facet filter is set, every element passes.
							final Filter<ResultEntryWrapper> facetFilter = _facetsPanel.getFilter();
							if (facetFilter == null) {
								return true;
							}
							// Each element is wrapped as a result entry so that the facet filter,
							// which works on result entries, can test it.
							final ResultEntryWrapper resultEntryWrapper = new ResultEntryWrapper(
									new SimpleResultEntry(element),
									_searchHost.getSpecialistsBroker());
							return facetFilter.accept(resultEntryWrapper);
						}
					};
					_resultPanel.setDisplayFilter(filter);
				}
			});
		}
		return _facetsPanel;
	}

	private JPanel createLeftPanel() {
		final JPanel panel = new LeftPanel();

		final JPanel midTopPanel = new JPanel(new BorderLayout());
		final JPanel midButtonPanel = createTopPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		// Adds 10 pixels of right padding inside any border the panel already has.
		midButtonPanel.setBorder(BorderFactory.createCompoundBorder(midButtonPanel.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 10)));
		midTopPanel.add(midButtonPanel, BorderLayout.CENTER);

		_storeLinePanel = new StoreLinePanel(null);
		midTopPanel.add(_storeLinePanel, BorderLayout.SOUTH);

		// Clears the border of the split pane itself, not of the new panel.
		setBorder(null);
		panel.add(midTopPanel, BorderLayout.NORTH);
		panel.add(getFacetsPanel(), BorderLayout.CENTER);
		final JPanel emptyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		// Width 1 leaves the width to the layout, while the height is fixed at
		// BUTTON_PANEL_HEIGHT.
		emptyPanel.setPreferredSize(new Dimension(1, BUTTON_PANEL_HEIGHT));
		emptyPanel.setBorder(new CustomLineBorder(1, 0, 0, 0));
		panel.add(emptyPanel, BorderLayout.SOUTH);

		return panel;
	}

	private JPanel createMidPanel() {
		final JPanel panel = new MyJPanel();

		final JPanel midTopPanel = new JPanel(new BorderLayout());
		final JPanel midButtonPanel = createTopPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		midButtonPanel.setBorder(BorderFactory.createCompoundBorder(midButtonPanel.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 10)));
		_searchProgressPanel = new SearchProgressPanel(_searchHost.getSpecialistsBroker());
		midButtonPanel.add(_searchProgressPanel);
		midTopPanel.add(midButtonPanel, BorderLayout.CENTER);

		_storeLinePanel2 = new StoreLinePanel(null);
		midTopPanel.add(_storeLinePanel2, BorderLayout.SOUTH);

		setBorder(null);
		panel.add(midTopPanel, BorderLayout.NORTH);

		// Creates the selection provider here if it does not exist yet.
		_resultPanel = new ResultPanel(_searchHost, getSelectionProvider());
		_resultPanel.highlight(this._pattern);
		panel.add(_resultPanel, BorderLayout.CENTER);

		final JPanel emptyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		emptyPanel.setPreferredSize(new Dimension(1, BUTTON_PANEL_HEIGHT));
		emptyPanel.setBorder(new CustomLineBorder(1, 0, 0, 0));

		// In single-selection mode no add button is made, and _addElementButton stays null.
		if (_searchHost.isMultiSelectionEnabled()) {
			final LocalizationAgent localizationAgent = _searchHost.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE);

			final FsButton addElementButton = _addElementButton = new FsButton(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel_AddToSelection"));
			addElementButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Hands the whole selection provider to the host, which takes over its
					// selection.
					_searchHost.adoptSelection(getSelectionProvider());
				}
			});
			// The button starts disabled; selection changes enable it. It is only added when the
			// selection tab is enabled.
			addElementButton.setEnabled(false);
			if (_searchHost.isSelectionTabEnabled()) {
				emptyPanel.add(addElementButton);
			}
		}
		panel.add(emptyPanel, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * A null layout gives a plain JPanel. The preferred height is forced to 39, and the width is
	 * whatever the panel prefers when it is created.
	 */
	private static JPanel createTopPanel(final LayoutManager layout) {
		final JPanel panel;
		if (layout != null) {
			panel = new JPanel(layout);
		} else {
			panel = new JPanel();
		}
		panel.setName("tabPanel");
		final Dimension size = panel.getPreferredSize();
		size.height = 39;
		panel.setPreferredSize(size);
		return panel;
	}

	@Override
	public void onSearchStarted() {
		// Removes the results of a previous run before new ones arrive.
		_resultPanel.clear();
		_searchProgressPanel.onSearchStarted();
	}

	@Override
	public void onProgress(final SearchStoreElementsOperation.Progress progress) {
		// Facets are replaced on every progress report, so the left panel follows the running
		// search.
		_facetsPanel.setFacets(progress.getFacets());
		_searchProgressPanel.onProgress(progress);
	}

	@Override
	public void onResult(final IDProvider element) {
		_resultPanel.addElement(element);
		_searchProgressPanel.onResult(element);
	}

	@Override
	public void onSearchFinished() {
		_searchProgressPanel.onSearchFinished();
	}

	public void synchronize() {
		_resultPanel.synchronize();
	}

	/**
	 * The swap is deferred to the event thread. The saved location is read before slot 2 is
	 * replaced, because the replacement can move divider 1 and the divider listener would record
	 * that new position.
	 */
	public void onShow() {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				final int lastDividerLocation = _lastDividerLocation;
				setComponentAt(2, _searchHost.getElementTabbedView(), 1.0);
				setDividerLocation(1, lastDividerLocation);
			}
		});
	}

	/**
	 * Reports a fixed preferred size of 268 by 470 whatever it contains.
	 */
	private static class LeftPanel extends JPanel {
		public LeftPanel() {
			super(new BorderLayout(0, 0));
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(268, 470);
		}
	}

	/**
	 * Minimal result entry over an existing element. It has score 0, no extra data, and
	 * toStoreElement ignores the broker and returns the wrapped element.
	 */
	private static class SimpleResultEntry implements ResultEntry {
		private final IDProvider _element;

		SimpleResultEntry(final IDProvider element) {
			_element = element;
		}

		@Override
		public long getId() {
			return _element.getId();
		}

		@Override
		public Store.Type getStoreType() {
			return _element.getStore().getType();
		}

		@Override
		public IDProvider toStoreElement(final SpecialistsBroker specialistsBroker) {
			return _element;
		}

		@Override
		public float getScore() {
			return 0;
		}

		@Override
		public Object getData(final String key) {
			return null;    // NOPMD
		}
	}

	/**
	 * Same fixed preferred size as LeftPanel, used for the middle panel.
	 */
	private static class MyJPanel extends JPanel {
		public MyJPanel() {
			super(new BorderLayout(0, 0));
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(268, 470);
		}
	}
}

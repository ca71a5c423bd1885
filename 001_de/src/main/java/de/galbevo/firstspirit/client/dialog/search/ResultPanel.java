/*
 * Shows search results in either a list view or a thumbnail view, switched with a CardLayout,
 * under a header row that offers folder-up navigation, sort criterion, sort direction, user
 * compare mode and a view toggle. All results are kept in one synchronized master list. sortAndSet
 * copies that list, drops whatever the optional display filter rejects, sorts the rest with a
 * comparator from SortCriterion.getComparator and hands them to the view that the SearchHost's
 * current view mode names. Every sort change goes through fireSortingStatusChanged, which updates
 * the local fields, the host's SortSettings, the popup radio groups and then re-fills the view.
 * Folder navigation is passed to an optional Navigator, and confirming a choice is passed to the
 * SearchHost.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.UserCompareMode;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Contains a single tab in a search dialog showing the search result.
 */
@findbugs.SuppressWarnings({"SE_BAD_FIELD", "SE_TRANSIENT_FIELD_NOT_RESTORED"})
public class ResultPanel extends JPanel
{

	// Receives folder navigation requests from the panel. ResultPanel forwards to it only while
	// one is set, and the folder-up label is visible only while it is non-null.
	public interface Navigator
	{
		void openFolder(final IDProvider folder);

		void openParentFolder();
	}

	// The sort criterion, compare mode and direction are copied from the host's SortSettings
	// before createTopPanel runs, because the header labels and the popup read these fields. Both
	// views are registered with the card layout under the ViewMode toString names, which
	// synchronize uses to show one card.
	public ResultPanel(final SearchHost searchHost, final SelectionProvider selectionProvider)
	{
		super(new BorderLayout());
		_searchHost = searchHost;
		_selectionProvider = selectionProvider;
		final SearchHost.SortSettings sortSettings = searchHost.getSortSettings();
		_sortCriterion = sortSettings.getSortCriterion();
		_userCompareMode = sortSettings.getUserCompareMode();
		_sortAscending = sortSettings.isAscending();
		_elements = Collections.synchronizedList(new ArrayList<IDProvider>());
		_group = new ButtonGroup();
		_orderGroup = new ButtonGroup();
		_userSortGroup = new ButtonGroup();

		final JPanel topPanel = createTopPanel();

		add(topPanel, BorderLayout.NORTH);

		_cardLayout = new CardLayout(0, 0);
		_cardPanel = new JPanel(_cardLayout);

		// The list view gets the criterion directly, while the thumbnail view only receives a
		// comparator when sortAndSet runs.
		_listView = new ListResultView(this, searchHost.isMultiSelectionEnabled(), _searchHost.getSpecialistsBroker());
		_listView.setSortCriterium(_sortCriterion, _userCompareMode);
		_cardPanel.add(_listView, SearchHost.ViewMode.LIST.toString());

		_thumbnailView = new ThumbnailResultView(this, searchHost.isMultiSelectionEnabled());
		_cardPanel.add(_thumbnailView, SearchHost.ViewMode.THUMBNAILS.toString());

		add(_cardPanel, BorderLayout.CENTER);

		// Focus on the panel is passed to whichever card is currently showing. If neither is
		// showing, nothing is focused.
		this.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(final FocusEvent e)
			{
				if (_listView.isShowing())
				{
					_listView.focusList();
				}
				else if (_thumbnailView.isShowing())
				{
					_thumbnailView.focusList();
				}
			}
		});
	}

	Filter<IDProvider> getFilter()
	{
		return _filter;
	}

	// Passing null hides the folder-up label, so the header offers no navigation.
	public void setNavigator(final Navigator navigator)
	{
		_navigator = navigator;
		_folderUpLabel.setVisible(_navigator != null);
	}

	SpecialistsBroker getBroker()
	{
		return _searchHost.getSpecialistsBroker();
	}

	SelectionProvider getSelectionProvider()
	{
		return _selectionProvider;
	}

	public void openFolder(final IDProvider folder)
	{
		// The field is read once into a local so that the null check and the call use the same
		// reference. With no navigator set, the request is ignored.
		final Navigator navigator = _navigator;
		if (navigator != null)
		{
			navigator.openFolder(folder);
		}
	}

	public void openParentFolder()
	{
		final Navigator navigator = _navigator;
		if (navigator != null)
		{
			navigator.openParentFolder();
		}
	}

	public void doClickChooseReference()
	{
		_searchHost.select();
	}

	// Returns the live synchronized list, not a copy. Compound updates in this class hold the lock
	// on ResultPanel.class, which is shared by every ResultPanel instance.
	public List<IDProvider> getElements()
	{
		synchronized (ResultPanel.class)
		{
			return _elements;
		}
	}

	private LocalizationAgent getLocalizationAgent()
	{
		return _searchHost.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE);
	}

	// The card is switched only when the host's view mode differs from the cached _viewMode.
	// Because _viewMode starts as null, the first call always switches. The host's sort settings
	// are then re-applied, and fireSortingStatusChanged returns at once if none of them differ
	// from the fields.
	void synchronize()
	{
		if (_viewMode != _searchHost.getViewMode())
		{
			_viewMode = _searchHost.getViewMode();
			switch (_searchHost.getViewMode())
			{
				case LIST:
					_cardLayout.show(_cardPanel, SearchHost.ViewMode.LIST.toString());
					_viewModeLabel.setIcon(IconLibrary.searchListView);
					_viewModeLabel.setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.SearchPanel_ListView"));
					_listView.refresh();
					break;
				case THUMBNAILS:
					_cardLayout.show(_cardPanel, SearchHost.ViewMode.THUMBNAILS.toString());
					_viewModeLabel.setIcon(IconLibrary.searchThumbnailView);
					_viewModeLabel.setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.SearchPanel_ThumbnailView"));
					_thumbnailView.refresh();
					revalidate();
					break;
				default:
					throw new IllegalStateException("Unknown view mode " + _searchHost.getViewMode());
			}
		}
		final SearchHost.SortSettings settings = _searchHost.getSortSettings();
		fireSortingStatusChanged(settings.getSortCriterion(), settings.isAscending(), settings.getUserCompareMode());
	}


	// Eleven columns: a 9-pixel margin, the folder-up icon in column 1, the "sort by" label in the
	// stretching column 3 aligned right, the criterion in column 5, the sort order in column 7 and
	// the view toggle in column 9, with 1-pixel gaps between them. The panel height is forced to
	// 30.
	private JPanel createTopPanel()
	{
		final double gapSize = 1;
		final double[][] size = new double[][]{{9, TableLayout.PREFERRED, gapSize, TableLayout.FILL, gapSize, TableLayout.MINIMUM, gapSize, TableLayout.PREFERRED, gapSize, TableLayout.PREFERRED, 0}, // columns
											   {0, TableLayout.PREFERRED, 0}}; // rows
		final TableLayout layout = new TableLayout(size);
		final JPanel panel = new JPanel(layout);
		panel.setName("subTabPanel");
		final Dimension dimension = panel.getPreferredSize();
		dimension.height = 30;
		panel.setPreferredSize(dimension);
		_folderUpLabel = new JLabel(IconLibrary.searchFolderUp);
		_folderUpLabel.setToolTipText(getLocalizationAgent().getMessage("FileChooser.upFolderToolTipText"));
		_folderUpLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(final MouseEvent e)
			{
				openParentFolder();
			}
		});
		_folderUpLabel.setVisible(false);
		panel.add(_folderUpLabel, "1, 1, 1, 1, LEFT, CENTER");

		final JLabel sortByLabel = new JLabel(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_SortBy") + " ");
		sortByLabel.setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_SortCriterion"));
		sortByLabel.setForeground(UIManager.getColor("textInactiveText"));
		sortByLabel.setPreferredSize(new Dimension(sortByLabel.getPreferredSize().width, 30));
		panel.add(sortByLabel, "3, 1, 3, 1, RIGHT, CENTER");
		_sortCriteriaLabel = new JLabel(_sortCriterion.getLabel());
		_sortCriteriaLabel.setBorder(new EmptyBorder(0, 0, 0, 5));
		_sortCriteriaLabel.setPreferredSize(new Dimension(_sortCriteriaLabel.getPreferredSize().width, 30));
		_sortCriteriaLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(final MouseEvent e)
			{
				showSortPopupMenu(e, panel);
			}
		});
		panel.add(_sortCriteriaLabel, "5, 1, 5, 1, RIGHT, CENTER");
		_sortOrderLabel = new JLabel(_sortAscending ? IconLibrary.searchSortOrderDesc : IconLibrary.searchSortOrderAsc);
		_sortOrderLabel.setBorder(new CustomLineBorder(0, 1, 0, 0));

		// The order label is made as wide as a vertical scroll bar's preferred width, and as tall
		// as the header.
		_sortOrderLabel.setPreferredSize(new Dimension(new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width, 30));
		_sortOrderLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(final MouseEvent e)
			{
				// A click flips only the direction, keeping the current criterion and compare
				// mode.
				fireSortingStatusChanged(_sortCriterion, !_sortAscending, _userCompareMode);
			}
		});
		panel.add(_sortOrderLabel, "7, 1, 7, 1, LEFT, CENTER");
		sortByLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(final MouseEvent e)
			{
				showSortPopupMenu(e, panel);
			}
		});
		_viewModeLabel = new JLabel(_searchHost.getViewMode() == SearchHost.ViewMode.LIST ? IconLibrary.searchListView : IconLibrary.searchThumbnailView);
		_viewModeLabel.setBorder(new CustomLineBorder(0, 1, 0, 0));
		_viewModeLabel.setPreferredSize(new Dimension(new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width, 30));
		_viewModeLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(final MouseEvent evt)
			{
				// Toggles the host between the two view modes. synchronize then shows the matching
				// card and updates this label's icon and tooltip.
				final SearchHost.ViewMode newViewMode = _searchHost.getViewMode() == SearchHost.ViewMode.LIST ?
						SearchHost.ViewMode.THUMBNAILS : SearchHost.ViewMode.LIST;
				_searchHost.setViewMode(newViewMode);
				synchronize();
			}
		});
		panel.add(_viewModeLabel, "9, 1, 9, 1");
		return panel;
	}

	// Reacts only to the left mouse button. The menu is built lazily on first use and reused after
	// that.
	private void showSortPopupMenu(final MouseEvent e, final JPanel panel)
	{
		if (e.getButton() == MouseEvent.BUTTON1)
		{
			if (_menu == null)
			{
				_menu = new SortPopupMenu();
			}
			// The x position is panel width − menu width − order label width + the menu's right
			// border inset − 2. For example, 400 − 150 − 17 + 1 − 2 = 232. The y position of 29
			// places the menu just below the 30-pixel header.
			_menu.show(panel, panel.getWidth() - _menu.getPreferredSize().width - _sortOrderLabel.getWidth() + _menu.getBorder().getBorderInsets(_menu).right - 2, 29);
		}
	}

	public void clear()
	{
		clear(true);
	}

	// With false, only the two views are emptied and the master list is kept, which
	// setDisplayFilter relies on to re-filter the same results.
	private void clear(final boolean clearElements)
	{
		if (clearElements)
		{
			synchronized (ResultPanel.class)
			{
				getElements().clear();
			}
		}
		_listView.clear();
		_thumbnailView.clear();
	}

	// Appends to the master list and then inserts just this element into the active view, rather
	// than re-sorting everything.
	public void addElement(final IDProvider element)
	{
		synchronized (ResultPanel.class)
		{
			getElements().add(element);
			sortAndSet(element);
		}
	}

	// Replaces the master list's content rather than appending to it, then rebuilds the active
	// view.
	public void addElements(final List<IDProvider> elements)
	{
		synchronized (ResultPanel.class)
		{
			getElements().clear();
			getElements().addAll(elements);
			sortAndSet();
		}
	}

	// An element the filter rejects stays in the master list but is not shown. The comparator is
	// rebuilt from the current fields on each call.
	private void sortAndSet(final IDProvider newElement)
	{
		if (_filter != null && !_filter.accept(newElement))
		{
			return;
		}
		final Comparator<IDProvider> sortComparator = SortCriterion.getComparator(_searchHost.getSpecialistsBroker(), _sortCriterion, _sortAscending, _userCompareMode);
		switch (_searchHost.getViewMode())
		{
			case LIST:
				_listView.getModel().setSortComparator(sortComparator);
				_listView.setElement(newElement);
				break;
			case THUMBNAILS:
				_thumbnailView.setSortComparator(sortComparator);
				_thumbnailView.setElement(newElement);
				break;
			default:
				throw new IllegalStateException("Unknown view mode " + _searchHost.getViewMode());
		}
	}

	private void sortAndSet()
	{
		// Filtering and sorting work on a copy, so the master list keeps every element in
		// insertion order.
		final List<IDProvider> elements = new ArrayList<>(getElements());
		if (_filter != null)
		{
			for (final Iterator<IDProvider> iterator = elements.iterator(); iterator.hasNext(); )
			{
				final IDProvider element = iterator.next();
				if (!_filter.accept(element))
				{
					iterator.remove();
				}
			}
		}
		final Comparator<IDProvider> sortComparator = SortCriterion.getComparator(_searchHost.getSpecialistsBroker(), _sortCriterion, _sortAscending, _userCompareMode);
		Collections.sort(elements, sortComparator);
		// Only the active view is filled; the other view is left as it is.
		switch (_searchHost.getViewMode())
		{
			case LIST:
				_listView.getModel().setSortComparator(sortComparator);
				_listView.clear();
				_listView.setElements(elements);
				break;
			case THUMBNAILS:
				_thumbnailView.clear();
				for (final IDProvider element : elements)
				{
					_thumbnailView.addElement(element);
				}
				_thumbnailView.scrollRectToSelection(true);
				_thumbnailView.setDoClickSelected(false);
				// Revalidate and repaint after the thumbnails are added one by one, so the new
				// components are laid out and drawn.
				revalidate();
				repaint();
				break;
			default:
				throw new IllegalStateException("Unknown view mode " + _searchHost.getViewMode());
		}
	}

	// Forwarded to whichever view is showing. If neither is showing, nothing happens.
	public void gotoReference(final IDProvider storeElement)
	{
		if (_listView.isShowing())
		{
			_listView.gotoReference(storeElement);
		}
		else if (_thumbnailView.isShowing())
		{
			_thumbnailView.gotoReference(storeElement);
		}
	}

	// Three sections: the criterion items in _group, ascending and descending in _orderGroup, and
	// the compare modes in a submenu with _userSortGroup. The groups are fields of the outer class
	// so that fireSortingStatusChanged can select the item matching the new state.
	private class SortPopupMenu extends JPopupMenu
	{

		SortPopupMenu()
		{
			for (final SortCriterion criterion : SortCriterion.values())
			{
				addItem(criterion, _group);
			}
			addSeparator();
			final JRadioButtonMenuItem asc = new JRadioButtonMenuItem(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_Ascending"), _sortAscending);
			_orderGroup.add(asc);
			add(asc);
			final JRadioButtonMenuItem desc = new JRadioButtonMenuItem(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_Descending"), !_sortAscending);
			final ItemListener listener = new ItemListener()
			{
				@Override
				public void itemStateChanged(final ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.SELECTED)
					{
						// The direction is true exactly when the event comes from the ascending
						// item.
						fireSortingStatusChanged(_sortCriterion, e.getSource().equals(asc), _userCompareMode);
					}
				}
			};
			_orderGroup.add(desc);
			add(desc);

			asc.addItemListener(listener);
			desc.addItemListener(listener);
			add(desc);

			addSeparator();
			final JMenu userSortMenu = new JMenu(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.UserCompareMode_Label"));
			for (final UserCompareMode mode : UserCompareMode.values())
			{
				addUserSortItem(userSortMenu, mode, _userSortGroup);
			}
			add(userSortMenu);

		}

		/**
		 * The item starts selected when it matches the current criterion. Only SELECTED events
		 * act, since deselecting the group's previous item also fires an event.
		 */
		private void addItem(final SortCriterion criterion, final ButtonGroup group)
		{
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(criterion.getLabel());
			item.setSelected(criterion == _sortCriterion);
			item.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(final ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.SELECTED)
					{
						fireSortingStatusChanged(criterion, _sortAscending, _userCompareMode);
					}
				}
			});
			group.add(item);
			add(item);
		}

		private void addUserSortItem(final JMenu menu, final UserCompareMode mode, final ButtonGroup group)
		{
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(mode.getLabel());
			// The compare mode held in _userCompareMode starts selected when the menu is built.
			item.setSelected(mode == _userCompareMode);
			item.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(final ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.SELECTED)
					{
						fireSortingStatusChanged(_sortCriterion, _sortAscending, mode);
					}
				}
			});
			group.add(item);
			menu.add(item);
		}

	}

	public void highlight(final String searchPattern)
	{
		_listView.highlight(searchPattern);
	}

	// Empties the views but keeps the master list, then rebuilds the display from all elements
	// through the new filter. A null filter shows everything.
	public void setDisplayFilter(final Filter<IDProvider> filter)
	{
		clear(false);
		_filter = filter;
		sortAndSet();
	}

	// Returns early when the criterion, direction and compare mode all equal the fields. Each part
	// that changed is written to both the fields and the host's SortSettings. Radio items are
	// found by comparing their text with the localized label, so a match depends on those labels
	// being distinct. If the popup has not been built yet, the groups are empty and the loops
	// select nothing.
	private void fireSortingStatusChanged(final SortCriterion criterion, final boolean ascending, final UserCompareMode userCompareMode)
	{
		if (ascending == _sortAscending && criterion == _sortCriterion && userCompareMode == _userCompareMode) // no change
		{
			return;
		}
		final SearchHost.SortSettings sortSettings = _searchHost.getSortSettings();
		if (criterion != _sortCriterion)
		{
			_sortCriterion = criterion;
			sortSettings.setSortCriterion(criterion);
		}
		if (ascending != _sortAscending)
		{
			_sortAscending = ascending;
			sortSettings.setAscending(ascending);
			_sortOrderLabel.setIcon(ascending ? IconLibrary.searchSortOrderDesc : IconLibrary.searchSortOrderAsc);
			if (_sortAscending)
			{
				_sortOrderLabel.setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_Ascending"));
			}
			else
			{
				_sortOrderLabel.setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_Descending"));
			}
			// This label is the same text the ascending and descending items were built with, so
			// the loop can find the item to select.
			final String label = (ascending) ? getLocalizationAgent()
					.getMessage("fs-resource.fs.client.dialog.search.ResultPanel_Ascending") :
					getLocalizationAgent()
							.getMessage("fs-resource.fs.client.dialog.search.ResultPanel_Descending");
			for (final Enumeration<AbstractButton> enumeration = _orderGroup.getElements(); enumeration
					.hasMoreElements(); )
			{
				final AbstractButton button = enumeration.nextElement();
				if (button.getText().equals(label))
				{
					_orderGroup.setSelected(button.getModel(), true);
					break;
				}
			}
		}
		if (userCompareMode != _userCompareMode)
		{
			for (final Enumeration<AbstractButton> enumeration = _userSortGroup.getElements(); enumeration
					.hasMoreElements(); )
			{
				final AbstractButton button = enumeration.nextElement();
				if (button.getText().equals(userCompareMode.getLabel()))
				{
					_userSortGroup.setSelected(button.getModel(), true);
					break;
				}
			}
		}
		// The compare mode is written to the settings even when it has not changed.
		_userCompareMode = userCompareMode;
		sortSettings.setUserCompareMode(userCompareMode);
		_sortCriteriaLabel.setText(_sortCriterion.getLabel());
		// The preferred width is reset to the minimum width so the label resizes to fit the new
		// criterion text. revalidate then re-lays out the header.
		_sortCriteriaLabel.setPreferredSize(new Dimension(_sortCriteriaLabel.getMinimumSize().width, _sortCriteriaLabel
				.getHeight()));
		_sortCriteriaLabel.revalidate();
		for (final Enumeration<AbstractButton> enumeration = _group.getElements(); enumeration.hasMoreElements(); )
		{
			final AbstractButton button = enumeration.nextElement();
			if (button.getText().equals(_sortCriterion.getLabel()))
			{
				_group.setSelected(button.getModel(), true);
				break;
			}
		}
		// Both views are cleared, even though the following sortAndSet fills only the active one.
		_listView.setSortCriterium(_sortCriterion, _userCompareMode);
		_listView.clear();
		_thumbnailView.clear();
		sortAndSet();
	}

	private final SelectionProvider _selectionProvider;
	private final transient CardLayout _cardLayout;
	private final transient JPanel _cardPanel;

	private final transient ListResultView _listView;
	private final transient ThumbnailResultView _thumbnailView;

	// Created on the first left click on a sort label. Until then, the three button groups hold no
	// buttons.
	private transient SortPopupMenu _menu;
	private transient JLabel _sortCriteriaLabel;
	private JLabel _viewModeLabel;
	private transient SortCriterion _sortCriterion;
	private transient UserCompareMode _userCompareMode;
	// The master list of all results, including those the filter hides. It is replaced only in the
	// constructor.
	private transient volatile List<IDProvider> _elements;
	private transient JLabel _sortOrderLabel;
	private final transient ButtonGroup _group;
	private final transient ButtonGroup _orderGroup;
	private final ButtonGroup _userSortGroup;
	private boolean _sortAscending;
	// When null, every element is shown. It is checked on each sortAndSet.
	private Filter<IDProvider> _filter;
	private final SearchHost _searchHost;
	// The last mode applied by synchronize, and null before the first call.
	private SearchHost.ViewMode _viewMode;
	private Navigator _navigator;
	private JLabel _folderUpLabel;

}

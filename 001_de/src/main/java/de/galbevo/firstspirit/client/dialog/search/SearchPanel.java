/*
 * Builds a three-slot browse and search view: a left column with search field, store info, a
 * lazily loaded store tree and filter controls, a middle column with search progress and a result
 * list, and a slot that onShow fills with the parent's element view. With _enableSearch set, tree
 * check boxes collect the elements that scope a query, and startSearch cleans and validates the
 * pattern, waits for all tree roots to load, and hands one store filter per project to the search
 * operation. The operation's listener streams hits into ResultCounter, the tree's count labels and
 * ResultPanel. Without it, selecting a tree node lists that node's children or a content's
 * datasets through updateThumbnails. Both modes share the SelectionProvider TREE and LIST groups,
 * the _searchElementWrapper scope and _searchHandle, whose presence marks a running search.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.AbstractList;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SearchOperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.DefaultHistoryStore;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.SearchServiceSuggestionProvider;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.ElementHistoryList;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiDataset;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.KeySelectionTree;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsSearchField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.StorePanel;
import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.store.access.ProjectDisplayFilter;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.gui.AggregatingStoreTreeModel;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;
import de.galbevo.firstspirit.store.gui.MultiTreeModel;
import de.galbevo.firstspirit.store.gui.view.AbstractTreeModel;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.NavigationFilter;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.or.schema.Entity;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Panel, that contains a tree and a {@link de.galbevo.firstspirit.client.dialog.search.ResultPanel}.<br>
 * The tree of the stores is displayed in a left JPanel.<br>
 * The ResultPanel with its thumbnails is displayed in the middle JPanel.<br>
 * <p>
 * This SearchPanel belongs to a {@link de.galbevo.firstspirit.client.dialog.search.NSearchPanel}.
 */
@findbugs.SuppressWarnings({"SE_TRANSIENT_FIELD_NOT_RESTORED",
                          "SE_BAD_FIELD",
                          "SIC_INNER_SHOULD_BE_STATIC_ANON",
                          "SE_INNER_CLASS",
                          "S2_INCONSISTENT_SYNC", "JLM_JSR166_UTILCONCURRENT_MONITORENTER"})
public class SearchPanel extends JPanel implements TreeWillExpandListener, ResultPanel.Navigator
{
  private static final Class<SearchPanel> LOGGER = SearchPanel.class;

  private static final long serialVersionUID = 1L;

  // Preferred height in pixels of the bottom strips in both the left and middle columns, so their
  // top borders line up.
  static final int BUTTON_PANEL_HEIGHT = 35;

  // Host of the panel; FilterPopupMenu reads its project, and gotoElement uses it to map a store
  // element to its tree node.
  transient GuiHost _host;

  // Second store line, shown under the middle column's top bar; updateStoreType sets it to the
  // same store type as _storeLinePanel.
  private final transient StoreLinePanel _storeLinePanel2;
  private transient FsSearchField _searchField;

  // When set, the search buttons run this action instead of the default startSearch call; the
  // buttons read it at click time, so setSearchAction needs no reassignment.
  transient Action _searchAction;
  transient NSearchPanel _parent;
  private transient FsButton _addElementButton;

  // Created in createLeftPanel; its model is either the single project model or an aggregate of
  // all of them.
  transient KeySelectionTree _tree;

  final transient ResultPanel _resultPanel;

  transient SearchFilterPanel _searchFilterPanel;
  transient List<Project> _visibleProjects = new ArrayList<>();
  // Search scope: the elements checked in the tree, grouped by project; startSearch turns it into
  // per-project filters when it is not empty.
  transient SearchElementWrapper _searchElementWrapper;

  // Created at most once, and only in search mode, together with the listener that shows or hides
  // the secondary search button.
  transient FilterPopupMenu _filterPopup;
  private transient JSplitPane _treeSplitPane;
  StoreHoverButton _searchButton;
  StoreHoverButton _secondarySearchButton;

  // Insertion-ordered map from project root node to symbolic name, with "." for the local project;
  // startSearch visits projects in this order and gotoReference finds roots by name here.
  private final LinkedHashMap<MyGuiProjectRoot, String> _projectSymNames;

  private final SelectionProvider _provider;
  private final transient StoreLinePanel _storeLinePanel;
  private transient StorePanel _storePanel;
  SearchProgressPanel _searchProgressPanel;

  // createLeftPanel creates this list empty just before _lazyTreeHelper.initProjectRoots() and
  // then branches on its size; getModelIndex reports positions in it.
  transient List<AggregatingStoreTreeModel> _treeModels;

  // Fallback store types when the display filter gives none for a project; also restricts which
  // checked elements SearchElementWrapper puts into a filter.
  final List<Store.Type> _storeTypes;
  final List<String> _remoteProjects;
  final StoreElementFilter _treeFilter;
  private final StoreElementFilter _displayFilter;
  private final StoreElementFilter _selectionFilter;
  // Hit-list filter applied to the browse listing in updateThumbnails; null lets every element
  // through.
  private final Filter<IDProvider> _hitlistFilter;
  // True for search mode, false for browse mode; it switches tree click handling, the renderer's
  // check boxes and count labels, the left column layout and whether updateThumbnails does
  // anything.
  boolean _enableSearch;
  // Whether the local project's stores are read in their release state, used by createStoreFilter
  // and useRelease.
  private final boolean _useReleaseForLocalProject;
  final boolean _remoteOnly;

  // Nodes that gotoNode selects themselves instead of their parent, so navigation never leaves
  // these start points.
  final transient Set<IDProvider> _startNodes;

  // Per-id hit counts behind the numbers shown next to tree nodes during a search.
  final ResultCounter _resultCounter;

  // Position of divider 1, recorded only while the panel is showing and restored by onShow.
  private int _lastDividerLocation;

  final FsMultiSplitPane _multiSplitPane;

  // Project roots keyed by symbolic name whose counts resetGuiProjectRootCounters clears; the
  // first root registered for a name is kept.
  private final HashMap<String, MyGuiProjectRoot> _countableGuiProjectRoots;

  private MouseAdapter _treeMouseAdapter;

  private final transient LazySearchTreeHelper _lazyTreeHelper;

  // Handle of the running search operation; it is non-null from perform until onSearchFinished or
  // the next search closes it and clears the field.
  private SearchStoreElementsOperation.SearchHandle _searchHandle;

  // Every filter and flag field is assigned before createLeftPanel runs, because that method and
  // the lazy tree helper read them; _resultPanel and both store line panels are built before the
  // two column panels, which add them as children. The selection listener is registered last so it
  // never fires against a half-built panel.
  public SearchPanel(final NSearchPanel parent, final GuiHost host, final SelectionProvider provider, final boolean enableSearch,
                     List<Store.Type> storeTypes, List<String> remoteProjects, boolean remoteOnly,
                     boolean useReleaseForLocalProject, final StoreElementFilter selectionFilter, Set<IDProvider> startNodes,
                     final StoreElementFilter displayFilter, Filter<IDProvider> hitlistFilter)
  {
    super(new BorderLayout());
    _provider = provider;
    _parent = parent;
    _host = host;
    _searchElementWrapper = new SearchElementWrapper(storeTypes);
    _lazyTreeHelper = new LazySearchTreeHelper(this);

    _enableSearch = enableSearch;

    _storeTypes = storeTypes;
    _remoteProjects = remoteProjects;
    _remoteOnly = remoteOnly;
    _useReleaseForLocalProject = useReleaseForLocalProject;

    _displayFilter = displayFilter;
    _selectionFilter = selectionFilter;
    _hitlistFilter = hitlistFilter;
    // Create tree filter
    _treeFilter = new StoreElementFilter()
    {
      private static final long serialVersionUID = 0L;

      // Three checks in order: the display filter rejects first; then anything that is neither a
      // folder nor a Schema, and every Content2 even if it reports itself a folder, is dropped so
      // the tree holds only containers; last, a filter that StoreElements has for the element
      // decides. For example, a Schema passing the display filter with no element filter is
      // accepted.
      @Override
      public boolean accept(StoreElement storeElement)
      {
        if (_displayFilter != null && !_displayFilter.accept(storeElement))
        {
          return false;
        }

        // Only accept folders and schemas, but no content
        if ((!storeElement.isFolder() && !(storeElement instanceof Schema)) || storeElement instanceof Content2)
        {
          return false;
        }

        // A null element filter adds no restriction.
        final StoreElementFilter filter = StoreElements.getFilter(storeElement);
        return filter == null || filter.accept(storeElement);
      }
    };

    _startNodes = startNodes;

    _resultCounter = new ResultCounter();

    // Lists
    _projectSymNames = new LinkedHashMap<>();
    _countableGuiProjectRoots = new HashMap<>();

    // Sets
    setSearchElements(new HashSet<IDProvider>());

    // Three horizontal slots: the tree column, the result column and the element view.
    _multiSplitPane = new FsMultiSplitPane(FsMultiSplitPane.Alignment.HORIZONTAL, 3, 39);
    _multiSplitPane.addDividerListener(new FsMultiSplitPane.DividerAdapter()
    {
      @Override
      public void onDividerMove(final int dividerIndex, final int newLocation)
      {
        // Divider 1 sits between the result column and the element view; moves while the panel is
        // hidden are not recorded, so a layout pass off screen cannot overwrite the user's
        // position.
        if (dividerIndex == 1 && isShowing())
        {
          _lastDividerLocation = newLocation;
        }
      }

      @Override
      public void onSlotVisibilityChange(final int slotIndex, final boolean visible)
      {
        // Hiding the element view slot while showing switches the parent to thumbnail mode.
        if (slotIndex == 2 && !visible && isShowing())
        {
          _parent.setViewMode(SearchHost.ViewMode.THUMBNAILS);
        }
      }
    });

    _resultPanel = new ResultPanel(_parent, _provider);
    _resultPanel.setNavigator(this);
    _storeLinePanel = new StoreLinePanel(null);
    _storeLinePanel2 = new StoreLinePanel(null);

    _multiSplitPane.setComponentAt(0, createLeftPanel());
    _multiSplitPane.setComponentAt(1, createMidPanel());
    // Placeholder taking all extra width; onShow replaces it with the parent's element view.
    _multiSplitPane.setComponentAt(2, new JPanel(), 1.0);
    // Initial divider positions in pixels; divider 1 is later restored from _lastDividerLocation
    // in onShow.
    _multiSplitPane.setDividerLocation(0, 268);
    _multiSplitPane.setDividerLocation(1, 530);

    add(_multiSplitPane, BorderLayout.CENTER);

    // Keeps the store panel in step with the list selection; events arriving while the panel is
    // hidden are ignored.
    provider.registerSelectionListener(new SelectionListener()
    {
      @Override
      public void selectionChanged(final SelectionEvent e)
      {
        // Only update, if visible
        if (!isShowing())
        {
          return;
        }

        EventDispatchThreadHelper.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            // Only a single or empty LIST selection is handled: in browse mode the store panel
            // shows the selected element's store, or, with nothing selected, the tree selection's
            // store or, failing that, the project name with no store.
            if (e.getGroup() == SelectionProvider.Group.LIST && e.getSelection().size() <= 1)
            {
              IDProvider element = e.getSelection().isEmpty() ? null : e.getSelection().get(0);

              if (element != null)
              {
                if (!_enableSearch)
                {
                  String projectlabel = LazySearchTreeHelper.getStoreLineLabel(element);
                  updateStoreType(element.getStore(), projectlabel);
                }
              }
              else
              {
                if (!_enableSearch)
                {
                  IDProvider treeSelection = getTreeSelection();

                  String projectlabel = LazySearchTreeHelper.getStoreLineLabel(treeSelection);
                  updateStoreType(treeSelection != null ? treeSelection.getStore() : null, treeSelection != null ? projectlabel : getSpecialistsBroker().requireSpecialist(ProjectAgent.TYPE).getName());
                }
              }
            }

            // Repaints the result panel for every event handled here, in either mode and for any
            // selection size.
            _resultPanel.repaint();
          }
        });
      }
    });
  }

  // Call after construction; it does something only with multi-selection, the same condition under
  // which createMidPanel creates _addElementButton. The button is enabled only for a non-empty
  // selection that the parent's selection filter, if any, accepts.
  public void registerListeners()
  {
    if (_parent.isMultiSelectionEnabled())
    {
      _provider.registerSelectionListener(new SelectionListener()
      {
        @Override
        public void selectionChanged(final SelectionEvent e)
        {
          boolean enableButton = !e.getSelection().isEmpty();
          if (enableButton && _parent.getSelectionFilter() != null
              && !_parent.filterAcceptsSelection(e.getSelection()))
          {
            enableButton = false;
          }

          // The button is touched only when its state actually changes.
          if (enableButton != _addElementButton.isEnabled())
          {
            _addElementButton.setEnabled(enableButton);
          }
        }
      });
    }
  }

  List<String> getRemoteProjects()
  {
    return _remoteProjects;
  }

  // Asks the display filter for per-project store types when it is a ProjectDisplayFilter or
  // NavigationFilter; a null or empty answer, or any other filter, falls back to _storeTypes. For
  // example, a NavigationFilter returning an empty set for "." yields the panel-wide list.
  Collection<Store.Type> getStoreTypes(final String projectSymName)
  {
    Set<Store.Type> storeTypes = null;

    if (_displayFilter instanceof ProjectDisplayFilter)
    {
      storeTypes = ((ProjectDisplayFilter) _displayFilter).getStoreTypes(projectSymName);
    }
    else if (_displayFilter instanceof NavigationFilter)
    {
      storeTypes = ((NavigationFilter) _displayFilter).getStoreTypes(projectSymName);
    }

    if (storeTypes == null || storeTypes.isEmpty())
    {
      return _storeTypes;
    }
    else
    {
      return storeTypes;
    }
  }

  // First element of the TREE selection group, or null when the group is empty.
  private IDProvider getTreeSelection()
  {
    List<IDProvider> selection = getSelectionProvider().getSelection(SelectionProvider.Group.TREE);
    return selection.isEmpty() ? null : selection.get(0);
  }

  // Replaces the TREE group with the given element, or empties it for null.
  private void setTreeSelection(final IDProvider idProvider)
  {
    if (idProvider != null)
    {
      getSelectionProvider().clearAndSet(SelectionProvider.Group.TREE, idProvider);
    }
    else
    {
      getSelectionProvider().clear(SelectionProvider.Group.TREE);
    }
  }

  SelectionProvider getSelectionProvider()
  {
    return _provider;
  }

  GuiHost getHost()
  {
    return _host;
  }

  // Focus order is search field, tree, result panel.
  List<JComponent> getFocusComponents()
  {
    List<JComponent> list = new ArrayList<>();
    list.add(_searchField);
    list.add(_tree);
    list.add(_resultPanel);
    return list;
  }

  Map<MyGuiProjectRoot, String> getProjectSymNames()
  {
    return _projectSymNames;
  }

  // Clears the count suffix on every registered project root label.
  void resetGuiProjectRootCounters()
  {
    Map<String, MyGuiProjectRoot> symNames = getCountableProjectRoots();
    for (Map.Entry<String, MyGuiProjectRoot> entry : symNames.entrySet())
    {
      entry.getValue().resetCount();
    }
  }

  // A later root registered under an already used name is ignored, so the first registration wins.
  void addCountableProjectRootIfAbsent(String symbolicName, MyGuiProjectRoot projectRoot)
  {
    if (!_countableGuiProjectRoots.containsKey(symbolicName))
    {
      _countableGuiProjectRoots.put(symbolicName, projectRoot);
    }
  }

  // Read-only view that still reflects later registrations.
  Map<String, MyGuiProjectRoot> getCountableProjectRoots()
  {
    return Collections.unmodifiableMap(_countableGuiProjectRoots);
  }

  // Builds the left column: at the top the search row, a store line and the store panel; in the
  // centre the tree, alone in search mode or above a history area in browse mode; at the bottom
  // the hidden filter area and a button strip. It also creates the tree models, wires tree
  // selection to the result panel and requests the first child to be selected.
  private JPanel createLeftPanel()
  {
    final JPanel panel = new JPanel(new BorderLayout());

    _searchFilterPanel = new SearchFilterPanel(_host);
    // Hidden until the first filter is added; FilterPopupMenu reaches this scroll pane as the
    // filter panel's parent's parent, since the panel sits in the viewport.
    final JScrollPane filterScrollPane = new JScrollPane(_searchFilterPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    filterScrollPane.setViewportBorder(new CustomLineBorder(1, 0, 0, 0));
    filterScrollPane.getVerticalScrollBar().setUnitIncrement(15);
    filterScrollPane.setBorder(null);
    filterScrollPane.setVisible(false);

    final JPanel searchPanel = createTopPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = new Insets(0, 6, 0, 6);

    final LocalizationAgent localizationAgent = getLocalizationAgent();

    // Pressing submit hands the text to the parent via SubmitListener instead of searching here
    // directly.
    _searchField = new FsSearchField(localizationAgent);
    _searchField.addSubmitListener(new SubmitListener(_searchField));
    _searchField.setSuggestionProvider(new SearchServiceSuggestionProvider(getSpecialistsBroker()));
    _searchField.setHistoryStore(DefaultHistoryStore.RECENT_SEARCHES);
    searchPanel.add(_searchField, c);

    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.insets = new Insets(3, 0, 0, 6);

    // The secondary button gets its search action only in search mode and is placed in the button
    // strip only while at least one filter is added.
    _secondarySearchButton = new StoreHoverButton(IconLibrary.ARROW_RIGHT);
    _secondarySearchButton.setToolTipText(localizationAgent.getMessage("de.galbevo.firstspirit.client_Search.searchButton"));

    _searchButton = new StoreHoverButton(IconLibrary.ARROW_RIGHT);
    _searchButton.setToolTipText(localizationAgent.getMessage("de.galbevo.firstspirit.client_Search.searchButton"));
    // assignSearchAction removes every listener first, so the button holds exactly one action.
    assignSearchAction(_searchButton);
    searchPanel.add(_searchButton, c);

    final JPanel outerSearchPanel = new JPanel(new BorderLayout());
    outerSearchPanel.add(searchPanel, BorderLayout.CENTER);
    outerSearchPanel.add(_storeLinePanel, BorderLayout.SOUTH);

    final JPanel outerOuterPanel = new JPanel(new BorderLayout());
    outerOuterPanel.add(outerSearchPanel, BorderLayout.CENTER);

    // The refresh callback reloads the tree and then the browse listing.
    _storePanel = new StorePanel(getSpecialistsBroker(), true, new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        _tree.refresh();
        updateThumbnails();
      }
    });

    // The cast picks the Store overload for the null argument; the panel starts with no store
    // shown.
    _storePanel.update((de.galbevo.firstspirit.access.store.Store) null);
    outerOuterPanel.add(_storePanel, BorderLayout.SOUTH);

    panel.add(outerOuterPanel, BorderLayout.NORTH);

    ChildTreeModel treeModel;
    _treeModels = new ArrayList<>();
    // Sets up the project roots that fill _treeModels.
    _lazyTreeHelper.initProjectRoots();

    // A single model is used directly; otherwise, including the case of none, all models are
    // combined under a new GuiProjectRoot that serves as a shared root.
    if (_treeModels.size() == 1)
    {
      treeModel = _treeModels.get(0);
    }
    else
    {
      GuiProjectRoot projectRoot = new GuiProjectRoot(true);
      projectRoot.setGuiHost(_host);
      treeModel = new AggregatingStoreTreeModel(projectRoot, new ArrayList<>());
      for (ChildTreeModel model : _treeModels)
      {
        ((AggregatingStoreTreeModel) treeModel).addModel(model);
      }
    }

    _tree = new KeySelectionTree(getSpecialistsBroker());
    _tree.setModel(treeModel);

    _tree.setCellRenderer(new SearchTreeCellRenderer());
    _tree.addTreeWillExpandListener(this);

    // Hide the root node
    if (!_remoteOnly && treeModel instanceof MultiTreeModel || _treeModels.isEmpty())
    {
      _tree.setRootVisible(false);
    }
    // Together with the check above, the root stays visible only when exactly one remote project
    // is configured, at least one model exists, and either remote-only mode is on or the model is
    // not a MultiTreeModel.
    if (_remoteProjects.size() != 1)
    {
      _tree.setRootVisible(false);
    }

    // Listeners
    _tree.addMouseListener(getTreeMouseListener());

    // Mirrors the tree selection into the TREE group and derives a result filter: descendants of
    // the selected element when the TREE group then holds one, else a project-wide filter for a
    // project root element with a project, else none. Search mode applies this filter to the hits
    // already shown; browse mode reloads the listing instead.
    _tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
    {
      @Override
      public void valueChanged(final TreeSelectionEvent e)
      {
        final Filter<IDProvider> displayFilter;

        if (_tree.getSelectionPath() != null)
        {
          // Synchronize the resultView with the tree
          GuiStoreElement guiElement = (GuiStoreElement) e.getPath().getLastPathComponent();
          IDProvider element = guiElement.getStoreElement();
          setTreeSelection(element);

          if (getTreeSelection() != null)
          {
            displayFilter = new ParentFilter(getTreeSelection().getId());
          }
          else if (element instanceof GuiProjectRoot.ProjectRootElement)
          {
            final Project project = element.getProject();
            if (project != null)
            {
              displayFilter = new ProjectFilter(project.getId());
            }
            else
            {
              displayFilter = null;
            }
          }
          else
          {
            displayFilter = null;
          }
        }
        else
        {
          setTreeSelection(null);
          displayFilter = null;
        }

        // The selection and label are read now; the store panel and result panel are updated later
        // on the event thread.
        if (_enableSearch)
        {
          IDProvider treeSelection = getTreeSelection();
          String projectlabel = LazySearchTreeHelper.getStoreLineLabel(treeSelection);

          EventDispatchThreadHelper.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              SearchPanel.this.updateStoreType(treeSelection != null ? treeSelection.getStore() : null, projectlabel);
              _resultPanel.setDisplayFilter(displayFilter);
            }
          });
        }
        else
        {
          IDProvider treeSelection = getTreeSelection();
          String projectlabel = LazySearchTreeHelper.getStoreLineLabel(treeSelection);

          EventDispatchThreadHelper.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              SearchPanel.this.updateStoreType(treeSelection != null ? treeSelection.getStore() : null, projectlabel);
              updateThumbnails();
            }
          });
        }
      }
    });

    // Automatically select first element of tree
    if (_treeModels.size() == 1)
    {
      // Expands the root of the only model and asks the helper to select its first child, so
      // browse mode opens with content.
      _lazyTreeHelper.lazyExpandSubTreeRoot(treeModel.getPath(treeModel.getRoot()));
      _lazyTreeHelper.requestSelectedChildAtIndex(treeModel, 0);

    }
    else if (!_treeModels.isEmpty())
    {
      // With several models the aggregate is treated as a MultiTreeModel, and its first model is
      // opened the same way.
      ChildTreeModel firstChildModel = ((MultiTreeModel) treeModel).getModelAt(0);
      _lazyTreeHelper.lazyExpandSubTreeRoot(firstChildModel.getPath(firstChildModel.getRoot()));
      _lazyTreeHelper.requestSelectedChildAtIndex(firstChildModel, 0);
    }

    JScrollPane treeScrollPane = new JScrollPane(_tree);
    treeScrollPane.setBorder(null);
    // Browse mode places the tree above a placeholder that setHistory later replaces with the
    // history list.
    if (_enableSearch)
    {
      panel.add(treeScrollPane, BorderLayout.CENTER);
    }
    else
    {
      // Extra panel for tree + history
      _treeSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeScrollPane, new JPanel());
      // A location far beyond the pane's height keeps the history area collapsed until
      // updateHistoryDivider changes it.
      _treeSplitPane.setDividerLocation(10000);
      panel.add(_treeSplitPane, BorderLayout.CENTER);
    }

    final JPanel filterPanel = new JPanel(new BorderLayout(0, 0));
    final JPanel buttonPanel = new JPanel(new GridBagLayout());

    // Reuses the constraints object from the search row with new values for the button strip.
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = new Insets(0, 6, 0, 6);
    buttonPanel.setPreferredSize(new Dimension(1, BUTTON_PANEL_HEIGHT));
    buttonPanel.setBorder(new CustomLineBorder(1, 0, 0, 0));

    // The filter button exists only in search mode and opens the popup at the press position.
    if (_enableSearch)
    {
      final FsButton filterButton = new FsButton(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel_DefineSearchCriterions"));
      filterButton.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mousePressed(MouseEvent e)
        {
          _filterPopup.show(filterButton, e.getX(), e.getY());
        }
      });

      buttonPanel.add(filterButton, c);

      // Creates the popup and its listener once; the listener keeps the secondary search button in
      // the strip while filters exist.
      if (_filterPopup == null)
      {
        assignSearchAction(_secondarySearchButton);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets = new Insets(3, 0, 0, 6);

        _filterPopup = new FilterPopupMenu(_host, panel, _searchFilterPanel, getLocalizationAgent());
        _filterPopup.addFilterListener(new FilterSelectionListener()
        {
          @Override
          public void filterAdded(final FilterSelectionEvent e)
          {
            // Adding the button again on each filter leaves one copy, since Swing removes a
            // component from its current parent before adding it.
            buttonPanel.add(_secondarySearchButton, c);
          }

          @Override
          public void filterRemoved(final FilterSelectionEvent e)
          {
            if (_searchFilterPanel.getFilters().isEmpty())
            {
              buttonPanel.remove(_secondarySearchButton);
            }
          }
        });
      }
    }

    filterPanel.add(filterScrollPane, BorderLayout.CENTER);
    filterPanel.add(buttonPanel, BorderLayout.SOUTH);
    panel.add(filterPanel, BorderLayout.SOUTH);

    return panel;
  }

  // Created once and reused. In search mode a press goes to the renderer, which toggles the check
  // box under the pointer; in browse mode the current TREE selection replaces the search scope.
  private MouseListener getTreeMouseListener()
  {
    if (_treeMouseAdapter == null)
    {
      _treeMouseAdapter = new MouseAdapter()
      {
        @Override
        public void mousePressed(MouseEvent e)
        {
          if (_enableSearch)
          {
            SearchTreeCellRenderer renderer = (SearchTreeCellRenderer) _tree.getCellRenderer();
            renderer.click(e.getX(), e.getY());
          }
          else
          {
            Set<IDProvider> idProviders = new HashSet<>(getSelectionProvider().getSelection(SelectionProvider.Group.TREE));
            clearAndSetSearchElements(idProviders);
          }
        }
      };
    }

    return _treeMouseAdapter;
  }

  @Override
  public void treeWillExpand(final TreeExpansionEvent event) throws ExpandVetoException
  {
    final TreePath path = event.getPath();
    _lazyTreeHelper.lazyExpandSubTreeRoot(path);
  }

  @Override
  public void treeWillCollapse(final TreeExpansionEvent event) throws ExpandVetoException
  {
  }

  public JTree getTree()
  {
    return _tree;
  }

  public ResultPanel getResultPanel()
  {
    return _resultPanel;
  }

  // Searches nested MultiTreeModels depth first and asks each AccessChildTreeModel's cache only; a
  // node that has not been loaded yet yields null.
  static GuiStoreElement getGuiStoreElement(TreeModel treeModel, IDProvider o)
  {
    if (treeModel instanceof MultiTreeModel)
    {
      MultiTreeModel model = (MultiTreeModel) treeModel;
      int childCount = model.getModelsCount();
      for (int i = 0; i < childCount; i++)
      {
        GuiStoreElement result = getGuiStoreElement(model.getModelAt(i), o);
        if (result != null)
        {
          return result;
        }
      }
    }
    else if (treeModel instanceof AccessChildTreeModel)
    {
      AccessChildTreeModel model = (AccessChildTreeModel) treeModel;
      GuiStoreElement guiElement = model.getFromCache(o);
      if (guiElement != null)
      {
        return guiElement;
      }
    }

    return null;
  }

  // Fills the result panel for the tree selection in browse mode: a Content2 lists its datasets, a
  // folder or Schema lists its filtered children, and anything else, including no selection, lists
  // nothing. The panel is cleared before the new list is added.
  void updateThumbnails()
  {
    // The thumbnail view is only filled in the browse view, not in the search view.
    if (_enableSearch)
    {
      return;
    }

    List<IDProvider> list;
    IDProvider treeSelection = getTreeSelection();

    if (treeSelection instanceof Content2)
    {
      Content2 content = (Content2) treeSelection;
      List<? extends Entity> entities = content.getData();
      final DatasetList theList = new DatasetList(content, entities);
      list = theList;

      // Only the first dataset is tested, and its result decides for the whole list: if the
      // hit-list filter rejects it, no dataset is shown; an empty content skips the test.
      if (theList.size() > 0 && _hitlistFilter != null && !_hitlistFilter.accept(theList.get(0)))
      {
        list = Collections.emptyList();
      }
    }
    else if (treeSelection != null && (treeSelection.isFolder() || treeSelection instanceof Schema))
    {
      list = new ArrayList<>();
      // Order matters: the hit-list filter can veto anything, the selection filter then admits
      // elements outright, and otherwise only folders the display filter accepts pass. A
      // non-folder rejected by the selection filter is dropped, and with no display filter every
      // folder the selection filter rejects is dropped too.
      final de.galbevo.common.TypedFilter<IDProvider> filter = new de.galbevo.common.TypedFilter<IDProvider>(IDProvider.class)
      {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(IDProvider element)
        {
          // Filter out all elements not in the hit list
          if (_hitlistFilter != null && !_hitlistFilter.accept(element))
          {
            return false;
          }

          // Accept elements explicitly accepted by the selection filter.
          if (_selectionFilter != null && _selectionFilter.accept(element))
          {
            return true;
          }

          // Otherwise only accept folders accepted by the display filter.
          return isFolder(element) && _displayFilter != null && _displayFilter.accept(element);
        }
      };

      Listable<IDProvider> listable = treeSelection.getChildren(filter, false);
      for (IDProvider provider : listable)
      {
        list.add(provider);
      }
    }
    else
    {
      list = Collections.emptyList();
    }

    _resultPanel.clear();
    _resultPanel.addElements(list);
  }

  private boolean isFolder(final IDProvider element)
  {
    return element.isFolder();
  }

  // Keeps the layout's preferred width and fixes the preferred height at 39 pixels; the name lets
  // look-and-feel code style it.
  static JPanel createTopPanel(final LayoutManager layout)
  {
    final JPanel panel;
    if (layout != null)
    {
      panel = new JPanel(layout);
    }
    else
    {
      panel = new JPanel();
    }
    panel.setName("tabPanel");
    Dimension size = panel.getPreferredSize();
    size.height = 39;
    panel.setPreferredSize(size);
    return panel;
  }

  // Returns an empty string if the search field has not been created.
  public String getSearchWord()
  {
    if (_searchField != null)
    {
      return _searchField.getText();
    }
    else
    {
      return "";
    }
  }

  /**
   * Replaces the search action performed when pushing the search button.
   *
   * @param action The search action
   */
  public void setSearchAction(Action action)
  {
    _searchAction = action;
  }

  // Does nothing while a search runs, so the scope of a running query never changes.
  void clearAndSetSearchElements(Set<IDProvider> searchElements)
  {
    if (!isSearchThreadAlive())
    {
      clearSearchElements();
      setSearchElements(searchElements);
    }
  }

  // True once any project has at least one checked element.
  boolean hasSearchableElements()
  {
    return !_searchElementWrapper.isEmpty();
  }

  // Adds to the current scope rather than replacing it, and resets all counters. It is final, so
  // the call from the constructor cannot reach a subclass override; at that time
  // _searchProgressPanel is still null, hence the check.
  public final void setSearchElements(Set<IDProvider> searchElements)
  {
    if (!isSearchThreadAlive())
    {
      // Clear old result counter values.
      _resultCounter.clear();
      resetGuiProjectRootCounters();

      _searchElementWrapper.addAll(searchElements);

      if (_searchProgressPanel != null)
      {
        _searchProgressPanel.setResultCounterVisible(false);
      }
    }
  }

  void clearSearchElements()
  {
    _searchElementWrapper.clear();
  }

  // Searches with no extra filters.
  public void startSearch(final String searchWord)
  {
    startSearch(searchWord, Collections.<SearchFilter<?>>emptySet());
  }

  // Synchronized entry point. The prompt text counts as an empty pattern; any other input is
  // trimmed and stripped of leading and trailing asterisks, so "**news*" becomes "news". An empty
  // result only focuses the field, and browse mode rejects a non-empty pattern. In search mode
  // patterns under three characters are refused with an error dialog, for example "*ab*", which
  // cleans to "ab".
  synchronized void startSearch(String searchPattern, final Set<SearchFilter<?>> filters)
  {
    final LocalizationAgent localizationAgent = getLocalizationAgent();
    String searchPatternString = searchPattern;

    if (localizationAgent.getMessage("fs-resource.fs.client.CMSExplorer_EnterSearchWord")
        .equals(searchPatternString))
    {
      searchPatternString = "";
    }
    else
    {
      searchPatternString = cleanSearchPattern(searchPatternString);
    }

    if (searchPatternString != null && searchPatternString.length() != 0)
    {
      // The cleaned pattern is written back so the field shows what is actually searched.
      _searchField.setText(searchPatternString);

      if (_enableSearch)
      {
        _resultPanel.highlight(searchPatternString);
        _searchField.requestFocus();

        // Deselect current selection
        _tree.clearSelection();

        // Check if the result limit is active
        final SearchFilterComponent<?> resultLimitFilter = _searchFilterPanel.getFilterComponentByName(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel_NumberOfSearchResults"));
        // The result limit is a filter too; when it is the only filter the strict three-character
        // rule still applies.
        boolean isResultLimitActive = false;
        if (resultLimitFilter != null)
        {
          isResultLimitActive = resultLimitFilter.isActive();
        }

        int searchPatternMinChars = 3;

        boolean settingsValid;
        if ((!_searchFilterPanel.getFilters().isEmpty() && !isResultLimitActive)
            || (_searchFilterPanel.getFilters().size() > 1 && isResultLimitActive))
        {
          // zero or 3+ chars -> create query
          settingsValid = searchPatternString.trim().length() == 0 || searchPatternString.trim().length() >= searchPatternMinChars;
        }
        else
        {
          // need 3+ chars in any case
          settingsValid = searchPatternString.trim().length() >= searchPatternMinChars;
        }

        // Check search pattern
        if (settingsValid)
        {
          // A previous search is closed through a local copy before the field is cleared and a new
          // one starts.
          SearchStoreElementsOperation.SearchHandle searchHandle = _searchHandle;
          if (searchHandle != null)
          {
            searchHandle.close();
          }

          _searchHandle = null;

          // wait for all roots to be loaded
          if (!_lazyTreeHelper.allModelsLoaded())
          {
            // While some tree roots are still loading, the search is queued with the helper and
            // runs once they are all loaded.
            final String searchPatternStringFinal = searchPatternString;
            _lazyTreeHelper.requestStartSearch(new UnaryProcedure<Void>()
            {
              @Override
              public void invoke(Void ignore)
              {
                startSearch(filters, searchPatternStringFinal);
              }
            });
          }
          else
          {
            startSearch(filters, searchPatternString);
          }
        }
        else
        {
          CMSDialog.showErrorDialog(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel_Pattern2ShortMsg"));
        }
      }
      else
      {
        // Browse mode cannot run a search.
        throw new UnsupportedOperationException("Search pattern<->filter combination not supported.");
      }
    }

    // Search field needs focus
    else
    {
      _searchField.requestFocus();
    }
  }

  // Configures one search operation: the pattern, the result limit from the filter panel, and one
  // store filter per project whose root resolves to a project. When this is the parent's search
  // panel and the scope is set, a project's filter comes from the checked elements, and a project
  // with none checked gets no filter and is left out; otherwise the filter covers the project's
  // configured stores.
  private void startSearch(final Set<SearchFilter<?>> filters, final String searchPatternString)
  {
    final SearchStoreElementsOperation operation = getSpecialistsBroker().requireSpecialist(SearchOperationAgent.TYPE).getOperation(SearchStoreElementsOperation.TYPE);
    assert operation != null;
    operation.setPattern(searchPatternString);
    operation.setMaxResultCount(getResultLimit(_searchFilterPanel));

    final Map<String, RemoteProjectConfiguration> remoteProjectConfigurations = getSpecialistsBroker().requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(null);
    for (Map.Entry<MyGuiProjectRoot, String> entry : getProjectSymNames().entrySet())
    {
      MyGuiProjectRoot projectRoot = entry.getKey();
      Project project = projectRoot.resolveProject();
      if (project != null)
      {
        StoreElementSearchFilter filter;
        if (NullSafe.equal(this, _parent.getSearchPanel()) && !_searchElementWrapper.isEmpty())
        {
          filter = _searchElementWrapper.getFilter(project);
        }
        else
        {
          final String projectSymName = entry.getValue();
          filter = createStoreFilter(remoteProjectConfigurations, project, projectSymName);
        }

        if (filter != null)
        {
          operation.addProject(project, filter);
        }
      }
    }

    for (final SearchFilter<?> filter : filters)
    {
      operation.addFilter(filter);
    }
    // Counters and the progress panel are updated on the calling thread, while Swing changes are
    // posted with invokeLater.
    operation.addProgressListener(new SearchStoreElementsOperation.ProgressListener()
    {
      @Override
      public void onSearchStarted()
      {
        // Clears counters and results before any hit arrives, so nothing from the previous run is
        // counted.
        _searchProgressPanel.onSearchStarted();
        _resultCounter.clear();
        _resultPanel.clear();
        resetGuiProjectRootCounters();

        EventDispatchThreadHelper.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            _searchField.setSuggestionsEnabled(false);
            _searchField.setEditable(false);
            _searchField.setEnabled(false);
            _parent.searchStarted(searchPatternString);
          }
        });
      }

      @Override
      public void onProgress(SearchStoreElementsOperation.Progress progress)
      {
        _searchProgressPanel.onProgress(progress);
      }

      @Override
      public void onResult(final IDProvider element)
      {
        // Hits the selection filter rejects are neither counted nor shown.
        if (_selectionFilter == null || _selectionFilter.accept(element))
        {
          _searchProgressPanel.onResult(element);
          // Guards the counter's map while increments arrive.
          synchronized (_resultCounter)
          {
            _resultCounter.increment(element);
          }

          EventDispatchThreadHelper.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              // The tree is repainted so its count labels pick up the new numbers.
              _tree.repaint();
              _resultPanel.addElement(element);
            }
          });
        }
      }

      @Override
      public void onSearchFinished()
      {
        _searchProgressPanel.onSearchFinished();

        EventDispatchThreadHelper.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            // Restores the search field, drops the result filter and tree selection, then closes
            // the handle so isSearchThreadAlive turns false.
            _searchField.setEditable(true);
            _searchField.setEnabled(true);
            _searchField.setSuggestionsEnabled(true);

            _resultPanel.setDisplayFilter(null);

            _tree.getSelectionModel().clearSelection();
            _tree.updateUI();
            _parent.searchFinished();
          }
        });

        SearchStoreElementsOperation.SearchHandle searchHandle = _searchHandle;
        if (searchHandle != null)
        {
          searchHandle.close();
        }

        _searchHandle = null;
      }
    });
    // The handle is stored after all listeners are attached.
    _searchHandle = operation.perform();
  }

  // Maps each store type for the project to a set holding one store id, taken from the release or
  // current store. For example, "." with the local release flag set and two store types gives a
  // map with each type pointing at that type's release store id.
  private StoreElementSearchFilter createStoreFilter(final Map<String, RemoteProjectConfiguration> remoteProjectConfigurations, final Project project, final String projectSymName)
  {
    final StoreElementSearchFilter filter = new StoreElementSearchFilter("projectStoreFilter[" + projectSymName + ']');
    final Collection<Store.Type> storeTypes = getStoreTypes(projectSymName);

    final EnumMap<Store.Type, Set<Long>> map = new EnumMap<>(Store.Type.class);
    final RemoteProjectConfiguration remoteProjectConfiguration = remoteProjectConfigurations.get(projectSymName);
    // Remote projects read the release stores only when their configuration says so. The local
    // project, registered under ".", follows the constructor flag; otherwise current stores are used.
    final boolean useRelease = ".".equals(projectSymName) ? _useReleaseForLocalProject
        : remoteProjectConfiguration != null && remoteProjectConfiguration.useRelease();

    for (Store.Type storeType : storeTypes)
    {
      final Store store = project.getUserService().getStore(storeType, useRelease);
      map.put(storeType, Collections.singleton(store.getId()));
    }

    filter.set(map);

    return filter;
  }

  private SpecialistsBroker getSpecialistsBroker()
  {
    return _parent.getSpecialistsBroker();
  }

  private LocalizationAgent getLocalizationAgent()
  {
    return getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE);
  }

  // Trims once, then strips asterisks from both ends, leaving inner ones. Whitespace uncovered by
  // stripping stays: " * x" trims to "* x" and ends as " x", while "***" becomes "". The pattern
  // must not be null.
  static String cleanSearchPattern(final String pattern)
  {
    String cleanedPattern = pattern.trim();

    while (cleanedPattern.startsWith("*"))
    {
      cleanedPattern = cleanedPattern.substring(1);
    }

    while (cleanedPattern.endsWith("*"))
    {
      cleanedPattern = cleanedPattern.substring(0, cleanedPattern.length() - 1);
    }

    return cleanedPattern;
  }

  // Requests an abort only; the handle is cleared later in onSearchFinished.
  public void abortSearch()
  {
    if (_searchHandle != null)
    {
      _searchHandle.abort();
    }
  }

  public boolean isSearchThreadAlive()
  {
    return _searchHandle != null && !_searchHandle.isDone();
  }

  // Finds the result-limit component by its localized label and uses its limit only while its
  // filter is among the panel's active filters; otherwise the default limit applies.
  public int getResultLimit(final SearchFilterPanel filterPanel)
  {
    final String key = getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.SearchPanel_NumberOfSearchResults");
    final SearchFilterComponent<?> filterComponent = filterPanel.getFilterComponentByName(key);

    if (filterComponent != null &&
        filterPanel.getFilters().contains(filterComponent.getFilter()))
    {
      return ((ResultLimitFilterComponent) filterComponent).getSelectedLimit();
    }
    return ResultLimitFilter.getDefaultLimit();
  }

  public IDProvider getSelectedTreeElement()
  {
    return getTreeSelection();
  }

  public IDProvider getSelectedElement()
  {
    return getSelectionProvider().getPrimarySelection();
  }

  // Returns the store element of the root's child at index 1 in the single model, or in the first
  // model of an aggregate; null when no such node exists or no model is present.
  public IDProvider getFirstTreeElement(JTree tree)
  {
    GuiStoreElement guiStoreElement = null;


    TreeModel treeModel = tree.getModel();
    if (_treeModels.size() == 1)
    {
      guiStoreElement = (GuiStoreElement) treeModel.getChild(treeModel.getRoot(), 1);
    }
    else if (((MultiTreeModel) treeModel).getModelsCount() > 0)
    {
      ChildTreeModel model = ((MultiTreeModel) treeModel).getModelAt(0);
      guiStoreElement = (GuiStoreElement) model.getChild(model.getRoot(), 1);
    }

    IDProvider element = null;
    if (guiStoreElement != null)
    {
      element = guiStoreElement.getStoreElement();
    }
    return element;
  }

  // Builds the middle column with a fixed preferred size of 268 by 470 pixels: progress panel and
  // store line on top, results in the centre, and a button strip at the bottom that holds the add
  // button only with multi-selection and an enabled selection tab.
  private JPanel createMidPanel()
  {
    final JPanel panel = new JPanel(new BorderLayout(0, 0))
    {
      @Override
      public Dimension getPreferredSize()
      {
        return new Dimension(268, 470);
      }
    };

    JPanel midTopPanel = new JPanel(new BorderLayout());
    JPanel midButtonPanel = createTopPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    midButtonPanel.setBorder(new CompoundBorder(midButtonPanel.getBorder(), new EmptyBorder(0, 0, 0, 10)));

    _searchProgressPanel = new SearchProgressPanel(getSpecialistsBroker());

    midButtonPanel.add(_searchProgressPanel);
    midTopPanel.add(midButtonPanel, BorderLayout.CENTER);
    midTopPanel.add(_storeLinePanel2, BorderLayout.SOUTH);
    // This clears the border of the SearchPanel itself, not of the column being built.
    setBorder(null);

    panel.add(midTopPanel, BorderLayout.NORTH);
    panel.add(_resultPanel, BorderLayout.CENTER);

    // Create button panel
    JPanel emptyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    emptyPanel.setPreferredSize(new Dimension(1, BUTTON_PANEL_HEIGHT));
    emptyPanel.setBorder(new CustomLineBorder(1, 0, 0, 0));

    if (_parent.isMultiSelectionEnabled())
    {
      _addElementButton = new FsButton(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.SearchPanel_AddToSelection"));
      AbstractAction addElementAction = new AbstractAction()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          _parent.adoptSelection(SearchPanel.this.getSelectionProvider());
        }
      };

      _addElementButton.addActionListener(addElementAction);
      _addElementButton.setEnabled(false);

      // The button is only added if the selection tab is enabled
      if (_parent.isSelectionTabEnabled())
      {
        emptyPanel.add(_addElementButton);
      }
    }

    panel.add(emptyPanel, BorderLayout.SOUTH);
    return panel;
  }

  // A null store hides the refresh button and sets no store type on both store lines.
  void updateStoreType(final Store store, String projectLabel)
  {

    _storePanel.setRefreshButtonVisible(store != null);
    Store.Type type = store != null ? store.getType() : null;

    _storePanel.update(store, projectLabel);
    _storeLinePanel.setType(type);
    _storeLinePanel2.setType(type);
  }

  /**
   * Displays the first entry of the given selection name in the tree browse view.<br>
   * This method is intended to show a specific entry in the tree.
   *
   * @param name                is the search-name of the element in the first level of the tree browse view.
   * @param symbolicProjectName the symbolic name of the project, <code>null</code> for the local project.
   *
   * @return false if no tree exists for the project or the name is empty, true otherwise.
   */
  @SuppressWarnings("SameParameterValue")
  public final boolean gotoReference(String name, final String symbolicProjectName)
  {
    GuiStoreElement guiStoreElement;
    if (symbolicProjectName == null)
    {
      guiStoreElement = getGuiStoreElement(".");
    }
    else
    {
      guiStoreElement = getGuiStoreElement(symbolicProjectName);
    }

    if (guiStoreElement == null)
    {
      return false;
    }

    int modelIndex = getModelIndex(guiStoreElement);
    return gotoReference(name, modelIndex);
  }

  // Linear scan by symbolic name; the first match in insertion order wins.
  private GuiProjectRoot getGuiStoreElement(final String symbolicProjectName)
  {
    final Map<MyGuiProjectRoot, String> projectSymNames = getProjectSymNames();

    for (Map.Entry<MyGuiProjectRoot, String> entry : projectSymNames.entrySet())
    {
      if (symbolicProjectName.equals(entry.getValue()))
      {
        return entry.getKey();
      }
    }

    return null;
  }

  // Position of the model whose root equals the given node, or -1.
  private int getModelIndex(GuiStoreElement element)
  {
    int treeModelsSize = _treeModels.size();
    for (int index = 0; index < treeModelsSize; index++)
    {
      AggregatingStoreTreeModel model = _treeModels.get(index);
      if (element.equals(model.getRoot()))
      {
        return index;
      }
    }
    return -1;
  }

  /**
   * @param name       is the name of the searched element in the top level of the tree browse view.
   * @param modelIndex index of model where this element is located.
   *
   * @return false if the name is empty, true if the lookup was requested.
   */
  @SuppressWarnings("WeakerAccess")
  public final boolean gotoReference(String name, int modelIndex)
  {
    if (name == null || name.length() < 1)
    {
      return false;
    }

    _lazyTreeHelper.requestGotoReference(Pair.create(modelIndex, name));
    return true;
  }

  /**
   * Displays the given element in the tree browse view.<br>
   * This method is intended to show a specific entry in the tree.
   *
   * @param element    is the the searched element in the top level of the tree browse view.
   * @param modelIndex index of model where this element is located.
   *
   * @return always true.
   */
  public final boolean gotoReference(IDProvider element, int modelIndex)
  {
    _lazyTreeHelper.requestGotoReference(element, modelIndex);
    return true;
  }

  /**
   * Takes care of expanding the tree path referenced by the element and restoring the selection
   * in the {@link SelectionProvider.Group#TREE} and {@link SelectionProvider.Group#LIST} groups.
   *
   * @param node The element to go to.
   */
  public void gotoNode(final Object node)
  {
    gotoNode(node, false);
  }

  /**
   * Takes care of expanding the tree path referenced by the element and restoring the selection
   * in the {@link SelectionProvider.Group#TREE} and {@link SelectionProvider.Group#LIST} groups.
   *
   * @param node         The element to go to.
   * @param ignoreParent Prevents opening the parents of the element when set to true.
   */
  public void gotoNode(final Object node, boolean ignoreParent)
  {
    TreeModel treeModel = _tree != null ? _tree.getModel() : null;

    if (treeModel instanceof AbstractTreeModel && node instanceof GuiStoreElement)
    {
      // Expand and select the tree path where the result element is located.
      GuiStoreElement element = (GuiStoreElement) node;
      GuiStoreElement parent = !ignoreParent && !(element instanceof GuiStoreRoot) &&
          (_startNodes == null || !_startNodes.contains(element.getStoreElement())) ? element.getParent() : element;

      if (element instanceof GuiDataset && parent instanceof GuiContent)
      {
        GuiDataset guiDataset = (GuiDataset) element;
        final Dataset dataset = guiDataset.getDataset();
        element = parent;
        parent = parent.getParent();

        EditorialViewControlAgent.UIControl uiControl = getSpecialistsBroker().requireSpecialist(EditorialViewControlAgent.TYPE)
            .requireControl(element.getStoreElement());
        UIViewAgent uiViewAgent = getSpecialistsBroker().requireSpecialist(UIViewAgent.TYPE);
        // Release or current dataset view follows the same rule as the search store filters.
        UIViewAgent.Identity identity = useRelease(dataset) ? UIViewAgent.Identity.DATASETS_RELEASE : UIViewAgent.Identity.DATASETS_CURRENT;
        final ViewFocus viewFocus = uiViewAgent.createFocus(uiViewAgent.getIdentifier(identity), null);
        uiControl.focusOn(viewFocus, new OutcomeCallback()
        {
          @Override
          public void onDone(boolean success)
          {
            // The dataset is selected once focusing completes, whatever the success flag says.
            SelectionAware selectionAware = uiControl.getAspect(SelectionAware.TYPE);
            if (selectionAware != null)
            {
              selectionAware.setSelection(Collections.<Object>singleton(dataset));
            }
          }
        });
      }

      // A content node is never expanded as a parent, and a node missing from the model leaves
      // both tree and result panel unchanged.
      if (parent != null && !(parent instanceof GuiContent))
      {
        final TreePath parentPath = ((AbstractTreeModel) treeModel).containsNode(parent) ? ((AbstractTreeModel) treeModel).getPath(parent) : null;
        if (parentPath != null)
        {
          _tree.expandPath(parentPath);
          _tree.scrollPathToVisible(parentPath);
          _tree.setSelectionPath(parentPath);

          // Also synchronize the list view.
          if (element.getStoreElement() != null)
          {
            _resultPanel.gotoReference(element.getStoreElement());
          }
        }
      }
    }
  }

  // Remote elements follow their project configuration, with a missing configuration meaning
  // current stores; local elements follow the constructor flag.
  private boolean useRelease(final IDProvider element)
  {
    if (StoreElements.isRemote(element))
    {
      final String remoteProjectConfigurationName = StoreElements.getRemoteProjectConfigurationName(element);
      final Map<String, RemoteProjectConfiguration> configurations = getSpecialistsBroker().requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(null);
      final RemoteProjectConfiguration configuration = configurations.get(remoteProjectConfigurationName);

      return configuration != null && configuration.useRelease();
    }
    else
    {
      return _useReleaseForLocalProject;
    }
  }

  /**
   * Goes to the parent node of the given tree path in {@link #_tree}, if a node is given.
   *
   * @param node The node to be shown.
   * @param path The tree path of the node.
   */
  public void gotoNode(IDProvider node, TreePath path)
  {
    if (_tree == null || _tree.getModel() == null || node == null)
    {
      return;
    }

    TreeModel treeModel = _tree.getModel();

    if (treeModel instanceof AbstractTreeModel)
    {
      TreePath parentPath = path.getParentPath();
      GuiStoreElement guiStoreElement = (GuiStoreElement) parentPath.getLastPathComponent();
      gotoNode(guiStoreElement, false);
    }
  }

  /**
   * Sets a new history list below the tree component. Only available in the browse view,
   * otherwise the tree split pane doesn't exist.
   *
   * @param history ElementHistoryList which holds all elements of a history in the designated order.
   *
   * @throws java.lang.NullPointerException if the tree split pane doesn't exist.
   */
  public void setHistory(final ElementHistoryList history)
  {
    // Preserve the divider position
    int location = _treeSplitPane.getDividerLocation();

    // The divider location read before the swap is applied again after it, so inserting the
    // history list keeps the split unchanged.
    _treeSplitPane.setBottomComponent(history.getListComponent());

    // Restore the divider position
    _treeSplitPane.setDividerLocation(location);
  }

  // Expanding gives the tree 55 percent of the pane's height, or of its preferred height before
  // layout; a 400 pixel pane puts the divider at 220. Collapsing pushes the divider past the
  // bottom.
  public void updateHistoryDivider(final boolean expandHistory)
  {
    if (expandHistory)
    {
      // set divider position
      Dimension size = _treeSplitPane.getHeight() > 0 ? _treeSplitPane.getSize() : _treeSplitPane.getPreferredSize();
      int treeHeight = (int) (size.height * 0.55);

      _treeSplitPane.setDividerLocation(treeHeight);
    }
    else
    {
      _treeSplitPane.setDividerLocation(100000);
    }
  }


  /**
   * Takes care of opening the tree path referenced by the {@link IDProvider} and restoring the selection
   * in the {@link SelectionProvider.Group#TREE} and {@link SelectionProvider.Group#LIST} groups.
   *
   * @param e            The element to go to.
   * @param ignoreParent Prevents opening the parents of the element when set to true.
   */
  void gotoElement(IDProvider e, boolean ignoreParent)
  {
    if (e != null)
    {
      final GuiStoreElement guiElement = _host.getGuiStoreElement(e);
      if (guiElement != null)
      {
        gotoNode(guiElement, ignoreParent);
      }
    }
  }

  // ignoreParent is set so the folder itself is expanded and selected.
  @Override
  public void openFolder(final IDProvider folder)
  {
    gotoElement(folder, true);
  }

  // Navigating to the selected element with ignoreParent unset selects its parent; an element
  // without a parent is ignored.
  @Override
  public void openParentFolder()
  {
    final IDProvider treeSelection = getTreeSelection();
    if (treeSelection != null && treeSelection.getParent() != null)
    {
      gotoElement(treeSelection, false);
    }
  }

  /**
   * Displays one {@link IDProvider} in the tree browse view.
   *
   * @param e is the {@link IDProvider} to be opened in the tree browse view.
   */
  @SuppressWarnings("SameParameterValue")
  public void gotoElement(IDProvider e)
  {
    _lazyTreeHelper.requestGotoElement(e);
    _parent.openBrowsePanel();
    gotoElement(e, false);
  }

  void loadTreeModel(final String remoteName)
  {
    _lazyTreeHelper.loadModel(remoteName);
  }

  // Turns both search buttons into disabled abort buttons and enables them again in a task passed
  // to GuiUtil.execute with the argument 1500.
  void searchStarted()
  {
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        _searchField.setEnabled(false);
        _searchButton.setIcon(IconLibrary.workflowCloseIcon);
        _searchButton.setEnabled(false);
        assignAbortSearchAction(_searchButton);
        _secondarySearchButton.setIcon(IconLibrary.workflowCloseIcon);
        _secondarySearchButton.setEnabled(false);
        assignAbortSearchAction(_secondarySearchButton);
      }
    });

    GuiUtil.execute(new Runnable()
    {
      @Override
      public void run()
      {
        EventDispatchThreadHelper.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            _searchButton.setEnabled(true);
            _secondarySearchButton.setEnabled(true);
          }
        });
      }
    }, 1500);
  }

  // Disables both buttons now; a task passed to GuiUtil.execute with the argument 800 then enables
  // them and restores the search icon and action.
  void searchFinished()
  {
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        _searchButton.setEnabled(false);
        _secondarySearchButton.setEnabled(false);
      }
    });

    GuiUtil.execute(new Runnable()
    {
      @Override
      public void run()
      {
        EventDispatchThreadHelper.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            _searchButton.setEnabled(true);
            _secondarySearchButton.setEnabled(true);
            _searchField.setEnabled(true);
            _searchButton.setIcon(IconLibrary.ARROW_RIGHT);
            assignSearchAction(_searchButton);
            _secondarySearchButton.setIcon(IconLibrary.ARROW_RIGHT);
            assignSearchAction(_secondarySearchButton);
          }
        });
      }
    }, 800);
  }

  // Every existing listener is removed first, so switching between search and abort never stacks
  // actions on one button.
  private AbstractAction assignSearchAction(JButton button)
  {
    AbstractAction searchAction = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // if there is an action attached to the search button
        if (_searchAction != null)
        {
          _searchAction.actionPerformed(e);
        }
        else
        {
          // do a standard search on pushing the search button
          startSearch(getSearchWord(), _searchFilterPanel.getFilters());
        }
      }
    };

    ActionListener[] actions = button.getActionListeners();
    for (ActionListener anAction : actions)
    {
      button.removeActionListener(anAction);
    }
    button.addActionListener(searchAction);

    return searchAction;
  }

  // Same replacement as assignSearchAction, but the single listener aborts the running search.
  private AbstractAction assignAbortSearchAction(JButton button)
  {
    final AbstractAction searchAbortAction = new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        abortSearch();
      }
    };

    ActionListener[] actions = button.getActionListeners();
    for (ActionListener anAction : actions)
    {
      button.removeActionListener(anAction);
    }
    button.addActionListener(searchAbortAction);

    return searchAbortAction;
  }

  // Calls the helper class's static cancel request, not a method of _lazyTreeHelper.
  void cancelLazyLoading()
  {
    LazySearchTreeHelper.requestCancelLoading();
  }

  public void synchronize()
  {
    _resultPanel.synchronize();
  }

  // Puts the parent's element view into the third slot and restores divider 1. Copying the field
  // first keeps the value even if replacing the component fires a divider move that updates
  // _lastDividerLocation.
  public void onShow()
  {
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        int lastDividerLocation = _lastDividerLocation;
        _multiSplitPane.setComponentAt(2, _parent.getElementTabbedView(), 1.0);
        _multiSplitPane.setDividerLocation(1, lastDividerLocation);
      }
    });
  }

  /**
   * List of the datasets of a content element, the datasets are created on access.
   */
  private static class DatasetList extends AbstractList<IDProvider>
  {
    private final Content2 _content;
    private final List<? extends Entity> _entities;

    public DatasetList(final Content2 content, final List<? extends Entity> entities)
    {
      super();
      _content = content;
      _entities = entities;
    }

    /**
     * Each call builds the dataset from its entity; nothing is cached.
     */
    @Override
    public IDProvider get(final int index)
    {
      return _content.getDataset(_entities.get(index));
    }

    @Override
    public int size()
    {
      return _entities.size();
    }

    /**
     * Only datasets whose parent equals this content are looked up, by their entity's position;
     * anything else gives -1, and contains relies on this.
     */
    @Override
    public int indexOf(final Object o)
    {
      if (o instanceof Dataset)
      {
        final Dataset dataset = (Dataset) o;
        if (_content.equals(dataset.getParent()))
        {
          return _entities.indexOf(dataset.getEntity());
        }
      }
      return -1;
    }

    @Override
    public boolean contains(final Object o)
    {
      return indexOf(o) != -1;
    }
  }

  private class SubmitListener implements SignalListener
  {
    private final FsSearchField _searchField;

    SubmitListener(final FsSearchField searchField)
    {
      _searchField = searchField;
    }

    @Override
    public void onEvent()
    {
      // A submit from a panel other than the parent's search panel also tells the parent to clear
      // the search scope.
      boolean clearSearchElements = !NullSafe.equal(SearchPanel.this, SearchPanel.this._parent.getSearchPanel());
      SearchPanel.this._parent.startSearch(_searchField.getText(), clearSearchElements);
    }
  }

  private class SearchTreeCellRenderer extends AccessTreeCellRenderer
  {
    private transient JCheckBox _checkBox;
    private JLabel _countLabel;

    /**
     * In search mode the first child component is moved into a row with a new check box, and a
     * count label is appended after it.
     */
    SearchTreeCellRenderer()
    {
      super(false);

      if (_enableSearch)
      {
        Component comp = getComponent(0);
        remove(0);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        panel.add(comp);

        _checkBox = new JCheckBox();
        panel.add(_checkBox);

        add(panel, 0);

        _countLabel = new JLabel();
        add(_countLabel);
      }
    }

    public JCheckBox getCheckBox()
    {
      return _checkBox;
    }

    /**
     * A hit lies strictly between the row's left edge plus the icon width and that point plus the
     * check box width; with the row at 40, a 16 pixel icon and a 20 pixel box, x from 57 to 75
     * hits. A hit also hides the result counter when no search is running.
     */
    private boolean hitCheckBox(int x, int y)
    {
      if (_tree == null) return false;

      final TreePath path = _tree.getPathForLocation(x, y);
      if (path != null)
      {
        final Rectangle bounds = _tree.getPathBounds(path);
        if (bounds == null) return false;

        final double cbStart = bounds.getMinX() + getIcon().getIconWidth();
        final double cbEnd = cbStart + getCheckBox().getPreferredSize().getWidth();
        if (cbStart < x && x < cbEnd)
        {
          if (_searchProgressPanel != null && !_searchProgressPanel.isSearchRunning())
          {
            _searchProgressPanel.setResultCounterVisible(false);
          }
          return true;
        }
      }

      return false;
    }

    /**
     * Toggles the element under the pointer in the search scope, only for nodes with an id and
     * only when the press lands on the check box.
     */
    private void click(int x, int y)
    {
      TreePath path = _tree.getPathForLocation(x, y);
      if (path != null)
      {
        final GuiStoreElement guiElement = (GuiStoreElement) path.getLastPathComponent();
        if (hasCheckbox(guiElement) && hitCheckBox(x, y))
        {
          if (guiElement.getStoreElement() != null)
          {
            final IDProvider element = guiElement.getStoreElement();
            if (element != null)
            {
              if (_searchElementWrapper.contains(element))
              {
                _searchElementWrapper.remove(element);
              }
              else
              {
                _searchElementWrapper.add(element);
              }
            }

            _tree.repaint();
          }
        }
      }
    }

    /**
     * When the TREE group is not the primary selection, selected nodes are drawn in the global
     * store colour to show their link to a selection elsewhere.
     */
    @Override
    protected TreeCellRenderParameter createRenderParams(final GuiStoreElement guiElement, final boolean inSelectionModel)
    {
      final TreeCellRenderParameter renderParams = super.createRenderParams(guiElement, inSelectionModel);

      // Overwrite the label color of elements that are linked to a selection outside this search panel.
      // (Do the same as in thumbnail nodes.)
      if (!getSelectionProvider().isPrimarySelection(SelectionProvider.Group.TREE) && inSelectionModel)
      {
        renderParams.setStoreType(Store.Type.GLOBALSTORE);
      }

      return renderParams;
    }

    /**
     * Sets up the check box and the result count label for the given element.<br>
     * The check box is only visible for elements that can be selected for the search.
     *
     * @param guiElement       the element to render
     * @param inSelectionModel whether the element is selected
     * @param hasFocus         whether the element has the focus
     */
    @findbugs.SuppressWarnings("BC_VACUOUS_INSTANCEOF")
    @Override
    public void setSelection(GuiStoreElement guiElement, boolean inSelectionModel, boolean hasFocus)
    {
      super.setSelection(guiElement, inSelectionModel, hasFocus);

      if (getCheckBox() != null)
      {
        // The box is shown only for nodes with an id and ticked when the element is in the scope.
        getCheckBox().setVisible(hasCheckbox(guiElement));
        getCheckBox().setSelected(hasCheckbox(guiElement) && _searchElementWrapper.contains(guiElement.getStoreElement()));
      }

      if (_enableSearch)
      {
        StoreElement storeElement = guiElement.getStoreElement();
        if (storeElement instanceof IDProvider)
        {
          IDProvider element = (IDProvider) storeElement;
          // Counts appear only for elements inside the scope, as " (3)" for three hits; elements
          // outside it and non-IDProvider nodes show no count.
          if (wasInSearchTree(element))
          {
            _countLabel.setText(" (" + _resultCounter.get(element) + ")");
          }
          else
          {
            _countLabel.setText("");
          }
        }
        else
        {
          _countLabel.setText("");
        }
      }
      else if (_countLabel != null)
      {
        // reset the count label
        _countLabel.setText("");
      }
    }

    private boolean hasCheckbox(final GuiStoreElement guiElement)
    {
      // Elements without a valid id get no check box
      return guiElement.getId() > -1;
    }

    /**
     * Indicates whether the specified {@link IDProvider storeElement} was selected by the user.
     * Indirect selections are taken into account, i.e. this method also returns <code>true</code>
     * if any ancestor of the given {@link IDProvider} is a selected element.
     *
     * @param element The {@link IDProvider} to check
     *
     * @return <code>True</code> on successful or indirect selection,
     *         <code>false</code> otherwise.
     */
    private boolean wasInSearchTree(IDProvider element)
    {
      // Nothing selected means every element counts
      if (_searchElementWrapper.isEmpty())
      {
        return true;
      }

      // Walks from the element up through its ancestors, so checking a folder puts every
      // descendant in scope.
      for (IDProvider parent = element; parent != null; parent = parent.getParent())
      {
        if (_searchElementWrapper.contains(parent))
        {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * {@link javax.swing.JPopupMenu} for choosing the search filters, displayed by the filter button.
   */
  private static class FilterPopupMenu extends JPopupMenu
  {
    private final JPanel _parent;
    private final SearchFilterPanel _searchFilterPanel;
    private Set<FilterSelectionListener> _listeners;

    /**
     * Builds seven filter items in fixed order with indices 0 to 6, which set each filter's
     * position in the filter panel. The metadata item is disabled when the host's project reports
     * a metadata template of -1.
     */
    private FilterPopupMenu(final GuiHost host, final JPanel parent, final SearchFilterPanel searchFilterPanel, final LocalizationAgent localizationAgent)
    {
      _parent = parent;
      _searchFilterPanel = searchFilterPanel;

      int index = 0;

      // The item's text is the key: a check adds a filter under that label and an uncheck removes
      // the filter with the same label.
      final AbstractAction filterAction = new AbstractAction()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          FilterCheckBoxMenuItem box = (FilterCheckBoxMenuItem) e.getSource();
          if (box.isSelected())
          {
            addFilter(box.getText(), box.getFilter(), box.getIndex());
          }
          else
          {
            removeFilter(box.getText());
          }
        }
      };

      JCheckBoxMenuItem editorItem = new FilterCheckBoxMenuItem(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel.FilterPopupMenu_Modifier"), filterAction, new UserGroupFilter(Role.MODIFIER, "editor"), index++);
      add(editorItem);

      JCheckBoxMenuItem creatorItem = new FilterCheckBoxMenuItem(localizationAgent.getMessage("fs-resource.fs.client.dialog.search_Creator"), filterAction, new UserGroupFilter(Role.CREATOR, "creator"), index++);
      add(creatorItem);

      JCheckBoxMenuItem modificationPeriodItem = new FilterCheckBoxMenuItem(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel.FilterPopupMenu_ModificationPeriod"), filterAction, new PeriodFilter(Role.MODIFIER, "modificationPeriod"), index++);
      add(modificationPeriodItem);

      JCheckBoxMenuItem creationPeriodItem = new FilterCheckBoxMenuItem(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel.FilterPopupMenu_CreationPeriod"), filterAction, new PeriodFilter(Role.CREATOR, "creationPeriod"), index++);
      add(creationPeriodItem);

      JCheckBoxMenuItem elementTypeItem = new FilterCheckBoxMenuItem(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel.FilterPopupMenu_ObjectType"), filterAction, new ElementTypeFilter("elementType"), index++);
      add(elementTypeItem);

      JCheckBoxMenuItem metaDataItem = new FilterCheckBoxMenuItem(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel.FilterPopupMenu_Metadata"), filterAction, new MetaDataFilter("metadataFields"), index++);
      final Project project = host.getProject();
      assert project != null;
      metaDataItem.setEnabled(project.getMetadataTemplate() != -1);
      add(metaDataItem);

      JCheckBoxMenuItem resultLimitItem = new FilterCheckBoxMenuItem(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchPanel_NumberOfSearchResults"),
                                                                     filterAction, new ResultLimitFilter("resultLimit"), index);
      add(resultLimitItem);
    }

    /**
     * Shows the filter scroll pane only when this is the first filter, and notifies listeners
     * before relaying out. At least one addFilterListener call must precede the first event, as
     * createLeftPanel does right after creating the menu.
     */
    void addFilter(String label, SearchFilter<?> filter, int index)
    {
      boolean setVisible = _searchFilterPanel.getFilters().isEmpty();
      _searchFilterPanel.addFilter(label, filter, index);

      // 1: filter added
      notifyListeners(1);

      // show filter panel
      if (setVisible)
      {
        _searchFilterPanel.getParent().getParent().setVisible(true);
      }
      _parent.revalidate();
      _searchFilterPanel.updateSize();
    }

    /**
     * Hides the filter area when the last filter goes; otherwise, if the viewport is taller than
     * the panel needs, its preferred height shrinks to the panel's minimum.
     */
    void removeFilter(String label)
    {
      _searchFilterPanel.removeFilter(label);

      // 0: filter removed
      notifyListeners(0);

      // hide filter panel
      if (_searchFilterPanel.getFilters().isEmpty())
      {
        _searchFilterPanel.getParent().getParent().setVisible(false);
      }
      else if (_searchFilterPanel.getMinimumSize().getHeight() < _searchFilterPanel.getHeight() &&
          _searchFilterPanel.getParent().getPreferredSize().height > _searchFilterPanel.getMinimumSize().height)
      {
        _searchFilterPanel.getParent().setPreferredSize(new Dimension(1, _searchFilterPanel.getMinimumSize().height));
      }
      _parent.revalidate();
    }

    /**
     * Event type 1 means added and 0 removed; any other value throws. Each event carries the
     * listener itself as its source.
     */
    private void notifyListeners(int eventType)
    {
      for (final FilterSelectionListener listener : _listeners)
      {
        switch (eventType)
        {
          case 0:
            listener.filterRemoved(new FilterSelectionEvent(listener));
            break;
          case 1:
            listener.filterAdded(new FilterSelectionEvent(listener));
            break;
          default:
            throw new IllegalArgumentException("Unknown eventType=" + eventType);
        }
      }
    }

    public void addFilterListener(final FilterSelectionListener listener)
    {
      if (_listeners == null)
      {
        _listeners = new HashSet<>();
      }
      _listeners.add(listener);
    }
  }

  private static class FilterCheckBoxMenuItem extends JCheckBoxMenuItem
  {
    /**
     * Filter object handed to the filter panel when this item is checked.
     */
    private final transient SearchFilter<?> _filter;
    private final int _index;

    /**
     * Swing MenuItem which is displayed in {@link FilterPopupMenu}
     *
     * @param text          The filter name to display
     * @param action        The attached action on select
     * @param filter        The filter object related to this component
     * @param index         The position of the filter in the filter panel
     */
    private FilterCheckBoxMenuItem(final String text, final Action action, final SearchFilter<?> filter, final int index)
    {
      super(text);
      setName("filterCheckBoxMenuItem");
      _filter = filter;
      _index = index;
      addActionListener(action);
    }

    public SearchFilter<?> getFilter()
    {
      return _filter;
    }

    public int getIndex()
    {
      return _index;
    }
  }

  /**
   * This class holds and filters elements relevant to this panel.
   */
  private static class SearchElementWrapper
  {
    /**
     * Project to a map of element id to that element's store type; a repeated id overwrites the
     * stored type.
     */
    private final Map<Project, Map<Long, Store.Type>> _project2Elements;
    private final List<Store.Type> _storeTypes;

    private SearchElementWrapper(List<Store.Type> storeTypes)
    {
      _storeTypes = storeTypes;
      _project2Elements = new HashMap<>();
    }

    public void clear()
    {
      _project2Elements.clear();
    }

    public void add(final IDProvider element)
    {
      Map<Long, Store.Type> elements = _project2Elements.get(element.getProject());
      if (elements == null)
      {
        elements = new HashMap<>();
        _project2Elements.put(element.getProject(), elements);
      }

      elements.put(element.getId(), element.getStore().getType());
    }

    /**
     * Null elements and elements with a negative id are skipped.
     */
    public void addAll(Iterable<IDProvider> elements)
    {
      for (IDProvider element : elements)
      {
        if (element != null && element.getId() > -1)
        {
          add(element);
        }
      }
    }

    /**
     * Removing can leave a project with an empty id map, which isEmpty accounts for.
     */
    public void remove(final IDProvider element)
    {
      Map<Long, Store.Type> elements = _project2Elements.get(element.getProject());
      if (elements != null)
      {
        elements.remove(element.getId());
      }
    }

    public boolean contains(final IDProvider element)
    {
      Map<Long, Store.Type> elements = _project2Elements.get(element.getProject());
      return elements != null && elements.containsKey(element.getId());
    }

    /**
     * Every store type starts with an empty id set, then each checked id is added under its own
     * type if _storeTypes allows it. With ids 10 of type A and 11 of type B and only A allowed, A
     * holds {10} and every other type an empty set. A project with no checked elements gets null.
     */
    public StoreElementSearchFilter getFilter(final Project project)
    {
      final Map<Long, Store.Type> elements = _project2Elements.get(project);
      if (elements != null && !elements.isEmpty())
      {
        final StoreElementSearchFilter filter = new StoreElementSearchFilter("elementRestrictions_project-" + project.getId());

        final EnumMap<Store.Type, Set<Long>> map = new EnumMap<>(Store.Type.class);
        for (Store.Type type : Store.Type.values())
        {
          map.put(type, new HashSet<Long>());
        }

        for (Map.Entry<Long, Store.Type> entry : elements.entrySet())
        {
          final Store.Type value = entry.getValue();
          if (_storeTypes == null || _storeTypes.contains(value))
          {
            map.get(value).add(entry.getKey());
          }
        }

        filter.set(map);
        return filter;
      }
      else
      {
        return null;
      }
    }

    /**
     * Live view of the internal map.
     */
    public Set<Map.Entry<Project, Map<Long, Store.Type>>> entrySet()
    {
      return _project2Elements.entrySet();
    }

    /**
     * Empty when no project has any id left, even if project entries remain.
     */
    public boolean isEmpty()
    {
      if (_project2Elements.isEmpty())
      {
        return true;
      }
      else
      {
        for (Map<Long, Store.Type> map : _project2Elements.values())
        {
          if (!map.isEmpty())
          {
            return false;
          }
        }
        return true;
      }
    }
  }

  @findbugs.SuppressWarnings("SE_NO_SERIALVERSIONID")
  private static class ParentFilter implements Filter<IDProvider>
  {
    private final Long _parentId;

    private ParentFilter(Long parentId)
    {
      _parentId = parentId;
    }

    /**
     * Accepts the element itself or any element below the given parent id, walking up the ancestor
     * chain.
     */
    @Override
    public boolean accept(final IDProvider element)
    {
      for (IDProvider parent = element; parent != null; parent = parent.getParent())
      {
        if (parent.getId() == _parentId)
        {
          return true;
        }
      }
      return false;
    }
  }

  @findbugs.SuppressWarnings("SE_NO_SERIALVERSIONID")
  static class ProjectFilter implements Filter<IDProvider>
  {
    private final Long _projectId;

    ProjectFilter(final Long projectId)
    {
      _projectId = projectId;
    }

    @Override
    public boolean accept(final IDProvider element)
    {
      // Accepts elements whose project has the given id.
      return element.getProject().getId() == _projectId;
    }
  }

  // One map holds both project ids and element ids as keys, each with its hit count.
  private class ResultCounter
  {
    private final Map<Long, Integer> _map = new HashMap<>();

    public void clear()
    {
      _map.clear();
    }

    /**
     * A project root element is looked up by its project's id; any other element by its own id.
     * Missing ids count as zero.
     */
    public int get(IDProvider element)
    {
      Project project = element.getProject();
      long id;
      if (element instanceof GuiProjectRoot.ProjectRootElement && project != null)
      {
        id = project.getId();
      }
      else
      {
        id = element.getId();
      }

      Integer count = _map.get(id);
      if (count == null)
      {
        count = 0;
      }

      return count;
    }

    /**
     * Each hit raises its project's count by one, then its own and every ancestor's. A hit E in
     * folder F under root R of project 7 adds one to the entries for 7, E, F and R.
     */
    public void increment(IDProvider element)
    {
      // First increment project
      Project project = element.getProject();
      if (project != null)
      {
        long projectId = project.getId();

        Integer projectCount = _map.get(projectId);
        if (projectCount == null)
        {
          projectCount = 0;
        }
        projectCount++;

        _map.put(projectId, projectCount);
      }

      // Second increment element and ancestors
      for (IDProvider parent = element; parent != null; parent = parent.getParent())
      {
        int count = get(parent);
        count++;
        _map.put(parent.getId(), count);
      }
    }

    /**
     * Raises the count of every registered project root whose store element belongs to the given
     * element's project; that project must not be null.
     */
    private void incrementGuiProjectRoots(IDProvider parent)
    {
      // Increment the project roots belonging to the element's project
      Map<String, MyGuiProjectRoot> symNames = getCountableProjectRoots();
      for (Map.Entry<String, MyGuiProjectRoot> entry : symNames.entrySet())
      {
        IDProvider storeElement = entry.getValue().getStoreElement();
        if (storeElement != null && parent.getProject().equals(storeElement.getProject()))
        {
          entry.getValue().incrementCount();
        }
      }
    }
  }

  // Supplies a project on demand so a root can exist before its project is resolved.
  static interface ProjectResolver
  {
    Project resolve();
  }

  // Project root whose label ends with a hit count suffix and whose project can be resolved on
  // demand.
  static class MyGuiProjectRoot extends GuiProjectRoot
  {
    private String _label;
    private ProjectResolver _projectResolver;
    private Integer _count;
    private String _countString;

    MyGuiProjectRoot(final Project project, final String label)
    {
      super(project);
      _label = label;
      _countString = "";
      _count = 0;
    }

    MyGuiProjectRoot(String label, ProjectResolver projectResolver)
    {
      this(null, label);
      _projectResolver = projectResolver;
    }

    /**
     * The resolver runs at most once and is then dropped, so later calls return the stored
     * project.
     */
    Project resolveProject()
    {
      if (_projectResolver != null)
      {
        setProject(_projectResolver.resolve());
        _projectResolver = null;
      }
      return getProject();
    }

    @Override
    public Project getProject()
    {
      return super.getProject();
    }

    /**
     * Appends the suffix, such as " (2)", or nothing after a reset.
     */
    @Override
    public String getLabel()
    {
      return _label + _countString;
    }

    /**
     * The cached label follows the new display name so the suffix is appended to the current name.
     */
    @Override
    public void setLabel(final Language language, final String displayName)
    {
      super.setLabel(language, displayName);
      _label = displayName;
    }

    /**
     * Increments the number of elements processed in the result tree.<br>
     * This information is displayed in the label of the project root.
     */
    public void incrementCount()
    {
      // A count cleared by resetCount is null and starts again from zero; after a reset and two
      // calls the label ends in " (2)".
      if (_count == null)
      {
        _count = 0;
      }
      _count++;
      _countString = " (" + String.valueOf(_count) + ")";
    }

    /**
     * Resets the number of elements processed in the result tree.
     */
    public void resetCount()
    {
      _count = null;
      _countString = "";
    }
  }
}

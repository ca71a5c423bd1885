/*
 * Builds a Swing panel for browsing, searching and picking store elements. It has a strip of tabs
 * (browse, plus optional search and selection tabs) above a preview area of editorial tabs, and a
 * bottom row with choose and cancel buttons. The panel owns its own action processor and a
 * delegating GUI host with its own element cache, so tab and selection events are handled inside
 * the panel and anything it does not consume is forwarded to the global processor. Selection
 * changes flow from each tab's SelectionProvider into onSelectionChanged, which enables the choose
 * button, and into showInTab, which swaps the preview card and opens the element in an editorial
 * tab. select() snapshots the selection with updateSelection and then runs the configured action.
 * onClose unregisters the handlers, destroys the host and tears down the processor. Panels are
 * created through Builder, which normalises the selection flags before constructing.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.AbstractActionProcessor;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.StoreElementProjectFilter;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SelectionHistoryAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.AbstractGuiHost;
import de.galbevo.firstspirit.client.ActionProcessorImpl;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.DelegatingGuiHost;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.EditorialTabsEvents;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.datatransfer.ui.DropZone;
import de.galbevo.firstspirit.client.dialog.ElementHistoryList;
import de.galbevo.firstspirit.client.dialog.TreeInputDialog;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.ControlTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.FsMainTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.FsSubTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabDividerView;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.client.gui.tabbing.TabbedView;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementCache;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ShadowLineBorder;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.gui.view.AbstractTreeModel;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.or.schema.Entity;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImageOp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeModel;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.effect.BufferedImageOpEffect;
import org.jdesktop.jxlayer.plaf.effect.LayerEffect;
import org.jdesktop.jxlayer.plaf.ext.LockableUI;
import org.jdesktop.swingx.image.ColorTintFilter;

/**
 * Panel for NSearchDialog
 */
@findbugs.SuppressWarnings({"SE_BAD_FIELD", "SIC_INNER_SHOULD_BE_STATIC_ANON"})
public class NSearchPanel extends JPanel implements TreeInputDialog, ActionHandler, SearchHost
{

  private static final long serialVersionUID = 1L;

  public static final int TOP_PANEL_HEIGHT = 39;
  public static final int ACCESS_VIEW_WIDTH = 530;

  // The DelegatingGuiHost built in the constructor, not the host given to the Builder. It answers
  // getActionProcessor with this panel's own processor, and onClose destroys it.
  private final transient GuiHost _host;

  // Shared by initGui, select(), the focus order and the selection listeners. select() returns
  // early while it is disabled, so its enabled state also serves as the guard for whether a
  // selection may be taken.
  transient FsButton _chooseReferenceBtn;


  ////////////////////////////// fields //////////////////////////////////
  //

  boolean _result;

  // Set only by getResult, to the project name of the last element in _selection.
  private String _selectedProjectName;
  // Snapshot written by updateSelection. It starts as an empty immutable list and is always
  // replaced, never mutated in place.
  private List<IDProvider> _selection;

  FsButton _cancelButton;

  // Symbolic remote-project configuration name of the single selected element. Each
  // updateSelection resets it to null, and it stays null in multi-select mode.
  private String _selectionProjectSymName;
  private JComboBox _resolutionBox;

  // Holds the browse, search and selection tabs. _accessTabbedView holds the editorial preview
  // tabs that are shown under the element card.
  private final TabbedView _tabbedView;
  private final SearchTabsHandler _handler;
  private final SearchEditorialTabsHandler _accessTabsHandler;
  private final transient ActionProcessor _actionProcessor;

  private final TabbedView _accessTabbedView;
  private JPanel _bottomPanel;
  // Assigned only when a single selected element is a Content2. Any other selection keeps the
  // previous value, and the field is null until the first such selection.
  private List<Dataset> _selectedDatasets;
  // Set to true by mouse or key presses on the browse tree; the listeners are installed in
  // createTabButtonPanel.
  private boolean _wasUserSelection = false;

  private final boolean _showSearchTab;
  private final boolean _showActionButtonPanel;

  ////////////////////////////////////////////////////////////////////////////
  // Interface to Builder
  ////////////////////////////////////////////////////////////////////////////

  private final boolean _selectionMode;
  private final Action _selectAction;
  private final boolean _selectResolution;
  private final boolean _multiSelect;

  private final Action _cancelAction;
  private final boolean _enableDropZone;
  // The builder's selection filter wrapped by StoreElementProjectFilter.createRemote with the
  // remote project list and the remote-only flag. Every later use applies that wrapped form: the
  // drop zone, the search panels, treeContainsElement, filterAcceptsSelection and the history
  // lookup.
  private final StoreElementFilter _selectionFilter;
  private final boolean _showSelectionTab;

  private final List<Store.Type> _storeTypes;
  private final List<String> _remoteProjects;
  private final boolean _remoteOnly;
  private final boolean _useReleaseForLocalProject;
  private final Set<IDProvider> _startNodes;
  private final StoreElementFilter _displayFilter;
  // Adapts _selectionFilter to arbitrary objects so it can be handed to editorial controls as a
  // display filter in checkEditorialTabSelection.
  private final SelectionProvidingFilter _selectionProvidingFilter;
  private final Filter<IDProvider> _hitlistFilter;
  private final SpecialistsBroker _broker;

  /**
   * This variable keeps track of the current view mode.
   */
  private ViewMode _viewMode = ViewMode.LIST;

  /**
   * Keeps track of the sort settings of the user
   */
  private SortSettings _sortSettings;

  private TabContext _searchTabContext;
  private TabContext _selectionTabContext;
  private JPanel _elementTabbedView;
  private boolean _leafsOnly;
  // Created lazily by the first addSelectionListener, so every reader checks for null. It is
  // cleared in onClose and in each tab view's tearDown.
  private ConcurrentHashSet<SelectionListener> _selectionListener;
  // Created together with _elementTabbedView in getElementTabbedView. GotoButton writes to it, so
  // the element view has to be built before the go-to button is used.
  private InfoLayerUI _jxLayerUI;

  /////////////////////////////////////////////////////////////////////////////

  NSearchPanel(final Builder builder)
  {
    // The dedicated processor is named "Search" and copies the caller-stack logging setting of the
    // global processor. The panel registers itself through a weak proxy, so the processor can
    // reach getHandle without holding the panel strongly.
    _actionProcessor = new ActionProcessorImpl("Search",
      ((AbstractActionProcessor) LookUp.getNotNull(ActionProcessor.class)).logCallerStack());
    _actionProcessor.register(WeakActionProcessingComponentProxy.create(this));
    // Overriding getActionProcessor makes every component that uses _host dispatch to the panel's
    // processor instead of the global one.
    final DelegatingGuiHost delegatingGuiHost = new DelegatingGuiHost(builder.host())
    {
      @Override
      public ActionProcessor getActionProcessor()
      {
        return _actionProcessor;
      }
    };
    // The host is marked as serving the search dialog. It gets its own GuiStoreElement cache bound
    // to the panel processor before it is stored in _host and handed to the broker and views.
    delegatingGuiHost.setAttribute("searchDialogContext",true);
    final GuiStoreElementCache cache = new GuiStoreElementCache(delegatingGuiHost, _actionProcessor);
    delegatingGuiHost.setGuiStoreElementCache(cache);
    _host = delegatingGuiHost;
    _broker = GuiHostDelegatingSpecialistsBroker.from(_host);
    // Starting empty lets getSelectedElement return null and getResult iterate nothing before the
    // first select.
    _selection = Collections.<IDProvider>emptyList();

    _showSearchTab = builder.showSearchTab();
    final boolean showAsSubTabs = builder.showAsSubTabs();
    _showActionButtonPanel = builder.showActionButtonPanel();

    _selectionMode = builder.selectionMode();
    _selectAction = builder.selectAction();
    _selectResolution = builder.selectResolution();
    _multiSelect = builder.multiSelect();
    _cancelAction = builder.cancelAction();
    _enableDropZone = builder.enableDropzone();
    _selectionFilter = StoreElementProjectFilter.createRemote(_broker, builder.selectionFilter(), builder
      .remoteProjects(), builder.remoteOnly());
    _showSelectionTab = builder.showSelectionTab();
    _storeTypes = builder.storeTypes();
    _remoteProjects = builder.remoteProjects();
    _remoteOnly = builder.remoteOnly();
    _useReleaseForLocalProject = builder.release();
    _startNodes = builder.startNodes();
    _displayFilter = builder.displayFilter();
    _selectionProvidingFilter = new SelectionProvidingFilter(_selectionFilter);
    _hitlistFilter = builder.hitlistFilter();
    _leafsOnly = builder.allowsLeafsOnly();

    final TabStyle tabStyle;

    // Both style variants return false from isMultiThreading and share the same divider view. They
    // differ only in the sub-tab versus main-tab look.
    if (showAsSubTabs)
    {
      tabStyle = new FsSubTabStyle()
      {
        @Override
        public TabDividerView createDividerView()
        {
          return _createDividerView();
        }

        @Override
        public boolean isMultiThreading()
        {
          return false;
        }
      };
    }
    else
    {
      tabStyle = new FsMainTabStyle()
      {
        @Override
        public TabDividerView createDividerView()
        {
          return _createDividerView();
        }

        @Override
        public boolean isMultiThreading()
        {
          return false;
        }
      };
    }

    _tabbedView = new TabbedView(tabStyle, false);

    // The handler owns the tab selection model. Registering it with the panel processor lets
    // SearchTabsEvents such as selectTab reach it.
    _handler = new SearchTabsHandler(_broker, _tabbedView);

    getActionProcessor().register(_handler);

    _accessTabbedView = new TabbedView(new FsMainTabStyle(), false);

    // Build "Go to" button in store bar
    final GotoButton gotoButton = new GotoButton();
    final JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 19));
    buttonPanel.add(gotoButton);

    _accessTabbedView.addComponentToTabBar(buttonPanel);

    // The editorial tabs handler notifies both the preview tabbed view and the go-to button when a
    // tab is selected, so the button follows the editorial tab currently shown.
    final List<TabModelChangeListener> tabModelChangeListeners = new ArrayList<TabModelChangeListener>();
    tabModelChangeListeners.add(_accessTabbedView);
    // Add goto button as listener to tab model changes
    tabModelChangeListeners.add(new TabModelChangeListener.Adapter()
    {
      @Override
      public void tabSelected(final TabContext selectedTab)
      {
        gotoButton.notifyTabSelected(selectedTab.getConfig());
      }
    });

    // Each signal from the editorial tabs handler copies the editorial control's selection into
    // the DETAIL group of the current search tab.
    final SignalListener signalListener = new SignalListener()
    {
      @Override
      public void onEvent()
      {
        checkEditorialTabSelection();
      }
    };

    _accessTabsHandler = new SearchEditorialTabsHandler(getSpecialistsBroker(),
      getActionProcessor(), tabModelChangeListeners, signalListener, _useReleaseForLocalProject);

    getActionProcessor().register(_accessTabsHandler);

    // initGui has to run after both handlers exist, because it adds tabs through _handler and
    // builds the browse panel.
    initGui();
    // Tab order comes from MyFocusTraversalPolicy, which cycles through the visible search panel
    // and then the bottom buttons.
    setFocusTraversalPolicy(new MyFocusTraversalPolicy());
  }

  @Override
  public SpecialistsBroker getSpecialistsBroker()
  {
    return _broker;
  }

  private LocalizationAgent getLocalizationAgent()
  {
    return getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE);
  }

  // The divider panel is created on the first getComponent and reused afterwards. It is an opaque
  // 1x1 panel in the look and feel's activeCaptionBorder colour; adjustStyle ignores the
  // configuration.
  private static TabDividerView _createDividerView()
  {
    return new TabDividerView()
    {
      private JPanel _panel;

      @Override
      public void adjustStyle(TabConfiguration configuration)
      {
      }

      @Override
      public JComponent getComponent()
      {
        if (_panel == null)
        {
          _panel = new JPanel();
          _panel.setOpaque(true);
          _panel.setBackground(UIManager.getColor("activeCaptionBorder"));
          _panel.setPreferredSize(new Dimension(1, 1));
        }
        return _panel;
      }
    };
  }

  @Override
  public JComponent getElementTabbedView()
  {
    // Built once. The preview tabs are wrapped in a JXLayer for the info overlay and added as card
    // "real" next to a "dummy" placeholder. The dummy card is shown first, and showInTab switches
    // to the real card whenever an element is selected.
    if (_elementTabbedView == null)
    {
      _jxLayerUI = new InfoLayerUI();
      final JXLayer<JComponent> jxLayer = new JXLayer<JComponent>(_accessTabbedView.getComponent(), _jxLayerUI);
      jxLayer.setUI(_jxLayerUI);

      final CardLayout cardLayout = new CardLayout(0, 0);
      _elementTabbedView = new JPanel(cardLayout);
      _elementTabbedView.add("real", jxLayer);
      _elementTabbedView.add("dummy", new DummyView());
      cardLayout.show(_elementTabbedView, "dummy");
    }
    return _elementTabbedView;
  }


  /**
   * Cleans up when dialog is closed
   *
   * @return true, if closing was successful
   */
  public boolean onClose()
  {
    // Order of steps: the handlers are unregistered first, then lazy loading is cancelled and the
    // host destroyed, a running search is aborted, the host is sent to its current element, and
    // the processor is torn down last.
    getActionProcessor().unregister(_handler);
    getActionProcessor().unregister(_accessTabsHandler);
    getBrowsePanel().cancelLazyLoading();
    ((AbstractGuiHost) _host).destroy();
    if (_showSearchTab)
    {
      abortSearch();
    }
    gotoCurrentGuiStoreElement();
    getActionProcessor().tearDown();
    if(_selectionListener != null)
    {
      _selectionListener.clear();
    }
    // This method always returns true, so the cancel listener and select() always go on to run
    // their actions after it.
    return true;
  }

  private void initGui()
  {
    // The tab strip fills the centre. The bottom panel holds an optional drop zone in NORTH and
    // the button row in SOUTH.
    setLayout(new BorderLayout());
    _chooseReferenceBtn = new FsButton();

    add(createTabButtonPanel(), BorderLayout.CENTER);

    _bottomPanel = new JPanel(new BorderLayout());
    _bottomPanel.setName("NSearchPanel#initGui() - bottomButtonPanel");

    final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttonPanel.setBorder(new EmptyBorder(19, 0, 0, 0));
    _bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

    // This runs after _bottomPanel exists but before any buttons are added. It depends on the
    // selection tab that createTabButtonPanel has already created.
    installDropZone();

    if (_showActionButtonPanel)
    {
      _bottomPanel.setBorder(new EmptyBorder(19, 0, 19, 0));

      // The resolution chooser appears only when the action panel is shown, selection mode has a
      // select action, and resolution selection was requested.
      if (_selectionMode && _selectAction != null)
      {
        if (_selectResolution)
        {
          buttonPanel.add(new JLabel(getLocalizationAgent()
            .getMessage("fs-resource.global_Resolution")));
          buttonPanel.add(getResolutionBox());
          buttonPanel.add(Box.createHorizontalStrut(25));
        }
      }
    }

    // In selection mode without a select action, no text or listener is set and the button is
    // never added. It is still used by the focus order and by the enable logic.
    if (_selectionMode && _selectAction == null)
    {
      // no select button
    }
    else
    {
      // In selection mode the button starts disabled and is enabled later by onSelectionChanged or
      // updateSelectionCount once an acceptable selection exists. Outside selection mode it starts
      // enabled and jumps to the element.
      if (_selectionMode){
        if (_multiSelect){
          _chooseReferenceBtn.setText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search" +
            ".SearchDialog_AdoptSelection"));
        } else {
          _chooseReferenceBtn.setText(getLocalizationAgent().getMessage("global_Choose"));
        }
        _chooseReferenceBtn.setEnabled(false);
      } else
      {
        _chooseReferenceBtn.setText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search" +
          ".SearchDialog_JumpToElement"));
      }

      _chooseReferenceBtn.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          select();
        }
      });

      if (_showActionButtonPanel)
      {
        buttonPanel.add(_chooseReferenceBtn);
      }
      GuiUtil.setGuiTestIdentifier(_chooseReferenceBtn);
    }

    // A cancel button is created only when a cancel action is given. It is labelled Cancel in
    // selection mode and Close otherwise.
    if (_cancelAction != null)
    {
      final String closeText;
      if (_selectionMode)
      {
        closeText = getLocalizationAgent().getMessage("global_Cancel");
      }
      else
      {
        closeText = getLocalizationAgent().getMessage("global_Close");
      }
      _cancelButton = new FsButton(closeText);
      // onClose runs before the caller's action, so the panel's handlers, host and processor are
      // released before the dialog is dismissed.
      _cancelButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          if (onClose())
          {
            _cancelAction.actionPerformed(e);
          }
        }
      });
      buttonPanel.add(_cancelButton);
    }

    if (_showActionButtonPanel && buttonPanel.getComponentCount() > 0)
    {
      _bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    add(_bottomPanel, BorderLayout.SOUTH);
  }

  private void installDropZone()
  {
    // A drop zone appears only when multi-select is on and the drop zone is enabled. If the
    // selection tab exists, the two are wired both ways: the zone reports drops to the selection
    // panel, and the panel holds the zone.
    if (_multiSelect && _enableDropZone)
    {
      final DropZone dropZone = new DropZone(_broker);
      dropZone.setSelectionFilter(_selectionFilter);
      _bottomPanel.add(dropZone, BorderLayout.NORTH);

      final SelectionPanel selectionPanel = getSelectionPanel();
      if (selectionPanel != null)
      {
        selectionPanel.setDropZone(dropZone);
        dropZone.setSelectionsCallback(selectionPanel);
      }
    }
  }

  private void abortSearch()
  {
    final SearchPanel searchPanel = getSearchPanel();
    // A search is aborted only while its thread is still alive. Without a search tab,
    // getSearchPanel returns null and nothing happens.
    if (searchPanel != null && searchPanel.isSearchThreadAlive())
    {
      searchPanel.abortSearch();
    }
  }

  /**
   * Method that returns the search result to the user
   */
  public boolean getResult()
  {
    // After a confirmed select, each selected element is written to the selection history, keyed
    // by its remote project configuration name. _selectedProjectName ends up as the project of the
    // last element iterated: with elements from projects A and then B it becomes B. Each further
    // call adds the elements again.
    if (_result)
    {
      SelectionHistoryAgent historyAgent = getSpecialistsBroker().requireSpecialist(SelectionHistoryAgent.TYPE);
      for (IDProvider element : _selection)
      {
        _selectedProjectName = element.getProject().getName();
        historyAgent.add(element, StoreElements.getRemoteProjectConfigurationName(element));
      }
    }
    return _result;
  }

  /**
   * Method that returns the selected Remote Project to the user
   */
  public String getSelectedProjectName()
  {
    return _selectedProjectName;
  }

  /**
   * Method that returns the currently selected element in the search panel.
   *
   * @return The FirstSpirit Store Element that is selected, null in empty selections.
   */
  public IDProvider getSelectedElement()
  {
    // Returns the first element of the last snapshot, so in multi-select mode this is only the
    // first of several elements.
    final List<IDProvider> selectedElements = getSelectedElements();
    return selectedElements.isEmpty() ? null : selectedElements.get(0);
  }

  /**
   * Method that returns the symbolic name of the currently selected config
   *
   * @return String The symbolic Name of the selected element.
   */
  public String getSelectionProjectSymName()
  {
    return _selectionProjectSymName;
  }


  public List<IDProvider> getSelectedElements()
  {
    return _selection;
  }

  public List<Dataset> getSelectedDatasets()
  {
    return _selectedDatasets;
  }

  // Refreshes the _selection snapshot from the live tabs. select() calls it right before running
  // the action.
  void updateSelection()
  {
    final List<IDProvider> selection = getSelection();
    updateSelection(selection);
  }

  // Multi-select reads the selection panel's list. Single-select reads the primary group of the
  // provider of the currently selected tab. A missing panel, a missing tab or a view that is not a
  // search view gives an empty list, never null.
  List<IDProvider> getSelection()
  {
    final List<IDProvider> selection;
    if (_multiSelect)
    {
      final SelectionPanel selectionPanel = getSelectionPanel();
      selection = selectionPanel != null ? selectionPanel.getSelection() : Collections.<IDProvider>emptyList();
    }
    else
    {
      final TabContext selectedTab = _handler.getModel().getSelectedTab();
      if (selectedTab != null)
      {
        final TabConfiguration config = selectedTab.getConfig();
        final TabView tabView = config.getView();
        if (tabView instanceof SearchTabView)
        {
          final SearchTabView searchTabView = (SearchTabView) tabView;
          // get selection from actual tab
          final SelectionProvider selectionProvider = searchTabView.getSelectionProvider();
          final SelectionProvider.Group primaryGroup = selectionProvider.getPrimaryGroup();
          selection = selectionProvider.getSelection(primaryGroup);
        }
        else
        {
          selection = Collections.<IDProvider>emptyList();
        }
      }
      else
      {
        selection = Collections.<IDProvider>emptyList();
      }
    }
    return selection;
  }

  private void updateSelection(final List<IDProvider> selection)
  {
    // In multi-select mode the list is stored as given, and the datasets and symbolic name are
    // left untouched. In single-select mode only the first element is kept, and for a Content2 the
    // rows selected in its GUI element are converted to datasets.
    _selectionProjectSymName = null;

    if (_multiSelect)
    {
      _selection = selection;
      return;
    }

    if (!selection.isEmpty())
    {
      final IDProvider selectedElement = selection.get(0);
      _selection = Collections.singletonList(selectedElement);
      if (selectedElement instanceof Content2)
      {
        final Content2 element = (Content2) selectedElement;
        _selectedDatasets = getDatasetsFromElement(element);
      }
      _selectionProjectSymName = StoreElements.getRemoteProjectConfigurationName(selectedElement);
    }
    else
    {
      _selection = Collections.emptyList();
      _selectionProjectSymName = null;
    }
  }

  // Each row selected in the element's GuiContent is mapped to a Dataset through
  // Content2.getDataset. The result is empty when the host has no GUI element for it or no rows
  // are selected. The cast expects the host to return a GuiContent for a Content2.
  private List<Dataset> getDatasetsFromElement(final Content2 element)
  {
    final GuiContent guiContent = (GuiContent) _host.getGuiStoreElement(element);
    if (guiContent != null)
    {
      final List<Entity> selectedRows = guiContent.getSelectedRows();
      if (selectedRows != null && !selectedRows.isEmpty())
      {
        final List<Dataset> result = new ArrayList<Dataset>();
        for (final Entity entity : selectedRows)
        {
          result.add(element.getDataset(entity));
        }
        return result;
      }
    }
    return Collections.emptyList();
  }


  private JComponent createTabButtonPanel()
  {
    // Gives the tab strip a one-pixel bottom line.
    final JComponent component = _tabbedView.getComponent();
    component.setBorder(new CustomLineBorder(0, 0, 1, 0));

    final SearchTabsHandler.TabSelectionModel tabSelectionModel = _handler.getModel();
    assert tabSelectionModel != null;

    // On every tab switch, the new tab's LIST selection drives the preview, the choose button is
    // re-evaluated, and the view is shown and synchronised. Each tab therefore shows the state its
    // own provider holds.
    tabSelectionModel.addTabModelListener(new TabModelChangeListener.Adapter()
    {
      @Override
      public void tabSelected(final TabContext selectedTab)
      {
        final TabConfiguration config = selectedTab.getConfig();
        final TabView tabView = config.getView();

        if (tabView instanceof SearchTabView)
        {
          final SearchTabView searchTabView = (SearchTabView) tabView;
          final SelectionProvider selectionProvider = searchTabView.getSelectionProvider();
          final List<IDProvider> selection = selectionProvider.getSelection(SelectionProvider.Group.LIST);
          showInTab(selection.isEmpty() ? null : selection.get(0));

          onSelectionChanged(selectionProvider);
          searchTabView.onShow();
          searchTabView.synchronize();
        }
      }
    });

    // The browse tab is added first and selected; getBrowseTabContext relies on it staying at
    // index 0. The search tab follows if enabled, and the selection tab only when multi-select is
    // on as well.
    addTab(new BrowseTabConfiguration(), true);

    if (_showSearchTab)
    {
      _searchTabContext = addTab(new SearchTabConfiguration(), false);
    }

    if (_multiSelect && _showSelectionTab)
    {
      _selectionTabContext = addTab(new SelectionTabConfiguration(), false);
    }

    // Listeners are registered only after all tabs are added. getBrowsePanel and getSearchPanel
    // build their panels on first access.
    getBrowsePanel().registerListeners();

    final SearchPanel searchPanel = getSearchPanel();
    if (searchPanel != null)
    {
      searchPanel.registerListeners();
    }

    getTree().addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(final MouseEvent e)
      {
        _wasUserSelection = true;
      }
    });

    getTree().addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(final KeyEvent e)
      {
        _wasUserSelection = true;
      }
    });

    return component;
  }

  // Adds the tab to the model and, for search-capable views, subscribes to the view's provider.
  // Fetching the provider here builds the view's panel right away. Only LIST-group changes move
  // the preview, while every change re-evaluates the button and is forwarded to external
  // listeners.
  private TabContext addTab(final TabConfiguration config, final boolean select)
  {
    final SearchTabsHandler.TabSelectionModel tabSelectionModel = _handler.getModel();
    assert tabSelectionModel != null;
    final TabContext tabContext = tabSelectionModel.addTab(config, select);
    final TabView tabView = config.getView();
    if (tabView instanceof SearchTabView)
    {
      final SelectionProvider selectionProvider = ((SearchTabView) tabView).getSelectionProvider();
      selectionProvider.registerSelectionListener(new SelectionListener()
      {
        @Override
        public void selectionChanged(final SelectionEvent e)
        {
          if (e.getGroup() == SelectionProvider.Group.LIST)
          {
            final List<IDProvider> listSelection = selectionProvider.getSelection(SelectionProvider.Group.LIST);
            showInTab(listSelection.isEmpty() ? null : listSelection.get(0));
          }
          onSelectionChanged(selectionProvider);
          notifySelectionListener(e);
        }
      });
    }
    return tabContext;
  }

  // The set is created on first use. Since it is a set, adding the same listener twice registers
  // it once.
  void addSelectionListener(final SelectionListener selectionListener)
  {
    if (_selectionListener == null)
    {
      _selectionListener = new ConcurrentHashSet<SelectionListener>();
    }
    _selectionListener.add(selectionListener);
  }

  @SuppressWarnings("unused")
  void removeSelectionListener(final SelectionListener selectionListener)
  {
    if (_selectionListener != null)
    {
      _selectionListener.remove(selectionListener);
    }
  }

  // Called for every provider change subscribed in addTab. It does nothing until some listener has
  // been added.
  private void notifySelectionListener(final SelectionEvent event)
  {
    if (_selectionListener != null)
    {
      for (SelectionListener selectionListener : _selectionListener)
      {
        selectionListener.selectionChanged(event);
      }
    }
  }

  // The card switch is queued on the EDT, while the showInTab event is processed at once on the
  // calling thread. A null element shows the dummy card and opens nothing.
  private void showInTab(final IDProvider element)
  {
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        ((CardLayout) getElementTabbedView().getLayout())
          .show(getElementTabbedView(), element != null ? "real" : "dummy");
      }
    });
    if (element != null)
    {
      final GuiStoreElement guiStoreElement = getHost().getGuiStoreElement(element);
      getActionProcessor().process(SearchEditorialTabsEvents.showInTab(guiStoreElement));
    }
  }

  private IDProvider getPreselectedSearchElements(final IDProvider selectedElement)
  {
    // Returns the element itself when its store reports a type. Otherwise it falls back to the
    // first element of the browse tree, and returns null if there is none.
    final Store store = selectedElement != null ? selectedElement.getStore() : null;
    if (store != null && store.getType() != null)
    {
      return selectedElement;
    }
    else
    {
      final IDProvider treeElement = getBrowsePanel().getFirstTreeElement(getTree());
      if (treeElement != null)
      {
        return treeElement;
      }
    }
    return null;
  }

  public final ActionProcessor getActionProcessor()
  {
    return _actionProcessor;
  }

  private JComboBox getResolutionBox()
  {
    // Built on first use from the host project's resolutions. The renderer labels each one as its
    // resolved name followed by the size, so an 800 by 600 resolution reads "<name> (800 x 600)";
    // a null value gets an empty label.
    if (_resolutionBox == null)
    {
      final Project project = getHost().getProject();
      assert project != null;

      final List<Resolution> resolutions = project.getResolutions();
      _resolutionBox = new JComboBox(resolutions.toArray(new Resolution[resolutions.size()]));
      _resolutionBox.setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
          final boolean isSelected, final boolean cellHasFocus)
        {
          String label;
          if (value == null)
          {
            label = "";
          }
          else
          {
            final Resolution resolution = (Resolution) value;
            final StringBuilder builder = new StringBuilder(AccessImplUtil.getResulutionName(_host, resolution));
            builder.append(" (").append(resolution.getWidth()).append(" x ").append(resolution.getHeight())
              .append(')');
            label = builder.toString();
          }

          return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
        }
      });
    }
    return _resolutionBox;
  }

  public Resolution getSelectedResolution()
  {
    // Returns null when resolution selection is off, without creating the combo box.
    if (_selectResolution)
    {
      return (Resolution) getResolutionBox().getSelectedItem();
    }
    else
    {
      return null;
    }
  }

  public void setSelectedResolution(final Resolution resolution)
  {
    if (_selectResolution)
    {
      getResolutionBox().setSelectedItem(resolution);
    }
  }

  private SearchPanel constructPanel(final boolean enableSearch)
  {
    // Every panel gets its own new SelectionProvider, so the browse and search tabs track their
    // selections separately. The flag decides whether the panel runs searches.
    return new SearchPanel(this, _host, new SelectionProvider(), enableSearch, _storeTypes, _remoteProjects, _remoteOnly,
      _useReleaseForLocalProject, _selectionFilter, _startNodes, _displayFilter, _hitlistFilter);
  }

  boolean filterAcceptsSelection(final List<IDProvider> selection)
  {
    // An empty selection is never acceptable. Otherwise every element has to pass
    // _selectionFilter, and a null filter accepts everything.
    if (selection.isEmpty())
    {
      return false;
    }

    if (_selectionFilter != null)
    {
      for (IDProvider element : selection)
      {
        if (!_selectionFilter.accept(element))
        {
          return false;
        }
      }
    }
    return true;
  }

  void addSelectedElement(final IDProvider selection)
  {
    // Goes through the selection panel and then refreshes the button and tab label from the
    // panel's new count. Without a selection tab nothing happens.
    final SelectionPanel selectionPanel = getSelectionPanel();
    if (selectionPanel != null)
    {
      selectionPanel.addSelectedElement(selection);
      final int newCount = selectionPanel.getSelectionCount();
      updateSelectionCount(newCount);
    }
  }

  void removeSelectedElement(final IDProvider selection)
  {
    final SelectionPanel selectionPanel = getSelectionPanel();
    if (selectionPanel != null)
    {
      selectionPanel.removeSelectedElement(selection);
      final int newCount = selectionPanel.getSelectionCount();
      updateSelectionCount(newCount);
    }
  }

  void updateSelectionCount(final int newCount)
  {
    // Any count above zero enables the button; three elements, for example, make the selection tab
    // read "<label> (3)".
    _chooseReferenceBtn.setEnabled(newCount > 0);
    final TabContext context = getSelectionTabContext();
    if (context != null)
    {
      final SelectionTabConfiguration configuration = (SelectionTabConfiguration) context.getConfig();
      configuration.setSelectionCount(newCount);
      final SearchTabsHandler.TabSelectionModel selectionModel = _handler.getModel();
      TabContext tab = selectionModel.getSelectedTab();
      if (tab != null && tab.equals(context))
      {
        // re-select the tab so the tab strip shows the new count
        getActionProcessor().process(SearchTabsEvents.selectTab(context));
      }
    }
  }

  /////////////////////////// public methods /////////////////////////////////
  //

  /**
   * @param name the reference name. can be unique id, element type name or
   *             name in combination with type == -1
   * @return true, if node was found
   */
  public final boolean gotoReference(final String name)
  {
    return gotoReference(name, -1);
  }

  /**
   * Sets the selected tree node to a node with the given reference.
   *
   * @param uid                   The uid of the element
   * @param symbolicProjectName   The symbolic ProjectName
   * @return <code>true</code> if the node was found.
   *
   */
  public final boolean gotoReference(final String uid, String symbolicProjectName)
  {
    return getBrowsePanel().gotoReference(uid, symbolicProjectName);
  }

  /**
   * @param name      the reference name. can be unique id, element type name or
   *                  name in combination with type == -1
   */
  public final boolean gotoReference(final String name, final int modelIndex)
  {
    return getBrowsePanel().gotoReference(name, modelIndex);
  }

  public final boolean gotoReference(final IDProvider element, final int modelIndex)
  {
    return getBrowsePanel().gotoReference(element, modelIndex);
  }

  /**
   * Goes to the element node.
   */
  @Override
  public void gotoNode(Object node)
  {
    getBrowsePanel().gotoNode(node);
  }

  /**
   * Goes to the element in the browse panel if the hitlist filter accepts it.
   *
   * @param element is the either a rootfolder, a folder, a page etc.
   */
  public final void gotoElement(final IDProvider element)
  {
    // Elements the hitlist filter rejects are ignored without notice. SHOW_IN_TAB events handled
    // in getHandle also end up here.
    if (_hitlistFilter.accept(element))
    {
      getBrowsePanel().gotoElement(element);
    }
  }

  /**
   * Returns the GuiHost of the NSearchPanel
   */
  @Override
  public GuiHost getHost()
  {
    return _host;
  }

  private void gotoCurrentGuiStoreElement()
  {
    // Sends the host to its current GUI element, if it has one; onClose uses this as it shuts
    // down.
    final GuiStoreElement guiElement = _host.getCurrentGuiStoreElement();
    if (guiElement != null)
    {
      _host.gotoNode(guiElement);
    }
  }

  /**
   * Updates the ElementHistoryList.
   */
  @Override
  public void updateHistoryDivider(final boolean expandHistory)
  {
    getBrowsePanel().updateHistoryDivider(expandHistory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean treeContainsElement(final GuiStoreElement element)
  {
    // Checks in this order: the element's store type must be one of the requested types, the tree
    // model must be an AbstractTreeModel, and the store element must exist and pass the selection
    // filter. Then either the node itself or its direct parent must already be in the model, so an
    // element whose parent is loaded counts as contained.
    if (!_storeTypes.contains(element.getStoreType()))
    {
      return false;
    }
    final TreeModel model = getTree().getModel();
    if (!(model instanceof AbstractTreeModel))
    {
      return false;
    }
    final IDProvider storeElement = element.getStoreElement();
    if (storeElement != null && (_selectionFilter == null || _selectionFilter.accept(storeElement)))
    {
      if (((AbstractTreeModel) model).containsNode(element))
      {
        return true;
      }
      final GuiStoreElement guiParent = element.getParent();
      return guiParent != null && ((AbstractTreeModel) model).containsNode(guiParent);
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadRemoteProject(final String remoteName)
  {
    getBrowsePanel().loadTreeModel(remoteName);
  }

  @Override
  public StoreElementFilter getSelectionFilter()
  {
    return _selectionFilter;
  }

  @Override
  public JTree getTree()
  {
    return getBrowsePanel().getTree();
  }

  void searchStarted(final String pattern)
  {
    // Both panels are told that a search started, and the pattern is passed to the tab handler.
    getBrowsePanel().searchStarted();
    final SearchPanel searchPanel = getSearchPanel();
    if (searchPanel != null)
    {
      searchPanel.searchStarted();
    }

    _handler.setFilterPattern(pattern);
  }

  void searchFinished()
  {
    getBrowsePanel().searchFinished();
    final SearchPanel searchPanel = getSearchPanel();
    if (searchPanel != null)
    {
      searchPanel.searchFinished();
    }
  }

  private TabContext getBrowseTabContext()
  {
    // Relies on the browse tab being the first tab, as added in createTabButtonPanel.
    return _handler.getModel().getTabs().get(0);
  }

  private TabContext getSearchTabContext()
  {
    return _searchTabContext;
  }

  private TabContext getSelectionTabContext()
  {
    return _selectionTabContext;
  }

  void openBrowsePanel()
  {
    getActionProcessor().process(SearchTabsEvents.selectTab(getBrowseTabContext()));
  }

  public SearchPanel getBrowsePanel()
  {
    // Calls the view's getViewComponent, which creates the panel the first time it is asked.
    return (SearchPanel) getBrowseTabContext().getConfig().getView().getViewComponent();
  }

  public SearchPanel getSearchPanel()
  {
    final TabContext searchTabContext = getSearchTabContext();
    if (searchTabContext != null)
    {
      return (SearchPanel) searchTabContext.getConfig().getView().getViewComponent();
    }
    else
    {
      return null;
    }
  }

  public SelectionPanel getSelectionPanel()
  {
    final TabContext context = getSelectionTabContext();
    return context != null ? (SelectionPanel) context.getConfig().getView().getViewComponent() : null;
  }

  ///////////////////////////// inner classes ///////////////////////////////
  //

  public static Builder getBuilder()
  {
    return new Builder();
  }

  protected class SearchTabConfiguration extends AbstractTabConfiguration
  {
    private SearchPanelView _view;

    SearchTabConfiguration()
    {
      this(null);
    }

    SearchTabConfiguration(final String pattern)
    {
      // With pattern "foo" the title becomes the localized search label followed by " [foo]". A
      // null pattern leaves the plain label.
      super(getLocalizationAgent().getMessage("fs.client_Search")
        + (pattern != null ? " [" + pattern + "]" : ""));
    }

    @Override
    public TabView getView()
    {
      if (_view == null)
      {
        _view = new SearchPanelView(true);
      }
      return _view;
    }
  }

  public void startSearch(final String keyword, final boolean clearSearchElements)
  {
    // Selects the search tab through the processor and, only once that is done, queues the
    // clearing and the search on the EDT, so the search runs in the tab now shown. Without a
    // search tab the call does nothing.
    if (_showSearchTab)
    {
      final SearchPanel searchPanel = getSearchPanel();
      if (searchPanel != null)
      {
        getActionProcessor().process(SearchTabsEvents.selectTab(getSearchTabContext()), new DoneCallback.Adapter()
        {
          @Override
          public void onDone()
          {
            EventDispatchThreadHelper.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                if (clearSearchElements)
                {
                  searchPanel.clearSearchElements();
                }
                searchPanel.startSearch(keyword);
              }
            });
          }
        });
      }
    }
  }


  //@formatter:off
  private class BrowseTabConfiguration extends AbstractTabConfiguration
  {
    private SearchPanelView _view;

    BrowseTabConfiguration()
    {
      super(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.SearchDialog_Navigation"));
    }

    @Override
    public TabView getView()
    {
      if (_view == null)
      {
        _view = new SearchPanelView(false);
      }
      return _view;
    }
  }
  //@formatter:on

  private class SearchResultTabConfiguration extends SearchTabConfiguration
  {
    private final Set<IDProvider> _searchElements;
    private final String _pattern;
    private SearchResultTabView _view;

    /**
     * Result tabs reuse the search title with the pattern appended. The SearchResultTabView over
     * the given elements is created the first time the view is asked for.
     */
    SearchResultTabConfiguration(final Set<IDProvider> searchElements, final String pattern)
    {
      super(pattern);
      _searchElements = searchElements;
      _pattern = pattern;
    }

    @Override
    public TabView getView()
    {
      if (_view == null)
      {
        _view = new SearchResultTabView(NSearchPanel.this, _searchElements, _pattern);
      }
      return _view;
    }
  }


  // Creates one SearchPanel per tab on demand and guards against building it twice from concurrent
  // calls. The flag selects a search tab (true) or the browse tab (false).
  private class SearchPanelView implements SearchTabView
  {
    private final AtomicReference<SearchPanel> _panel;
    private final AtomicBoolean _enableSearch;
    private final ReentrantLock _lock = new ReentrantLock();

    private SearchPanelView(final boolean enableSearch)
    {
      _panel = new AtomicReference<SearchPanel>();
      _enableSearch = new AtomicBoolean(enableSearch);
    }

    @Override
    public void setContext(final TabContext context)
    {
    }

    @Override
    public SearchPanel getViewComponent()
    {
      // The fast path returns an existing panel. Otherwise the lock is tried for 100 ms. If it is
      // not obtained, the loop re-reads _panel, so a caller waiting on another thread's
      // construction picks up that panel once it is set.
      while (true)
      {
        SearchPanel panel = _panel.get();
        if (panel == null)
        {
          try
          {
            if (_lock.tryLock(100, TimeUnit.MILLISECONDS))
            {

              panel = _panel.get();
              if (panel != null)
              {
                // have to check it again after locking to be sure that _panel doesn't assigned a SearchPanel
                // while we wait for the lock.
                return panel;
              }
              else
              {
                // The panel is published before the browse-only setup below, so any call made from
                // that setup takes the fast path instead of building a second panel.
                final boolean enableSearch = _enableSearch.get();
                final SearchPanel searchPanel = constructPanel(enableSearch);
                _panel.set(searchPanel);

                // For the browse tab only: the history list is attached, the tree jumps to the
                // last history element that passes the selection filter, and a SearchAction is
                // installed.
                if (!enableSearch)
                {
                  searchPanel.setHistory(new ElementHistoryList(NSearchPanel.this));
                  SelectionHistoryAgent historyAgent = getSpecialistsBroker().requireSpecialist(SelectionHistoryAgent.TYPE);
                  IDProvider element = historyAgent.getLastElement(getSelectionFilter());
                  if (element != null)
                  {
                    UIStoreAgent uiStoreAgent = getSpecialistsBroker().requireSpecialist(UIStoreAgent.TYPE);
                    GuiStoreElement uiElement = uiStoreAgent.getUiElement(element);
                    if (uiElement != null)
                    {
                      searchPanel.gotoNode(uiElement);
                    }
                  }
                  searchPanel.setSearchAction(new SearchAction());
                }
                return searchPanel;
              }
            }
          }
          catch (InterruptedException e)
          {
            // Restores the interrupt flag and rethrows it unchecked, since getViewComponent cannot
            // declare InterruptedException.
            Thread.currentThread().interrupt();
            throw new InterruptedError(e);
          }
          finally
          {
            // Unlocks only if tryLock succeeded; an attempt that timed out holds nothing.
            if (_lock.isHeldByCurrentThread())
            {
              _lock.unlock();
            }
          }
        }
        else
        {
          return panel;
        }
      }
    }

    @Override
    public SelectionProvider getSelectionProvider()
    {
      return getViewComponent().getSelectionProvider();
    }

    @Override
    public void synchronize()
    {
      getViewComponent().synchronize();
    }

    @Override
    public void onShow()
    {
      getViewComponent().onShow();
    }

    @Override
    public JComponent getStatusComponent()
    {
      return null;
    }

    /**
     * Clears every listener registered on the panel, not only those tied to this tab.
     */
    @Override
    public void tearDown()
    {
      if(_selectionListener != null)
      {
        _selectionListener.clear();
      }
    }

   private class SearchAction extends AbstractAction
    {
      private static final long serialVersionUID = 0L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        final SearchPanel searchPanel = _panel.get();
        // clearSearchElements is true unless the action's panel is the search tab's own panel, so
        // a search started from the browse tab starts from an empty result set.
        final boolean clearSearchElements = !NullSafe.equal(searchPanel, getSearchPanel());
        startSearch(searchPanel.getSearchWord(), clearSearchElements);
      }
    }
  }

  private class SelectionTabConfiguration extends AbstractTabConfiguration
  {
    private SelectionPanelView _view;

    SelectionTabConfiguration()
    {
      // The tab starts with a count of 0 and is fixed. setSelectionCount rewrites the label each
      // time the count changes.
      super(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.SearchDialog_Selection") + " (0)");
      beFixed();
    }

    @Override
    public TabView getView()
    {
      if (_view == null)
      {
        _view = new SelectionPanelView();
      }
      return _view;
    }

    public void setSelectionCount(final int newCount)
    {
      setTabText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.SearchDialog_Selection") + " (" + newCount + ")");
    }
  }

  private class SelectionPanelView implements SearchTabView
  {
    private SelectionPanel _selectionPanel;

    @Override
    public void setContext(final TabContext context)
    {

    }

    @Override
    public SelectionPanel getViewComponent()
    {
      // The selection panel is created on first access and kept for the lifetime of the tab.
      if (_selectionPanel == null)
      {
        _selectionPanel = new SelectionPanel(NSearchPanel.this, _host);
      }
      return _selectionPanel;
    }

    @Override
    public JComponent getStatusComponent()
    {
      return null;
    }

    @Override
    public void tearDown()
    {
      if(_selectionListener != null)
      {
        _selectionListener.clear();
      }
    }

    @Override
    public SelectionProvider getSelectionProvider()
    {
      return getViewComponent().getSelectionProvider();
    }

    @Override
    public void synchronize()
    {

    }

    @Override
    public void onShow()
    {
      getViewComponent().onShow();
    }
  }

  //@formatter:off
  private final class MyFocusTraversalPolicy extends FocusTraversalPolicy
  {
    /**
     * Returns the first SearchPanel that is currently showing, in tab order, or null if none is.
     * Asking each view for its component builds any panel not created yet.
     */
    private SearchPanel getCurrentPanel()
    {
      for (TabContext context : _handler.getModel().getTabs())
      {
        JComponent component = context.getConfig().getView().getViewComponent();
        if (component instanceof SearchPanel && component.isShowing())
        {
          return (SearchPanel) component;
        }
      }
      return null;
    }

    /**
     * The order is rebuilt on every call: the active panel's focus components, then the choose
     * button, then the cancel button. The cancel button is left out when there is no cancel
     * action.
     */
    private List<Component> getOrder()
    {
      final List<Component> list = new ArrayList<Component>();

      final SearchPanel panel = getCurrentPanel();
      if (panel != null)
      {
        list.addAll(panel.getFocusComponents());
      }

      list.add(_chooseReferenceBtn);
      if (_cancelButton != null)
      {
        list.add(_cancelButton);
      }

      return list;
    }

    private int indexOf(final Component aComponent)
    {
      int currentIndex = getOrder().indexOf(aComponent);

      if (currentIndex == -1)
      {
        // wenn das übergebene Element sich nicht in der definierten Komponentenliste befindet
        // wird die Hierarchie nach oben durchlaufen (z.B. bei Drag von einem Store-Element werden Labels in der Mitte
        // verwendet um die manchmal umschliessende Komponenten mit z.B. Buttons oben aufzufinden

        int i = 0;
        // Only one ancestor is compared: starting from the parent, the loop climbs up to three
        // more levels, so a component nested four levels below a listed container maps to that
        // container. Ancestors in between are not checked.
        Container p = aComponent.getParent();

        while (p != null && i < 3) // Pfad mit nur dieser Vorgehensweise nachverfolgen, sollte als Stopkriterium reichen
        {
          p = p.getParent();
          i++;
        }

        currentIndex = getOrder().indexOf(p);
      }

      return currentIndex;
    }

    @Override
    public Component getComponentAfter(final Container aContainer, final Component aComponent)
    {
      // Wraps from the last entry to the first. A disabled target is skipped by recursing from it:
      // with the order [field, choose, cancel] and choose disabled, Tab from field lands on
      // cancel.
      int currentIndex = indexOf(aComponent);

      if (currentIndex != -1)
      {
        final int newIndex;
        if (currentIndex == getOrder().size() - 1)
        {
          newIndex = 0;
        }
        else
        {
          newIndex = currentIndex + 1;
        }

        final Component comp = getOrder().get(newIndex);

        if (!comp.isEnabled())
        {
          return getComponentAfter(aContainer, comp);
        }
        else
        {
          return comp;
        }
      }
      return null; // fallback
    }

    @Override
    public Component getComponentBefore(final Container aContainer, final Component aComponent)
    {
      // Mirror of getComponentAfter: it wraps from the first entry to the last and skips disabled
      // targets going backwards.
      int currentIndex = indexOf(aComponent);

      if (currentIndex != -1)
      {
        final int newIndex;
        if (currentIndex == 0)
        {
          newIndex = getOrder().size() - 1;
        }
        else
        {
          newIndex = currentIndex - 1;
        }

        final Component comp = getOrder().get(newIndex);

        if (!comp.isEnabled())
        {
          return getComponentBefore(aContainer, comp);
        }
        else
        {
          return comp;
        }
      }

      return null; // fallback
    }

    @Override
    public Component getDefaultComponent(final Container aContainer)
    {
      // The order is rebuilt on each call, so when no search panel is showing, the first entry is
      // the choose button.
      return getOrder().get(0);
    }

    @Override
    public Component getFirstComponent(final Container aContainer)
    {
      return getOrder().get(0);
    }

    @Override
    public Component getLastComponent(final Container aContainer)
    {
      return getOrder().get(getOrder().size() - 1);
    }
  }
  //@formatter:on

  @Override
  public Handle<?> getHandle(final ActionProcess process, final de.galbevo.common.base.control.ActionEvent event)
  {
    // A SHOW_IN_TAB event whose model is an element is consumed here and becomes a browse-tree
    // jump on the EDT instead of opening an editorial tab. Every path returns a completed handle.
    if (EditorialTabsEvents.SHOW_IN_TAB.equals(event.getType()))
    {
      final EditorialTabsEvents.Show showEvent = (EditorialTabsEvents.Show) event;
      final TabConfiguration tabConfiguration = showEvent.getData();
      if (tabConfiguration != null)
      {
        final Object model = tabConfiguration.getModel();
        if (model instanceof IDProvider)
        {
          final IDProvider element = (IDProvider) model;
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              gotoElement(element);
            }
          });
          return Handle.done();
        }
      }
    }
    // everything else is passed on to the global action processor
    LookUp.getNotNull(ActionProcessor.class).process(event);
    return Handle.done();
  }

  @Override
  public Collection<ActionEventType> getHandleTypes()
  {
    // Only these event types are routed to getHandle by the panel's processor.
    return Arrays.asList(new ActionEventType[]{StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED,
      StoreElementEvents.STORE_ELEMENT_CHANGED, StoreElementEvents.STORE_ELEMENT_DELETED,
      StoreElementEvents.STORE_ELEMENT_REFRESHED, EditorialTabsEvents.SHOW_IN_TAB});
  }

  @Override
  public void select()
  {
    // A disabled button means there is no acceptable selection, so select does nothing. In
    // selection mode _result is set before onClose so that getResult reports success. Otherwise
    // the select action runs, or without one the first selected element is opened through
    // ClientUtil.
    if (!_chooseReferenceBtn.isEnabled())
    {
      return;
    }
    updateSelection();
    if (_selectionMode)
    {
      _result = true;
      if (onClose() && _selectAction != null)
      {
        _selectAction.actionPerformed(null);
      }
    }
    else if (_selectAction != null)
    {
      _selectAction.actionPerformed(null);
    }
    else
    {
      ClientUtil.show(getSelectedElement()).execute();
    }
  }

  @Override
  public boolean isMultiSelectionEnabled()
  {
    return _multiSelect;
  }

  public void onSelectionChanged(final SelectionProvider selectionProvider)
  {
    // if the selection tab is enabled, then the actual selection listener will set the button state, else
    // this method will do that
    if (_multiSelect && _showSelectionTab)
    {
      return;
    }

    final List<IDProvider> selection = selectionProvider.getSelection(selectionProvider.getPrimaryGroup());
    // For example, a folder in the selection with leafs-only set fails the leaf check, so the
    // button stays disabled even if the selection filter accepts it. The flag is computed on the
    // calling thread and applied later on the EDT.
    final boolean enableButton = !selection.isEmpty() && filterAcceptsSelection(selection) && leafFilterAcceptsSelection(selection);
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        _chooseReferenceBtn.setEnabled(enableButton);
      }
    });
  }

  private boolean leafFilterAcceptsSelection(List<IDProvider> selection)
  {
    // Applies only with leafs-only set: each Content2 needs at least one selected row, any folder
    // fails at once, and other elements pass.
    if(_leafsOnly)
    {
      for (IDProvider element : selection)
      {
        if(element instanceof Content2)
        {
          if(getDatasetsFromElement((Content2) element).isEmpty())
          {
            return false;
          }
        }
        else if(element instanceof StoreElementFolder)
        {
          return false;
        }

      }
    }
    return true;
  }

  @Override
  public void adoptSelection(final SelectionProvider selectionProvider)
  {
    // Each element of the provider's primary group is added one by one, and each addition
    // refreshes the count and button.
    final List<IDProvider> selection = selectionProvider.getSelection(selectionProvider.getPrimaryGroup());
    for (IDProvider element : selection)
    {
      addSelectedElement(element);
    }
  }

  @Override
  public boolean isSelectionTabEnabled()
  {
    return _showSelectionTab;
  }

  @Override
  public ViewMode getViewMode()
  {
    // A null mode falls back to LIST.
    return _viewMode == null ? ViewMode.LIST : _viewMode;
  }

  @Override
  public void setViewMode(final ViewMode viewMode)
  {
    _viewMode = viewMode;

    // The selected search tab is synchronised so it redraws in the new mode; other tabs pick the
    // mode up on their next synchronise.
    TabContext selectedTab = _handler.getModel().getSelectedTab();
    if (selectedTab != null)
    {
      TabConfiguration config = selectedTab.getConfig();
      TabView tabView = config.getView();
      if (tabView instanceof SearchTabView)
      {
        ((SearchTabView) tabView).synchronize();
      }
    }
  }

  @Override
  public SortSettings getSortSettings()
  {
    // Created on first request and shared by all tabs of the panel.
    if (_sortSettings == null)
    {
      _sortSettings = new SortSettings();
    }
    return _sortSettings;
  }

  private void checkEditorialTabSelection()
  {
    // Acts only when both a search tab and an editorial tab are selected and the editorial control
    // has a selection aspect. The control receives the display filter and the multi-select flag,
    // and its selection replaces the DETAIL group. An empty control selection clears DETAIL only
    // while DETAIL is the primary group, so a LIST selection is left intact.
    TabContext tab = _handler.getModel().getSelectedTab();
    TabContext editorialTab = _accessTabsHandler.getSelectedTab();

    if (tab == null || editorialTab == null)
    {
      return;
    }

    final TabConfiguration tabConfig = tab.getConfig();
    ControlTabConfiguration editorialTabConfig = (ControlTabConfiguration) editorialTab.getConfig();
    TabView tabView = tabConfig.getView();

    if (tabView instanceof SearchTabView)
    {
      EditorialViewControlAgent.UIControl control = editorialTabConfig.getControl();
      SelectionAware selectionAware = control.getAspect(SelectionAware.TYPE);

      if (selectionAware != null)
      {
        selectionAware.setDisplayFilter(_selectionProvidingFilter);
        selectionAware.setMultiSelectionEnabled(_multiSelect);

        List<IDProvider> selection = getSelection(selectionAware);

        final SelectionProvider provider = ((SearchTabView) tabView).getSelectionProvider();

        if (!selection.isEmpty())
        {
          provider.clearAndSet(SelectionProvider.Group.DETAIL, selection);
        }
        else if (provider.isPrimarySelection(SelectionProvider.Group.DETAIL))
        {
          provider.clear(SelectionProvider.Group.DETAIL);
        }
      }
    }
  }

  private static List<IDProvider> getSelection(final SelectionAware selectionAware)
  {
    // All or nothing: if any selected object is not an IDProvider, the whole result is an empty
    // list.
    List<IDProvider> elements = new ArrayList<IDProvider>();
    for (Object o : selectionAware.getSelection())
    {
      if(!(o instanceof IDProvider))
      {
        return Collections.emptyList();
      }
      else
      {
        elements.add((IDProvider) o);
      }
    }
    return elements;
  }

  private static class SelectionProvidingFilter implements Filter<Object>
  {
    private final Filter<StoreElement> _delegate;

    public SelectionProvidingFilter(final Filter<StoreElement> delegate)
    {
      _delegate = delegate;
    }

    @Override
    public boolean accept(final Object element)
    {
      // Any object that is not a StoreElement is rejected, null included; everything else is
      // decided by the wrapped filter.
      return element instanceof StoreElement && _delegate.accept((StoreElement) element);
    }
  }

  // Fluent options for the panel, read once by its constructor. Defaults: single-select in
  // selection mode with drop zone, selection tab, search tab and action button panel on; release,
  // remote-only, resolution choice, leafs-only and sub-tabs off.
  public static class Builder
  {
    ///////////////////////////////////////////////////////////////////////////
    /// properties
    //

    private GuiHost _host;
    private boolean _multiSelect = false;
    private List<String> _remoteProjects;
    private List<Store.Type> _storeTypes;
    private boolean _release = false;
    private StoreElementFilter _selectionFilter;
    private StoreElementFilter _displayFilter;
    private Filter<IDProvider> _hitlistFilter;
    /**
     * Not read by the constructor; build() applies it after construction through gotoReference.
     */
    private String _reference;
    private boolean _remoteOnly = false;
    private boolean _allowSelection = true;
    private Set<IDProvider> _startNodes;
    private boolean _selectResolution;
    private Action _selectAction;
    private Action _cancelAction;
    private boolean _showAsSubTabs;
    private boolean _showDefaultActionButton = true;
    private boolean _enableDropzone = true;
    private boolean _showSelelectionTab = true;
    private boolean _showSearchTab = true;
    private boolean _leafsOnly;

    Builder()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    /// accessors
    //

    public GuiHost host()
    {
      return _host;
    }

    public Builder host(final GuiHost host)
    {
      _host = host;
      return this;
    }

    public boolean multiSelect()
    {
      return _multiSelect;
    }

    public Builder multiSelect(final boolean multiSelect)
    {
      _multiSelect = multiSelect;
      return this;
    }

    public boolean enableDropzone()
    {
      return _enableDropzone;
    }

    public Builder enableDropzone(final boolean enableDropzone)
    {
      _enableDropzone = enableDropzone;
      return this;
    }

    public boolean showSelectionTab()
    {
      return _showSelelectionTab;
    }

    public Builder showSelectionTab(final boolean showSelelectionTab)
    {
      _showSelelectionTab = showSelelectionTab;
      return this;
    }

    public List<String> remoteProjects()
    {
      // Returns an unmodifiable view of the copied list, or an empty list if never set.
      if (_remoteProjects != null)
      {
        return Collections.unmodifiableList(_remoteProjects);
      }
      else
      {
        return Collections.emptyList();
      }
    }

    public Builder remoteProjects(final List<String> remoteProjects)
    {
      // The argument is copied, so later changes by the caller do not reach the builder; a null
      // argument makes the ArrayList constructor throw.
      _remoteProjects = new ArrayList<String>(remoteProjects);
      return this;
    }

    public List<Store.Type> storeTypes()
    {
      if (_storeTypes != null)
      {
        return Collections.unmodifiableList(_storeTypes);
      }
      else
      {
        return Collections.emptyList();
      }
    }

    public Builder storeTypes(final Set<Store.Type> storeTypes)
    {
      // Both overloads copy into a list; the Set version keeps the set's iteration order.
      _storeTypes = new ArrayList<Store.Type>(storeTypes);
      return this;
    }

    public Builder storeTypes(final List<Store.Type> storeTypes)
    {
      _storeTypes = new ArrayList<Store.Type>(storeTypes);
      return this;
    }

    public boolean release()
    {
      return _release;
    }

    public Builder release(final boolean release)
    {
      _release = release;
      return this;
    }

    public StoreElementFilter selectionFilter()
    {
      return _selectionFilter;
    }

    public Builder selectionFilter(final StoreElementFilter filter)
    {
      _selectionFilter = filter;
      return this;
    }

    public StoreElementFilter displayFilter()
    {
      return _displayFilter;
    }

    public Builder displayFilter(final StoreElementFilter displayFilter)
    {
      _displayFilter = displayFilter;
      return this;
    }

    public Filter<IDProvider> hitlistFilter()
    {
      return _hitlistFilter;
    }

    public Builder hitlistFilter(final Filter<IDProvider> hitlistFilter)
    {
      _hitlistFilter = hitlistFilter;
      return this;
    }

    public boolean allowsLeafsOnly()
    {
      return _leafsOnly;
    }

    public Builder allowLeafsOnly(final boolean leafsOnly)
    {
      _leafsOnly = leafsOnly;
      return this;
    }

    public String reference()
    {
      return _reference;
    }

    public Builder reference(final String reference)
    {
      _reference = reference;
      return this;
    }

    public boolean remoteOnly()
    {
      return _remoteOnly;
    }

    public Builder remoteOnly(final boolean remoteOnly)
    {
      _remoteOnly = remoteOnly;
      return this;
    }

    public boolean selectionMode()
    {
      return _allowSelection;
    }

    public Builder selectionMode(final boolean selectionMode)
    {
      _allowSelection = selectionMode;
      return this;
    }

    public Set<IDProvider> startNodes()
    {
      // Null means no start nodes were given; otherwise an unmodifiable view of the copy is
      // returned.
      return _startNodes == null ? null : Collections.unmodifiableSet(_startNodes);
    }

    public Builder startNodes(final Set<IDProvider> startNodes)
    {
      _startNodes = new HashSet<IDProvider>(startNodes);
      return this;
    }

    public boolean selectResolution()
    {
      return _selectResolution;
    }

    public Builder selectResolution(final boolean selectResolution)
    {
      _selectResolution = selectResolution;
      return this;
    }

    public boolean showSearchTab()
    {
      return _showSearchTab;
    }

    public Builder showSearchTab(final boolean showSearchTab)
    {
      _showSearchTab = showSearchTab;
      return this;
    }

    public Action selectAction()
    {
      return _selectAction;
    }

    public Builder selectAction(final Action selectAction)
    {
      _selectAction = selectAction;
      return this;
    }

    public Action cancelAction()
    {
      return _cancelAction;
    }

    public Builder cancelAction(final Action cancelAction)
    {
      _cancelAction = cancelAction;
      return this;
    }

    public Builder showTabsAsSubTabs(final boolean showAsSubTabs)
    {
      _showAsSubTabs = showAsSubTabs;
      return this;
    }

    public boolean showAsSubTabs()
    {
      return _showAsSubTabs;
    }

    public Builder showActionButtonPanel(final boolean showActionButton)
    {
      _showDefaultActionButton = showActionButton;
      return this;
    }

    public boolean showActionButtonPanel()
    {
      return _showDefaultActionButton;
    }

    ////////////////////////////////////////////////////////////////////////////
    /////// API methods
    ////

    public NSearchPanel build()
    {
      // The host check is an assert and runs only when assertions are enabled.
      assert host() != null : "Must provide a host for building an " + NSearchPanel.class.getName();

      // Multi-select forces selection mode first, and only then is multi-select cleared when
      // selection mode is off. multiSelect(true) with selectionMode(false) therefore ends with
      // both on.
      if (multiSelect())
      {
        selectionMode(true);
      }

      if (!selectionMode())
      {
        multiSelect(false);
      }

      final NSearchPanel nSearchPanel = new NSearchPanel(this);

      // The initial reference is resolved only after construction, once the browse panel and its
      // tree exist.
      if (reference() != null)
      {
        nSearchPanel.gotoReference(reference());
      }

      return nSearchPanel;
    }

  } // END: Builder


  // Button in the store bar that opens the current editorial tab's target as a background
  // editorial tab and then shows a short notice over the preview.
  private class GotoButton extends StoreHoverButton
  {

    /**
     * Target of the last selected editorial tab; null keeps the button disabled.
     */
    private Object _model;
    private SelectionAwareListener _selectionListener;

    GotoButton()
    {
      super(null, IconLibrary.goTo);
      setEnabled(false);

      addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          // A StoreElement is resolved to its GUI element through the GuiHost from LookUp rather
          // than _host; other models are shown as they are. Afterwards the preview layer is locked
          // and shows a notice naming the control's display name.
          final Object model = _model;
          if (model != null)
          {
            Object showElement = model;
            if (showElement instanceof StoreElement)
            {
              final GuiHost host = LookUp.getNotNull(GuiHost.class);
              final GuiStoreElement element = host
                .getGuiStoreElement((StoreElement) showElement);
              if (element != null)
              {
                showElement = element;
              }
            }
            ClientUtil.show(showElement).openInBackground(true).source(e.getSource()).execute();

            EditorialViewControlAgent controlAgent = _broker.requireSpecialist(EditorialViewControlAgent.TYPE);
            EditorialViewControlAgent.UIControl control = controlAgent.requireControl(model);
            String displayName = control.getDisplayName();

            _jxLayerUI.setText(_broker.requireSpecialist(LocalizationAgent.TYPE)
              .getMessage("fs-resource.fs.client.dialog.search.NSearchPanel_ElementOpendedInNewTab", displayName));
            _jxLayerUI.setVisible(true);
          }
        }
      });
    }

    /**
     * The previous tab's listener is detached first, so an old control can no longer change the
     * button. For control tabs, the button listens to selection changes and recomputes its target
     * on each one. Other tabs use their plain model and no store type.
     */
    void notifyTabSelected(final TabConfiguration config)
    {
      // forget last selection listener ...
      final SelectionAwareListener oldSelectionListener = _selectionListener;
      if (oldSelectionListener != null)
      {
        oldSelectionListener.tearDown();
        _selectionListener = null;
      }

      Object model = config.getModel();
      final Store.Type storeType;
      if (config instanceof ControlTabConfiguration)
      {
        final EditorialViewControlAgent.UIControl control = ((ControlTabConfiguration) config).getControl();

        final StoreAware storeAware = control.getAspect(StoreAware.TYPE);
        storeType = storeAware != null ? storeAware.getStoreType() : null;
        final SelectionAware selectionAware = control.getAspect(SelectionAware.TYPE);

        if (selectionAware != null)
        {
          final SelectionAwareListener selectionListener = new SelectionAwareListener(selectionAware)
          {
            @Override
            public void onEvent()
            {
              final Object model = determineTargetModel(control);
              update(storeType, model);

            }
          };
          selectionAware.addSelectionListener(selectionListener);
          _selectionListener = selectionListener;
        }
        model = determineTargetModel(control);
      }
      else
      {
        storeType = null;
      }

      update(storeType, model);
    }

    private void update(final Store.Type storeType, final Object model)
    {
      // Store type, target and enabled state are always updated together, so the button is enabled
      // exactly when it has a target.
      setStoreType(storeType);
      _model = model;
      setEnabled(model != null);
    }

    /**
     * With exactly one element selected, that element is the target. Two or more selected elements
     * give null, which disables the button. No selection, or no selection aspect, falls back to
     * the control's own model.
     */
    private Object determineTargetModel(final EditorialViewControlAgent.UIControl control)
    {
      final SelectionAware selectionAware = control.getAspect(SelectionAware.TYPE);
      if (selectionAware != null)
      {
        final Collection<Object> selection = selectionAware.getSelection();
        if (selection.size() == 1)
        {
          return selection.iterator().next();
        }
        else if (!selection.isEmpty())
        {
          return null;
        }

      }
      return control.getModel();
    }
  } // END: GotoButton

  private static abstract class SelectionAwareListener implements SignalListener
  {
    /**
     * The source is kept so tearDown can unsubscribe this listener from it.
     */
    private final SelectionAware _selectionAware;

    SelectionAwareListener(final SelectionAware selectionAware)
    {
      _selectionAware = selectionAware;
    }

    void tearDown()
    {
      _selectionAware.removeSelectionListener(this);
    }
  }

  private static class InfoLayerUI extends LockableUI
  {
    /**
     * Tint applied to the locked preview: white blended in at 0.7.
     */
    private static final BufferedImageOpEffect COLOR_TINT = new BufferedImageOpEffect(new BufferedImageOp[]{new ColorTintFilter(
      Color.WHITE, 0.7F)});

    private InfoPanel _infoPanel;

    /**
     * The locked cursor stays the default arrow, and the glass pane gets a GridBagLayout so the
     * info panel is centred. setText and setVisible rely on the info panel created here.
     */
    @Override
    public void installUI(final JComponent component)
    {
      super.installUI(component);
      this.setLockedCursor(Cursor.getDefaultCursor());
      this.setLockedEffects(new LayerEffect[]{COLOR_TINT});
      getLayer().getGlassPane().setLayout(new GridBagLayout());
      _infoPanel = new InfoPanel();
      _infoPanel.setBorder(new ShadowLineBorder());
    }

    void setText(final String text)
    {
      _infoPanel.setText(text);
    }

    /**
     * Showing locks the layer (tint, blocked input), places the panel on the glass pane and makes
     * it visible one EDT turn later. It also hands a hide to GuiUtil.execute with 2500L, which
     * then runs on the EDT. Hiding unlocks the layer and removes the panel.
     */
    void setVisible(boolean visible)
    {
      setLocked(visible);
      setDirty(true);

      getLayer().getGlassPane().removeAll();

      if (visible)
      {
        getLayer().getGlassPane().add(_infoPanel, GridBag.forCell().getConstraints());
      }
      else
      {
        _infoPanel.setVisible(false);
      }

      if (visible)
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            _infoPanel.setVisible(true);
          }
        });
        de.galbevo.firstspirit.client.gui.util.GuiUtil.execute(new Runnable()
        {
          @Override
          public void run()
          {
            EventDispatchThreadHelper.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                setVisible(false);
              }
            });
          }
        }, 2500L);
      }
    }
  }

  private static class InfoPanel extends JPanel
  {
    /**
     * End colour of the background gradient.
     */
    private static final Color GRAY = new Color(214, 212, 217);

    private final JLabel _label = new JLabel();

    InfoPanel()
    {
      super(new BorderLayout());
      _label.setOpaque(false);
      _label.setBackground(new Color(255, 255, 255, 0));
      _label.setForeground(UIManager.getColor("textInactiveText"));
      // Uses a font one point smaller than the panel's default.
      _label.setFont(getFont().deriveFont(getFont().getSize() - 1.0F));
      _label.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
      add(_label, BorderLayout.CENTER);
    }

    void setText(final String text)
    {
      // Line breaks become HTML breaks, so "a\nb" is shown as two lines through "<html>a<br>b".
      _label.setText("<html>" + text.replaceAll("\\n", "<br>"));
    }

    @Override
    protected void paintComponent(final Graphics g)
    {
      // Fills the area inside the border with a white-to-gray vertical gradient, then restores the
      // previous paint before the normal painting runs.
      if (g instanceof Graphics2D)
      {
        final Graphics2D g2d = (Graphics2D) g;
        final Paint paint = g2d.getPaint();

        g2d.setPaint(new GradientPaint(0.0F, 0.0F, Color.white, 0.0F, this.getHeight(), GRAY));
        Insets insets = getBorder().getBorderInsets(this);
        g2d.fillRect(insets.left, insets.top,
          getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
        g2d.setPaint(paint);
      }
      super.paintComponent(g);
    }
  }

}

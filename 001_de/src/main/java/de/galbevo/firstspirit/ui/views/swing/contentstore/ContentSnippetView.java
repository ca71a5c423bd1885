/*
 * Builds a Swing panel that lists the datasets of one content element as a flat tree. Above the
 * list are a header, a hidden settings area for filter, search and sorting, and a bar for choosing
 * the row limit. List content and filter state come from a ContentSettings object looked up by
 * element and release flag. The controls write user choices into that object, and a listener
 * registered on it updates the widgets and rebuilds the tree. The component is built on the first
 * getComponent call; later calls only refresh the header text. Datasets are opened through the
 * display operation. The view also supplies drag data, context menus and thumbnail flyouts for the
 * rows.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.clipboard.NoGenericClipboardHandling;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollSupport;
import de.galbevo.firstspirit.client.datatransfer.navigate.TreePathNavigating;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.navigation.user.EventProcessingTree;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.TreeHoverListener;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * JavaClient specific view that allows to show contents and perform different actions.
 */
public class ContentSnippetView implements TransferDataProvider<IDProvider>
{
  private static final Color LIMITATION_LABEL_COLOR = new Color(0xe8e3df);
  private static final Icon ICON = IconLibrary.viewsContentStoreContent;
  /**
   * Icon shown in the header when the element reports itself as filtered: the filtered marker
   * drawn over the base content-store icon, taken from the icon library's overlay cache.
   */
  private static final Icon ICON_FILTERED = IconLibrary.getCachedOverlay(ICON, IconLibrary.viewsContentStoreContentFiltered);
  
  /**
   * Selects between released and current settings: it is part of the key passed to getSettings. It
   * also picks the header suffix and the datasets view that the header link focuses.
   */
  private final boolean _release;
  private final Content2 _element;
  private final ViewContext _context;
  private DefaultTreeModel _treeModel;
  private EventProcessingTree _tree;
  private ContentSettingsAgent.ContentSettings.Listener _listener;
  private JCheckBox _filterBox;
  private Content2ParamsLabel _filterLabel;
  private JCheckBox _searchFilterBox;
  private JLabel _limitationLabel;
  private JPanel _component;
  /**
   * Dataset the view should highlight. It can be set before the component exists, is handed to the
   * renderer when the tree is built, and is applied again after each reload.
   */
  private Dataset _selectedDataset;
  private ContentSearchField _searchField;
  private JComponent _settingsComponent;
  private ToggleButton _toggleSettingsVisibility;
  private UnderlinedLabel _headerLabel;
  private DatasetTreeCellRenderer _renderer;
  /**
   * Shared by the search field's Enter binding and the search button. The settings listener
   * enables it only while the settings report a simple search filter.
   */
  private Action _searchAction;
  
  
  /**
   * Only stores its arguments; no Swing objects are created until getComponent is called.
   */
  public ContentSnippetView( Content2 element, boolean release, ViewContext context )
  {
    _element = element;
    _release = release;
    _context = context;
  }
  
  
  public JComponent getComponent()
  {
    // Runs on every call, so calling getComponent again refreshes the element's display name in
    // the header. On the first call the label does not exist yet, and its text is set while the
    // header is built.
    if( _headerLabel != null )
      _headerLabel.setText( _context.requireSpecialist( UIAgent.TYPE ).getDisplayName( _element ) );
    
    // Runs once. The fields it fills (model, tree, renderer, checkboxes, labels, search field)
    // stay null until then, which is why setSelectedRow and onDisplayLanguageChange test _tree
    // first.
    if( _component == null )
    {
      _component = new JPanel( new GridBagLayout() );

      // The header is built before the settings panel exists. The updateToggleButton call inside
      // createHeaderComponent therefore sees a null _settingsComponent and shows the "show
      // settings" state, which matches the panel being created hidden.
      _component.add( createHeaderComponent(), GridBag.forRemainingCells().noInsets().getConstraints() );

      final ContentSettingsAgent.ContentSettings settings = getSettings();

      _settingsComponent = createSettingsComponent();
      _component.add( _settingsComponent, GridBag.forRemainingCells().noInsets().getConstraints() );

      // create tree
      final DefaultMutableTreeNode root = new DefaultMutableTreeNode( _element );
      _treeModel = new DefaultTreeModel( root );
      _tree = new DatasetTree( _treeModel );
      _renderer = new DatasetTreeCellRenderer( _context );
      _renderer.setSelection( _selectedDataset );
      _tree.setCellRenderer( _renderer );
      // Takes one fixed row height from the renderer instead of letting the tree measure each row.
      _tree.setRowHeight( _renderer.getRowHeight() );

      // Popup triggers are checked on both press and release because platforms differ in which of
      // the two events reports isPopupTrigger.
      _tree.addMouseListener( new MouseAdapter() {
        @Override
        public void mousePressed( MouseEvent e ) {
          if( e.isPopupTrigger() )
            openContextMenu( e );
        }


        @Override
        public void mouseReleased( MouseEvent e ) {
          if( e.isPopupTrigger() )
            openContextMenu( e );
        }
      } );
      _tree.addMouseListener( new ClickHandler( _tree ) {
        @Override
        void onClick( TreePath treePath, MouseEvent e )
        {
          // Only a single left or middle click opens the dataset; double clicks and right clicks
          // are ignored here. The event is passed on so the display operation can be configured
          // from its button and modifiers.
          if( e.getClickCount() == 1 && ( SwingUtilities.isLeftMouseButton( e ) || SwingUtilities.isMiddleMouseButton( e ) ) )
          {
            final Object lastPathComponent = treePath.getLastPathComponent();
            if( lastPathComponent instanceof DatasetTreeNode )
            {
              Dataset dataset = ( (DatasetTreeNode) lastPathComponent ).getDataset();
              displayDataset( dataset, e );
            }
          }
        }
      } );
      _tree.addKeyListener( new KeyAdapter() {
        @Override
        public void keyPressed( KeyEvent e )
        {
          // Enter and Space open the dataset of the lead row with a null event, so no mouse-based
          // configuration is applied. A lead row of -1 (nothing selected) does nothing.
          if( e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE )
          {
            final int leadRow = _tree.getLeadSelectionRow();
            if( leadRow != -1 )
            {
              // The direct cast relies on every root child being a DatasetTreeNode, which reload
              // ensures by inserting only those.
              DatasetTreeNode datasetTreeNode = (DatasetTreeNode) _treeModel.getChild( _treeModel.getRoot(), leadRow );
              displayDataset( datasetTreeNode.getDataset(), null );
            }
          }
          else if( e.getKeyCode() == KeyEvent.VK_DOWN )
          {
            // The arrow keys are handled here and consumed, so the tree's own key handling does
            // not move the selection again. With no lead row the lead is -1, so Down selects row
            // 0. With 5 rows and lead 4, nextRow is 5, and 5 > 5 fails, so the selection stays.
            int nextRow = _tree.getLeadSelectionRow() + 1;
            if( _tree.getRowCount() > nextRow )
            {
              setSelectedRow( nextRow );
            }

            e.consume();
          }
          else if( e.getKeyCode() == KeyEvent.VK_UP )
          {
            // Up from row 0 gives -1, and with no selection it gives -2; the check below rejects
            // both, so nothing changes.
            int nextRow = _tree.getLeadSelectionRow() - 1;
            if( nextRow > -1 )
            {
              setSelectedRow( nextRow );
            }

            e.consume();
          }
        }
      } );

      // One handler is attached as both mouse and motion listener: pointer movement updates the
      // thumbnail flyout and leaving the tree hides it.
      final FlyoutHandler flyoutHandler = new FlyoutHandler();
      _tree.addMouseListener( flyoutHandler );
      _tree.addMouseMotionListener( flyoutHandler );

      // enable drag and drop
      IDProviderDndHelper.createDragHandler( _tree, this );

      // create scroll-pane
      final WheelingScrollPane scrollPane = new WheelingScrollPane( _tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
      scrollPane.setBorder( BorderFactory.createEmptyBorder() );
      // The limitation bar sits in the column header, so it stays in place while the list scrolls.
      // A second header-style strip fills the corner above the vertical scrollbar so the header
      // line continues across it.
      scrollPane.setColumnHeaderView( createLimitationComponent( settings ) );
      scrollPane.setCorner( ScrollPaneConstants.UPPER_RIGHT_CORNER, createTreeHeaderPanel() );

      _component.add( scrollPane, GridBag.forRemainingCells().vertical( 1 ).fillBoth().noInsets().getConstraints() );
      
      // The listener captures the settings object read above and writes to widgets created earlier
      // in this method, so it is created only after all of them exist.
      _listener = new ContentSettingsAgent.ContentSettings.Listener.Adapter() {
        @Override
        public void onReload() {
          reload();
        }

        @Override
        public void onFilterChanged() {
          final ContentSettingsAgent.ContentSettings.Filter filter = settings.getFilter();
          // A stored filter whose params have no query leaves the box unchecked even when
          // filtering is enabled. This matches the filter checkbox handler, which refuses to
          // switch on such a filter.
          _filterBox.setSelected( filter != null && filter.getParams().hasQuery() && settings.isFilterEnabled() );
          _filterLabel.apply( filter != null ? filter.getParams() : null );
        }


        @Override
        public void onSearchFilterChanged() {
          final String searchFilterDisplayName = settings.getSearchFilterDisplayName();
          // The box shows checked only when a search filter exists (it has a display name) and is
          // enabled.
          _searchFilterBox.setSelected( searchFilterDisplayName != null && settings.isSearchFilterEnabled() );
          _searchField.apply( settings );
          _searchAction.setEnabled( settings.isSimpleSearchFilter() );
        }


        @Override
        public void onMaxResultCountChanged() {
          _limitationLabel.setText( getLimitationDisplayName( settings.getMaxResultCount() ) );
        }
      };
      // From here on a settings reload rebuilds the tree through reload, the same path as the
      // initial fill below.
      settings.addListener( _listener );

      // reload queues its work on the event dispatch thread, so the returned component may still
      // have an empty tree right after this call.
      reload();
    }
    
    return _component;
  }

  
  private JComponent createSettingsComponent()
  {
    // Uses the same element and release key as getComponent. Every control below writes straight
    // into this settings object and is refreshed by the listener registered in getComponent.
    final ContentSettingsAgent.ContentSettings settings = getSettings();

    final LocalizationAgent localizationAgent = _context.requireSpecialist( LocalizationAgent.TYPE );

    final JPanel settingsPanel = new JPanel( new GridBagLayout() );
    settingsPanel.setBorder( BorderFactory.createEmptyBorder( 10, 20, 10, 16 ) );

    settingsPanel.add( createFilterComponent( settings, localizationAgent ), GridBag.forRemainingCells().noInsets().getConstraints() );
    settingsPanel.add( Box.createVerticalStrut( 5 ), GridBag.forRemainingCells().noInsets().getConstraints() );

    final EnhancedSearchListener enhancedSearchHandler = new EnhancedSearchListener();

    // The initial check state reflects only the enabled flag; the listener later also requires a
    // display name.
    _searchFilterBox = new JCheckBox();
    _searchFilterBox.setSelected( settings.isSearchFilterEnabled() );
    _searchFilterBox.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent event ) {
        // With an existing search filter the box just switches it on or off. Without one, the
        // click must not leave the box checked, so the model is reset and the search selection
        // flyout opens instead.
        if( settings.getSearchFilterDisplayName() != null )
        {
          settings.setSearchFilterEnabled( _searchFilterBox.isSelected() );
        }
        else
        {
          // open search selection
          final ButtonModel model = _searchFilterBox.getModel();
          // Undoes the toggle the click just made by setting selected to false. The armed flag is
          // cleared first and set back afterwards, so the box ends up unchecked while the model
          // stays armed.
          model.setArmed( false );
          model.setSelected( false );
          model.setArmed( true );

          enhancedSearchHandler.invoke( _searchFilterBox );
        }
      }
    } );
    _searchFilterBox.setFont( _searchFilterBox.getFont().deriveFont( Font.BOLD ) );
    settingsPanel.add( _searchFilterBox, GridBag.forCell().noInsets().getConstraints() );

    _searchField = new ContentSearchField( localizationAgent, enhancedSearchHandler );
    _searchField.apply( settings );
    _searchField.setAlignmentY( 0.5f );
    // Blank or whitespace-only text removes the search filter. Any other text is passed as the new
    // filter exactly as typed, without trimming.
    _searchAction = new AbstractAction() {
      public void actionPerformed( ActionEvent event ) {
        final String text = _searchField.getText();
        if( text.trim().isEmpty() )
        {
          settings.unsetSearchFilter();
        }
        else
        {
          settings.setSearchFilter( text );
        }
      }
    };
    // Disabled unless the settings report a simple search filter, so Enter and the button do
    // nothing while another kind of search filter is active.
    _searchAction.setEnabled( settings.isSimpleSearchFilter() );
    _searchField.registerKeyboardAction( _searchAction, KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), JComponent.WHEN_FOCUSED );
    // Text changes in the field are reported to a listener that receives the search action.
    _searchField.getDocument().addDocumentListener( new ContentSearchFieldListener( _searchAction ) );
    settingsPanel.add( _searchField, GridBag.forCell().horizontal( 1 ).noInsets().getConstraints() );

    // The four icons cover the normal, hover, pressed and disabled states. The disabled icon shows
    // while _searchAction is disabled.
    final ToolButton searchButton = new ToolButton( _searchAction,
      IconLibrary.getIcon( "button_startSearchCS" ),
      IconLibrary.getIcon( "button_startSearchCS_hover" ),
      IconLibrary.getIcon( "button_startSearchCS_pressed" ) );
    searchButton.setDisabledIcon( IconLibrary.getIcon( "button_startSearchCS_disabled" ) );
    searchButton.setToolTipText( localizationAgent.getMessage( "de.galbevo.firstspirit.client_Search.searchButton" ) );
    searchButton.addActionListener( _searchAction );
    searchButton.setBorder( null );
    settingsPanel.add( searchButton, GridBag.forRemainingCells().horizontal( 0 ).fillNone().noInsets().getConstraints() );

    settingsPanel.add( Box.createVerticalStrut( 5 ), GridBag.forRemainingCells().noInsets().getConstraints() );

    final JLabel sortingLabel = new JLabel( localizationAgent.getMessage( "fs-resource.gui.ui.views.Content2ParamsView_sorting" ) );
    sortingLabel.setFont( sortingLabel.getFont().deriveFont( Font.BOLD ) );
    settingsPanel.add( sortingLabel, GridBag.forRemainingCells().noInsets().left( 22 ).getConstraints() );

    // The sorting controls write into the same settings object as the filter and search controls.
    final OrderPanel orderPanel = new OrderPanel( _context, settings, false );
    settingsPanel.add( orderPanel, GridBag.forRemainingCells().noInsets().left( 3 ).getConstraints() );

    // The whole settings area starts hidden; the header toggle button is what shows it.
    settingsPanel.setVisible( false );

    return settingsPanel;
  }

  
  /**
   * Picks the message by count. A positive count gives the "display N" message with the number as
   * its argument, so 50 fills the message with "50". Zero or a negative count gives the "display
   * all" message.
   */
  private String getLimitationDisplayName( int maxResultCount ) {
    final LocalizationAgent localizationAgent = _context.requireSpecialist( LocalizationAgent.TYPE );
    if( maxResultCount > 0 )
    {
      return localizationAgent.getMessage( "fs-resource.fs.client.gui.tree.store.contentstore.ContentTable_DisplayNDataSets",
        String.valueOf( maxResultCount ) );
    }
    else
    {
      return localizationAgent.getMessage(
        "fs-resource.fs.client.gui.tree.store.contentstore.ContentTable_DisplayAllDataSets" );
    }
  }

  
  /**
   * Can be called before the component exists: the dataset is remembered, the renderer update is
   * skipped and setSelectedRow returns early. The row is the dataset's index in the settings list.
   * A dataset that is not in the current list gives -1, which clears the tree selection while the
   * remembered dataset stays set.
   */
  public void setSelectedDataset( Dataset dataset )
  {
    _selectedDataset = dataset;
    if( _renderer != null )
    {
      _renderer.setSelection( dataset );
    }
    
    // update selection
    final ContentSettingsAgent.ContentSettings settings = getSettings();
    final List<Dataset> datasets = settings.getDatasets();
    final int index = datasets.indexOf( dataset );
    setSelectedRow( index );
  }

  
  /**
   * Does nothing before the component is built; afterwards the repaint redraws every row through
   * the renderer.
   */
  public void onDisplayLanguageChange()
  {
    // repaint tree
    if( _tree != null )
    {
      _tree.repaint();
    }
  }
  

  /**
   * Queues the change through EventDispatchThreadHelper rather than applying it at once; a row of
   * -1 clears the selection.
   */
  private void setSelectedRow( final int row ) {
    if( _tree == null )
    {
      return;
    }

    EventDispatchThreadHelper.invokeLater( new Runnable() {
      public void run() {
        if( row != -1 )
        {
          _tree.setSelectionInterval( row, row );

          final Rectangle visibleRect = _tree.getVisibleRect();
          final Rectangle bounds = _tree.getRowBounds( row );
          // Scrolls only when the row lies partly or wholly outside the visible area. With a
          // visible range of y 0 to 200, a row at y 190 with height 20 ends at 210 > 200, so it
          // scrolls. Null bounds (row not laid out) skip scrolling.
          if( bounds != null && ( bounds.y < visibleRect.y || bounds.getMaxY() > visibleRect.getMaxY() ) )
          {
            _tree.scrollRowToVisible( row );
          }
        }
        else
        {
          _tree.clearSelection();
        }
      }
    } );
  }

  
  /**
   * The event is null for keyboard and navigation calls, and then no mouse-based configuration is
   * applied. If no display operation is available, nothing happens.
   */
  private void displayDataset( final Dataset dataset, final MouseEvent event ) {
    // display the dataset via DisplayElementOperation
    final OperationAgent operationAgent = _context.requireSpecialist( OperationAgent.TYPE );
    final DisplayElementOperation operation = operationAgent.getOperation( DisplayElementOperation.TYPE );
    if( operation != null )
    {
      final JavaClientDisplayElementConfigurator configurator = operation.getConfigurator(
        JavaClientDisplayElementConfigurator.class );
      
      // configure operation if called via mouse event (may open in new tab)
      if( event != null )
      {
        configurator.configureFrom( event );
      }

      // Unless the event asks for a new tab, the display is made editable when the view's
      // remembered selected dataset is locked. The test reads _selectedDataset, not the dataset
      // argument.
      if( !ClientUtil.newTab( event ) )
      {
        // Copies the field into a local so the null check and the isLocked call use the same
        // object.
        final Dataset selectedDataset = _selectedDataset;
        if( selectedDataset != null && selectedDataset.isLocked() )
        {
          configurator.setDisplayEditable();
        }
      }
      
      // perform operation
      try
      {
        operation.perform( dataset );
      }
      catch( OperationSetupException e )
      {
        // Setup failures are reported as an error request carrying the exception's localized
        // message. requireNonNull throws if no RequestOperation is available.
        final RequestOperation request = Objects.requireNonNull( operationAgent.getOperation( RequestOperation.TYPE ) );
        request.setKind( RequestOperation.Kind.ERROR );
        request.perform( e.getLocalizedMessage() );
      }
    }
  }
  

  private JComponent createFilterComponent( final ContentSettingsAgent.ContentSettings settings,
                                                   LocalizationAgent localizationAgent )
  {
    // the panel
    final JPanel component = new JPanel();
    // LINE_AXIS lays out the checkbox, a 5 px gap and the filter label in one row.
    component.setLayout( new BoxLayout( component, BoxLayout.LINE_AXIS ) );
    
    // the label "Filter"
    _filterBox = new JCheckBox( localizationAgent.getMessage( "fs-resource.gui.ui.views.Content2View_filter" ),
      settings.isFilterEnabled() );
    _filterBox.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent event ) {
        final ContentSettingsAgent.ContentSettings.Filter filter = settings.getFilter();
        // A filter counts as usable only when it exists and its params have a query. Otherwise the
        // click opens the filter flyout and forces the box back to unchecked, the same model reset
        // the search checkbox uses.
        if( filter == null || !filter.getParams().hasQuery() )
        {
          // open filter selection
          openFilterFlyout( component );

          final ButtonModel model = _filterBox.getModel();
          model.setArmed( false );
          model.setSelected( false );
          model.setArmed( true );
        }
        else
        {
          // With a usable filter the box switches filtering on or off directly.
          settings.setFilterEnabled( _filterBox.isSelected() );
        }
      }
    } );
    _filterBox.setFont( _filterBox.getFont().deriveFont( Font.BOLD ) );
    component.add( _filterBox );
    component.add( Box.createHorizontalStrut( 5 ) );

    // the filter item
    _filterLabel = new Content2ParamsLabel( _context );
    final ContentSettingsAgent.ContentSettings.Filter filter = settings.getFilter();
    // A missing filter is applied to the label as null params.
    _filterLabel.apply( filter != null ? filter.getParams() : null );
    _filterLabel.addClickListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent event ) {
        // open filter selection
        openFilterFlyout( component );
      }
    } );
    component.add( _filterLabel );

    return component;
  }


  /**
   * Takes the tooltip window manager shared for this view's component and hides it first. That
   * closes any flyout already open, such as the search selector, before this one replaces its
   * content.
   */
  private void openFilterFlyout( JComponent reference )
  {
    final TooltipWindowManager windowManager = TooltipWindowManager.sharedInstance( getComponent(), false );
    windowManager.setVisible( false );

    final TemporaryFilterSelector filterSelector = new TemporaryFilterSelector( _context, getSettings() );
    filterSelector.setCloseHandler( new SignalListener() {
      @Override
      public void onEvent() {
        windowManager.setVisible( false );
      }
    } );

    windowManager.component( filterSelector.getComponent() );
    // The context area spans the view's width from x 1 and covers the reference component with one
    // pixel to spare above and below. A reference at y 40 with height 20 gives a rectangle
    // starting at y 39 with height 22.
    windowManager.contextArea( new Rectangle( 1, reference.getY() - 1,
        getComponent().getWidth(), reference.getHeight() + 2 ) );
    windowManager.offset( 6 );
    windowManager.paintContextAreaOverlay( false );
    windowManager.enableKeyEvents( true );
    windowManager.setVisible( true );
  }


  /**
   * Builds the bar above the list: an arrow and the current row-limit text. A left click on either
   * opens the same limit menu.
   */
  private JComponent createLimitationComponent( final ContentSettingsAgent.ContentSettings settings )
  {
    final JPanel component = createTreeHeaderPanel();
    component.setLayout( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );

    final JLabel arrow = new JLabel( IconLibrary.getIcon( "navigation/contentstore/option_arrow.png" ) );
    arrow.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) );
    GuiUtil.setPreferredHeight( arrow, 16 );
    final JPanel arrowContainer = createTreeHeaderComponent( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
    arrowContainer.add( arrow );
    component.add( arrowContainer );
    component.add( Box.createHorizontalStrut( 1 ) );

    // The text is kept current by the settings listener's onMaxResultCountChanged.
    _limitationLabel = new JLabel( getLimitationDisplayName( settings.getMaxResultCount() ) );
    _limitationLabel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 1, 5 ) );
    _limitationLabel.setFont( _limitationLabel.getFont().deriveFont( 11F ) );
    _limitationLabel.setForeground( LIMITATION_LABEL_COLOR );
    final JPanel labelContainer = createTreeHeaderComponent( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
    labelContainer.add( _limitationLabel );
    component.add( labelContainer );

    final MouseAdapter mouseAdapter = new LimitationMouseHandler( settings, arrow );
    arrow.addMouseListener( mouseAdapter );
    _limitationLabel.addMouseListener( mouseAdapter );

    return component;
  }

  
  /**
   * Runs later on the event dispatch thread. It clears the root and inserts one node per dataset
   * in list order, so row i shows datasets.get(i). Each node receives the whole list and its own
   * index. An empty list leaves the root without children.
   */
  private void reload() {
    EventDispatchThreadHelper.invokeLater( new Runnable() {
      public void run() {
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) _treeModel.getRoot();
        root.removeAllChildren();
        
        final ContentSettingsAgent.ContentSettings settings = getSettings();
        final List<Dataset> datasets = settings.getDatasets();
        for( int i = 0; i < datasets.size(); i++ )
        {
          final DatasetTreeNode treeNode = new DatasetTreeNode( _context, datasets, i );
          _treeModel.insertNodeInto( treeNode, root, i );
        }
        _treeModel.reload();
        _tree.expandRow( 0 );
        // The remembered selection is applied again by object. After a reorder it moves to the
        // dataset's new index, and it is cleared if the dataset is no longer listed.
        if( _selectedDataset != null )
        {
          setSelectedDataset( _selectedDataset );
        }
      }
    } );
  }


  /**
   * Looked up again on each call from the ContentSettingsAgent, keyed by the element and the
   * release flag.
   */
  private ContentSettingsAgent.ContentSettings getSettings()
  {
    return _context.requireSpecialist( ContentSettingsAgent.TYPE ).getSettings( _element, _release );
  }


  /**
   * A right click on an unselected row first selects it, replacing the old selection because the
   * tree allows only one, so the menu acts on the row under the pointer. A click outside every row
   * opens nothing. As elsewhere, the row number is used as the root child index.
   */
  private void openContextMenu( final MouseEvent e )
  {
    final int row = _tree.getRowForLocation( e.getX(), e.getY() );
    if( row == -1 )
    {
      return;
    }

    if( !_tree.isRowSelected( row ) )
    {
      _tree.setSelectionRow( row );
    }
    DatasetTreeNode datasetTreeNode = (DatasetTreeNode) _treeModel.getChild( _treeModel.getRoot(), row );
    final List<IDProvider> elements = new ArrayList<IDProvider>();
    final TreePath[] selectionPaths = _tree.getSelectionPaths();
    if( selectionPaths != null )
    {
      for( final TreePath treePath : selectionPaths )
      {
        final DatasetTreeNode treeNode = (DatasetTreeNode) treePath.getLastPathComponent();
        elements.add( treeNode.getDataset() );
      }
    }

    // The row under the pointer is the focus element; the selected datasets form the element list.
    openContextMenu( datasetTreeNode.getDataset(), elements, e, _tree );
  }


  /**
   * Maps the store elements to their UI elements, then sends a context-menu selection event
   * followed by an open-menu event at the pointer position relative to the invoker. If the focus
   * element has no UI element, nothing is sent. Other elements are added to the list even when
   * their mapping is null.
   */
  private void openContextMenu( IDProvider focusElement, Collection<IDProvider> elements, MouseEvent e,
                                       JComponent invoker )
  {
    final UIStoreAgent uiStoreAgent = _context.requireSpecialist( UIStoreAgent.TYPE );
    final GuiStoreElement focusUiElement = uiStoreAgent.getUiElement( focusElement );

    final List<GuiStoreElement> uiElements = new ArrayList<>();
    for( IDProvider element : elements )
    {
      GuiStoreElement uiElement = uiStoreAgent.getUiElement( element );
      uiElements.add( uiElement );
    }

    if( focusUiElement != null )
    {
      final ActionEventsAgent actionEventsAgent = _context.requireSpecialist( ActionEventsAgent.TYPE );
      actionEventsAgent.process( SelectionEvents.select( new GuiStoreElementSelection( GuiStoreElementSelection.CONTEXT_MENU, uiElements,
        focusUiElement ) ), null );
      actionEventsAgent.process( GuiStoreElementContextMenuHandler.open( invoker, e.getX(), e.getY(), false ), null );
    }
  }


  /**
   * Creates a 19 px high strip with a bottom line in the activeCaptionBorder color, wrapped around
   * the panel's own border. It is used for the limitation bar and for the scroll pane's upper
   * right corner.
   */
  private static JPanel createTreeHeaderPanel()
  {
    final JPanel panel = new JPanel();
    panel.setName( "contentSnippetTreeHeader" );
    GuiUtil.setPreferredHeight( panel, 19 );
    panel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 0, 0, 1, 0, UIManager.getColor( "activeCaptionBorder" ) ), panel.getBorder() ) );
    return panel;
  }


  private JPanel createTreeHeaderComponent( LayoutManager layoutManager )
  {
    final JPanel component = new JPanel( layoutManager );
    component.setName( "contentSnippetTreeHeaderComponent" );
    return component;
  }

  
  /**
   * Builds the 30 px header: the clickable element name with its icon, a "(release)" or
   * "(current)" suffix, and the settings toggle on the right. A popup trigger anywhere on the
   * header opens the context menu for the content element itself.
   */
  private JComponent createHeaderComponent()
  {
    final JPanel panel = new JPanel( new BorderLayout( 0, 0 ) );
    panel.setName( "contentSnippetHeader" );

    final JPanel labelPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
    panel.add( labelPanel, BorderLayout.CENTER );

    final Icon icon = _element.isFiltered() ? ICON_FILTERED : ICON;
    String text = _context.requireSpecialist( UIAgent.TYPE ).getDisplayName( _element );

    _headerLabel = new UnderlinedLabel( text );
    // Clicking the name opens the full content view through ShowContentViewAction.
    _headerLabel.addClickListener( new ShowContentViewAction() );
    _headerLabel.setIcon( icon );
    _headerLabel.setHorizontalAlignment( SwingConstants.LEFT );
    _headerLabel.setFont( _headerLabel.getFont().deriveFont( Font.BOLD ) );
    _headerLabel.setForeground( Color.WHITE );
    _headerLabel.setForegroundHover( Color.WHITE );

    labelPanel.add( _headerLabel );

    final JLabel release = new JLabel();
    release.setFont( release.getFont().deriveFont( release.getFont().getSize() - 1f ) );
    release.setBorder( BorderFactory.createEmptyBorder( 2, 0, 0, 0 ) );
    release.setForeground( Color.WHITE );
    release.setHorizontalAlignment( SwingConstants.LEFT );

    if( _release )
    {
      release.setText( '(' + _context.requireSpecialist( LocalizationAgent.TYPE ).getMessage(
        "fs.client.gui.tree.store.contentstore.CSContentView_release" ) + ')' );
    }
    else
    {
      release.setText( '(' + _context.requireSpecialist( LocalizationAgent.TYPE ).getMessage(
        "fs.client.gui.tree.store.contentstore.CSContentView_current" ) + ')' );
    }

    labelPanel.add( release );

    panel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 0, 0, 1, 0, UIManager.getColor( "activeCaptionBorder" ) ), panel.getBorder() ) );
    
    // Only the height is forced; the width keeps its preferred value.
    final Dimension dimension = panel.getPreferredSize();
    dimension.height = 30;
    panel.setPreferredSize( dimension );
    
    panel.addMouseListener( new MouseAdapter() {
      @Override
      public void mousePressed( MouseEvent e ) {
        if( e.isPopupTrigger() )
        {
          openContextMenu( _element, Collections.singleton( _element ), e, panel );
        }
      }

      
      @Override
      public void mouseReleased( MouseEvent e ) {
        if( e.isPopupTrigger() )
        {
          openContextMenu( _element, Collections.singleton( _element ), e, panel );
        }
      }
    } );

    _toggleSettingsVisibility = new ToggleButton();
    _toggleSettingsVisibility.setBorderPainted( false );
    _toggleSettingsVisibility.setContentAreaFilled( false );
    _toggleSettingsVisibility.setRequestFocusEnabled( false );
    _toggleSettingsVisibility.setFocusable( false );
    _toggleSettingsVisibility.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e )
      {
        toggleSettingsVisibility();
      }
    } );
    // On the first build this runs before _settingsComponent exists, so it sets the "show
    // settings" icon and tooltip.
    updateToggleButton();
    panel.add( _toggleSettingsVisibility, BorderLayout.EAST );

    return panel;
  }
  
  
  /**
   * The state is read from the settings panel's visibility, and a null panel counts as hidden.
   */
  private void updateToggleButton()
  {
    final boolean visible = _settingsComponent != null && _settingsComponent.isVisible();
    _toggleSettingsVisibility.setIcon( visible ? IconLibrary.viewsContentStoreHideSettings : IconLibrary.viewsContentStoreShowSettings );
    LocalizationAgent localizationAgent = _context.requireSpecialist( LocalizationAgent.TYPE );
    _toggleSettingsVisibility.setToolTipText( visible ? localizationAgent.getMessage( "fs-resource.gui.ui.views.ContentSnippetView_hideSettings" ) : localizationAgent.getMessage( "fs-resource.gui.ui.views.ContentSnippetView_showSettings" ) );
  }
  
  
  /**
   * The flip runs on the event dispatch thread, and the icon and tooltip are updated in the same
   * task so they match the new visibility.
   */
  private void toggleSettingsVisibility()
  {
    EventDispatchThreadHelper.invokeLater( new Runnable() {
      public void run()
      {
        final boolean visible = !_settingsComponent.isVisible();
        _settingsComponent.setVisible( visible );
        updateToggleButton();
      }
    } );    
  }


  /**
   * Opens a popup menu of the allowed row limits below the arrow. Each item writes its value into
   * the settings, and the settings listener then updates the label.
   */
  private class LimitationMouseHandler extends MouseAdapter
  {
    private final ContentSettingsAgent.ContentSettings _settings;
    private final JLabel _invoker;


    LimitationMouseHandler( ContentSettingsAgent.ContentSettings settings, JLabel invoker ) {
      _settings = settings;
      _invoker = invoker;
    }


    @Override
    public void mouseClicked( MouseEvent e ) {
      // Only a single left click opens the menu.
      if( SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 1 )
      {
        final JPopupMenu menu = new JPopupMenu();
        for( final Integer option : _settings.getMaxResultCountOptions() )
        {
          // The item matching the current limit starts checked.
          final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem( getLimitationDisplayName( option ),
            option == _settings.getMaxResultCount() );
          menuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
              _settings.setMaxResultCount( option );
            }
          } );
          menu.add( menuItem );
        }
        // Places the menu one pixel left of the arrow and one pixel below it.
        menu.show( _invoker, -1, _invoker.getHeight() + 1 );
      }
    }
  }


  /**
   * Opens the search selector flyout in the view's shared tooltip window. It is used by the search
   * checkbox when no search filter exists and is also given to the search field.
   */
  private class EnhancedSearchListener implements UnaryProcedure<Component>
  {
    @Override
    public void invoke( final Component invoker )
    {
      final TooltipWindowManager windowManager = TooltipWindowManager.sharedInstance( getComponent(), false );
      windowManager.setVisible( false );

      final SearchSelector searchSelector = new SearchSelector( getSettings(), _context );
      searchSelector.setCloseHandler( new SignalListener() {
        @Override
        public void onEvent() {
          windowManager.setVisible( false );
        }
      } );

      windowManager.component( searchSelector.getComponent() );
      // The context area covers the invoker with 5 px extra above and below, across the view's
      // width. An invoker at y 30 with height 20 gives y 25 and height 30.
      windowManager.contextArea( new Rectangle( 1, invoker.getY() - 5,
          getComponent().getWidth(), invoker.getHeight() + 10 ) );
      windowManager.offset( 6 );
      windowManager.paintContextAreaOverlay( false );
      windowManager.enableKeyEvents( true );
      windowManager.setVisible( true );
    }
  }


  /**
   * Shows a dataset's thumbnail while the pointer is over the right edge of its row and hides it
   * otherwise. It uses its own tooltip window created for the tree, separate from the shared
   * window of the filter and search flyouts.
   */
  private class FlyoutHandler extends MouseAdapter
  {
    private final TooltipWindowManager _tooltipWindowManager;


    FlyoutHandler()
    {
      _tooltipWindowManager = TooltipWindowManager.createInstance( _tree, true, false );
    }


    @Override
    public void mouseExited( MouseEvent e )
    {
      checkFlyout( e );
    }


    @Override
    public void mouseMoved( MouseEvent e )
    {
      checkFlyout( e );
    }


    private void checkFlyout( MouseEvent e )
    {
      MouseEvent mouseEvent = e;
      // Events from other components are converted into tree coordinates before the row lookup.
      if( e.getComponent() != _tree )
      {
        mouseEvent = SwingUtilities.convertMouseEvent( mouseEvent.getComponent(), mouseEvent, _tree );
      }

      int row = _tree.getClosestRowForLocation( mouseEvent.getPoint().x, mouseEvent.getPoint().y );
      final Rectangle bounds = _tree.getRowBounds( row );

      // getClosestRowForLocation returns a row even for points between or below rows, so the
      // bounds test discards those. The flyout appears only in the rightmost 50 px: with a tree
      // 300 px wide, x must be at least 250.
      if( bounds == null || !bounds.contains( e.getPoint() ) || e.getX() < _tree.getWidth() - 50 )
      {
        row = -1;
      }

      // Rows at or beyond the root's child count are ignored.
      if( row != -1 && row < _treeModel.getChildCount( _treeModel.getRoot() ) )
      {
        // The anchor area is widened to start at x 0 and grown by one pixel to the right and
        // downward; rows after the first also extend one pixel upward.
        bounds.x = 0;
        bounds.height++;

        if( row != 0 )
        {
          bounds.y--;
          bounds.height++;
        }
        bounds.width++;

        final Object child = _treeModel.getChild( _treeModel.getRoot(), row );
        if( child instanceof DatasetTreeNode )
        {
          final Language displayLanguage = _context.requireSpecialist( UIAgent.TYPE ).getDisplayLanguage();
          // The thumbnail depends on the display language. It can arrive as a ready icon, as a
          // media element turned into an icon by the IconAgent, or as a URL loaded into an icon.
          Image<?> thumb = ( (DatasetTreeNode) child ).getThumb( displayLanguage );
          if( thumb != null ) {
            final Icon icon = thumb.supply( new Image.Consumer<Icon>() {
              @Override public Icon consume(Icon icon) { return icon; }

              @Override public Icon consume(Media media) { return _context.requireSpecialist( IconAgent.TYPE ).getIcon( media, displayLanguage ); }

              @Override public Icon consume(String url) { return Images.createIconFromUrl( url ); }
            } );
            // Every path that does not show an icon falls through to hiding the window, including
            // rows without thumbnails.
            if ( icon != null )
            {
              _tooltipWindowManager.component( new JLabel( icon ) );
              _tooltipWindowManager.background( FlatTreeUI.HOVER_BACKGROUND );
              _tooltipWindowManager.contextArea( bounds );
              _tooltipWindowManager.offset( 22 );
              _tooltipWindowManager.setVisible( true );
              return;
            }
          }
        }
      }

      _tooltipWindowManager.setVisible( false );
    }
  }


  /**
   * Returns one transfer item per selected dataset row, each built with the dataset's project and
   * this view's context. With no selection the list is empty.
   */
  @Override
  public Collection<TransferDataItem<IDProvider>> getTransferableDataItems()
  {
    final List<TransferDataItem<IDProvider>> result = new ArrayList<TransferDataItem<IDProvider>>();
    TreePath[] selectionPaths = _tree.getSelectionPaths();
    if( selectionPaths != null )
    {
      for( final TreePath treePath : selectionPaths )
      {
        final Object lastPathComponent = treePath.getLastPathComponent();
        if( lastPathComponent instanceof DatasetTreeNode )
        {
          final DatasetTreeNode datasetTreeNode = (DatasetTreeNode) lastPathComponent;
          Dataset dataset = datasetTreeNode.getDataset();
          result.add( IDProviderTransferDataItems.create( dataset, dataset.getProject(), null, _context ) );
        }
      }
    }
    return result;
  }
  
  
  /**
   * Datasets dragged out are not removed from this view, so the erase hook below does nothing.
   */
  @Override
  public boolean isEraseSupporting()
  {
    return false;
  }


  @Override
  public void eraseFlavorMappedDataItems( DataFlavor flavor )
  {
    // do nothing
  }


  /**
   * Header button that shows hover through opacity instead of painting a border or background.
   */
  private static class ToggleButton extends JButton {

    ToggleButton() {
      setContentAreaFilled( false );
      setBorder( BorderFactory.createEmptyBorder( 0, 7, 0, 7 ) );
      setMargin( null );
      setRequestFocusEnabled( false );
      setFocusable( false );
      // Goes through the overridden setEnabled so the hand cursor is set from the start.
      setEnabled( true );
    }


    @Override
    public void setEnabled(boolean enabled ) {
      setCursor( enabled ? Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) : Cursor.getDefaultCursor() );
      super.setEnabled( enabled );
    }


    @Override
    protected void paintComponent( Graphics g ) {
      // Opacity is 0.4 when disabled, full while the pointer is over the button, and 0.8
      // otherwise. The composite is set on the passed Graphics before the normal painting.
      final float alpha = !isEnabled() ? 0.4f :
              getModel().isRollover() ? 1f : 0.8f;

      ( (Graphics2D) g ).setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, alpha ) );

      super.paintComponent( g );
    }
  }


  /**
   * Reports a click only if press and release happened on the same tree path.
   */
  private abstract static class ClickHandler extends MouseAdapter
  {
    private final JTree _tree;
    /**
     * Path under the pointer at press time. It is null when the press missed every row and is
     * cleared after each release.
     */
    private TreePath _pathPressed;


    ClickHandler( JTree tree )
    {
      _tree = tree;
    }


    @Override
    public void mousePressed( MouseEvent e )
    {
      _pathPressed = _tree.getPathForLocation( e.getX(), e.getY() );
    }


    @Override
    public void mouseReleased( MouseEvent e )
    {
      final TreePath path = _tree.getPathForLocation( e.getX(), e.getY() );
      // A release over empty space gives a null path and reports nothing.
      if( path != null && path.equals( _pathPressed ) )
      {
        onClick( path, e );
      }
      _pathPressed = null;
    }


    abstract void onClick( TreePath treePath, MouseEvent e );
  }

  /**
   * The dataset list tree: flat look, single selection, hover tracking, autoscroll while dragging,
   * and path navigation that opens datasets.
   */
  private class DatasetTree extends EventProcessingTree implements NoGenericClipboardHandling, Autoscroll,
          TreePathNavigating
  {
    private final AutoscrollSupport _autoscrollSupport;

    DatasetTree( TreeModel model )
    {
      super( model );

      setUI( new FlatTreeUI() );
      getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
      TreeHoverListener.install( this );
      _autoscrollSupport = AutoscrollSupport.install( this );
      // A drop target that accepts no actions. Swing's drop target drives the Autoscroll methods
      // below while something is dragged over the tree.
      new DropTarget( this, DnDConstants.ACTION_NONE, null );
    }


    @Override protected boolean processMouseEvent(Object object, MouseEvent e) {
      return true;
    }

    /**
     * Because the tree follows the viewport width, its width equals the visible width, which the
     * flyout's rightmost-50-px test measures against.
     */
    @Override public boolean getScrollableTracksViewportWidth()
    {
      // always fit the viewport width
      return true;
    }

    @Override public Insets getAutoscrollInsets() { return _autoscrollSupport.getAutoscrollInsets(); }

    @Override public void autoscroll(Point cursorLocn) { _autoscrollSupport.autoscroll( cursorLocn ); }

    /**
     * Opens the dataset at the navigated path the same way Enter does, without a mouse event.
     */
    @Override
    public void navigate(TreePath treePath) {
      final Object lastPathComponent = treePath.getLastPathComponent();
      if( lastPathComponent instanceof DatasetTreeNode )
      {
        Dataset dataset = ( (DatasetTreeNode) lastPathComponent ).getDataset();
        displayDataset( dataset, null );
      }
    }
  }

  /**
   * When the header name is clicked, shows the full content view for the element and, once it is
   * shown, selects the remembered dataset there.
   */
  private class ShowContentViewAction implements ActionListener
  {
    @Override public void actionPerformed( ActionEvent e ) {
      ClientUtil.show( _element ).callBack( applySelectionCallback() ).execute();
    }


    private DoneCallback applySelectionCallback()
    {
      // Without a remembered dataset no callback is passed.
      if( _selectedDataset == null )
        return null;

      return new ApplyDatasetSelection( _selectedDataset );
    }


    private class ApplyDatasetSelection extends DoneCallback.Adapter
    {
      private final Dataset _dataset;


      ApplyDatasetSelection( Dataset dataset ) {
        _dataset = dataset;
      }


      /**
       * Looks up the element's editorial view control and focuses the datasets view that matches
       * the release flag. It then selects the dataset if that view has a selection aspect. The
       * selection is attempted whatever the success flag says.
       */
      @Override public void onDone()
      {
        final EditorialViewControlAgent viewControls = _context.requireSpecialist( EditorialViewControlAgent.TYPE );
        final EditorialViewControlAgent.UIControl content = viewControls.requireControl( _element );

        final UIViewAgent uiViewAgent = _context.requireSpecialist( UIViewAgent.TYPE );
        final UIViewAgent.Identity identity = _release ?
          UIViewAgent.Identity.DATASETS_RELEASE :
          UIViewAgent.Identity.DATASETS_CURRENT;
        final ViewFocus viewFocus = uiViewAgent.createFocus( uiViewAgent.getIdentifier( identity ), null );

        content.focusOn( viewFocus, new OutcomeCallback() {
          @Override public void onDone(boolean success)
          {
            final SelectionAware selectionAware = content.getAspect( SelectionAware.TYPE );
            if( selectionAware != null )
              selectionAware.setSelection( Collections.singleton( _dataset ) );
          }
        } );
      }

    }

  }

}

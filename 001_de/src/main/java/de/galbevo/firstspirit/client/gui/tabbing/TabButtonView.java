/*
 * Shows the tabs of a tab model as a horizontal strip of Swing buttons and keeps that strip in
 * step with the model's insert, close, select, move, replace and property events, passing each
 * event on to an optional chained listener afterwards. Scrollable and fixed tabs are held in two
 * ordered button lists, and each list backs its own ButtonPanel whose layout places buttons in
 * list order. Reordering a list and then revalidating is therefore all it takes to move tabs on
 * screen. The visible bar is built lazily on the first getComponent call and holds a scroll pane
 * with scroll buttons and a list button, with fixed tabs placed at its east side. Drags of tabs
 * and of store elements are routed through TabButtonPanelDropTarget, which records a drop-arrow
 * position and target index that the bar paints.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.DragInfo;
import de.galbevo.firstspirit.client.datatransfer.DropHandler;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.MediaDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.navigate.DropTargetNavigator;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * TabButtonView - rendert alle anzuzeigenden Tabs entsprechend einstellbarer Konfiguration.
 */
@findbugs.SuppressWarnings( { "SIC_INNER_SHOULD_BE_STATIC_ANON", "SIC_INNER_SHOULD_BE_STATIC_ANON" } )
public class TabButtonView extends TabModelChangeListener.Adapter implements TabHost {

  /**
   * Der TestName des TabsBar.
   */
  public static final String TEST_NAME_TABS_BAR = TabsBar.class.getName();

  /**
   * Der TestName der TabButtonView.
   */
  public static final String TEST_NAME_TAB_BUTTON_VIEW = TabButtonView.class.getName();

  /**
   * ClientProperty if button has changed
   */
  public static final Object BUTTON_CHANGED = new Object();

  // Used only as the logging category when a tab identifier cannot be read from a transferable.
  private static final Class<TabButtonView> LOGGER = TabButtonView.class;

  // Supplies the margins, tab images and arrow y-coordinates used by the bar, the scroll buttons
  // and the list button.
  private final TabStyle _tabStyle;

  /* enable d&d capabilities */
  private final boolean _isDragEnabled;
  // The drop flag decides whether getTabsBar installs the panel drop target; both flags are handed
  // to every TabButton created in tabInserted.
  private final boolean _isDropEnabled;

  // The same list instance is shared with the scrollable panel's layout comparator, so its order
  // is the on-screen order; tabMoved and the sort menu reorder it in place.
  private volatile List<TabButton> _buttons;
  // Fixed tabs are kept apart from the scrollable ones and are laid out by _fixedButtonPanel in
  // this list's order.
  private volatile List<TabButton> _fixedButtons;

  // Null until getTabsBar first runs; while it is null addButton does nothing, and the pending
  // buttons are added when the bar is built.
  private volatile TabsBar _tabsBar;
  private ButtonPanel _buttonPanel;
  private ButtonPanel _fixedButtonPanel;
  // Shown only while some button is not fully visible; its visibility also doubles as the
  // "scrolling enabled" flag that the scroll buttons read when painting.
  private volatile ListButton _listButton;
  // The selected button, or null when nothing is selected or the selected tab was closed.
  private volatile TabButton _selection;
  // Key holds the left scroll button and value the right one; both stay null until getTabsBar
  // creates the scroll button panels.
  private volatile Pair<JComponent, JComponent> _scrollButtons;

  // Exists only when drop is enabled and the bar was built, which is why every drag callback below
  // checks it for null.
  private TabButtonPanelDropTarget _dropControl;

  // Maps menu labels to comparators; insertion order gives the order of entries in the sort
  // submenu, which is only offered when this map is non-empty.
  private LinkedHashMap<String, Comparator<TabButton>> _comparators;

  // Read when a sort entry is chosen; while false, the chosen comparator is reversed, and a new
  // view starts in that state.
  private boolean _sortAscending;

  // One-shot timer that makes the list button blink after a tab was added out of sight; a
  // selection change stops it.
  private Timer _blinkTimer;

  // Receives every model event after this view has handled it; only one listener is held at a
  // time.
  private TabModelChangeListener _listener;

  // A single flag switches both drag and drop on or off.
  public TabButtonView( final TabStyle tabStyle, boolean enableDragAndDrop ) {
    this( tabStyle, enableDragAndDrop, enableDragAndDrop );
  }

  public TabButtonView( final TabStyle tabStyle, boolean enableDrag, boolean enableDrop ) {
    this._tabStyle = tabStyle;
    this._isDragEnabled = enableDrag;
    this._isDropEnabled = enableDrop;

    // The lists must exist before initUI, because each ButtonPanel keeps a reference to its list
    // for its layout.
    this._buttons = new CopyOnWriteArrayList<TabButton>();
    this._fixedButtons = new CopyOnWriteArrayList<TabButton>();

    initUI();
  }

  // Prepares the panels and the list button; the bar that contains them is built later in
  // getTabsBar.
  private void initUI() {
    this._scrollButtons      = Pair.create( null, null );
    this._buttonPanel        = new ButtonPanel( _buttons );
    this._listButton         = new ListButton();
    this._fixedButtonPanel   = new ButtonPanel( _fixedButtons );
    final int top = getTabStyle().getTopMargin( true );
    // The fixed panel gets the same top margin as the scroll pane, so both rows of buttons line up
    // vertically.
    this._fixedButtonPanel.setBorder( BorderFactory.createEmptyBorder( top, 19, 0, 21 ) );
  }


  // Replaces any earlier listener; this method itself never throws the declared exception.
  void setTabModelChangeListener( TabModelChangeListener listener ) throws TooManyListenersException {
    _listener = listener;
  }

  TabModelChangeListener getTabModelChangeListener() {
    return _listener;
  }

  // The first call builds the whole bar, so buttons inserted before that only become visible from
  // this point on.
  public JComponent getComponent() {
    return getTabsBar();
  }

  // ------------------------------------------------------------------------------

  private synchronized TabsBar getTabsBar() {
    // Runs once; the method is synchronized so that two concurrent first calls cannot build two
    // bars.
    if ( _tabsBar == null ) {
      // The custom drop target is attached to the scrollable panel before the panel is wrapped;
      // fixed buttons get no panel drop target here.
      if ( _isDropEnabled ) {
        this._dropControl = new TabButtonPanelDropTarget();
        this._buttonPanel.setDropTarget( _dropControl );

        _buttonPanel.setTransferHandler( new TransferHandler( null ) );
      }

      // Both scrollbars are off, so the strip only moves through the scroll buttons, drag
      // autoscroll and scrollRectToVisible calls.
      final JScrollPane scrollPane = new JScrollPane( _buttonPanel
          , JScrollPane.VERTICAL_SCROLLBAR_NEVER
          , JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
      scrollPane.setWheelScrollingEnabled( true );
      scrollPane.addMouseWheelListener( new MouseWheelListener() {
        @Override
        public void mouseWheelMoved( MouseWheelEvent e ) {
          // The wheel changes the selection rather than scrolling: a positive rotation selects the
          // next tab and any other value selects the previous one, block scrolls are ignored, and
          // nothing happens without a selection.
          if ( e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL && _selection != null ) {
            if ( e.getWheelRotation() > 0 ) {
              _selection.getContext().selectNext();
            } else {
              _selection.getContext().selectPrevious();
            }
          }
        }
      } );
      // Viewport and scroll pane are made non-opaque so the bar's own background shows through
      // behind the tabs.
      scrollPane.getViewport().setOpaque( false );
      scrollPane.setOpaque( false );
      final int top = getTabStyle().getTopMargin( true );
      scrollPane.setBorder( new EmptyBorder( top, 0, 0, 0 ) );

      final JPanel scrollPaneContainer = new JPanel( new BorderLayout( 0, 0 ) );
      // Left scroll panel to the west, tabs in the centre, right scroll button plus list button to
      // the east.
      scrollPaneContainer.add( createScrollButtonPanel( true ), BorderLayout.WEST );

      scrollPaneContainer.add( scrollPane, BorderLayout.CENTER );
      scrollPaneContainer.add( createScrollButtonPanel( false ), BorderLayout.EAST );

      final TabsBar tabsBar = new TabsBar();
      // Lets code that only holds the bar component reach this view through the "model" client
      // property.
      tabsBar.putClientProperty( "model", this );
      tabsBar.add( scrollPaneContainer, BorderLayout.CENTER );

      // After a resize, a different set of tabs may be clipped, so list-button visibility is
      // re-checked and the selection is scrolled back into view.
      tabsBar.addComponentListener( new ComponentAdapter() {
        @Override
        public void componentResized( final ComponentEvent e ) {
          checkListButtonVisibility();
          adjustButtonStates();
        }
      } );

      // The field must be set before the loops below, because addButton returns early while it is
      // still null.
      this._tabsBar = tabsBar;

      // Adds every button that was inserted before the bar existed, scrollable ones first and then
      // fixed ones.
      for ( TabButton button : _buttons ) {
        addButton( button, false );
      }

      for ( TabButton button : _fixedButtons ) {
        addButton( button, true );
      }
    }

    return _tabsBar;
  }

  @Override
  public TabStyle getTabStyle() {
    return _tabStyle;
  }

  /**
   * Create scroll button panel.
   *
   * @param left if left
   * @return The Panel
   */
  private JPanel createScrollButtonPanel( final boolean left ) {
    // Both side panels use a zero-gap leading flow layout, so the buttons sit flush against the
    // scroll pane.
    final JPanel panel = new JPanel( new FlowLayout( FlowLayout.LEADING, 0, 0 ) );
    final JButton scrollButton = createScrollButton( left );

    if ( left ) {
      panel.add( scrollButton );
      // The left panel is pinned to the scroll button's width, which keeps the scroll pane's west
      // edge fixed.
      panel.setPreferredSize( new Dimension( scrollButton.getPreferredSize().width, panel.getPreferredSize().height ) );
    } else {
      // The right scroll button is wrapped so that its width is pinned on its own, while the list
      // button sits next to it.
      final JPanel buttonWrapper = new JPanel( new BorderLayout( 0, 0 ) );
      buttonWrapper.add( scrollButton );

      panel.add( buttonWrapper );
      panel.add( _listButton );
      buttonWrapper.setPreferredSize( new Dimension( scrollButton.getPreferredSize().width, buttonWrapper.getPreferredSize().height ) );
    }

    // The unselected top margin aligns the side buttons with the tab images.
    panel.setBorder( new EmptyBorder( getTabStyle().getTopMargin( false ), 0, 0, 0 ) );

    return panel;
  }

  /**
   * Erzeugt einen Scrollbutton.
   */
  private JButton createScrollButton( final boolean left ) {
    // Records the new button in _scrollButtons, which checkListButtonVisibility later uses to
    // toggle both buttons.
    final ScrollButton scrollButton = new ScrollButton( left );
    if ( left ) {
      _scrollButtons.setKey( scrollButton );
    } else {
      _scrollButtons.setValue( scrollButton );
    }
    return scrollButton;
  }

  @SuppressWarnings( {"ObjectEquality"} )
  private JPopupMenu getTabList() {
    JPopupMenu tabList = new JPopupMenu();
    tabList.setFocusable( false );
    tabList.setName( "tabButtonList" );
    for ( final Iterator<TabButton> iterator = getAllButtons().iterator(); iterator.hasNext(); ) {
      TabButton button = iterator.next();
      TabButton.TabMenuItem item = button.getMenuItem();

      // A single adapter toggles the rollover flag of whichever menu item the pointer enters or
      // leaves, and it is also registered on the item's inner component.
      final MouseListener adapter = new MouseAdapter() {
        @Override
        public void mouseEntered( final MouseEvent e ) {
          Component component = e.getComponent();

          if ( component instanceof TabButton.TabMenuItem) {
            (( TabButton.TabMenuItem) component).setRollover( true );
            component.repaint();
          }
        }

        @Override
        public void mouseExited( final MouseEvent e ) {
          Component component = e.getComponent();
          if ( component instanceof TabButton.TabMenuItem) {
            (( TabButton.TabMenuItem) component).setRollover( false );
            component.repaint();
          }
        }
      };

      item.addMouseListener( adapter );
      item.addItemMouseListener( adapter );
      // Each item gets a drop target that rejects every drag and drop, but still reports the
      // pointer location to the drop target navigator on enter and exit.
      final DropTarget target = new DropTarget();

      target.setComponent( item );
      try {
        target.addDropTargetListener( new DropTargetAdapter() {
          @Override
          public void dragEnter( final DropTargetDragEvent dtde ) {
            DropTargetNavigator.getInstance().update( dtde.getLocation() );
            dtde.rejectDrag();
          }

          @Override
          public void dragOver( final DropTargetDragEvent dtde ) {
            dtde.rejectDrag();
          }

          @Override
          public void dragExit( final DropTargetEvent dte ) {
            final Point location = dte.getDropTargetContext().getComponent().getLocation();
            DropTargetNavigator.getInstance().update( location );
          }

          @Override
          public void drop( final DropTargetDropEvent dtde ) {
            dtde.rejectDrop();
          }
        } );
      } catch ( TooManyListenersException e ) {
        // cannot happen
      }
      tabList.add( item );
      // Separators are only placed between items, so no separator follows the last one.
      if ( iterator.hasNext() ) {
        tabList.addSeparator();
      }
    }

    return tabList;
  }

  // Shows the list button as soon as any single button, scrollable or fixed, is not fully visible;
  // the two scroll buttons follow the same visibility.
  private void checkListButtonVisibility() {
    boolean showListButton = false;

    for ( final TabButton button : getAllButtons() ) {
      if ( !isButtonVisible( button ) ) {
        showListButton = true;
        break;
      }
    }

    _listButton.setVisible( showListButton );
    JComponent left = _scrollButtons.getKey();

    // Both scroll buttons are created together in getTabsBar, so checking the left one is enough
    // to know the right one exists too.
    if ( left != null ) {
      left.setVisible( showListButton );

      JComponent right = _scrollButtons.getValue();
      right.setVisible( showListButton );
    }
  }

  // The list button and the scroll buttons are toggled together, so its visibility tells whether
  // the strip can scroll at all.
  private boolean isScrollingEnabled() {
    return _listButton.isVisible();
  }

  private void sortingStatusChanged() {
    _buttonPanel.revalidate();
    _buttonPanel.repaint();
  }

  // A button counts as visible when its x range fits inside its parent's visible rectangle, with
  // the list button's width taken off the right end. Example: visible 0..300, list button width 16
  // and showing, button at x=250 with width 60 gives 250+60-16=294, which is at most 300, so the
  // button counts as visible.
  public boolean isButtonVisible( final TabButton button ) {
    int minus = 0;

    if ( _listButton.isShowing() ) {
      minus = _listButton.getWidth();
    }

    if ( button != null && button.getParent() != null ) {
      int x = button.getX();
      final Rectangle visibleParentRect = (( JComponent ) button.getParent()).getVisibleRect();

      return x >= visibleParentRect.getMinX() &&
          x + button.getWidth() - minus <= visibleParentRect.getMaxX();
    }

    // A button without a parent counts as not visible, so a button that is not yet attached also
    // makes the list button appear.
    return false;
  }

  // Returns a new list on each call, scrollable buttons first, so callers may iterate it while the
  // real lists change.
  List<TabButton> getAllButtons() {
    List<TabButton> list = new ArrayList<TabButton>( _buttons );
    list.addAll( _fixedButtons );

    return list;
  }

  // Before the bar exists this does nothing; getTabsBar later adds every button from both lists.
  private void addButton( final TabButton button, final boolean fixed ) {
    if ( _tabsBar == null ) {
      // delay to adding in tabsbar
      return;
    }
    _addButton( button, fixed );
  }


  // Puts the button into its panel, lays the bar out and, for a scrollable tab that lands out of
  // view, schedules a blink of the list button.
  private void _addButton( final TabButton button, final boolean fixed ) {
    if ( fixed ) {
      _fixedButtonPanel.add( button );

      // The fixed panel is added to the bar's east side when the first fixed button is added, and
      // is not added again afterwards.
      if ( _fixedButtonPanel.getParent() == null ) {
        final JComponent parent = getComponent();
        if ( parent != null ) {
          parent.add( _fixedButtonPanel, BorderLayout.EAST );
        }
      }
    } else {
      _buttonPanel.add( button );
    }


    // The bar must be validated first so that the new button has real bounds before the visibility
    // test below.
    getTabsBar().validate();

    if ( _buttonPanel.isShowing() && !fixed && _listButton != null ) {
      // Only the first 30 pixels of the button are tested, so a tab that is partly visible at its
      // left edge does not trigger a blink.
      Rectangle bounds = button.getBounds();
      bounds = new Rectangle( bounds.x, bounds.y, 30, bounds.height );

      final boolean tabVisible = _buttonPanel.getVisibleRect().contains( bounds );
      if ( !tabVisible ) {
        // Fires once after 250 ms; a later invisible insert replaces the reference, and
        // _tabSelected stops only the latest timer.
        _blinkTimer = new Timer( 250, new ActionListener() {
          @Override
          public void actionPerformed( final ActionEvent e ) {
            _listButton.blink();
          }
        } );

        _blinkTimer.setRepeats( false );
        _blinkTimer.start();
      }
    }
  }

  // Scrolls the selected scrollable tab into view and marks it selected; fixed tabs are never
  // scrolled because they sit outside the scroll pane.
  public void adjustButtonStates() {
    final TabButton selection = _selection;
    if ( selection == null ) {
      return;
    }

    if ( _buttonPanel != null && !_fixedButtons.contains( selection ) ) {
      _buttonPanel.scrollRectToVisible( selection.getBounds() );
    }
    selection.setSelected( true );

    // damit immer der anwaehlte getoggelt wird!

    selection.repaint();
  }

  public TabButton getSelection() {
    return _selection;
  }

  private List<TabButton> getButtons() {
    return _buttons;
  }

  public JPanel getButtonPanel() {
    return _buttonPanel;
  }

  // Compares contexts with equals across both lists and returns the first match, or null when none
  // matches.
  public TabButton getButton( final TabContext context ) {
    for ( final TabButton button : getAllButtons() ) {
      if ( context.equals( button.getContext() ) ) {
        return button;
      }
    }
    return null;
  }

  // Matches by configuration identifier, searching only the scrollable buttons; a null identifier
  // always yields null.
  TabButton getButton( final String identifier ) {
    if ( identifier == null ) {
      return null;
    }
    for ( final TabButton tab : getButtons() ) {
      if ( identifier.equals( tab.getContext().getConfig().getIdentifier() ) ) {
        return tab;
      }
    }
    return null;
  }

  // ------------------------------------------------------------------------------

  @Override
  public void tabClosed( final TabContext context ) {
    // Removes the button from both lists right away, so lookups stop finding it at once, while
    // removal from the panels is posted to the event dispatch thread.
    final TabButton button = getButton( context );
    if ( button != null ) {
      button.tearDown();

      _buttons.remove( button );
      _fixedButtons.remove( button );

      // Clears the selection only when the closed button was the selected one; tabSelected later
      // sets a new one.
      if ( Objects.equal( _selection, button ) ) {
        _selection = null;
      }

      SwingUtilities.invokeLater( new Runnable() {
        @Override
        public void run() {
          if ( _buttonPanel != null ) {
            _buttonPanel.remove( button );
            _buttonPanel.revalidate();
            _buttonPanel.repaint();
          }

          if ( _fixedButtonPanel != null ) {
            _fixedButtonPanel.remove( button );
            _fixedButtonPanel.revalidate();
            _fixedButtonPanel.repaint();
          }
        }
      } );
    }
    // The chained listener is told about the close even when no button matched the context.
    if ( _listener != null ) {
      _listener.tabClosed( context );
    }
  }

  @Override
  public void tabSelected( final TabContext context ) {
    // Only acts when the selection actually changes; if several buttons share the context, the
    // last match in getAllButtons order wins.
    if ( _selection == null || !_selection.getContext().equals( context ) ) {
      for ( final TabButton button : getAllButtons() ) {
        if ( button.getContext().equals( context ) ) {
          _selection = button;
        }
      }

      // The runnable uses this snapshot, so a later selection change cannot alter which button it
      // marks selected.
      final TabButton selection = _selection;
      SwingUtilities.invokeLater( new Runnable() {
        @Override
        public void run() {
          for ( final TabButton button : getAllButtons() ) {
            // Uses identity, so exactly the captured button is marked selected and every other
            // button is cleared.
            button.setSelected( button == selection );
          }
          _tabSelected();
        }
      } );
    }
    // The chained listener is notified on every call, even when the selection did not change.
    if ( _listener != null ) {
      _listener.tabSelected( context );
    }
  }

  // Runs on the event dispatch thread after tabSelected; it also stops any pending blink of the
  // list button.
  private void _tabSelected() {
    adjustButtonStates();

    if ( _tabsBar != null ) {
      _tabsBar.repaint();
    }

    if ( _blinkTimer != null ) {
      _blinkTimer.stop();
    }
  }

  @Override
  public void tabPropertyChanged( final TabContext tabContext, final Object propertyKey ) {
    // The button keeps its place in the strip and only takes on the new context state.
    final TabButton button = getButton( tabContext );
    if ( button != null ) {
      button.replace( tabContext );
    }
    if ( _listener != null ) {
      _listener.tabPropertyChanged( tabContext, propertyKey );
    }
  }

  @Override
  public void tabMoved( final TabContext context, final int index ) {
    // The index applies to the list after removal. Example: [A,B,C] with A moved to 2 becomes
    // [B,C] and then [B,C,A]. An index past the shrunken list's size makes add throw.
    final TabButton button = getButton( context );
    if ( button != null ) {
      _buttons.remove( button );
      _buttons.add( index, button );

      // Revalidation alone reorders the panel, because the layout sorts components by their
      // position in _buttons.
      EventDispatchThreadHelper.invokeLater( new Runnable() {
        @Override
        public void run() {
          if ( _buttonPanel != null ) {
            _buttonPanel.revalidate();
            _buttonPanel.repaint();
          }
        }
      } );
    }

    if ( _listener != null ) {
      _listener.tabMoved( context, index );
    }
  }

  @Override
  public void tabInserted( final TabContext context, final int index ) {
    // A context that already has a button is ignored, and the index is clamped to the list size.
    // Example: index 7 with 3 buttons appends at position 3.
    if ( getButton( context ) == null ) {
      final TabButton button = new TabButton( this, context, _isDragEnabled, _isDropEnabled );
      final boolean isFixed = context.getConfig().isFixed();
      if ( isFixed ) {
        _fixedButtons.add( Math.min( index, _fixedButtons.size() ), button );
      } else {
        _buttons.add( Math.min( index, _buttons.size() ), button );
      }

      // Posted to the event dispatch thread; before the bar exists the call does nothing, and
      // getTabsBar adds the button later.
      EventDispatchThreadHelper.invokeLater( new Runnable() {
        @Override
        public void run() {
          addButton( button, isFixed );
        }
      } );
    }
    if ( _listener != null ) {
      _listener.tabInserted( context, index );
    }
  }

  @Override
  public void tabReplaced( final TabContext newTab, final TabContext replacedTab ) {
    // The existing button is reused for the new context, so its position and selection state stay
    // the same.
    final TabButton button = getButton( replacedTab );
    if ( button != null ) {
      button.replace( newTab );
    }
    if ( _listener != null ) {
      _listener.tabReplaced( newTab, replacedTab );
    }
  }

  // No button changes here; the event is only passed on.
  @Override
  public void tabInvalidated( final TabContext invalidatedTab ) {
    if ( _listener != null ) {
      _listener.tabInvalidated( invalidatedTab );
    }
  }

  // Adds a sort submenu to a tab's context menu only when comparators exist; each entry sorts the
  // scrollable tabs only, never the fixed ones.
  @SuppressWarnings( {"CollectionDeclaredAsConcreteClass"} )
  @Override
  public void addContextMenuItems( final JPopupMenu menu, final TabButton tabButton ) {
    if ( !getComparators().isEmpty() ) {
      menu.addSeparator();
      final ButtonGroup group = new ButtonGroup();
      final JMenu sortMenu = new JMenu( "Tabs anordnen nach..." );

      for ( final Map.Entry<String, Comparator<TabButton>> entry : getComparators().entrySet() ) {
        final JMenuItem item = new JMenuItem( entry.getKey() );
        // Sorts _buttons in place; since the layout reads that list, revalidating the panel
        // redraws the tabs in the new order.
        final ActionListener action = new AbstractAction() {
          @Override
          public void actionPerformed( final ActionEvent e ) {
            Comparator<TabButton> comparator = entry.getValue();
            if ( !_sortAscending ) {
              comparator = Collections.reverseOrder( comparator );
            }
            Collections.sort( _buttons, comparator );
            sortingStatusChanged();
          }
        };
        item.addActionListener( action );
        sortMenu.add( item );
      }
      sortMenu.addSeparator();
      // Both radio items share one group, and each item's listener writes the direction flag that
      // the next sort uses.
      final JRadioButtonMenuItem ascending = new JRadioButtonMenuItem( "Aufsteigend", _sortAscending );
      ascending.addItemListener( new ItemListener() {
        @Override
        public void itemStateChanged( final ItemEvent e ) {
          _sortAscending = true;
        }
      } );
      group.add( ascending );
      final JRadioButtonMenuItem descending = new JRadioButtonMenuItem( "Absteigend", !_sortAscending );
      descending.addItemListener( new ItemListener() {
        @Override
        public void itemStateChanged( final ItemEvent e ) {
          _sortAscending = false;
        }
      } );
      group.add( descending );
      sortMenu.add( ascending );
      sortMenu.add( descending );
      menu.add( sortMenu );
    }
  }

  // Created on first access, so the method never returns null.
  private Map<String, Comparator<TabButton>> getComparators() {
    if ( _comparators == null ) {
      _comparators = new LinkedHashMap<String, Comparator<TabButton>>();
    }
    return _comparators;
  }

  // ------------------------------------------------------------------------------

  @Override
  public void dragEnter( final DropTargetDragEvent event, final TabButton button ) {
    // These five hooks are called by the buttons and forward to the panel drop target; when drop
    // is disabled they do nothing.
    if ( _dropControl != null ) {
      _dropControl.dragEnter( event, button );
    }
  }

  @Override
  public void dragExit( final DropTargetEvent event, final TabButton button ) {
    if ( _dropControl != null ) {
      _dropControl.dragExit( event, button );
    }
  }

  @Override
  public void dragOver( final DropTargetDragEvent event, final TabButton button ) {
    if ( _dropControl != null ) {
      _dropControl.dragOver( event, button );
    }
  }

  @Override
  public void dragStart( final DragGestureEvent event, final TabButton abstractTabButton ) {
    if ( _dropControl != null ) {
      _dropControl.dragStart( event, abstractTabButton );
    }
  }

  @Override
  public void drop( final DropTargetDropEvent event, final TabButton button ) {
    if ( _dropControl != null ) {
      _dropControl.drop( event, button );
    }
  }

  // ******************************************************************************
  // ******************************** INNER CLASSES *******************************
  // ******************************************************************************

  private class TabsBar extends JPanel {
    /**
     * Uses BorderLayout so that the scroll area takes the centre and the fixed panel can be added
     * to the east.
     */
    TabsBar() {
      super( new BorderLayout() );
      GuiUtil.setGuiTestName( this, TEST_NAME_TABS_BAR );
    }

    @Override
    protected void paintComponent( final Graphics g ) {
      // List-button visibility is re-checked on every repaint, and the drop arrow is drawn during
      // the bar's own component painting.
      checkListButtonVisibility();
      super.paintComponent( g );

      // Drop-Indikator
      if ( _dropControl != null ) {
        _dropControl.paint( g );
      }
    }
  }

  // ------------------------------------------------------------------------------

  /**
   * Panel in das alle {@link TabButton} Instanzen eingefuegt werden.
   */
  public static class ButtonPanel extends JPanel implements TransferDataHandler {
    /**
     * Holds the scrollable or fixed buttons and accepts media or store-element drops, opening each
     * dropped element in a new tab.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Built with the panel as both the component and the handler, so drops on the panel lead back
     * to acceptTransfer and consumeTransfer.
     */
    private final DropHandler _idProviderDropHandler;

    /**
     * Konstruiert ein Panel mit dem speziellen LayoutManager fuer das reine Hintereinander-
     * anordnen der Buttons.
     *
     * @param buttons die Buttons, deren Reihenfolge das Layout bestimmt
     */
    ButtonPanel( final List<TabButton> buttons ) {
      // Layout order comes from the given list rather than from the order in which components were
      // added.
      super( new ButtonPanelLayout( buttons ) );

      this._idProviderDropHandler = IDProviderDndHelper.createDropHandler( this, this );
    }

    @Override
    public boolean acceptTransfer( final TransferEvent transferEvent ) {
      // A transfer is accepted, as copy or link, when it offers either a media flavor or a
      // store-element flavor; any other transfer is rejected.
      if ( !MediaDndHelper.isDataFlavorSupported( transferEvent )
          && !IDProviderDndHelper.isDataFlavorSupported( transferEvent ) ) {
        transferEvent.reject();
        return false;
      } else {
        transferEvent.accept( DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK );
        return true;
      }
    }

    @Override
    public boolean consumeTransfer( final TransferEvent transferEvent ) {
      // A null event does nothing; otherwise every dragged element is shown in a new tab, and the
      // method always reports success.
      if ( transferEvent == null ) {
        return false;
      }
      final List<TransferDataItem<IDProvider>> elements = IDProviderDndHelper.getInstance().
          getDraggedElements( transferEvent.getTransferable() );


      for ( final TransferDataItem<IDProvider> element : elements ) {
        ClientUtil.show( element.getData() ).forceNewTab( true ).execute();
      }

      return true;
    }

    /**
     * Always reports the lock as held, and the setter ignores any change.
     */
    @Override
    public boolean hasTransferLock() {
      return true;
    }

    @Override
    public void setTransferLock( boolean b ) {
      // do nothing
    }

    public DropHandler getIdProviderDropHandler() {
      return _idProviderDropHandler;
    }
  }

  // Scrolls the strip by one button on a short click, and keeps scrolling for as long as it is
  // held down.
  public class ScrollButton extends JButton {
    private static final long serialVersionUID = 1L;

    boolean _left;

    /**
     * Kept in a field so the fire methods can replay press and release events through the same
     * adapter state.
     */
    private final transient MouseAdapter _mouseAdapter;

    public ScrollButton( final boolean left ) {
      super();

      this._left = left;
      setFocusPainted( false );
      setFocusable( false );
      setBorder( null );

      this._mouseAdapter = createMouseAdapter();
      addMouseListener( _mouseAdapter );
    }

    private MouseAdapter createMouseAdapter() {
      return new MouseAdapter() {
        // Each button has its own adapter, so the scroller thread and the press time belong to one
        // button.
        private Thread _scrollThread;
        private long _pressed = -1;

        @Override
        public void mousePressed( final MouseEvent e ) {
          // Records the press time and starts a single scroller thread; a second press without a
          // release does not start another.
          _pressed = System.currentTimeMillis();
          if ( _scrollThread == null ) {
            _scrollThread = createThread();
            _scrollThread.start();
          }
        }

        @Override
        public void mouseReleased( final MouseEvent e ) {
          // Stops the scroller; a release within 250 ms counts as a click and also jumps one
          // button. Example: pressed at 1000, released at 1200, and 1250 > 1200 gives the extra
          // step.
          if ( _scrollThread != null ) {
            _scrollThread.interrupt();
            _scrollThread = null;
            if ( _pressed + 250 > System.currentTimeMillis() ) {
              scrollToNextButton();
            }
          }
          _pressed = -1;
        }

        // Picks the component one pixel beyond the visible edge on this button's side and scrolls
        // it fully into view; nothing happens if no tab is there.
        private void scrollToNextButton() {
          final Rectangle rect = _buttonPanel.getVisibleRect();
          final Component comp;
          if ( _left ) {
            comp = _buttonPanel.getComponentAt( new Point( rect.x - 1, rect.y ) );
          } else {
            comp = _buttonPanel.getComponentAt( new Point(
                (int) rect.getMaxX() + 1, rect.y ) );
          }
          if ( comp instanceof TabButton ) {
            final TabButton button = (TabButton) comp;
            _buttonPanel.scrollRectToVisible( button.getBounds() );
          }
        }

        // Until interrupted, the thread asks every 3 ms to show the pixel just past the visible
        // edge, with each step posted to the event dispatch thread.
        private Thread createThread() {
          return new Thread( new Runnable() {
            @Override
            public void run() {
              // scrollt so lange, bis der Thread unterbrochen wird
              while ( !Thread.currentThread().isInterrupted() ) {
                int scrollToX;
                if ( _left ) {
                  scrollToX = (int) _buttonPanel.getVisibleRect().getMinX() - 1;
                } else {
                  scrollToX = (int) _buttonPanel.getVisibleRect().getMaxX();
                }

                SwingUtilities.invokeLater( new Runnable() {
                  @Override
                  public void run() {
                    _buttonPanel.scrollRectToVisible( new Rectangle( scrollToX, 0, 1, 1 ) );
                    getTabsBar().repaint();
                  }
                } );
                try {
                  Thread.sleep( 3 );
                } catch ( InterruptedException ignore ) {
                  // Sleep clears the interrupt flag, so it is set again here to end the loop.
                  Thread.currentThread().interrupt();
                }
              }
              Thread.currentThread().interrupt();
            }
          }, "ManualTabScroller" );
        }
      };
    }

    /**
     * These two methods let other code drive the press and release logic directly with synthetic
     * events.
     */
    public void fireMousePressed( final MouseEvent event ) {
      _mouseAdapter.mousePressed( event );
    }

    public void fireMouseReleased( final MouseEvent event ) {
      _mouseAdapter.mouseReleased( event );
    }

    /**
     * Fixed 19x30 size, which the side panels copy as their width.
     */
    @Override
    public Dimension getPreferredSize() {
      return new Dimension( 19, 30 );
    }

    /**
     * Only the left button checks its neighbour: it reports whether the tab at the left visible
     * edge is selected, and the right button always reports false.
     */
    boolean besideSelected() {
      boolean besideSelected = false;

      if ( _left ) {
        final Component component = _buttonPanel.getComponentAt(
            new Point( (int) _buttonPanel.getVisibleRect().getMinX(), 0 ) );

        if ( component instanceof TabButton ) {
          TabButton button = (TabButton) component;
          besideSelected = button.isSelected();
        }
      }

      return besideSelected;
    }

    /**
     * Nothing is painted while the list button is hidden, so the scroll buttons take up space but
     * stay blank.
     */
    @Override
    protected void paintComponent( final Graphics g ) {
      if ( !isScrollingEnabled() ) {
        return;
      }

      final Color oldColor = g.getColor();
      final int w = getWidth();
      final int h = getHeight();
      final int sy = 0;

      // The left button is drawn from image strips: next to a selected tab only the stretched
      // left-end image is used, otherwise a 3-pixel left cap, a stretched middle and the inactive
      // image's last 5 pixels.
      final boolean besideSelected = besideSelected();
      if ( _left ) {
        if ( besideSelected ) {
          Image image = getTabStyle().getImagePart( TabStyle.ImagePart.INACTIVE_LEFT_END ).getImage();
          g.drawImage( image, 0, 0, 3, h, 0, 0, 3, h, null );
          g.drawImage( image, 3, sy, w, h, 2, 0, 1, h, null );
        } else {
          Image image = getTabStyle().getImagePart( TabStyle.ImagePart.INACTIVE_LEFT_END ).getImage();
          Image image2 = getTabStyle().getImagePart( TabStyle.ImagePart.INACTIVE ).getImage();
          g.drawImage( image, 0, 0, 3, h, 0, 0, 3, h, null );
          g.drawImage( image2, 3, sy, w - 5, h, 3, 0, 6, h, null );
          final int imageWidth = image2.getWidth( null );
          g.drawImage( image2, w - 5, sy, w, h, imageWidth - 5, 0, imageWidth, h, null );
        }
      } else {
        Image image = getTabStyle().getImagePart( TabStyle.ImagePart.INACTIVE ).getImage();
        g.drawImage( image, 0, sy, 5, h, 0, 0, 5, h, null );
        g.drawImage( image, 5, sy, w, h, 5, 0, 6, h, null );
      }

      // The arrow's y position comes from the style and depends on the button's selected state.
      final int y = getTabStyle().getScrollButtonYCoordinate( isSelected() );
      drawArrow( g, y );

      g.setColor( oldColor );
    }

    /**
     * Centres the arrow horizontally and draws it at 30% opacity when the panel is already
     * scrolled fully to this button's side.
     */
    void drawArrow( final Graphics g, final int y ) {
      final ImageIcon arrowImage = _left ? IconLibrary.tabScrollArrowLeft : IconLibrary.tabScrollArrowRight;

      final Graphics2D g2d = (Graphics2D) g;
      final Composite oldComposite = g2d.getComposite();
      final boolean enabled = scrollingEnabled();
      if ( enabled ) {
        g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.3f ) );
      }
      g.drawImage( arrowImage.getImage(),
          ( getWidth() - arrowImage.getIconWidth() ) / 2,
          y,
          arrowImage.getIconWidth(),
          arrowImage.getIconHeight(),
          null );
      if ( enabled ) {
        g2d.setComposite( oldComposite );
      }
    }

    /**
     * Left is true when the visible rectangle starts at 0, and right when its end equals the
     * panel's preferred width, meaning no further scrolling is possible that way.
     */
    private boolean scrollingEnabled() {
      if ( _left ) {
        return 0 == (int) _buttonPanel.getVisibleRect().getMinX();
      } else {
        return _buttonPanel.getPreferredSize().width == (int) _buttonPanel.getVisibleRect().getMaxX();
      }
    }
  }

  // ------------------------------------------------------------------------------

  private static String getTabIdentifier( final DataFlavor flavor, final Transferable transferable ) {
    // Only a flavor whose MIME type equals the tab-button flavor is read, and its data is cast to
    // String; any failure is logged and yields null.
    if ( flavor != null && flavor.isMimeTypeEqual( TransferableTabButton.TABBUTTON_FLAVOR ) ) {
      try {
        return (String) transferable.getTransferData( flavor );
      } catch ( Exception e ) {
        Logging.logError( "Unable to extract tab identifier out of DataFlavor", e, LOGGER );
      }
    }

    return null;
  }

  // ------------------------------------------------------------------------------

  /**
   * Button zum Anzeigen der Liste der geoeffneten Tabs zum anschliessenden Anwaehlen.
   */
  public class ListButton extends JButton {
    private static final long serialVersionUID = 1L;
    /**
     * Volatile because timer threads lower it while paint reads it; a value of 0 or less means no
     * blink overlay.
     */
    private volatile float _blinkAlphaValue;

    public ListButton() {
      super();
      setFocusPainted( false );
      setFocusable( false );
      setBorder( null );

      final ActionListener showMenuAction = new AbstractAction() {
        @Override
        public void actionPerformed( final ActionEvent e ) {
          final JPopupMenu menuList = getTabList();
          // Aligns the popup's right edge 5 pixels past the button's right edge. Example: button
          // width 16 and popup width 200 give x = 16+5-200 = -179.
          menuList.show( ListButton.this, getWidth() + 5 - menuList.getPreferredSize().width, getHeight() );
        }
      };

      addActionListener( showMenuAction );
    }

    @Override
    public Dimension getPreferredSize() {
      return new Dimension( 16, 30 );
    }

    @Override
    protected void paintComponent( final Graphics g ) {
      final Color oldColor = g.getColor();
      final int sy = 0;

      // The background is a 5-pixel left cap of the active right-end image, with its sixth pixel
      // column stretched over the rest.
      Image image = getTabStyle().getImagePart( TabStyle.ImagePart.ACTIVE_RIGHT_END ).getImage();
      g.drawImage( image, 0, 0, 5, getHeight(), 0, 0, 5, getHeight(), null );
      g.drawImage( image, 5, sy, getWidth(), getHeight(), 5, 0, 6, getHeight(), null );

      g.drawImage( IconLibrary.tablistArrow.getImage(),
          ( getWidth() - IconLibrary.tablistArrow.getIconWidth() ) / 2 + 1,
          getTabStyle().getListButtonYCoordinate( isSelected() ),
          IconLibrary.tablistArrow.getIconWidth(),
          IconLibrary.tablistArrow.getIconHeight(),
          null );
      // border zwischen normalen buttons und fixed buttons
      if ( !_fixedButtons.isEmpty() ) {
        // A one-pixel line on the right edge separates the scrollable tabs from the fixed ones and
        // is only drawn when fixed tabs exist.
        g.setColor( UIManager.getColor( "activeCaptionBorder" ) );

        g.drawLine( getWidth() - 1, 0, getWidth() - 1, getHeight() );
      }

      final float blink = _blinkAlphaValue;
      // The blink overlay is a colour fill whose opacity equals the current alpha, so it fades as
      // the alpha drops.
      if ( blink > 0f ) {
        final Graphics2D g2d = (Graphics2D) g;
        final Composite oldComposite = g2d.getComposite();
        g.setColor( GUIResources.getColor( "tabListBlink" ) );
        g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, blink ) );
        g.fillRect( 1, 1, getWidth(), image.getHeight( null ) );

        g2d.setComposite( oldComposite );
      }

      g.setColor( oldColor );
    }

    /**
     * Sets the alpha to 0.5 on the event dispatch thread and then starts the fade-out.
     */
    private void blink() {
      SwingUtilities.invokeLater( new Runnable() {
        @Override
        public void run() {
          _blinkAlphaValue = 0.5f;
          repaint();
          timeBlink();
        }
      } );
    }

    /**
     * Lowers the alpha by 0.05 per tick, waiting 500 ms before the first tick from 0.5 and 100 ms
     * before each later one, and stops once the alpha is no longer above zero; every tick uses a
     * new java.util.Timer.
     */
    private void timeBlink() {
      if ( _blinkAlphaValue > 0f ) {
        java.util.Timer timer = new java.util.Timer();
        timer.schedule( new TimerTask() {
          @Override
          public void run() {
            _blinkAlphaValue -= 0.05f;
            repaint();
            timeBlink();
          }
        }, _blinkAlphaValue >= 0.5f ? 500 : 100 );
      }
    }
  }

  // ------------------------------------------------------------------------------

  class TabButtonPanelDropTarget extends DropTarget {
    /**
     * Handles tab reordering by drag and drop, edge autoscroll, and drops of store elements onto
     * the panel or onto single tabs.
     */
    private static final long serialVersionUID = 1;

    /**
     * Width of the edge zone that triggers autoscroll during a drag.
     */
    private static final int AUTOSCROLL_UNIT = 30;
    /**
     * Offset added to every arrow position before painting.
     */
    private static final int LEFT_SPACE = 19;

    /**
     * Arrow x position, including LEFT_SPACE, and insertion index; -1 means no arrow and no chosen
     * index.
     */
    private int _arrowPosition = -1;
    /**
     * Time when a drag entered a tab button, used to select that tab after the navigation delay;
     * -1 means the delay is not running.
     */
    private long _dragEntered = -1;
    private int _targetIndex = -1; // an welchen Index soll der Transferbutton eingefuegt werden

    TabButtonPanelDropTarget() {
      final DropTargetListener dropTargetListener = new DropTargetListener() {
        @SuppressWarnings( {"ObjectEquality"} )
        @Override
        public void dragEnter( final DropTargetDragEvent event ) {
          // A tab drag entering the panel is accepted unless its source is unknown or already
          // last; if accepted, the arrow goes after the last button and the index becomes the list
          // size. Finding the source means the list is not empty.
          final int lastIndex = _buttons.size() - 1;
          if ( event.isDataFlavorSupported( TransferableTabButton.TABBUTTON_FLAVOR ) ) {
            final String identifier = getTabIdentifier( event.getCurrentDataFlavorsAsList().get( 0 )
                , event.getTransferable() );

            final TabButton sourceButton = getButton( identifier );
            if ( sourceButton == null || _buttons.indexOf( sourceButton ) == lastIndex ) {
              event.rejectDrag();
              setPosition( -1, -1 );
            } else {
              event.acceptDrag( event.getDropAction() );

              int position = (int) _buttons.get( lastIndex ).getBounds().getMaxX();
              setPosition( position, lastIndex + 1 );
            }
          } else {
            _buttonPanel.getIdProviderDropHandler().dragEnter( event );
          }
        }

        // Clears both the element drop handler's state and the arrow.
        @Override
        public void dragExit( final DropTargetEvent event ) {
          _buttonPanel.getIdProviderDropHandler().dragExit( event );
          setPosition( -1, -1 );
        }

        // On the panel itself, tab drags are only checked for a readable identifier; the arrow set
        // on enter stays in place.
        @Override
        public void dragOver( final DropTargetDragEvent event ) {
          if ( event.isDataFlavorSupported( TransferableTabButton.TABBUTTON_FLAVOR ) ) {
            checkDropAllowed( event );
          } else {
            _buttonPanel.getIdProviderDropHandler().dragOver( event );
          }
        }

        // The arrow is cleared after both tab moves and element drops.
        @Override
        public void drop( final DropTargetDropEvent event ) {
          if ( event.isDataFlavorSupported( TransferableTabButton.TABBUTTON_FLAVOR ) ) {
            moveTab( event );
          } else {
            _buttonPanel.getIdProviderDropHandler().drop( event );
          }
          setPosition( -1, -1 );
        }

        @Override
        public void dropActionChanged( final DropTargetDragEvent dtde ) {
          //empty
        }
      };

      // A new DropTarget has no listener yet, so adding this first one is not expected to fail.
      try {
        addDropTargetListener( dropTargetListener );
      } catch ( TooManyListenersException ignored ) {

      }

    }

    /**
     * Finds the dragged tab by identifier among the scrollable buttons (the last match wins) and
     * asks its context to move to the chosen index, or to the last index when none was chosen.
     */
    void moveTab( final DropTargetDropEvent event ) {
      final String identifier = getTabIdentifier( event.getCurrentDataFlavorsAsList().get( 0 )
          , event.getTransferable() );
      if ( identifier != null ) {
        TabButton transferred = null;
        for ( final TabButton tab : getButtons() ) {
          if ( tab.getContext().getConfig().getIdentifier().equals( identifier ) ) {
            transferred = tab;
          }
        }
        boolean success = false;
        if ( transferred != null ) {
          final int newTargetIndex = _targetIndex < 0 ? getButtons().size() - 1 : _targetIndex;
          if ( newTargetIndex != -1 ) {
            transferred.getContext().move( newTargetIndex );
            success = true;
          }
        }
        event.dropComplete( success );
      }
    }

    /**
     * The arrow is clamped to the visible width plus LEFT_SPACE. Example: a visible width of 400
     * allows positions up to 419.
     */
    void paint( final Graphics g ) {
      if ( _arrowPosition > -1 ) {
        int arrowPosition = _arrowPosition;
        final int maxX = (int) _buttonPanel.getVisibleRect().getWidth() + LEFT_SPACE;

        if ( arrowPosition > maxX ) {
          arrowPosition = maxX;
        }

        // drop indicator
        g.drawImage( IconLibrary.tabDrowArrow.getImage()
            , arrowPosition - IconLibrary.tabDrowArrow.getIconWidth() / 2
            , TabButtonView.this.getTabStyle().getTopMargin( true ) + 2
            , IconLibrary.tabDrowArrow.getIconWidth()
            , IconLibrary.tabDrowArrow.getIconHeight(), null );
      }
    }

    /**
     * A position of -1 hides the arrow; any other position is shifted by LEFT_SPACE, and the bar
     * is repainted either way.
     */
    void setPosition( final int position, final int index ) {
      _arrowPosition = position;
      if ( position > -1 ) {
        _arrowPosition += LEFT_SPACE;
      }
      _targetIndex = index;

      final TabsBar tabsBar = getTabsBar();
      if ( tabsBar != null ) {
        tabsBar.repaint();
      }
    }

    /**
     * A readable identifier leaves the drag as it is; no identifier rejects it.
     */
    void checkDropAllowed( final DropTargetDragEvent event ) {
      final String identifier = getTabIdentifier( event.getCurrentDataFlavorsAsList().get( 0 )
          , event.getTransferable() );
      if ( identifier == null ) {
        event.rejectDrag();
      }
    }

    /**
     * Starts the drag with the tab's configuration as transferable and also stores it in DragInfo;
     * on Mac a transparent 1x1 drag image and a fixed offset are passed.
     */
    public void dragStart( final DragGestureEvent event, final TabButton button ) {
      final Transferable transferable = new TransferableTabButton( button.getContext().getConfig() );
      DragInfo.setTransferable( transferable );

      if ( OsUtil.isAnyMac() ) {
        event.startDrag( null
            , IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET
            , transferable, null );
      } else {
        event.startDrag( null, transferable );
      }
    }

    /**
     * Starts the hover timer used by dragOver to select the tab under the pointer after a delay.
     */
    public void dragEnter( final DropTargetDragEvent event, final TabButton button ) {
      _dragEntered = System.currentTimeMillis();
    }

    public void dragExit( final DropTargetEvent event, final TabButton button ) {
      _dragEntered = -1;
      setPosition( -1, -1 );
    }

    /**
     * For element drags, an allowed drop onto this tab's store element is accepted as copy and
     * returns early; otherwise the code goes on to autoscroll and the reorder arrow. The tab's
     * configuration must be an ElementTabConfiguration.
     */
    public void dragOver( final DropTargetDragEvent event, final TabButton targetButton ) {
      // interne Drags (keine TabButtons) werden auf das Element des Ziel-Tabs geprueft
      if ( DndHelper.isInternalDataFlavor( event.getTransferable() ) &&
          !event.isDataFlavorSupported( TransferableTabButton.TABBUTTON_FLAVOR ) ) {

        final List<TransferDataItem<IDProvider>> transferDataItemList = IDProviderDndHelper.getInstance().getDraggedElements( event.getTransferable() );
        if ( transferDataItemList.isEmpty() ) {
          event.rejectDrag();
          return;
        }
        final IDProvider data = transferDataItemList.get( 0 ).getData();
        final int action = event.getDropAction();
        final GuiStoreElement target = ( (ElementTabConfiguration) targetButton.getContext().getConfig() ).getGuiStoreElement();
        final GuiHost host = LookUp.getNotNull( GuiHost.class );
        if ( IDProviderDndHelper.isDropAllowed( host, data, target, action ) ) {
          event.acceptDrag( DnDConstants.ACTION_COPY );
          return;
        }
      } else {
        // Alle DataFlavor, die von extern kommen (explorer, treeview)
        if ( DndHelper.isExternalizableDataFlavor( event ) ) {
          final GuiStoreElement target = ( (ElementTabConfiguration) targetButton.getContext().getConfig() ).getGuiStoreElement();
          if ( IDProviderDndHelper.isExternalDropAllowed( event.getTransferable(), target ) ) {
            event.acceptDrag( DnDConstants.ACTION_COPY );
            return;
          }
        }
      }
      // Scrolling
      final int targetMinX = (int) targetButton.getBounds().getMinX();
      final Point eventLocation = event.getLocation();
      final int eventX = (int) eventLocation.getX();
      final int panelVisibleMinX = (int) _buttonPanel.getVisibleRect().getMinX();

      // Position der Maus anhand des Buttons bestimmen
      final int locationX = targetMinX + eventX - panelVisibleMinX;

      // -31 marks "no scroll", because any computed target at or above -30 passes the test below.
      // Example: targetMinX 200, eventX 5, visible min 180 gives locationX 25 and scrollToX 175.
      int scrollToX = -31;
      if ( locationX <= AUTOSCROLL_UNIT ) {
        scrollToX = targetMinX + eventX - AUTOSCROLL_UNIT;
      } else {
        //Maus ist über dem edge
        final double panelWidth = _buttonPanel.getVisibleRect().getWidth();
        final double listButtonWidth = _listButton.getBounds().getWidth();
        if ( locationX >= panelWidth - AUTOSCROLL_UNIT
            - ( _listButton.isShowing() ? listButtonWidth : 0 ) ) {
          scrollToX = targetMinX + eventX + AUTOSCROLL_UNIT;
        }
      }

      if ( scrollToX >= -AUTOSCROLL_UNIT ) {
        final Rectangle r = new Rectangle( scrollToX, 0, 1, 1 );
        _buttonPanel.scrollRectToVisible( r );
      } else {
        // While no scrolling happens and the hover has lasted longer than the navigation delay, a
        // non-tab drag selects the tab under the pointer once.
        if ( _dragEntered != -1 && System.currentTimeMillis() > _dragEntered + DropTargetNavigator.getNavigationDelay() ) {
          _dragEntered = -1;
          if ( !event.isDataFlavorSupported( TransferableTabButton.TABBUTTON_FLAVOR ) ) {
            targetButton.getContext().select();
          }
        }
      }

      // Non-tab flavors give a null identifier, so they fall through to the reject branch below.
      final String identifier = getTabIdentifier( event.getCurrentDataFlavorsAsList().get( 0 )
          , event.getTransferable() );

      final TabButton sourceButton = getButton( identifier );
      if ( sourceButton != null && !sourceButton.equals( targetButton ) ) {
        int targetButtonIndex = getButtons().indexOf( targetButton );
        int sourceButtonIndex = getButtons().indexOf( sourceButton );

        // in der zweiten Haelfte des Ziels wird dahinter eingefuegt
        boolean afterTarget = eventX >= targetButton.getBounds().getWidth() / 2.0;

        // Rejects drops that would leave the order unchanged. Example: source at 2, target at 3
        // with the pointer in the left half gives 3 == 2+1, so the drag is rejected.
        if ( targetButtonIndex == sourceButtonIndex +
            ( afterTarget ? -1 : 1 ) ) {
          event.rejectDrag();
          setPosition( -1, -1 );
        } else {
          event.acceptDrag( DnDConstants.ACTION_MOVE );
          // The arrow goes to the target's right edge in the second half, otherwise to its left
          // edge, shifted by the panel's x offset and never below 0.
          final int panelMinX = (int) _buttonPanel.getBounds().getMinX();

          int arrowPosition;

          // position nach dem Button
          if ( afterTarget ) {
            arrowPosition = (int) targetButton.getBounds().getMaxX() + panelMinX;
          } else {
            arrowPosition = targetMinX + panelMinX;
          }
          // Dropping after the target inserts at the target's index plus one, otherwise at the
          // target's own index.
          setPosition( arrowPosition > 0 ? arrowPosition : 0, afterTarget
              ? targetButtonIndex + 1
              : targetButtonIndex );
        }
      } else {
        // aktion nicht erlaubt
        event.rejectDrag();
        setPosition( -1, -1 );
      }
    }

    /**
     * Element drags are copied into the tab's store element, external data is imported there, and
     * anything else is handled as a tab reorder.
     */
    public void drop( final DropTargetDropEvent event, final TabButton button ) {
      if ( DndHelper.isInternalDataFlavor( event.getTransferable() ) &&
          !event.isDataFlavorSupported( TransferableTabButton.TABBUTTON_FLAVOR ) ) {
        event.acceptDrop( DnDConstants.ACTION_COPY );
        final List<TransferDataItem<IDProvider>> transferDataItemList = IDProviderDndHelper.getInstance().getDraggedElements( event.getTransferable() );
        final GuiHost host = LookUp.getNotNull( GuiHost.class );
        GuiStoreElement target = ( (ElementTabConfiguration) button.getContext().getConfig() ).getGuiStoreElement();
        List<TransferDataItem<IDProvider>> items = transferDataItemList;

        // Multiple items are first reduced to those allowed at the target; a single item is passed
        // on unfiltered.
        if ( transferDataItemList.size() > 1 ) {
          items = IDProviderDndHelper.isDropAllowed( target
              , host
              , DnDConstants.ACTION_COPY
              , transferDataItemList );
        }
        IDProviderDndHelper.consumeDrop( GuiHostDelegatingSpecialistsBroker.from( host ),
            DnDConstants.ACTION_COPY, items, target );
        target.refresh();
        event.dropComplete( true );
      } else if ( DndHelper.isExternalizableDataFlavor( event ) ) {
        event.acceptDrop( DnDConstants.ACTION_COPY );
        final GuiStoreElement target = ( (ElementTabConfiguration) button.getContext().getConfig() ).getGuiStoreElement();
        IDProviderDndHelper.consumeExternalDrop( event.getTransferable(), target );

        target.refresh();
        event.dropComplete( true );
      } else {
        // After a reorder the arrow is cleared and the bar repainted.
        moveTab( event );
        setPosition( -1, -1 );
        final TabsBar tabsBar = getTabsBar();
        if ( tabsBar != null ) {
          tabsBar.repaint();
        }
      }
    }
  }

  // ************************************************************

  private static class ButtonPanelLayout implements LayoutManager2 {
    // ordnet die sichtbaren Komponenten in der Reihenfolge der Button-Liste hintereinander an

    private final TabButtonComparator _comparator;
    /**
     * The layout reuses one Dimension object and returns it, so callers of preferredLayoutSize
     * receive this shared instance.
     */
    private final Dimension _size;

    /**
     * Caches the last layout; it is cleared by adding, removing or invalidating, and
     * layoutContainer skips work while it is set.
     */
    private boolean _valid;

    ButtonPanelLayout( final List<TabButton> buttons ) {
      this._comparator = new TabButtonComparator( buttons );
      this._size = new Dimension();
    }

    @Override
    public void addLayoutComponent( final String name, final Component comp ) {
      invalidateLayout( comp.getParent() );
    }

    @Override
    public void addLayoutComponent( final Component comp, final Object constraints ) {
      invalidateLayout( comp.getParent() );
    }

    @Override
    public void removeLayoutComponent( final Component comp ) {
      invalidateLayout( comp.getParent() );
    }

    /**
     * Computing the preferred size runs the layout itself, which sets child bounds as a side
     * effect.
     */
    @Override
    public Dimension preferredLayoutSize( final Container parent ) {
      layoutContainer( parent );
      return _size;
    }

    /**
     * A minimum width of 0 lets the scroll pane shrink below the total width of the tabs.
     */
    @Override
    public Dimension minimumLayoutSize( final Container parent ) {
      return new Dimension( 0, preferredLayoutSize( parent ).height );
    }

    @Override
    public Dimension maximumLayoutSize( final Container target ) {
      return new Dimension( Integer.MAX_VALUE, preferredLayoutSize( target ).height );
    }

    @Override
    public void invalidateLayout( final Container target ) {
      _valid = false;
    }

    /**
     * Visible components are sorted by their index in the button list and placed edge to edge at
     * their preferred sizes. Example: left inset 0 and widths 80 and 120 give x=0 and x=80, and a
     * total width of 200.
     */
    @Override
    public void layoutContainer( final Container parent ) {
      if ( _valid ) {
        return;
      }

      final List<Component> components = new ArrayList<Component>();
      for ( Component component : parent.getComponents() ) {
        if ( component.isVisible() ) {
          components.add( component );
        }
      }

      Collections.sort( components, _comparator );
      final Rectangle rect = new Rectangle();
      rect.x = parent.getInsets().left;
      for ( final Component component : components ) {
        rect.setSize( component.getPreferredSize() );
        component.setBounds( rect );
        rect.x += rect.width;
      }
      _size.width = rect.x + parent.getInsets().right;
      // Height comes from the last placed component's preferred height, or is 0 when nothing is
      // visible.
      _size.height = (int) rect.getMaxY();
      _valid = true;
    }

    @Override
    public float getLayoutAlignmentX( final Container target ) {
      return 0;
    }

    @Override
    public float getLayoutAlignmentY( final Container target ) {
      return 0;
    }
  }

  // Compares by position in the shared live list, so components not in the list sort last; ties
  // keep their order because Collections.sort is stable.
  private static class TabButtonComparator implements Comparator<Component> {
    private final List<TabButton> _buttons;

    TabButtonComparator( final List<TabButton> buttons ) {
      this._buttons = buttons;
    }

    @Override
    public int compare( final Component component1, final Component component2 ) {
      final int index1 = _buttons.indexOf( component1 );
      final int index2 = _buttons.indexOf( component2 );
      return Integer.compare( index1 != -1 ? index1 : Integer.MAX_VALUE,
          index2 != -1 ? index2 : Integer.MAX_VALUE );
    }
  }
}

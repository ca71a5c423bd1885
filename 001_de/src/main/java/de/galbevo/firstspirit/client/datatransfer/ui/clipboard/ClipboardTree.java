/*
 * Shows clipboard transfer items in a Swing tree with its own UI, a renderer and editor, and a
 * centred usage hint painted in the empty space below the rows. A double left click expands or
 * collapses a row, and pressing a "more" node adds the next batch of its items. During drag and
 * drop the tree autoscrolls near its edges and forwards drag gestures to a handler. setDndHandler
 * has to be called before any gesture reaches dragGestureRecognized. The model must be a
 * DefaultTreeModel, because the mouse and hierarchy listeners cast it.
 */
package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.navigation.user.EventProcessingTree;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.TreeHoverListener;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ClipboardTree
  extends EventProcessingTree
  implements Autoscroll, DragGestureListener
{

  /**
   * Width in pixels of the edge band used by both autoscroll methods.
   */
  private final static int                    AUTOSCROLL_MARGIN      = 32;
  /**
   * A single static rectangle shared by every instance and moved on each autoscroll call, so only
   * its x and y change.
   */
  private final static Rectangle              SCROLL_RECT            = new Rectangle( 0, 0, 64, 64 );
  /**
   * Shared by every instance; getAutoscrollInsets rewrites bottom and right on each call, while
   * top and left stay at the margin.
   */
  private final static Insets                 AUTOSCROLL_INSETS      = new Insets( AUTOSCROLL_MARGIN, AUTOSCROLL_MARGIN, 0, 0 );
  private final static Color                  USAGE_HINT_BG_COLOR    = new Color( 0xf8f8f8 );

  /**
   * Created lazily by getUsageHint on the first paint that has room for it.
   */
  private JTextPane _usageHint;
  private final SpecialistsBroker _broker;
  /**
   * Null until setDndHandler is called.
   */
  private transient ClipboardDndHandler _clipboardDndHandler;


  public ClipboardTree( final TreeModel model, final SpecialistsBroker broker )
  {
    super( model );
    setName( "FsClipboard-Component" );

    this._broker = broker;
    setUI( new ClipboardTreeUI() );
    setLargeModel( true );
    setEditable( true );
    TreeHoverListener.install( this );
    // Separate renderer instances for drawing and for editing, so editing a cell does not disturb
    // the state used to paint the other rows.
    setCellRenderer( new ClipboardTreeCellRenderer( this, broker ) );
    setCellEditor( new ClipboardTreeCellRenderer( this, broker ) );
    setBorder( null );
    // Double-click toggling is handled only in TreeMouseHandler.mouseReleased.
    setToggleClickCount( 0 );
    setScrollsOnExpand( true );
    enableInputMethods( true );
    addMouseListener( new TreeMouseHandler() );
    // Reloads the model whenever the tree becomes visible.
    addHierarchyListener( new TreeShowingListener( this ) );

    // Tooltips are registered only in dev mode.
    if ( SystemSettings.isDevMode() )
    {
      ToolTipManager.sharedInstance().registerComponent( this );
    }
  }

  @Override
  public boolean getScrollableTracksViewportHeight()
  {
    // The tree stretches to the viewport height only while its rows are shorter than the viewport,
    // which leaves blank space below them for the usage hint. For example, rows 300 high in a 500
    // viewport return true.
    final Container viewport = getParent();
    return viewport instanceof JViewport &&
      getPreferredSize().height < viewport.getHeight();
  }

  @Override
  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  @Override
  protected void paintComponent( final Graphics g )
  {
    super.paintComponent( g );
    // The hint gets a copy of the graphics, so its translate does not shift the graphics state of
    // the caller.
    paintUsageHint( g.create() );
  }

  @findbugs.SuppressWarnings( "ICAST_IDIV_CAST_TO_DOUBLE" )
  private void paintUsageHint( final Graphics g )
  {
    if ( getPreferredSize().height < getVisibleRect().height )
    {
      final Dimension size = getUsageHint().getPreferredSize();
      // Integer division happens before the multiplication, hence the suppression annotation. A
      // width of 301 gives 100 * 2.2 = 220.
      size.width = (int) ( ( getWidth() / 3 ) * 2.2 );
      getUsageHint().setSize( size );
      getUsageHint().validate();
      // The hint pane has no parent; addNotify makes it displayable so that paint can render it.
      getUsageHint().addNotify();

      final int markedHeight = getVisibleRect().height - getPreferredSize().height;
      // If the blank band is shorter than the hint, nothing is drawn, not even the background.
      if ( markedHeight < size.height )
      {
        return;
      }

      final Color bc = g.getColor();
      g.setColor( USAGE_HINT_BG_COLOR );
      g.fillRect( 0, getPreferredSize().height, getWidth(), getVisibleRect().height );
      g.setColor( bc );
      // Centres the hint horizontally and in the middle of the blank band. With a visible height
      // of 500, rows 300 high and a hint 60 high, the band is 200 and y = 500 - 100 - 30 = 370, so
      // the hint spans 370 to 430 around the band's centre at 400.
      g.translate(
       getVisibleRect().width / 2 - getUsageHint().getSize().width / 2,
       getVisibleRect().height - markedHeight / 2 - getUsageHint().getPreferredSize().height / 2
      );
      getUsageHint().paint( g );
    }
  }

  @Override
  public void dragGestureRecognized( DragGestureEvent dge )
  {
    _clipboardDndHandler.dragGestureRecognized( dge );
  }

  private JTextPane getUsageHint()
  {
    if ( _usageHint == null )
    {
      _usageHint = new JTextPane();
      _usageHint.setBackground( USAGE_HINT_BG_COLOR );
      _usageHint.setOpaque( true );
      _usageHint.setForeground( UIManager.getColor( "textInactiveText" ) );
      _usageHint.setFont( getFont().deriveFont( getFont().getSize() - 1f ) );
      final MutableAttributeSet sa = new SimpleAttributeSet();
      StyleConstants.setAlignment( sa, StyleConstants.ALIGN_CENTER );
      _usageHint.getStyledDocument().setParagraphAttributes( 0, _usageHint.getText().length(), sa, false );
      // The localized text gets the display name of the Ctrl modifier as its argument.
      String message = _broker.requireSpecialist( LocalizationAgent.TYPE ).getMessage(
        "fs-resource.fs.client.datatransfer.clipboard_FsClipboard_UsageHint",
        KeymapUtil.getModifiersDisplayText( InputEvent.CTRL_MASK ) );
      _usageHint.setText( message );
    }
    return _usageHint;
  }

  //---------------------------------------------------------------------- AUTOSCROLL ---------------------------------------------------------------------------------------------------------------------------

  @Override
  public void autoscroll( final Point cursorLocation )
  {
    // Centres the 64x64 rectangle on the cursor. A cursor at (100,200) scrolls the rectangle
    // (68,168,64,64) into view.
    SCROLL_RECT.x = cursorLocation.x - AUTOSCROLL_MARGIN;
    SCROLL_RECT.y = cursorLocation.y - AUTOSCROLL_MARGIN;
    scrollRectToVisible( SCROLL_RECT );
  }

  @Override
  public Insets getAutoscrollInsets()
  {
    // For a 400x300 tree, bottom becomes 368 and right becomes 268.
    AUTOSCROLL_INSETS.bottom = getHeight() - AUTOSCROLL_MARGIN;
    AUTOSCROLL_INSETS.right = getWidth() - AUTOSCROLL_MARGIN;
    return AUTOSCROLL_INSETS;
  }

  /**
   * Always reports the mouse event as processed.
   */
  @Override
  protected boolean processMouseEvent( Object o, MouseEvent mouseEvent )
  {
    return true;
  }

  @Override
  public void startEditingAtPath( final TreePath path, final MouseEvent event )
  {
    // The ClipboardTreeUI is installed in the constructor; the null check covers a time when no UI
    // is set.
    ClipboardTreeUI treeUI = (ClipboardTreeUI) getUI();
    if ( treeUI != null )
    {
      treeUI.startEditingAtPath( this, path, event );
    }
  }

  /**
   * Opens the item's data if it is an IDProvider or a GuiStoreElement, configured from the
   * triggering event; data of any other type is ignored.
   */
  static void showElement( final ActionEvent e, final TransferDataItem<?> userObject )
  {
    Object data = userObject.getData();
    if ( data instanceof IDProvider )
    {
      ClientUtil.show( (IDProvider) data ).configureFrom( e ).execute();
    }
    else if ( data instanceof GuiStoreElement )
    {
      ClientUtil.show( (GuiStoreElement) data ).configureFrom( e ).execute();
    }
  }

  //------------------------------------------------------------------- DRAG AND DROP ----------------------------------------------------------------------------------------------------------------------

  public void setDndHandler( final ClipboardDndHandler clipboardDndHandler )
  {
    this._clipboardDndHandler = clipboardDndHandler;
  }

  //------------------------------------------------------------ INNER CLASSES -----------------------------------------------------------------------------------------------------------------------------

  private static class ClipboardTreeUI
    extends FlatTreeUI
  {

    public void startEditingAtPath( JTree tree, TreePath path, final MouseEvent mouseEvent )
    {
      tree.scrollPathToVisible( path );
      // A null path is scrolled to first and then rejected here; editing starts only on a path
      // that is visible.
      if ( ( path != null ) && tree.isVisible( path ) )
      {
        startEditing( path, mouseEvent );
      }
    }
  }

  private class TreeMouseHandler
    extends MouseAdapter
  {

    @Override
    public void mouseReleased( final MouseEvent e )
    {
      if ( SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 2 )
      {
        final Point p = e.getPoint();
        // The row under the double click is expanded if it is collapsed and collapsed if it is
        // expanded.
        final int row = getRowForLocation( p.x, p.y );
        if ( isExpanded( row ) )
        {
          collapseRow( row );
        }
        else
        {
          expandRow( row );
        }
      }
    }

    @Override
    public void mousePressed( final MouseEvent e )
    {
      // Pressing the placeholder "more" node replaces part of its remaining items with real nodes.
      final TreePath path = getPathForLocation( e.getX(), e.getY() );
      if ( path == null )
      {
        return;
      }
      final Object lastPathComponent = path.getLastPathComponent();
      if ( lastPathComponent instanceof ClipboardTreeNode.MoreChildsTreeNode )
      {
        final ClipboardTreeNode.MoreChildsTreeNode moreNode = (ClipboardTreeNode.MoreChildsTreeNode) lastPathComponent;
        final ClipboardTreeNode parent = (ClipboardTreeNode) moreNode.getParent();
        final DefaultTreeModel model = (DefaultTreeModel) getModel();
        final Iterator<? extends TransferDataItem<?>> dataObjIt = moreNode.getUserObject();
        // Adds at most five items per press: the loop breaks after the insert made when i is 4. If
        // the iterator runs out first, the "more" node is removed. With 7 items left, 5 are added
        // and the node stays; with 3 left, all 3 are added and the node goes.
        int i = 0;
        while ( dataObjIt.hasNext() )
        {
          final TransferDataItem<?> dataObj = dataObjIt.next();
          final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode( dataObj, false );
          // The index childCount - 1 puts each new node just before the parent's last child, so a
          // "more" node that is last stays below the added items.
          model.insertNodeInto( newNode, parent, parent.getChildCount() - 1 );
          if ( !dataObjIt.hasNext() )
          {
            model.removeNodeFromParent( moreNode );
            break;
          }
          if ( i == 4 )
          {
            break;
          }
          i++;
        }
        // Reloads only the parent subtree after the inserts and any removal.
        model.reload( parent );
      }
    }

  }

  private static class TreeShowingListener
    implements HierarchyListener
  {
    private final JTree _tree;

    public TreeShowingListener( final JTree tree )
    {
      this._tree = tree;
    }

    @Override
    public void hierarchyChanged( final HierarchyEvent e )
    {
      final long changeFlags = e.getChangeFlags();
      // Reacts only to a change in showing state where both the tree and the changed component are
      // now showing, that is, when the tree becomes visible.
      if ( ( changeFlags & HierarchyEvent.SHOWING_CHANGED ) != 0
        && _tree.isShowing() && e.getChanged().isShowing() )
      {
        ( (DefaultTreeModel) _tree.getModel() ).reload();
      }
    }
  }

}

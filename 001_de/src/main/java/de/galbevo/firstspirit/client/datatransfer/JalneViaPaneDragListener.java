package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import jalnevia.EditorPane;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Drag recognition for an {@link EditorPane}: a drag is armed when the left mouse button is pressed
 * inside the current selection, and it is started once the mouse has been moved further than the
 * drag threshold (2 pixels on Mac systems, {@link DragSource#getDragThreshold()} otherwise).
 * When the drag ends, the caret is set to the end of the selection.
 */
@findbugs.SuppressWarnings( "RI_REDUNDANT_INTERFACES" )
class JalneViaPaneDragListener extends MouseAdapter implements MouseListener, MouseMotionListener, BeforeDrag, FocusListener
{

  /**
   * Client property key of the drag recognition support.
   */
  static final String DRAG_RECOGNITION_SUPPORT = "DragRecognitionSupport";

  /**
   * Needed for hitting the dragStart event. Set this member in the called method {@link #dragStarting(MouseEvent)}
   * instead of waiting until the {@link DragGestureListener} would have been called.
   */
  private boolean _dragStarted;

  private final DragGestureListener _delegate;

  private final int _actions;

  private boolean _hadFocus;

  private final DragGestureRecognizer _defaultDragGestureRecognizer;

  private boolean _dragTried;

  /**
   * Creates an instance of the {@link JalneViaPaneDragListener} for the specified component and
   * with the specified Drag-Action.
   *
   * @param dragSource   This {@link DragSource} object delivers the drag functionality.
   * @param component    The component that receives the drag.
   * @param actions      DnD operation type(s)
   * @param gestureListener the listener to delegate the recognized event
   */
  private JalneViaPaneDragListener( final DragSource dragSource,
                                     final EditorPane component,
                                     final int actions,
                                     final DragGestureListener gestureListener )
  {
    // The delegate is told when a drag gesture is recognized; it is also the key for the shared
    // recognition support.
    this._delegate = gestureListener;
    this._actions = actions;

    // Autoscroll lets the pane scroll while the mouse is dragged past its edge.
    component.setAutoscrolls( true );

    /*
     * Register this listener in front of the component's existing mouse listeners:
     * remove them, add this one, then add the original ones again.
     */
    MouseListener[] origML = component.getMouseListeners();
    // Removing and re-adding the listeners puts this one first, so it can consume presses and
    // drags before the editor's own selection handling sees them.
    for ( MouseListener ml : origML )
    {
      component.removeMouseListener( ml );
    }
    MouseMotionListener[] origMML = component.getMouseMotionListeners();
    for ( MouseMotionListener mml : origMML )
    {
      component.removeMouseMotionListener( mml );
    }
    component.addMouseListener( this );
    component.addMouseMotionListener( this );
    for ( MouseListener ml : origML )
    {
      component.addMouseListener( ml );
    }
    for ( MouseMotionListener mml : origMML )
    {
      component.addMouseMotionListener( mml );
    }

    // Registered weakly, so the component does not keep this listener alive through its focus
    // listeners.
    WeakListeners.create( FocusListener.class, this, component );

    // support for default drag recognition
    this._defaultDragGestureRecognizer = dragSource.createDefaultDragGestureRecognizer(
        component, actions, DragRecognitionSupport.getDragRecognitionSupport( component, gestureListener, actions ) );

    // The listener is added to the shared DragSource and is never removed; it fires for every drag
    // from that source, and each install adds another one.
    dragSource.addDragSourceListener( new DragSourceAdapter()
    {
      @Override
      public void dragDropEnd( final DragSourceDropEvent dsde )
      {
        Selection selection = component.getEditor().getSelection();
        if ( selection.isActive() )
        {
          // The end position is rebuilt from its external path so it is valid in the document as
          // it is after the drop.
          Position pos = Position.fromExternalPath( component.getDocument(), selection.getEndPosition().getExternalPath() );
          component.getEditor().setCaretPosition( pos );
        }
      }
    } );
  }

  public DragGestureRecognizer getDefaultDragGestureRecognizer()
  {
    return _defaultDragGestureRecognizer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dragStarting( final MouseEvent me )
  {
    _dragStarted = true;
  }


  /**
   * Try to activate the Drag&Drop mechanism and return, if activation failed.
   *
   * @param e The {@link MouseEvent}
   */
  @Override
  public void mousePressed( final MouseEvent e )
  {
    // The event source must be an EditorPane; any other component makes the cast fail.
    EditorPane c = ( ( EditorPane ) e.getSource() );

    synchronized( c.getTreeLock() )
    {
      if ( !c.isEnabled() )
      {
        return;
      }

      _dragStarted = false;
      // A drag is armed only if the press lands inside the active selection and is a left-button
      // press.
      _dragTried = isDragPossible( e ) && DragRecognitionSupport.mousePressed( e, _delegate, _actions );
      if ( _dragTried )
      {
      }
    }
  }


  /**
   * Finishes the drag recognition and requests the focus. If a drag was armed but not started,
   * the selection is cleared and the caret is set to the mouse position.
   *
   * @param e The {@link MouseEvent}
   */
  @Override
  public void mouseReleased( final MouseEvent e )
  {
    EditorPane c = ( ( EditorPane ) e.getSource() );

    if ( !c.isEnabled() )
    {
      return;
    }

    // _dragStarted is checked first because after a drag the selection may no longer lie under the
    // mouse.
    if ( _dragStarted || isDragPossible( e ) )
    {
      if ( GuiUtil.isRightMouseButton( e ) )
      {
        return;
      }

      // A non-short-circuit AND; both operands are plain boolean fields, so the result is the same
      // as with &&.
      if ( _dragTried & !_dragStarted )
      {
        // reset the selection, unless CTRL is held without META
        final int onmask = InputEvent.CTRL_DOWN_MASK;
        final int offmask = InputEvent.META_DOWN_MASK;
        // Example: with CTRL held and META not held, the masked value equals onmask and the
        // selection is kept; any other combination clears it.
        if ( ( e.getModifiersEx() & ( onmask | offmask ) ) != onmask )
        {
          c.requestFocusInWindow();
          c.getEditor().getSelection().stop();
          // A click inside the selection that did not become a drag behaves like a normal click
          // and places the caret.
          c.getEditor().setCaretPosition( c.getEditor().viewToModel( e.getX(), e.getY() ) );
        }
      }
      else
      {
        // consume drag events
        e.consume();
      }
    }

    // Always run, so the armed state is cleared even after the early-return cases above.
    DragRecognitionSupport.mouseReleased( e, _delegate, _actions );
    c.requestFocusInWindow();
  }


  /**
   * Consumes the event if a drag has been started or is being recognized.
   */
  @Override
  public void mouseDragged( final MouseEvent e )
  {
    EditorPane c = ( ( EditorPane ) e.getSource() );

    synchronized( c.getTreeLock() )
    {
      // Consuming the event stops the editor from extending the selection while a drag is being
      // recognized.
      if ( ( c.isEnabled() ) &&
           ( _dragStarted || DragRecognitionSupport.mouseDragged( e, this, _delegate, _actions ) ) )
      {
        e.consume();
      }
    }
  }

  /**
   * Does nothing. This method is implemented because of the {@link MouseMotionListener} interface.
   */
  @Override
  public void mouseMoved( final MouseEvent e )
  {
    // < do nothing >
  }

  /**
   * Records the focus state of the component.
   */
  @Override
  public void mouseEntered( final MouseEvent e )
  {
    // Stored but not read anywhere in this class.
    _hadFocus = e.getComponent().isFocusOwner();
  }

  /**
   * This method recognize if the user want to start a drag with this mouse action.
   *
   * @param e The {@link MouseEvent}
   * @return true if the actual mouse position lies within the selected area of the component,
   *         false otherwise
   */
  private static boolean isDragPossible( final MouseEvent e )
  {
    final EditorPane c = ( ( EditorPane ) e.getSource() );
    // No drag while the user is dragging out a selection.
    if ( c.isEnabled() && !c.inMouseSelection() )
    {
      final Selection selection = c.getEditor().getSelection();
      if ( selection.isActive() )
      {
        final Position pos = c.getEditor().viewToModel( e.getX(), e.getY() );
        // Start is inclusive and end is exclusive: a press exactly at the selection end does not
        // arm a drag.
        return !pos.before( selection.getStartPosition() ) &&
               pos.before( selection.getEndPosition() );
      }
    }
    return false;
  }

//----- INSTALLATION -----------------------------------------------------------------------------

  /**
   * Utility method to activate the JalneViaPaneDragListener on the given component.
   *
   * @param dragSource the drag source
   * @param component a {@link EditorPane} object value contains a {@link EditorPane} component
   * @param actions DnD operation type(s)
   * @param dragHandler the Drag Handler
   */
  public static void install( final DragSource dragSource,
                              final EditorPane component,
                              final int actions,
                              final DragHandler<?> dragHandler )
  {
    // No reference is kept; the listener stays reachable through the component's listener lists.
    new JalneViaPaneDragListener( dragSource, component, actions, dragHandler );
  }


//----- FOCUS LISTENER ---------------------------------------------------------------------------

  /**
   * Records the focus state of the component.
   */
  @Override
  public void focusGained( final FocusEvent e )
  {
    _hadFocus = true;
  }

  /**
   * Does nothing. This method is implemented because of the {@link FocusListener} interface.
   */
  @Override
  public void focusLost( final FocusEvent e )
  {
    // < do nothing >
  }

//----- DRAG SUPPORT -----------------------------------------------------------------------------

  private static class DragRecognitionSupport implements DragGestureListener
  {
    private int                  _motionThreshold;

    private final int            _actions;

    private MouseEvent           _dndArmedEvent;
    private JComponent           _component;

    private final DragGestureListener _dragGestureListener;
    private DragGestureEvent   _dragGestureEvent;

    private DragRecognitionSupport( final DragGestureListener dragGestureListener,
                                    final int actions )
    {
      this._dragGestureListener = dragGestureListener;
      this._actions = actions;
    }

    private static DragRecognitionSupport getDragRecognitionSupport( final JComponent component,
                                                                     final DragGestureListener dragGestureListener,
                                                                     final int actions )
    {
      // The support object is stored once per component as a client property; later delegates and
      // actions passed here are ignored for that component.
      DragRecognitionSupport support =
          ( DragRecognitionSupport ) component.getClientProperty( DRAG_RECOGNITION_SUPPORT );
      if ( support == null )
      {
        support = new DragRecognitionSupport( dragGestureListener, actions );
        component.putClientProperty( DRAG_RECOGNITION_SUPPORT, support );
      }
      return support;
    }

    /**
     * Arms the drag recognition of the event's component in response to a mousePressed event.
     *
     * @return {@code true} if a drag was armed
     */
    public static boolean mousePressed( final MouseEvent me, final DragGestureListener delegate, final int actions )
    {
      return getDragRecognitionSupport( ( JComponent )me.getComponent(), delegate, actions ).mousePressedImpl( me );
    }

    public static MouseEvent mouseReleased( final MouseEvent me, final DragGestureListener delegate, final int actions )
    {
      return getDragRecognitionSupport( ( JComponent )me.getComponent(), delegate, actions ).mouseReleasedImpl( me );
    }

    public static boolean mouseDragged( final MouseEvent me, final BeforeDrag bd, final DragGestureListener delegate, final int actions )
    {
      return getDragRecognitionSupport( ( JComponent )me.getComponent(), delegate, actions ).mouseDraggedImpl( me, bd );
    }

    private void clearState()
    {
      this._dndArmedEvent = null;
      this._component = null;
      this._dragGestureEvent = null;
    }

    private int mapDragOperationFromModifiers( final MouseEvent me, final TransferHandler th )
    {
      // Only the left button can start a drag, and the modifiers never change the action; the
      // TransferHandler is not used.
      if ( !SwingUtilities.isLeftMouseButton( me ) )
      {
        return TransferHandler.NONE;
      }

      return _actions;
    }

    private boolean mousePressedImpl( final MouseEvent me )
    {
      this._component = ( JComponent )me.getSource();
      TransferHandler th = _component.getTransferHandler();

      if ( mapDragOperationFromModifiers( me, th ) != TransferHandler.NONE )
      {
        // Example: on a Mac the drag starts once the mouse has moved 3 pixels on either axis.
        _motionThreshold = !OsUtil.isAnyMac() ? DragSource.getDragThreshold() : 2;
        this._dndArmedEvent = me;
        me.consume();
        return true;
      }

      clearState();
      return false;
    }

    private MouseEvent mouseReleasedImpl( final MouseEvent me )
    {
      if ( this._dndArmedEvent == null )
      {
        return null;
      }

      MouseEvent retEvent = null;

      // Returns the armed press only if the release happens on the same component; the state is
      // cleared either way.
      if ( me.getSource() == _component )
      {
        retEvent = this._dndArmedEvent;
      }

      clearState();
      return retEvent;
    }

    @SuppressWarnings( "ConstantConditions" )
    private boolean mouseDraggedImpl( final MouseEvent me, final BeforeDrag bd )
    {
      if ( this._dndArmedEvent == null )
      {
        return false;
      }

      // A drag that reaches another component cancels recognition.
      if ( me.getSource() != _component )
      {
        clearState();
        return false;
      }

      int dx = Math.abs( me.getX() - _dndArmedEvent.getX() );
      int dy = Math.abs( me.getY() - _dndArmedEvent.getY() );

      // The distance is checked per axis, not as a Euclidean distance.
      if ( dx > _motionThreshold || dy > _motionThreshold )
      {
        final TransferHandler th = _component.getTransferHandler();
        final int action = mapDragOperationFromModifiers( me, th );

        // Only starts once the default recognizer has delivered a gesture event through
        // dragGestureRecognized.
        if ( action != TransferHandler.NONE &&
             _dragGestureEvent != null &&
             _dragGestureEvent.getTriggerEvent() != null )
        {
          // inform Listeners to start a dragging
          if ( bd != null )
          {
            bd.dragStarting( _dndArmedEvent );
            me.consume();
          }
          _dragGestureListener.dragGestureRecognized( _dragGestureEvent );
          clearState();
        }
      }

      // True while armed, even below the threshold, so the caller consumes these drags.
      return true;
    }

    @Override
    public void dragGestureRecognized( final DragGestureEvent dge )
    {
      // The gesture is only stored here; it is passed on when the threshold is exceeded in
      // mouseDraggedImpl.
      this._dragGestureEvent = dge;
    }
  }
}

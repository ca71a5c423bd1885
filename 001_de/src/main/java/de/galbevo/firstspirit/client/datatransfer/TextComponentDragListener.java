package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.common.WeakListeners;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

/**
 * Custom Drag & Drop listener for Text-Components, which supports a sophisticated Drag start and end
 * handling
 * <p>
 * To install it on a TextComponent, just use the static {@code install} method.
 */
class TextComponentDragListener extends MouseAdapter implements MouseMotionListener, BeforeDrag,
    FocusListener {
  /**
   * Property key in the {@link JComponent client property} flagging that this mouse control
   * supports passing mouse events to the drag-and-drop system properly.
   */
  static final String DRAG_RECOGNITION_SUPPORT = "DragRecognitionSupport";

  /**
   * Has a drag been initiated?
   */
  private boolean _dragStarted;

  /**
   * Delegate for issuing the drag start notification
   */
  private final DragGestureListener _delegate;

  /**
   * Accepted actions for this drag and drop component
   */
  private final int _actions;

  /**
   * Did this component have the focus prior to this click?
   */
  private boolean _hadFocus;

  /**
   * Counts number of repeated mouse release events
   */
  private int _dragReadyMouseReleasedCount;

  /**
   * Install a drag listener on an existing JTextComponent.
   *
   * @param dragSource The drag source
   * @param comp The text component
   * @param actions Accepted actions
   * @param dragHandler Drag handler
   */
  public static void install(final DragSource dragSource, final JTextComponent comp, final int actions,
                             final DragHandler<?> dragHandler) {
    // The same listener serves mouse, motion and focus events, so its flags follow one component.
    TextComponentDragListener listener = new TextComponentDragListener(actions, dragHandler);

    // Swing's built-in text drag is turned off so it does not compete with the recognition done
    // here.
    comp.setDragEnabled(false);
    comp.setAutoscrolls(true);

    // insert our own listeners ahead of the original ones
    MouseListener[] origMl = comp.getMouseListeners();
    // Removing and re-adding the existing listeners puts this listener first, so it can consume
    // events before the text component's own handlers see them.
    for (MouseListener mouseListener : origMl) {
      comp.removeMouseListener(mouseListener);
    }
    MouseMotionListener[] origMml = comp.getMouseMotionListeners();
    for (MouseMotionListener mouseListener : origMml) {
      comp.removeMouseMotionListener(mouseListener);
    }

    comp.addMouseListener(listener);
    comp.addMouseMotionListener(listener);

    for (MouseListener mouseListener : origMl) {
      comp.addMouseListener(mouseListener);
    }
    for (MouseMotionListener mouseListener : origMml) {
      comp.addMouseMotionListener(mouseListener);
    }

    // Register this drag listener as focus listener
    WeakListeners.create(FocusListener.class, listener, comp);

    // The recognizer reports to the support object kept in the component's client property; that
    // object only records the gesture until the drag threshold is passed.
    dragSource.createDefaultDragGestureRecognizer(
        comp
    , actions
    , DragRecognitionSupport.getDragRecognitionSupport(comp, dragHandler, actions)
    );
    dragSource.addDragSourceListener(new DragSourceAdapter() {
      @Override
      public void dragDropEnd(DragSourceDropEvent dsde) {
        // Sends a synthetic release after the drop so the component's own mouse handling ends the
        // press that started the drag.
        comp.dispatchEvent(
            new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, dsde.getX(), dsde
                .getY(),
                0, false, MouseEvent.BUTTON1));
        // Restore selection
        final int selectionEnd = comp.getSelectionEnd();
        // Putting the caret at the selection end restores the caret after the drag.
        if (selectionEnd >= 0) {
          comp.getCaret().setDot(selectionEnd);
        }
      }
    });
  }

  /**
   * Creates the listener for the specified data actions. The actions can be the
   * logical OR of COPY, MOVE or LINK.
   *
   * @param actions The accepted actions within this component
   * @param gestureListener The listener notified when a drag gesture was recognized
   */
  private TextComponentDragListener(int actions, DragGestureListener gestureListener) {
    _delegate = gestureListener;
    _actions = actions;
  }

  public void dragStarting(MouseEvent me) {
    _dragStarted = true;
  }

  /**
   * Called when the mouse has been pressed on the component.
   * Resets the <code>dragStarted</code> flag and, if a drag is possible
   * from the mouse location, forwards the event to
   * {@link DragRecognitionSupport#mousePressed}.
   */
  public void mousePressed(MouseEvent e) {
    final JTextComponent c = (JTextComponent) e.getSource();
    // Holds the component tree lock so the press and drag steps below run as one unit.
    synchronized (c.getTreeLock()) {
      if (c.isEnabled()) {
        // Each press starts a new gesture, so an earlier drag no longer counts.
        _dragStarted = false;
        if (isDragPossible(e)) {
          if (DragRecognitionSupport.mousePressed(e, _delegate, _actions)) {
            e.consume();
          }
        }
      }
    }
  }

  /**
   * Called when the mouse has been released on the component. If the drag
   * has previously started, or was possible to start, the release is either
   * consumed or used to focus the component and show the selection. The
   * event is then forwarded to {@link DragRecognitionSupport#mouseReleased}.
   */
  public void mouseReleased(MouseEvent e) {
    JTextComponent c = (JTextComponent) e.getSource();
    if (c.isEnabled()) {
      if (_dragStarted || isDragPossible(e)) {
        // Counts releases inside the selection. Only every second one, when the component already
        // had focus, gives focus and shows the selection; the others are consumed so the selection
        // stays.
        _dragReadyMouseReleasedCount++;
        if (e.getClickCount() < 2 && _hadFocus && _dragReadyMouseReleasedCount >= 2) {
          _dragReadyMouseReleasedCount = 0;
          c.requestFocusInWindow();
          c.getCaret().setVisible(true);
          c.getCaret().setSelectionVisible(true);
        } else {
          e.consume();
        }
      }
      // Always forwarded, so the armed press is cleared even when the release was consumed above.
      DragRecognitionSupport.mouseReleased(e, _delegate, _actions);
    }
  }

  /**
   * Called when the mouse is being dragged on the component. The event is
   * consumed if the <code>dragStarted</code> flag has been set; otherwise it is
   * forwarded to {@link DragRecognitionSupport#mouseDragged} in order to detect
   * a possibly starting drag gesture.
   */
  public void mouseDragged(MouseEvent e) {
    final JTextComponent c = (JTextComponent) e.getSource();
    synchronized (c.getTreeLock()) {
      if (c.isEnabled()) {
        // Once a drag has started, all further drag events are consumed so the text component does
        // not change its selection.
        if (_dragStarted || DragRecognitionSupport.mouseDragged(e, this, _delegate, _actions)) {
          e.consume();
        }
      }
    }
  }

  /**
   * Mouse move events are ignored.
   */
  public void mouseMoved(MouseEvent e) {
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    // Remembers the focus state as the mouse enters, before a press could change it.
    _hadFocus = e.getComponent().isFocusOwner();
  }

  /**
   * Given a MouseEvent, is a drag possible from the
   * current mouse location?
   */
  private boolean isDragPossible(MouseEvent e) {
    JTextComponent c = (JTextComponent) e.getSource();
    if (c.isEnabled()) {
      Caret caret = c.getCaret();
      int dot = caret.getDot();
      int mark = caret.getMark();
      if (dot != mark) {
        Point p = new Point(e.getX(), e.getY());
        int pos = c.viewToModel(p);
        int p0 = Math.min(dot, mark);
        int p1 = Math.max(dot, mark);
        // The end is exclusive: a point just after the last selected character does not start a
        // drag. Example: with dot 10 and mark 4, positions 4 to 9 qualify.
        if (pos >= p0 && pos < p1) {
          return true;
        }
      }
    }
    return false;
  }

  public void focusGained(FocusEvent e) {
    _hadFocus = true;
  }

  public void focusLost(FocusEvent e) {
  }

  /**
   * The DragRecognitionSupport-class has a static method {@link #mousePressed(MouseEvent, DragGestureListener, int)}
   * which allows to consume mouse events from a JComponent which is to become a drag source,
   * before the DnD system can interfere in processing these events.
   * <p>
   * A DragRecognitionSupport object is put into the {@code client property} map of a
   * JComponent, so that
   * in client code the events may be passed with the static methods.
   */
  private static class DragRecognitionSupport implements DragGestureListener {
    /**
     * The MOUSE_PRESSED MouseEvent that armed the drag recognition.
     */
    private MouseEvent _dndArmedEvent;

    /**
     * The drag threshold.
     * Initialized when the drag recognition is armed in #mousePressedImpl.
     */
    private int _motionThreshold;

    /**
     * The component which this drag listener is operating on
     */
    private JComponent _component;

    /**
     * The original {@link DragGestureListener} to which the drag handling is delegated after
     * detection
     */
    private final DragGestureListener _dragGestureListener;

    /**
     * Remembered initial drag gesture event after the mouse press, which initiated the DnD
     * (gets activated only after the minimum
     * drag distance threshold is reached)
     */
    private DragGestureEvent _dragGestureEvent;

    /**
     * Bit mask of the actions that are acceptable for this component.
     * The values are DnDConstants.
     */
    private final int _actions;

    /**
     * this Constructor is private. Use static factory method {@link #getDragRecognitionSupport} to
     * create a new instance of this class
     */
    private DragRecognitionSupport(DragGestureListener dragGestureListener, int actions) {
      this._dragGestureListener = dragGestureListener;
      this._actions = actions;
    }

    /**
     * Get, or set if not yet present, the drag recognition helper property present as a client
     * property in input component.
     * This is to assemble a one-stop point to obtain the DragRecognitionSupport object for any
     * component processed.
     *
     * @param component         The component for which to get or set the DragRecognitionSupport
     *                          object.
     * @param dragGestureListener the DragGestureListener which shall be notified when the drag gesture was recognized
     * @param actions           the type of drag actions (@see DnDConstants) which are accepted
     * @return Returns present DragRecognitionSupport object or put a new one into component client
     *         property.
     */
    private static DragRecognitionSupport getDragRecognitionSupport(JComponent component, DragGestureListener dragGestureListener, int actions) {
      DragRecognitionSupport support;
      // Put new DragRecognitionSupport into Component property if not yet present
      support = (DragRecognitionSupport) component.getClientProperty(DRAG_RECOGNITION_SUPPORT);
      // The first caller fixes the listener and actions; later calls for the same component get
      // the stored object, whatever arguments they pass.
      if (support == null) {
        support = new DragRecognitionSupport(dragGestureListener, actions);
        component.putClientProperty(DRAG_RECOGNITION_SUPPORT, support);
      }
      return support;
    }

    /**
     * Look up the DND support object to pass the event to.
     *
     * @param me        The mouse event that may lead to a drop gesture
     * @param delegate  The DragGestureListener to be notified when a drag gesture was recognized
     * @param actions   The drag actions supported by the DnD on {@code me#getComponent()}
     * @return True if d'n'd was detected.
     * @see #mousePressedImpl(MouseEvent)
     */
    static public boolean mousePressed(MouseEvent me, DragGestureListener delegate, int actions) {
      return getDragRecognitionSupport((JComponent) me.getComponent(), delegate, actions).mousePressedImpl(me);
    }

    /**
     * Look up the DND support object to pass the event to.
     *
     * @param me        The mouse event that may lead to a drag gesture
     * @param delegate  The DragGestureListener to be notified when a drag gesture was recognized
     * @param actions   The drag actions supported by the DnD on {@code me#getComponent()}
     * @return The armed MouseEvent, or null.
     * @see #mouseReleasedImpl(MouseEvent)
     */
    static public MouseEvent mouseReleased(MouseEvent me, DragGestureListener delegate, int actions) {
      return getDragRecognitionSupport((JComponent) me.getComponent(), delegate, actions).mouseReleasedImpl(me);
    }

    /**
     * Look up the DND support object to pass the event to.
     *
     * @param me        The mouse event that may lead to a drag gesture
     * @param bd        The concrete call back for {@code BeforeDrag} purpose
     * @param delegate  The DragGestureListener to be notified when a drag gesture was recognized
     * @param actions   The drag actions supported by the DnD on {@code me#getComponent()}
     * @return See return value of {@link #mouseDraggedImpl(MouseEvent, BeforeDrag)}.
     * @see #mouseDraggedImpl(MouseEvent, BeforeDrag)
     */
    static public boolean mouseDragged(MouseEvent me, BeforeDrag bd, DragGestureListener delegate, int actions) {
      return getDragRecognitionSupport((JComponent) me.getComponent(), delegate, actions).mouseDraggedImpl(me, bd);
    }

    private void clearState() {
      _dndArmedEvent = null;
      _component = null;
      _dragGestureEvent = null;
    }

    private int mapDragOperationFromModifiers(MouseEvent me, TransferHandler th) {
      // Only a left-button press on a component with a transfer handler can drag; the full action
      // mask is used whatever the modifiers are.
      if (th != null && SwingUtilities.isLeftMouseButton(me)) {
        return _actions;
      } else {
        return DnDConstants.ACTION_NONE;
      }
    }

    /**
     * Arms the drag gesture recognition by saving the event.
     *
     * @param me The mouse event to start the drag recognition
     * @return True if the event was processed.
     */
    private boolean mousePressedImpl(MouseEvent me) {
      _component = (JComponent) me.getSource();
      if (mapDragOperationFromModifiers(me, _component.getTransferHandler()) != DnDConstants.ACTION_NONE) {
        // On Mac a movement of more than 2 pixels starts the drag; elsewhere the platform drag
        // threshold applies.
        _motionThreshold = !OsUtil.isAnyMac()
            ? DragSource.getDragThreshold()
            : 2; // use very sensitive threshold on Mac OS X!
        _dndArmedEvent = me;
        me.consume();
        return true;
      }
      clearState();
      return false;
    }

    /**
     * Events to finish and clear the this drag recognition support.
     *
     * @param me The mouse event to finish
     * @return The armed MouseEvent if released on the same component, or null else
     */
    private MouseEvent  mouseReleasedImpl(MouseEvent me) {
      if (_dndArmedEvent == null) {
        return null;
      }
      MouseEvent retEvent = null;
      // A release on a different component returns null but still clears the armed state.
      if (me.getSource() == _component) {
        retEvent = _dndArmedEvent;
      }
      clearState();
      return retEvent;
    }

    /**
     * Processes events by checking with the threshold.
     *
     * @param me The MouseEvent to detect the start of a drag gesture
     * @param bd The BeforeDrag object whose #dragStarting method shall be called before the drag
     *           notification itself
     * @return True if the event was processed.
     */
    private boolean mouseDraggedImpl(MouseEvent me, BeforeDrag bd) {
      if (_dndArmedEvent == null) {
        return false;
      }
      // A drag event from another component cancels recognition.
      if (me.getSource() != _component) {
        clearState();
        return false;
      }
      int dx = Math.abs(me.getX() - _dndArmedEvent.getX());
      int dy = Math.abs(me.getY() - _dndArmedEvent.getY());
      // Either axis alone may pass the threshold. Example: with threshold 2, a move of 3 pixels
      // right and 0 down starts the drag.
      if (dx > _motionThreshold || dy > _motionThreshold) {
        TransferHandler th = _component.getTransferHandler();
        int action = this.mapDragOperationFromModifiers(me, th);
        // The gesture can only be forwarded once the recognizer has reported it; until then the
        // method keeps returning true while waiting.
        if (action != DnDConstants.ACTION_NONE && _dragGestureEvent != null &&
            _dragGestureEvent.getTriggerEvent() != null) {
          if (bd != null) {
            // The listener is told before the gesture is handed on, so its drag flag is set before
            // drag handling begins.
            bd.dragStarting(_dndArmedEvent);
            me.consume();
          }

          _dragGestureListener.dragGestureRecognized(_dragGestureEvent);
          clearState();
        }
      }
      // Returns true while armed even below the threshold, so the caller consumes these small
      // movements.
      return true;
    }

    public void dragGestureRecognized(DragGestureEvent dge) {
      this._dragGestureEvent = dge;
    }
  } // End of class DragRecognitionSupport

}

package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollSupport;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.ClipboardTree;
import de.galbevo.firstspirit.client.tree.FSTree;

import jalnevia.EditorPane;
import jalnevia.editor.Editor;
import jalnevia.editor.EditorUI;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Implementation of a drop handler to support generic drop actions.<br>
 * This drop handler can be attached to any arbitrary component.
 *
 */
public abstract class DropHandler implements DropTargetListener {

  private static final Class<?> LOGGER = DropHandler.class;
  private static final String CARET_SELECTION_PROPERTIES = "CARET_SELECTION_PROPERTIES";

  /**
   * The drop target provided by this drop handler.
   */
  protected DropTarget _dropTarget;
  protected boolean _active;
  protected int _actions;
  protected List<DataFlavor> _acceptedFlavors;
  protected Component _component;
  private DropTargetDecorator _dragOverDecorator;
  protected Map<DropEventListener.NotifyType, Collection<DropEventListener>> _dropEventListener;

  protected DropHandler(final Component component, final DataFlavor... acceptedFlavors) {
    this(component, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, acceptedFlavors);
  }

  /**
   * For a JComboBox the drop target goes on its editor component, because that is the part that
   * receives the drag.
   */
  protected DropHandler(final Component component, final int actions, final DataFlavor... acceptedFlavors) {
    if (component instanceof JComboBox) {
      this._component = ((JComboBox) component).getEditor().getEditorComponent();
    } else {
      this._component = component;
    }
    this._acceptedFlavors = Arrays.asList(acceptedFlavors);
    // The DropTarget must exist before initializeDropTarget, which installs it on the component.
    this._dropTarget = new DropTarget(_component, actions, this);
    this._actions = actions;
    // Initialize the drop target and its associated drop handler for this component
    initializeDropTarget(_component);
    // Every NotifyType gets an empty queue up front, so notifyDragListener never looks up a
    // missing entry; concurrent queues let listeners be added during notification.
    this._dropEventListener = new EnumMap<>(DropEventListener.NotifyType.class);
    for (final DropEventListener.NotifyType eventType : DropEventListener.NotifyType.values()) {
      this._dropEventListener.put(eventType, new ConcurrentLinkedQueue<DropEventListener>());
    }
  }

  /**
   * Test if the transfer can be processed by the target component.
   *
   * @param transferEvent The transfer event to test
   * @return {@code true} if the contained data can be obtained, {@code false} otherwise
   */
  protected abstract boolean acceptTransfer(TransferEvent transferEvent);

  /**
   * Registers the drop target of this handler on the given component and enables
   * autoscrolling while dragging.
   *
   * @param dropTargetComponent the component to register the drop target on
   */
  protected final void initializeDropTarget(final Component dropTargetComponent) {
    // Set the drop target for the drop target component
    dropTargetComponent.setDropTarget(this._dropTarget);
    // Support scrolling while dragging
    if (dropTargetComponent instanceof JComponent) {
      ((JComponent) dropTargetComponent).setAutoscrolls(true);
      // FsPanel instances keep their own focusability; other JComponents are made focusable so the
      // caret can be moved into them while dragging.
      if (!(dropTargetComponent instanceof FsPanel)) {
        dropTargetComponent.setFocusable(true);
      }
    }
    this._active = true;
  }


  protected abstract boolean handleTransfer(TransferEvent transferEvent);

  /**
   * Gets a {@code boolean} value denoting whether the agent is allowed
   * to transfer data.
   */
  protected abstract boolean hasTransferLock();

  /**
   * Transfer lock modifier called when activating/deactivating the transfer
   * handler. Must be implemented by subclasses.<br>
   * An implementation can also do additional stuff like repaint the given
   * component to visualize any occurred state changes.
   *
   * @param transferLocked {@code true} if the handler should be active, {@code false} otherwise
   */
  protected abstract void setTransferLock(boolean transferLocked);

  /**
   * Active only when the handler is enabled and the subclass also reports the transfer lock.
   */
  public boolean isActive() {
    return this._active && hasTransferLock();
  }

  /**
   * Changing activity disposes any running drag image and passes the new state on to
   * setTransferLock; none of this happens without a drop target.
   */
  public void setActive(final boolean active) {
    this._active = active;
    if (this._dropTarget != null) {
      this._dropTarget.setActive(active);
      // Delegate this to the handler
      final DragImageHandler imageHandler = DragInfo.getDragImageHandler();
      if (imageHandler != null) {
        imageHandler.dispose();
      }
      setTransferLock(active);
    }
  }

  public int getActions() {
    return this._actions;
  }

  @Override
  public void dragEnter(final DropTargetDragEvent dtde) {
    // The drop action is stored in the shared TransferContext before the event is built, so
    // TransferEvent.create can read it.
    TransferContext.getInstance().setAction(dtde.getDropAction());
    final TransferEvent transferEvent = TransferEvent.create(dtde);
    TransferUtil.invertDefaultAction(transferEvent);
    if (this.acceptTransfer(transferEvent)) {
      showDragOverDecorator(true, dtde.getLocation());
      final Component component = transferEvent.getComponent();
      // The caret and selection are saved only when dragging back onto the originating component,
      // so a drop into the same text can restore them.
      if (component == transferEvent.getDragOrigin()) {
        storeCaretProperties(component);
      }
    }
    notifyDragListener(DropEventListener.NotifyType.dragEnter, dtde);
    // Restoring right after the enter notification keeps the origin's selection visible once the
    // drag leaves it.
    restoreCaretProperties(transferEvent, false);
  }

  @Override
  public void dragOver(final DropTargetDragEvent dtde) {
    TransferContext.getInstance().setAction(dtde.getDropAction());
    final TransferEvent transferEvent = TransferEvent.create(dtde);
    TransferUtil.invertDefaultAction(transferEvent);
    if (this.acceptTransfer(transferEvent)) {
      showDragOverDecorator(true, dtde.getLocation());

      final boolean macOSX = OsUtil.isMacOSX();
      // On macOS with Java 7 or newer the caret is moved with the pointer by hand while dragging
      // over text or DOM editors.
      if (macOSX && OsUtil.isJava7orNewer()) {
        handleComponentUpdate(transferEvent);
      }
    }
    notifyDragListener(DropEventListener.NotifyType.dragOver, dtde);
  }

  private void showDragOverDecorator(final boolean show) {
    showDragOverDecorator(show, null);
  }

  /**
   * The decorator is created lazily on first use and reused until disposeDragDecorator drops it.
   */
  private void showDragOverDecorator(final boolean show, final Point location) {
    if (_dragOverDecorator == null) {
      _dragOverDecorator = DropTargetDecorator.createDragOverDecorator(_component, location);
    }
    // FSTree targets never show the decorator; for the others the state is only changed when it
    // differs from the current one.
    if (!(this._component instanceof FSTree) && _dragOverDecorator.isVisible() != show) {
      _dragOverDecorator.setVisible(show);
      if (location != null) {
        final Rectangle visibleRect = _component instanceof JComponent ? ((JComponent) _component).getVisibleRect() : new Rectangle();
        _dragOverDecorator.setLocation(1 + visibleRect.x, 1 + visibleRect.y);
      }
    }
  }

  private void disposeDragDecorator() {
    if (_dragOverDecorator != null) {
      _dragOverDecorator.dispose();
      _dragOverDecorator = null;
    }
    setExternalDecoratorVisible(false, null);
  }

  @Override
  public void dropActionChanged(final DropTargetDragEvent dtde) {
    TransferContext.getInstance().setAction(dtde.getDropAction());
    final TransferEvent transferEvent = TransferEvent.create(dtde);
    TransferUtil.invertDefaultAction(transferEvent);
    notifyDragListener(DropEventListener.NotifyType.dropActionChanged, dtde);
  }

  @Override
  public void dragExit(final DropTargetEvent dte) {
    showDragOverDecorator(false);
    notifyDragListener(DropEventListener.NotifyType.dragExit, dte);
    final TransferEvent transferEvent = TransferEvent.create(dte);
    // acceptTransfer is called only for its side effects; its result is ignored on exit.
    this.acceptTransfer(transferEvent);
    disposeDragDecorator();
    restoreCaretProperties(transferEvent, false);
  }

  @Override
  public void drop(final DropTargetDropEvent dtde) {
    boolean success = false;
    try {
      // An inactive handler is switched on again so the drop can still be handled.
      if (!this.isActive()) {
        this.setActive(true);
      }

      if (!this.hasTransferLock()) {
        // Without the transfer lock, the drop is reported as successful without transferring
        // anything.
        success = true;
      } else {
        final TransferEvent transferEvent = TransferEvent.create(dtde);
        restoreCaretProperties(transferEvent, true);
        try {
          // The drop must be accepted before handleTransfer reads the data; a failure is logged
          // and still completes the drop.
          dtde.acceptDrop(transferEvent.getAction());
          success = this.handleTransfer(transferEvent);
        } catch (final Exception e) {
          dtde.dropComplete(true);
          Logging.logDebug("Drop failure! calling DropTargetDropEvent.dropComplete(true);", e, LOGGER);
        }

        if (!ClipboardAgentImpl.INSTANCE.isDisabled()) {
          if (success) {
            final Object origin = TransferContext.getInstance().getCurrentTransferOrigin();
            // if the source is the ClipboardTree
            if (origin instanceof ClipboardTree) {
              // After a successful drop that came from the ClipboardTree, the clipboard agent is
              // peeked.
              ClipboardAgentImpl.INSTANCE.peek();
            }
          }
        }
      }
    } finally {
      // The cleanup runs whatever happened, so the shared drag state, decorators and the current
      // transferable never outlive a drop.
      DragInfo.clear();
      dtde.getDropTargetContext().dropComplete(success);
      disposeDragDecorator();
      TransferContext.getInstance().setCurrentTransferable(null);
      notifyDragListener(DropEventListener.NotifyType.drop, dtde);
    }
  }

  /**
   * Sets the decoration visible on the target drag component
   *
   * @param visible  boolean value indicated if the decoration should be visible in the drag target component
   * @param location location of the decoration
   */
  private static void setExternalDecoratorVisible(final boolean visible, final Point location) {
    final DropTargetDecorator dropDecorator = DragInfo.getDropTargetDecorator();
    if (dropDecorator != null) {
      dropDecorator.setVisible(visible);
      if (location != null) {
        dropDecorator.setLocation(location);
      }
    }
  }

  /**
   * Sets the DropEventListener
   *
   * @param dropEventListener DropEventListener to implement to create a callback
   * @param notifyTypes       DropEventListener.NotifyTypes which indicate which callbacks should be made; you can pass as many as needed.
   */
  public void setDropEventListener(final DropEventListener dropEventListener, final Iterable<DropEventListener.NotifyType> notifyTypes) {
    // The size of the map is always the number of NotifyTypes, so this holds only for a
    // single-value enum; the exception is only logged and the listener is still added.
    if (_dropEventListener.size() == 1) {
      try {
        throw new TooManyListenersException("");
      } catch (final TooManyListenersException e) {
        Logging.logDebug("", e, LOGGER);
      }
    }

    // The same listener may be added to several types; adding it twice to one type makes it be
    // notified twice.
    for (final DropEventListener.NotifyType type : notifyTypes) {
      this._dropEventListener.get(type).add(dropEventListener);
    }
  }

  /**
   * Notify the DropEventListener
   *
   * @param notifyType DropEventListener.NotifyType calling the listener
   * @param dse        DropTargetEvent reporting the types changing
   */
  public void notifyDragListener(final DropEventListener.NotifyType notifyType, final DropTargetEvent dse) {
    for (final DropEventListener listener : this._dropEventListener.get(notifyType))
      listener.dropNotify(dse, notifyType);
  }

  /**
   * Moves the caret of text and DOM editor components to the drag location.
   *
   * @param transferEvent the current transfer event
   */
  private static void handleComponentUpdate(final TransferEvent transferEvent) {
    final Component component = transferEvent.getComponent();
    final Point location = transferEvent.getLocation();
    if (component instanceof JTextComponent) {
      final JTextComponent textComponent = (JTextComponent) component;

      // The drag point is converted to a document offset, and the caret moves and autoscrolls only
      // when that offset changes.
      final int viewLocation = textComponent.viewToModel(location);
      textComponent.setFocusable(true);
      textComponent.requestFocusInWindow();
      textComponent.getCaret().setVisible(true);
      textComponent.getCaret().setSelectionVisible(true);
      if (textComponent.getCaretPosition() != viewLocation) {
        textComponent.setCaretPosition(viewLocation);
        AutoscrollSupport.autoscroll(transferEvent);
      }
    } else if (component instanceof EditorPane) {
      final EditorPane editorPane = (EditorPane) component;
      editorPane.requestFocusInWindow();
      editorPane.requestFocus();
      editorPane.setFocusable(true);
      final Editor editor = editorPane.getEditor();
      editor.setDrawCaret(true);
      // The DOM editor places its caret by a simulated mouse event at the drag location.
      editor.handleMouse(location.x, location.y, false);
      AutoscrollSupport.autoscroll(transferEvent);
    }
  }

  /**
   * Store caret properties of different components into a generic client property.<br>
   * The method may be called multiple times resulting in overwriting more than
   * once.<br>
   * It is called during drag enter events, to handle the drop to the originator
   * component correctly. (For dragging copied data from text component to the same again).
   *
   * @param component the component whose caret properties are stored
   */
  @SuppressWarnings("deprecation")
  static void storeCaretProperties(final Component component) {
    // Nothing is stored without a selection, so an earlier stored value for the component is kept.
    if (component instanceof JTextComponent) {
      final JTextComponent textComponent = (JTextComponent) component;
      if (textComponent.getSelectedText() != null) {
        textComponent.putClientProperty(CARET_SELECTION_PROPERTIES, new TextCaretProperties(textComponent));
      }
    } else if (component instanceof EditorPane) {
      final EditorPane editorPane = (EditorPane) component;
      if (editorPane.getEditor().getSelection().isActive()) {
        final Editor editor = ((EditorPane) component).getEditor();
        editor.setDrawCaret(true);
        // Save the current selection
        editorPane.putClientProperty(CARET_SELECTION_PROPERTIES, new DomCaretProperties(editorPane));
      }
    }
  }

  /**
   * Restore caret properties of different components from a generic client property.<br>
   * If a previous drag action did set one, the properties will be restored for the
   * component if set.
   * The method checks if it has been called from the correct originator component.
   * If the TransferEvent parameter is {@code null}, the originator will be determined
   * from the TransferContext. This method <b>MUST</b> be run on Event Dispatch Thread.
   *
   * @param transferEvent will be used to determine the orginator component
   * @param clear         boolean value which marks if the CARET_SELECTION_PROPERTIES client property should be cleared
   */
  @SuppressWarnings("deprecation")
  static void restoreCaretProperties(final TransferEvent transferEvent, final boolean clear) {
    // A null event falls back to the origin recorded in TransferContext.
    final Component component = transferEvent == null ? TransferContext.getInstance().getCurrentTransferOrigin() : transferEvent.getDragOrigin();

    if (component == null) {
      Logging.logDebug("No drag originator set. Aborting restoreCaretProperties if any.", LOGGER);
      return;
    }

    if (!(component instanceof JComponent)) {
      return;
    }
    try {
      final Object clientProperty = ((JComponent) component).getClientProperty(CARET_SELECTION_PROPERTIES);
      if (component instanceof JTextComponent && clientProperty instanceof TextCaretProperties) {
        final JTextComponent textComponent = (JTextComponent) component;
        final TextCaretProperties properties = (TextCaretProperties) clientProperty;
        if (textComponent.isShowing()) {
          textComponent.getCaret().setSelectionVisible(true);
          textComponent.getCaret().setVisible(true);
        }
        // The saved offsets are applied as they are; the text may have changed since they were
        // saved.
        textComponent.setSelectionStart(properties.getStart());
        textComponent.setSelectionEnd(properties.getEnd());
        textComponent.validate();
      } else if (component instanceof EditorPane && clientProperty instanceof DomCaretProperties) {
        final EditorPane editorPane = (EditorPane) component;
        final DomCaretProperties properties = (DomCaretProperties) clientProperty;
        final Editor editor = editorPane.getEditor();
        if (editorPane.isShowing()) { // has to be (must be) called on EDT
          editorPane.requestFocus();
          editor.setDrawCaret(true);
        }
        // Updates are locked while the anchor and caret are set, and unlocked in finally even if a
        // path lookup fails.
        editor.lockUpdate();
        try {
          // restore caret position and selection
          final String anchor = properties.getAnchor();
          if (anchor != null) {
            editor.getSelection().start(Position.fromExternalPath(editor.getDocument(), anchor));
          }
          editor.setCaretPosition(Position.fromExternalPath(editor.getDocument(), properties._caret));
        } finally {
          editor.unlockUpdate();
        }
      }
    } finally {
      // The property is cleared in finally so a stored selection is never restored by a later
      // drag.
      if (clear) {
        clearCaretProperties(component);
      }
    }
  }

  static void clearCaretProperties(final Component component) {
    if (component instanceof JComponent) {
      ((JComponent) component).putClientProperty(CARET_SELECTION_PROPERTIES, null);
    }
  }

  /**
   * Snapshot of a text selection as start and end offsets.
   */
  private static class TextCaretProperties {
    private final int _start;
    private final int _end;

    private TextCaretProperties(final JTextComponent textComponent) {
      this._start = textComponent.getSelectionStart();
      this._end = textComponent.getSelectionEnd();
    }

    private int getStart() {
      return this._start;
    }

    private int getEnd() {
      return this._end;
    }
  }

  /**
   * Snapshot of a DOM editor's selection anchor and caret as external paths, which are turned back
   * into positions against the current document.
   */
  private static class DomCaretProperties {
    private final String _anchor;
    private final String _caret;

    private DomCaretProperties(final EditorUI editorPane) {
      final Editor editor = editorPane.getEditor();
      final Selection selection = editor.getSelection();
      this._anchor = selection.getAnchorPosition().getExternalPath();
      this._caret = editor.getCaretPosition().getExternalPath();
    }

    private String getAnchor() {
      return this._anchor;
    }

    private String getCaret() {
      return this._caret;
    }
  }
}

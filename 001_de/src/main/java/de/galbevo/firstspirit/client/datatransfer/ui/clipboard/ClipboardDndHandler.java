/*
 * Connects a clipboard tree to AWT drag and drop in both directions. As a drop target it pushes
 * whatever arrives onto the shared clipboard agent. As a drag source it starts drags of whole
 * clipboard entries, or of single data items within an entry. Drops go through consumeTransfer,
 * which wraps foreign content and resets the global drag state afterwards. A drag starts in
 * dragGestureRecognized, which registers this handler on the drag source and stores the
 * transferable in TransferContext and the image handler in DragInfo; dragDropEnd and
 * dragMouseMoved then rely on that image handler.
 */
package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.client.ClientFrame;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.DragImageHandler;
import de.galbevo.firstspirit.client.datatransfer.DragInfo;
import de.galbevo.firstspirit.client.datatransfer.DropTargetDecorator;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferableImpl;
import de.galbevo.firstspirit.client.datatransfer.clipboard.RestrictedClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.SystemTransferables;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.register.RegisterCardTitleTransferable;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Drag&Drop Handler.
 * This class can distinguish Drag&Drop gestures within the ClientFrame itself,
 * or Drag&Drop gestures with an external target.
 * <p>External here means outside the ClientFrame, besides it may be
 * within or outside the JVM that runs the application
 */
final class ClipboardDndHandler extends DropTargetAdapter
    implements DragGestureListener, DragSourceListener, DragSourceMotionListener {
  /**
   * Class object passed as the logging key with every debug message below.
   */
  private static final Class<?> LOGGER = ClipboardDndHandler.class;

  private final ClipboardComponent _clipboardComponent;
  /**
   * Replaced on each gesture that gets past the row check; read by dragMouseMoved and dragDropEnd,
   * so it stays null until a drag has been started here.
   */
  private DragImageHandler _dragImageHandler;
  /**
   * Drag source of this recognizer receives the listeners; the two-argument dragGestureRecognized
   * swaps it for a single gesture, and it is set back to the default after every gesture.
   */
  private DragGestureRecognizer _dragGestureRecognizer;
  /**
   * Created lazily on the first show and set back to null by disposeDragDecorator, so the next
   * drag builds a fresh one.
   */
  private DropTargetDecorator _dragOverDecorator;
  private final DragGestureRecognizer _defaultDragGestureRecognizer;

  /**
   * Returns a new handler instance.
   *
   * @param clipboardComponent clipboard.
   */
  ClipboardDndHandler(final ClipboardComponent clipboardComponent) {
    _clipboardComponent = clipboardComponent;
    // The drop target is built for the tree and accepts copy, move and link; the same target is
    // then installed on the outer component.
    final DropTarget dropTarget = new DropTarget(_clipboardComponent.getTree(),
        DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, this);
    dropTarget.setActive(true);
    _clipboardComponent.getComponent().setDropTarget(dropTarget);
    // The drag side offers only copy and link, so dragging never moves an entry out of the
    // clipboard.
    _defaultDragGestureRecognizer = new DragSource().createDefaultDragGestureRecognizer(_clipboardComponent.getTree(),
        DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK, this);
    // Starts as the default so the gesture code always has a recognizer to take the drag source
    // from.
    _dragGestureRecognizer = _defaultDragGestureRecognizer;
  }

  /*
   * DropTargetAdapter
   */
  @Override public void drop(final DropTargetDropEvent dtde) {
    final TransferEvent transferEvent = TransferEvent.create(dtde);

    consumeTransfer(transferEvent);
  }

  /**
   * Accepts the drop with the event's own action and pushes the content onto the clipboard agent;
   * returns false if the flavor is missing or reading fails. The finally block runs in every case,
   * so DragInfo, the current transferable and both decorators are reset even after a failure.
   */
  boolean consumeTransfer(final TransferEvent transferEvent) {
    boolean systemTransferable = false;

    // Accept the drop and get the Transferable
    try {
      final Transferable transferable = transferEvent.getTransferable();
      // The drop is accepted before any transfer data is read from it.
      transferEvent.accept(transferEvent.getAction());

      // Process: use the FirstSpirit transferable if supported, otherwise wrap the system transferable
      final FsTransferable<?> fsTransferable;
      // Content without the FS flavor came from outside the application; it is wrapped with the
      // broker, and the flag tells the finally block to handle the system clipboard.
      if (!transferable.isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR)) {
        systemTransferable = true;
        fsTransferable = SystemTransferables.create(transferable, _clipboardComponent.getBroker());
      } else {
        fsTransferable = (FsTransferable<?>) transferable.getTransferData(FsTransferable.FS_DATA_FLAVOR);
        // Application content has its items for every flavor validated against the broker and
        // cleaned before being stored.
        final List<TransferDataItem<?>> allItems = TransferUtil.getTransferItemForAllFlavors(fsTransferable);
        TransferUtil.validateAndClean(_clipboardComponent.getBroker(), allItems);
      }
      ClipboardAgentImpl.INSTANCE.push(fsTransferable);

      return true;
    } catch (UnsupportedFlavorException e) {
      Logging.logDebug("drop failed.", e, LOGGER);
      return false;
    } catch (IOException e) {
      Logging.logDebug("drop failed.", e, LOGGER);
      return false;
    } finally {
      DragInfo.clear();
      transferEvent.done();
      TransferContext.getInstance().setCurrentTransferable(null);
      disposeDragDecorator();
      // Only for outside content, and only while a ClientFrame exists without focus, is the
      // dropped content also written to the system clipboard.
      if (systemTransferable) {
        final ClientFrame clientFrame = GuiUtil.findWindow(ClientFrame.class);
        if (clientFrame != null && !clientFrame.isFocused()) {
          TransferUtil.setSystemClipboardContents(transferEvent.getTransferable());
        }
      }
    }
  }

  /*
   * DragSourceListener
   */

  @Override public void dragEnter(final DragSourceDragEvent dsde) {
  }

  /**
   * The source-side callbacks do nothing; the drag image follows the mouse through dragMouseMoved
   * instead.
   */
  @Override public void dragOver(final DragSourceDragEvent dsde) {
  }

  @Override public void dropActionChanged(final DragSourceDragEvent dsde) {
  }

  @Override public void dragExit(final DragSourceEvent dse) {
  }

  /*
   * DropTargetListener
   */

  @Override public void dragEnter(final DropTargetDragEvent dtde) {
    // Entering is handled like a drag-over, so accept or reject and the decorator are set on the
    // very first event.
    dragOver(dtde);
  }

  @Override public void dragExit(final DropTargetEvent dte) {
    // Leaving hides both the local decorator and the shared external one.
    showDragOverDecorator(false);
    setExternalDecoratorVisible(false, null);
  }

  @Override public void dragOver(final DropTargetDragEvent dtde) {
    // Drags carrying the register card title flavor are rejected before any shared state is
    // touched.
    if (dtde.isDataFlavorSupported(RegisterCardTitleTransferable.FLAVOR)) {
      dtde.rejectDrag();
      return;
    }

    // The current drop action is stored in the shared context on every drag-over.
    TransferContext.getInstance().setAction(dtde.getDropAction());

    final TransferEvent transferEvent = TransferEvent.create(dtde);

    TransferUtil.invertDefaultAction(transferEvent, ActionType.COPY);

    if (acceptTransfer(transferEvent)) {
      // The decorator only appears when the transfer is accepted; it follows the pointer's
      // vertical position.
      showDragOverDecorator(true, dtde.getLocation());
    }
  }

  /**
   * Same steps as dragOver, but without the flavor check and without the decorator.
   */
  @Override public void dropActionChanged(final DropTargetDragEvent dtde) {
    TransferContext.getInstance().setAction(dtde.getDropAction());

    final TransferEvent transferEvent = TransferEvent.create(dtde);

    TransferUtil.invertDefaultAction(transferEvent, ActionType.COPY);

    acceptTransfer(transferEvent);
  }

  /**
   * Rejects and returns false when the event is already consumed; otherwise accepts with the
   * event's action and returns true. A CUT action first goes through invertDefaultAction with
   * COPY. Being static, it needs no handler instance.
   */
  static boolean acceptTransfer(final TransferEvent transferEvent) {
    if (!transferEvent.isConsumed()) {
      if (transferEvent.getAction() == ActionType.CUT.intValue()) {
        TransferUtil.invertDefaultAction(transferEvent, ActionType.COPY);
      }

      transferEvent.accept(transferEvent.getAction());

      return true;
    } else {
      transferEvent.reject();

      return false;
    }
  }

  /*
   * DragSourceListener, DragSourceMotionListener
   */

  /**
   * Cleans up after the drag operation has ended.
   */
  @Override
  public void dragDropEnd(final DragSourceDropEvent dsde) {
    // Cleared first because dragGestureRecognized ignores new gestures while a current
    // transferable is set.
    TransferContext.getInstance().setCurrentTransferable(null);
    FsTransferable<?> transferable = null;

    try {
      final DragSourceContext dragSourceContext = dsde.getDragSourceContext();

      final DragSource dragSource = dragSourceContext.getDragSource();
      // Listeners are added for each gesture, so removing them here keeps them from piling up on
      // the drag source.
      dragSource.removeDragSourceListener(this);
      dragSource.removeDragSourceMotionListener(this);

      final Transferable dragged = dragSourceContext.getTransferable();
      if (dragged instanceof FsTransferable) {
        transferable = (FsTransferable<?>) dragged;
      }
    } catch (final Exception ex) {
      Logging.logDebug("\tClipboard.DragHandler#dragDropEnd", ex, LOGGER);
    } finally {
      // Runs even if reading the context threw; only a failed drop also disposes the drag image.
      _dragImageHandler.dragDropEnd(dsde);
      DragInfo.clear();

      if (!dsde.getDropSuccess()) {
        _dragImageHandler.dispose();
      }
      if (transferable != null) {
        // Only the application's transferable type can carry an exporter; any other dragged object
        // leaves this step out.
        final DragExporter dragExporter = transferable.getDragExporter();
        if (dragExporter != null) {
          // The exporter of the dragged transferable is closed so its resources are
          // released after the drag.
          dragExporter.close();
        }
      }

      // Origin and allowed source actions are reset so the shared context no longer reports a drag
      // from here.
      TransferContext.getInstance().setCurrentTransferOrigin(null);
      TransferContext.getInstance().setDragSourceActions(DnDConstants.ACTION_NONE);
    }
  }

  @Override
  public void dragMouseMoved(DragSourceDragEvent dsde) {
    // Uses the image handler created when the gesture was recognized.
    _dragImageHandler.moveDragImage(dsde);
  }

  /*
   * DragGestureListener
   */


  void dragGestureRecognized(final DragGestureRecognizer dragGestureRecognizer,
      final DragGestureEvent dge) {
    // The recognizer applies to this gesture only; the one-argument method restores the default in
    // its finally block.
    _dragGestureRecognizer = dragGestureRecognizer;
    dragGestureRecognized(dge);
  }

  @Override public void dragGestureRecognized(final DragGestureEvent dge) {
    // A drag already in progress, shown by a current transferable, blocks starting another.
    if (TransferContext.getInstance().getCurrentTransferable() != null) {
      return;
    }

    try {
      // Init Drag&Drop

      // recompute drag origin if the event belongs to another component
      Point dragOrigin = dge.getDragOrigin();
      // A gesture from another component carries an origin outside the tree's coordinates, so the
      // current pointer position is converted from screen into tree coordinates instead.
      if (dge.getComponent() != _clipboardComponent.getTree()) {
        final Point loc = new Point(MouseInfo.getPointerInfo().getLocation());
        SwingUtilities.convertPointFromScreen(loc, _clipboardComponent.getTree());
        dragOrigin = loc;
      }

      // make sure we actually grabbed an element
      final JTree tree = _clipboardComponent.getTree();
      final int row = tree.getRowForLocation(dragOrigin.x, dragOrigin.y);
      // -1 means the press hit no row, for example below the last node, so no drag starts.
      if (row == -1) {
        return;
      }

      // create a normalized drag gesture event
      final DragGestureEvent dragGestureEvent = createDragGestureEvent(dge, dragOrigin);

      // set drop action
      TransferContext.getInstance().setAction(DnDConstants.ACTION_COPY);
      // Both the chosen action and the allowed source actions are copy.
      TransferContext.getInstance().setDragSourceActions(DnDConstants.ACTION_COPY);

      // init drag image
      _dragImageHandler = new DragImageHandler(_clipboardComponent.getTree(), dragOrigin);
      DragInfo.setDragImageHandler(_dragImageHandler);

      // add drag source listeners
      _dragGestureRecognizer.getDragSource().addDragSourceListener(this);
      _dragGestureRecognizer.getDragSource().addDragSourceMotionListener(this);

      // get the transferable
      final FsTransferable<?> transferable = getTransferable(dragOrigin);
      // Null when no tree path lies under the origin.
      if (transferable == null) {
        return;
      }

      TransferContext.getInstance().setCurrentTransferable(transferable);
      TransferContext.getInstance().setCurrentTransferOrigin(_clipboardComponent.getTree());

      // Start Drag&Drop
      DragInfo.setTriggerInfo(dge.getTriggerEvent());
      // On macOS the drag starts from the original event with a transparent 1x1 image and a fixed
      // offset; elsewhere the normalized event is used without an image.
      if (OsUtil.isAnyMac()) {
        dge.startDrag(null, IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET, transferable,
            this);
      } else {
        dragGestureEvent.startDrag(null, transferable, this);
      }
    } catch (final Exception ex) {
      // In case of an exception reset the recognizer
      _defaultDragGestureRecognizer.resetRecognizer();

      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("Drag failure.", ex, LOGGER);
      }

      // Clean up
      if (_dragImageHandler != null) {
        _dragImageHandler.dispose();
      }
      DragInfo.clear();
      TransferContext.getInstance().setCurrentTransferable(null);
      TransferContext.getInstance().setCurrentTransferOrigin(null);

      // Still the per-gesture recognizer here, since the finally block restores the default only
      // afterwards.
      DragSource dragSource = _dragGestureRecognizer.getDragSource();
      dragSource.removeDragSourceListener(this);
      dragSource.removeDragSourceMotionListener(this);
    } finally {
      // Reset recognizer
      _dragGestureRecognizer = _defaultDragGestureRecognizer;
    }
  }

  // =========================== helper ===========================================================

  /**
   * Displays a drag over decorator or remove it if necessary.
   *
   * @param show true to show.
   */
  void showDragOverDecorator(final boolean show) {
    showDragOverDecorator(show, null);
  }

  /**
   * Displays a drag over decorator or remove it if necessary.
   *
   * @param show     true to show.
   * @param location location or null.
   */
  void showDragOverDecorator(final boolean show, final Point location) {
    // Visibility and position change only when the requested state differs. Example: called with
    // show true at (40, 120) while already visible, nothing happens, so later drag-overs do not
    // move it; on a change it is placed at x 0 and the pointer's y.
    if (_dragOverDecorator == null) {
      _dragOverDecorator = DropTargetDecorator.createDragOverDecorator(_clipboardComponent.getComponent(), location);
    }
    if (_dragOverDecorator.isVisible() != show) {
      _dragOverDecorator.setVisible(show);
      if (location != null) {
        _dragOverDecorator.setLocation(0, location.y);
      }
    }
  }

  void disposeDragDecorator() {
    // Disposing and nulling lets the next show create a new decorator at the new location.
    if (_dragOverDecorator != null) {
      _dragOverDecorator.dispose();
      _dragOverDecorator = null;
    }
    // The shared external decorator is hidden too whenever the local one is disposed.
    setExternalDecoratorVisible(false, null);
  }

  /**
   * Manages the external decorator by using the shared drop target decorator instance
   * <code>DragInfo.getDropTargetDecorator()</code>.
   *
   * @param visible set visible.
   * @param point   a new loction or null to ignore that part.
   */
  static void setExternalDecoratorVisible(final boolean visible, final Point point) {
    // The shared decorator may be absent, in which case nothing is changed.
    final DropTargetDecorator dropDecorator = DragInfo.getDropTargetDecorator();
    if (dropDecorator != null) {
      dropDecorator.setVisible(visible);
      if (point != null) {
        dropDecorator.setLocation(point);
      }
    }
  }

  /**
   * Creates a readonly dge.
   *
   * @param dge        base dge.
   * @param dragOrigin origin.
   * @return a new readonly instance.
   */
  DragGestureEvent createDragGestureEvent(final DragGestureEvent dge, final Point dragOrigin) {
    // The trigger events are copied into a list because the event's iterator is the only way to
    // reach them.
    final List<InputEvent> events = new ArrayList<InputEvent>();
    final Iterator<InputEvent> iterator = dge.iterator();
    while (iterator.hasNext()) {
      events.add(iterator.next());
    }
    // Built with the current recognizer, which may be the one passed in for this gesture.
    return new ClipboardDragGestureEvent(_dragGestureRecognizer, dge, dragOrigin, events);
  }

  /**
   * Returns the transferable of the given location.
   * <p>If a data item node is hit, a copy of the clipboard node's transferable is returned that is restricted
   * to that item; otherwise the payload of the clipboard node itself.
   *
   * @param point selected node.
   * @return the payload.
   */
  FsTransferable<?> getTransferable(final Point point) {
    final JTree tree = _clipboardComponent.getTree();

    // Paths are root, entry node, and optionally a data item node below it. Example: a hit path of
    // count 3 [root, entry, item] becomes [root, entry], whose user object is the clipboard entry.
    final TreePath pathForLocation = tree.getPathForLocation(point.x, point.y);
    TreePath treePath = pathForLocation;
    if (treePath == null) {
      return null;
    }
    if (treePath.getPathCount() > 2) {
      treePath = treePath.getParentPath();
    }

    final DefaultMutableTreeNode clipboardNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
    @SuppressWarnings("unchecked")
    final ClipboardTransferable<FsTransferable<?>> clipboardTransferable =
        (ClipboardTransferable<FsTransferable<?>>) clipboardNode.getUserObject();

    // The original hit path, not the shortened one, decides whether a single item was hit.
    if (pathForLocation.getPathCount() > 2) {
      final DefaultMutableTreeNode dataFlavorNode = (DefaultMutableTreeNode) pathForLocation.getLastPathComponent();
      final TransferDataItem<?> dataFlavorItem = (TransferDataItem<?>) dataFlavorNode.getUserObject();

      // Works on a copy, so the stored entry keeps all its items; every item not equal to the hit
      // one is removed from the copy's list.
      final FsTransferable<?> copy = clipboardTransferable.copy();
      final List<TransferDataItem<? extends FsTransferable<?>>> items =
          ((ClipboardTransferableImpl) copy).items();
      final Iterator<TransferDataItem<? extends FsTransferable<?>>> iterator = items.iterator();
      while (iterator.hasNext()) {
        final TransferDataItem item = iterator.next();
        if (!item.equals(dataFlavorItem)) {
          iterator.remove();
        }
      }

      // The payload is kept, but only the one remaining item is offered with it.
      return new RestrictedClipboardTransferable(clipboardTransferable.getPayload(), items);
    }

    // A hit on the entry node itself drags its full payload.
    return clipboardTransferable.getPayload();
  }

  /**
   * Holds a copy of the trigger events of the passed event.
   */
  private static class ClipboardDragGestureEvent extends DragGestureEvent {
    private static final long serialVersionUID = -1L;

    /**
     * Kept so getTriggerEvent can return the first copied event.
     */
    private final List<InputEvent> _events;

    /**
     * Returns an new instance.
     *
     * @param base       base.
     * @param dge        base.
     * @param dragOrigin drag origin.
     * @param events     trigger events.
     */
    public ClipboardDragGestureEvent(final DragGestureRecognizer base, final DragGestureEvent dge,
        final Point dragOrigin, final List<InputEvent> events) {
      // The new origin replaces the original one, while the drag action comes from the original
      // event.
      super(base, dge.getDragAction(), dragOrigin, events);
      _events = events;
    }

    @Override
    public InputEvent getTriggerEvent() {
      // An empty event list yields null instead of an exception.
      return _events.isEmpty() ? null : _events.get(0);
    }
  }
}

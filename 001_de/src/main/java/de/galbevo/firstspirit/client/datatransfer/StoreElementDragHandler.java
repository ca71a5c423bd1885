package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.datatransfer.clipboard.StoreElementClipboardCopyHandler;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;

import javax.swing.JComponent;

/**
 * Drag handler for store elements; the transfer handler is built anew for each drag gesture and
 * kept until dispose.
 */
public class StoreElementDragHandler<T extends StoreElement> extends DragHandler<T> {

  /**
   * {@link de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider TransferDataProvider}
   * which provides (drags) the {@link StoreElement}.
   */
  private TransferDataProvider<T> _transferDataProvider;
  private StoreElementTransferHandler<T> _transferHandler;

  /**
   * Creates a dragHandler for a {@link de.galbevo.firstspirit.access.store.StoreElement
   * StoreElementProvider dragging}
   * 
   * @param draggableComponent Component to be drag-and-drop enabled
   * @param transferProvider TransferDataProvider (delivers the transferable data) which dragged
   *        elements are of the StoreElementProvider interface
   */
  StoreElementDragHandler(JComponent draggableComponent, TransferDataProvider<T> transferProvider) {
    // Without explicit actions, both move and copy are allowed.
    this(draggableComponent, transferProvider, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
  }

  StoreElementDragHandler(JComponent draggableComponent, TransferDataProvider<T> transferProvider, int actions) {
    super(draggableComponent, actions);

    _transferDataProvider = transferProvider;
    // Also makes the provider reachable by clipboard copy on the same component, not only by
    // dragging.
    StoreElementClipboardCopyHandler.install(_transferDataProvider, draggableComponent);
  }

  @Override
  protected void dispose() {
    // Releases references so the component and drag source can be collected; after this
    // getTransferHandler returns null.
    _dragSource = null;
    _component = null;
    _transferHandler = null;
  }

  @Override
  protected FsTransferHandler<T> createTransferHandler(final DragGestureEvent event) {
    // Replaces the previous handler on each gesture, so getTransferHandler reflects the latest
    // drag only.
    _transferHandler = new StoreElementTransferHandler<T>(_transferDataProvider);
    return _transferHandler;
  }

  @Override
  public FsTransferHandler<T> getTransferHandler() {
    return _transferHandler;
  }

  @Override
  protected TransferDataProvider<T> getTransferDataProvider() {
    return _transferDataProvider;
  }
}

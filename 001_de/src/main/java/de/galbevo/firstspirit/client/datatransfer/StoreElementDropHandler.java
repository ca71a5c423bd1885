package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardPasteHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;

import javax.swing.JComponent;

public class StoreElementDropHandler extends DropHandler {

  /**
   * {@link TransferDataHandler TransferDataHandler} which receives (drops) the transferred
   * elements.
   */
  private TransferDataHandler _transferDataHandler;

  /**
   * Creates a DropHandler with dragging action ACTION_COPY allowed.
   *
   * @param dropTargetComponent Component to be drag-and-drop enabled
   * @param dataHandler         The data handler
   */
  public StoreElementDropHandler(JComponent dropTargetComponent, TransferDataHandler dataHandler, DataFlavor... additionalFlavor) {
    // The short constructor accepts only copy drops.
    this(dropTargetComponent, DnDConstants.ACTION_COPY, dataHandler, additionalFlavor);
  }

  /**
   * Creates a DropHandler with the given dragging actions and installs clipboard paste support
   * on the component.
   *
   * @param dropTargetComponent Component to be drag-and-drop enabled
   * @param actions             The accepted drop actions of this drop target
   * @param dataHandler         The data handler
   */
  public StoreElementDropHandler(JComponent dropTargetComponent, int actions, TransferDataHandler dataHandler, DataFlavor... additionalFlavor) {
    super(dropTargetComponent, actions, additionalFlavor);

    _transferDataHandler = dataHandler;

    // add copy-paste support
    ClipboardPasteHandler.install(_transferDataHandler, dropTargetComponent);
  }

  @Override
  protected boolean handleTransfer(TransferEvent transferEvent) {
    // All decisions are handed to the data handler; this class adds no rules of its own.
    return _transferDataHandler.consumeTransfer(transferEvent);
  }

  @Override
  protected boolean acceptTransfer(TransferEvent transferEvent) {
    return _transferDataHandler.acceptTransfer(transferEvent);
  }

  @Override
  protected boolean hasTransferLock() {
    return _transferDataHandler.hasTransferLock();
  }

  @Override
  protected void setTransferLock(boolean lock) {
    // The lock state lives in the data handler, so handlers sharing one data handler share the
    // lock.
    _transferDataHandler.setTransferLock(lock);
  }
}

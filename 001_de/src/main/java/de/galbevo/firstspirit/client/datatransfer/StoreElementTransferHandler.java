package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.datatransfer.io.StoreElementTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;

/**
 * Transfer handler implementation to drag StoreElements.
 *
 * @param <T> Data type
 */
public class StoreElementTransferHandler<T extends StoreElement> extends FsTransferHandler<T> {
  /**
   * Kept fixed at 0 because the parent type is serializable.
   */
  private static final long serialVersionUID = 0L;

  /**
   * Creates a {@link StoreElementTransferable} to store the StoreElement and provide the data to the
   * dragged item. This class
   * implements the {@link java.awt.datatransfer.Transferable Transferable} interface.
   */
  StoreElementTransferHandler(TransferDataProvider<T> transferDataProvider) {
    // The transferable reads its data from the provider, so the contents come from the provider as
    // it stands when read.
    setTransferable(new StoreElementTransferable<T>(transferDataProvider));
  }
}

package de.galbevo.firstspirit.client.datatransfer.io;

import java.awt.datatransfer.DataFlavor;
import java.util.Collection;

/**
 *
 * A data provider capsulates all backend data, requested by the {@link FsTransferable} implementation,
 * which consumes the data during the data transfer process.
 *
 * @param <T> the type of the transferable content
 */
public interface TransferDataProvider<T> {

  /**
   * Returns the backing data items of a flavor. The returned value is an unmodifiable unique
   * {@link Collection} of all {@link TransferDataItem} which are related to a predefined flavor.
   *
   * @return the flavored backing data items
   */
  Collection<? extends TransferDataItem<? extends T>> getTransferableDataItems();

  /**
   * Erases the entire flavor related data items from the provided backing data.
   *
   * @param flavor the flavor related data items which should be erased
   */
  void eraseFlavorMappedDataItems(DataFlavor flavor);

  /**
   * Checks whether this data source support the erasure functionality and allows item remove.
   *
   * @return <code>true</code>, if {@link #eraseFlavorMappedDataItems(DataFlavor)} is supported,
   *         otherwise <code>false</code>
   */
  boolean isEraseSupporting();
}

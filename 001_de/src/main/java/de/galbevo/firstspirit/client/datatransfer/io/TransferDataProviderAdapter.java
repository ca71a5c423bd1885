package de.galbevo.firstspirit.client.datatransfer.io;

import java.awt.datatransfer.DataFlavor;
import java.util.Collection;
import java.util.Collections;

/**
 * An adapter for the {@link TransferDataProvider} interface.
 *
 * @param <T> the data type of the backing data
 * @see TransferDataProvider
 */
public class TransferDataProviderAdapter<T> implements TransferDataProvider<T> {
  /**
   * Default with no items; subclasses override only what they provide.
   */
  @Override
  public Collection<? extends TransferDataItem<? extends T>> getTransferableDataItems() {
    return Collections.emptyList();
  }

  /**
   * No-op, consistent with isEraseSupporting returning false.
   */
  @Override
  public void eraseFlavorMappedDataItems(DataFlavor flavor) {
  }

  @Override
  public boolean isEraseSupporting() {
    return false;
  }
}

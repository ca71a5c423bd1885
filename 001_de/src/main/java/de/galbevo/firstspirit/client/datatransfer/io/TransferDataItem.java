package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.datatransfer.ui.TransferDataRepresentation;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface defines the requirements of a data item feasible as a part of the given
 * {@code Transferable} representation in a drag-and-drop datatransfer.
 *
 * @param <T> the type of the transferable content
 */
public interface TransferDataItem<T> extends TransferDataRepresentation {
  /**
   * Returns the {@code InputStream} of the backing data.
   *
   * @return the backing data's {@code InputStream}
   *
   * @throws IOException              if this item has no designated {@code InputStream}
   * @throws UnsupportedOperationException if the call of this method is unsupported
   */
  InputStream getInputStream() throws IOException;

  /**
   * Returns the the name of the local file assotiated with the transfer data item,
   * if one exists.
   *
   * @return a filename of the backing file, if a local file assotiated
   */
  String getFilename();

  /**
   * Returns the suffix of this data item.
   *
   * @return the backing data's extension
   *
   * @throws IOException              if this item has no designated {@code InputStream}
   * @throws UnsupportedOperationException if the call of this method is unsupported
   */
  String getExtension() throws IOException;

  /**
   * Returns the backing data of this representation.
   *
   * @return the backing data
   *
   * @throws UnsupportedOperationException if the call of this method is unsupported
   */
  T getData();

  /**
   * Returns the name of the project which owns the backing data item.
   *
   * @return the name of the owning project, if one exists
   */
  String getProjectname();

  /**
   * Returns the type of the store which is related to the backing data item.
   *
   * @return the type of the related store, if one exists
   */
  Store.Type getStoreType();
}

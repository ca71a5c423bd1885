package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Abstract implementation of a {@link TransferHandler} managing a FsTransferable.
 *
 * @param <T> the class being transferred
 */
public abstract class FsTransferHandler<T> extends TransferHandler {

  private static final long serialVersionUID = 0L;

  /**
   * The transferable wrapping the object of type T to transfer.
   */
  protected transient FsTransferable<T> _transferable;

  public FsTransferable<T> getTransferable() {
    return this._transferable;
  }

  public void setTransferable(final FsTransferable<T> transferable) {
    this._transferable = transferable;
  }

  @Override
  public int getSourceActions(final JComponent c) {
    // Every component handled here offers both copy and move.
    return COPY_OR_MOVE;
  }

  /**
   * Releases the cached FsTransferable by setting it to {@code null}.
   */
  public void dispose() {
    if (this._transferable != null) {
      this._transferable = null;
    }
  }
}

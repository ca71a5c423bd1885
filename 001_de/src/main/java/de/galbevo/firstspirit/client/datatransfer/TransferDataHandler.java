/*
 * Callback a drop or paste target uses to accept, consume and lock transfers.
 */
package de.galbevo.firstspirit.client.datatransfer;

public interface TransferDataHandler
{
  public boolean acceptTransfer(TransferEvent transferEvent);

  public boolean consumeTransfer(TransferEvent transferEvent);

  public boolean hasTransferLock();

  public void setTransferLock(boolean lock);

}

/*
 * Accepts and consumes every transfer, always reports the lock as held and ignores
 * setTransferLock, so a subclass can override only what it needs.
 */
package de.galbevo.firstspirit.client.datatransfer;

public class TransferDataHandlerAdapter implements TransferDataHandler
{
  @Override
  public boolean acceptTransfer(final TransferEvent transferEvent)
  {
    return true;
  }

  @Override
  public boolean consumeTransfer(final TransferEvent transferEvent)
  {
    return true;
  }

  @Override
  public boolean hasTransferLock()
  {
    return true;
  }

  @Override
  public void setTransferLock(final boolean lock)
  {
    // nothing to do
  }

}

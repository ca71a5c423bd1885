/*
 * Turns a text component into a drop and paste target for plain text, strings and FS_DATA_FLAVOR
 * data. The constructor passes the component, actions and flavors to DropHandler and installs
 * clipboard paste with the same TransferDataHandler. As a result, drops and pastes reach one
 * callback. The four overrides pass accept, consume and lock requests to that callback unchanged,
 * so all decisions belong to it.
 */
package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardPasteHandler;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class TextDropHandler extends DropHandler
{
  private final TransferDataHandler _transferDataHandler;

  /**
   * The default action mask is copy only, so this target never asks for a move unless a mask is
   * given.
   */
  private TextDropHandler(final JComponent component,
                          final TransferDataHandler callback,
                          final DataFlavor... acceptedFlavors)
  {
    this(component, DnDConstants.ACTION_COPY, callback, acceptedFlavors);
  }

  private TextDropHandler(final JComponent dropTargetComponent,
                          final int actions,
                          final TransferDataHandler callback,
                          final DataFlavor... acceptedFlavors)
  {
    super(dropTargetComponent, actions, acceptedFlavors);
    _transferDataHandler = callback;
    // Pastes go to the same callback as drops, so both are handled in one place.
    ClipboardPasteHandler.install(_transferDataHandler, dropTargetComponent);
  }

  /**
   * The accepted flavors are plain text and string, both taken from the transfer agent, plus the
   * internal FS flavor; any other data is left to DropHandler's flavor check.
   */
  public static TextDropHandler install(final JTextComponent jTextComponent,
                                        final TransferDataHandler callback)
  {
    return new TextDropHandler(jTextComponent, callback,
                               TransferAgentImpl.get().getPlainTextType().getDataFlavor(),
                               TransferAgentImpl.get().getStringType().getDataFlavor(),
                               FsTransferable.FS_DATA_FLAVOR);
  }


  /**
   * The callback's boolean is returned unchanged as the success of the drop or paste.
   */
  @Override
  protected boolean handleTransfer(final TransferEvent transferEvent)
  {
    return _transferDataHandler.consumeTransfer(transferEvent);
  }

  @Override
  protected boolean acceptTransfer(final TransferEvent transferEvent)
  {
    return _transferDataHandler.acceptTransfer(transferEvent);
  }

  /**
   * The lock state is held by the callback, not by this handler.
   */
  @Override
  protected boolean hasTransferLock()
  {
    return _transferDataHandler.hasTransferLock();
  }

  @Override
  protected void setTransferLock(final boolean lock)
  {
    _transferDataHandler.setTransferLock(lock);
  }
}

/*
 * Adds drag support to a JTextComponent or an EditorPane, with String data coming from a
 * TransferDataProvider. Each constructor passes the component and its allowed actions to
 * DragHandler. It also installs clipboard copy for the same provider, so dragging and copying read
 * from one data source. When a drag gesture starts, createTransferHandler builds a new
 * TextTransferHandler that wraps the provider in a TextTransferable, and getTransferHandler
 * returns it until dispose clears it.
 */
package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.client.datatransfer.clipboard.TextClipboardCopyHandler;
import de.galbevo.firstspirit.client.datatransfer.io.TextTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;

import jalnevia.EditorPane;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;

import javax.swing.text.JTextComponent;

public class TextDragHandler extends DragHandler<String>
{
  private TextTransferHandler _transferHandler;

  private TransferDataProvider<String> _transferDataProvider;

  /**
   * Without an explicit action mask, the drag allows both copy and move.
   */
  private TextDragHandler(final JTextComponent draggableComponent,
                          final TransferDataProvider<String> callback)
  {
    this(draggableComponent, callback, DnDConstants.ACTION_COPY_OR_MOVE);
  }

  private TextDragHandler(final JTextComponent draggableComponent,
                          final TransferDataProvider<String> callback,
                          final int actions)
  {
    super(draggableComponent, actions);
    _transferDataProvider = callback;
    // Copying to the clipboard uses the same provider as dragging, so both give the same text.
    TextClipboardCopyHandler.install(_transferDataProvider, draggableComponent);
  }

  /**
   * The constructors are private, so this factory is the only way to attach a handler to a
   * JTextComponent.
   */
  public static TextDragHandler install(final JTextComponent jTextComponent,
                                        final TransferDataProvider<String> callback)
  {
    return new TextDragHandler(jTextComponent, callback);
  }

  /**
   * Mirrors the JTextComponent constructors for an EditorPane, with the same copy-or-move default.
   */
  private TextDragHandler(final EditorPane draggableComponent,
                          final TransferDataProvider<String> callback)
  {
    this(draggableComponent, callback, DnDConstants.ACTION_COPY_OR_MOVE);
  }

  private TextDragHandler(final EditorPane draggableComponent,
                          final TransferDataProvider<String> callback,
                          final int actions)
  {
    super(draggableComponent, actions);
    _transferDataProvider = callback;
    TextClipboardCopyHandler.install(_transferDataProvider, draggableComponent);
  }

  /**
   * Same as the JTextComponent factory, but for an EditorPane.
   */
  public static TextDragHandler install(final EditorPane jTextComponent,
                                        final TransferDataProvider<String> callback)
  {
    return new TextDragHandler(jTextComponent, callback);
  }

  /**
   * A new handler replaces the stored one on every gesture, so getTransferHandler returns null
   * until the first drag starts.
   */
  @Override
  protected FsTransferHandler<String> createTransferHandler(final DragGestureEvent event)
  {
    _transferHandler = new TextTransferHandler(_transferDataProvider);
    return _transferHandler;
  }

  @Override
  public FsTransferHandler<String> getTransferHandler()
  {
    return _transferHandler;
  }

  /**
   * Clears the inherited drag source and component and the current handler, but keeps the
   * provider, so getTransferDataProvider still answers after disposal.
   */
  @Override
  protected void dispose()
  {
    _dragSource = null;
    _component = null;
    _transferHandler = null;
  }

  @Override
  protected TransferDataProvider<String> getTransferDataProvider()
  {
    return _transferDataProvider;
  }

  /**
   * Carries a TextTransferable built on the provider as the payload of one drag.
   */
  static class TextTransferHandler extends FsTransferHandler<String>
  {

    private static final long serialVersionUID = 0L;

    TextTransferHandler(TransferDataProvider<String> transferDataProvider)
    {
      setTransferable(new TextTransferable(transferDataProvider));
    }


  }

}

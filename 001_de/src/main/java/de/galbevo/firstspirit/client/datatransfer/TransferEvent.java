/*
 * Wraps a drop, a drag-over, a bare drop-target event, or a paste ActionEvent in one type, so a
 * TransferDataHandler can treat drag-and-drop and paste the same way. The wrapped event is kept as
 * _delegate, and most methods branch on its runtime type. They forward to the AWT drop event where
 * there is one and fall back to defaults for action events. Actions are reconciled with the shared
 * TransferContext: action events write their action into it when created, and done or consume
 * reset it to -1.
 */
package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup.FixedPointActionEvent;

import jalnevia.EditorPane;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class TransferEvent extends EventObject
{
  private static final Class<?> LOGGER = TransferEvent.class;

  private static final long serialVersionUID = 1L;

  /**
   * The wrapped event. Its runtime type decides the behaviour of location, action, accept, reject
   * and done.
   */
  private final EventObject _delegate;

  @findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
  private final transient Transferable _transferable;

  private final Component _source;

  private boolean _consumed;

  /**
   * Set only by the ActionEvent constructors; for drop-target events it keeps its default of 0.
   */
  private int _action;

  private TransferEvent(final DropTargetDropEvent dtde)
  {
    super(dtde);
    _delegate = dtde;
    _transferable = dtde.getTransferable();
    _source = dtde.getDropTargetContext().getComponent();
  }


  private TransferEvent(final DropTargetDragEvent dtde)
  {
    super(dtde);
    _delegate = dtde;
    _transferable = dtde.getTransferable();
    _source = dtde.getDropTargetContext().getComponent();
  }

  private TransferEvent(final ActionEvent actionEvent, final Transferable transferable, final JComponent component)
  {
    this(actionEvent, transferable, component, DnDConstants.ACTION_COPY);
  }

  /**
   * Writing the action into the shared context lets later calls such as replace() and drag-action
   * reconciliation see it.
   */
  private TransferEvent(final ActionEvent actionEvent, final Transferable transferable, final JComponent component, final int actionType)
  {
    super(actionEvent);
    _delegate = actionEvent;
    _transferable = transferable;
    _source = component;
    _action = actionType;
    TransferContext.getInstance().setAction(actionType);
  }

  /**
   * For target events that carry no data, EmptyTransferable keeps _transferable non-null, so
   * isDataFlavorSupported returns false instead of failing.
   */
  public TransferEvent(final DropTargetEvent dropTargetEvent)
  {
    super(dropTargetEvent);
    _delegate = dropTargetEvent;
    _transferable = new EmptyTransferable();
    _source = dropTargetEvent.getDropTargetContext().getComponent();
  }

  public static TransferEvent create(final DropTargetDropEvent dropTargetDropEvent)
  {
    return new TransferEvent(dropTargetDropEvent);
  }

  public static TransferEvent create(final DropTargetDragEvent dropTargetDragEvent)
  {
    return new TransferEvent(dropTargetDragEvent);
  }

  public static TransferEvent create(final DropTargetEvent dropTargetEvent)
  {
    return new TransferEvent(dropTargetEvent);
  }

  public static TransferEvent create(final ActionEvent actionEvent, final FsTransferable<?> transferable, final JComponent component)
  {
    return new TransferEvent(actionEvent, transferable, component);
  }

  public static TransferEvent create(final ActionEvent actionEvent, final FsTransferable<?> transferable, final JComponent component, final int actionType)
  {
    return new TransferEvent(actionEvent, transferable, component, actionType);
  }

  public boolean isDragAndDropEvent()
  {
    return _delegate instanceof DropTargetEvent;
  }

  /**
   * For an action event, uses the caret of a text component, the caret of an EditorPane, the fixed
   * point of a FixedPointActionEvent, or the mouse pointer, in that order. Drag and drop events
   * report their own location, and any other event gives (-1, -1).
   */
  public Point getLocation()
  {
    if(_delegate instanceof ActionEvent)
    {
      if(_source instanceof JTextComponent)
      {
        final JTextComponent textComponent = (JTextComponent) _source;
        try
        {
          final Rectangle r = textComponent.modelToView(textComponent.getCaret().getDot());
          // modelToView can return null when the text is not yet laid out; the code then falls
          // through to the pointer lookup.
          if(r != null)
          {
            return r.getLocation();
          }
        }
        catch(BadLocationException e)
        {
          // fall through
        }
      }
      else if(_source instanceof EditorPane)
      {
        final EditorPane editorPane = (EditorPane) _source;
        final Rectangle rectangle = editorPane.getEditor().modelToView(editorPane.getCaretPosition());
        return rectangle.getLocation();
      }
      else if(_delegate instanceof FixedPointActionEvent)
      {
        final FixedPointActionEvent fixedPointActionEvent = (FixedPointActionEvent) _delegate;
        if(fixedPointActionEvent.getPoint() != null)
        {
          return fixedPointActionEvent.getPoint();
        }
      }

      final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
      final Point point;

      // With no pointer information, the source's screen origin is used instead, which converts to
      // (0, 0) in the component.
      if(pointerInfo != null)
      {
        point = pointerInfo.getLocation();
      }
      else
      {
        point = new Point(_source.getLocationOnScreen());
        Logging.logDebug("MouseInfo.getPointerInfo returned null - using screen location coordinated of source compoents.", LOGGER);
      }

      final Point location = new Point(point);
      SwingUtilities.convertPointFromScreen(location, _source);
      // A pointer outside the component falls back to _source.getLocation(), which is given in the
      // parent's coordinates, not the component's own.
      if(_source.contains(location))
      {
        return location;
      }
      else
      {
        return _source.getLocation();
      }
    }
    else if(_delegate instanceof DropTargetDragEvent)
    {
      return ((DropTargetDragEvent) _delegate).getLocation();
    }
    else if(_delegate instanceof DropTargetDropEvent)
    {
      return ((DropTargetDropEvent) _delegate).getLocation();
    }
    else
    {
      return new Point(-1, -1);
    }

  }

  public boolean isDataFlavorSupported(final DataFlavor df)
  {
    return _transferable.isDataFlavorSupported(df);
  }

  /**
   * On macOS with Java 7 or newer, a NONE action falls back to _action, which is 0 for drop-target
   * events.
   */
  public int getAction()
  {
    final int action = _getAction();
    final boolean macOSX = OsUtil.isMacOSX();

    if(action == ActionType.NONE.intValue() && macOSX && OsUtil.isJava7orNewer())
    {
      Logging.logDebug("Transfer action type == 0. Falling back to " + _action, TransferEvent.class);
      return _action;
    }
    return action;
  }

  private int _getAction()
  {
    if(_delegate instanceof DropTargetDragEvent)
    {
      final int dropAction = ((DropTargetDragEvent) _delegate).getDropAction();
      final int contextAction = TransferContext.getInstance().getAction();
      // The shared context action wins when it differs from the drop action, is above NONE and is
      // not LINK. For example, a drop that reports a move while the context holds a copy is
      // treated as a copy; otherwise the drop's own action is used.
      return adaptActionIfInternal(dropAction != contextAction && contextAction > ActionType.NONE.intValue() && contextAction != ActionType.LINK.intValue() ? contextAction : dropAction);
    }
    else if(_delegate instanceof DropTargetDropEvent)
    {
      final int dropAction = ((DropTargetDropEvent) _delegate).getDropAction();
      final int contextAction = TransferContext.getInstance().getAction();
      // Same rule as for drag-over events.
      return adaptActionIfInternal(dropAction != contextAction && contextAction > ActionType.NONE.intValue() && contextAction != ActionType.LINK.intValue() ? contextAction : dropAction);
    }
    else if(_delegate instanceof DropTargetEvent)
    {
      // A bare drop-target event has no action of its own, so the shared context value is used.
      return TransferContext.getInstance().getAction();
    }
    else
    {
      return _action;
    }
  }

  /**
   * Turns CUT into COPY only when the recorded origin component is named "FsClipboard-Component";
   * every other action or origin passes through unchanged.
   */
  private int adaptActionIfInternal(final int action)
  {
    return ActionType.CUT.intValue() == action
           && TransferContext.getInstance().getCurrentTransferOrigin() != null
           && "FsClipboard-Component".equals(TransferContext.getInstance().getCurrentTransferOrigin().getName())
           ? ActionType.COPY.intValue() : action;
  }

  public Transferable getTransferable()
  {
    return _transferable;
  }

  /**
   * Only drag and drop events can be accepted; for action events this does nothing.
   */
  public void accept(final int transferAction)
  {
    if(_delegate instanceof DropTargetDragEvent)
    {
      ((DropTargetDragEvent) _delegate).acceptDrag(transferAction);
    }
    else if(_delegate instanceof DropTargetDropEvent)
    {
      ((DropTargetDropEvent) _delegate).acceptDrop(transferAction);
    }
  }

  public void reject()
  {
    if(_delegate instanceof DropTargetDragEvent)
    {
      ((DropTargetDragEvent) _delegate).rejectDrag();
    }
    else if(_delegate instanceof DropTargetDropEvent)
    {
      ((DropTargetDropEvent) _delegate).rejectDrop();
    }
    else
    {
      // cant reject not supported by paste events
    }
  }

  /**
   * Resets the shared action first, so the next transfer does not inherit it, then reports the
   * drop complete for either kind of drag-and-drop event.
   */
  public void done()
  {
    TransferContext.getInstance().setAction(-1);
    if(_delegate instanceof DropTargetDragEvent)
    {
      ((DropTargetDragEvent) _delegate).getDropTargetContext().dropComplete(true);
    }
    else if(_delegate instanceof DropTargetDropEvent)
    {
      ((DropTargetDropEvent) _delegate).getDropTargetContext().dropComplete(true);
    }
    else
    {
      // nothing today - its possible that we received a paste request from a control and paste is always a success..
    }
  }

  public Component getComponent()
  {
    return _source;
  }

  /**
   * Besides marking the event, this also resets the shared action to -1, like done().
   */
  public void consume()
  {
    _consumed = true;
    TransferContext.getInstance().setAction(-1);
  }

  public boolean isConsumed()
  {
    return _consumed;
  }

  public Component getDragOrigin()
  {
    return TransferContext.getInstance().getCurrentTransferOrigin();
  }

  public int getDragSourceAction()
  {
    return TransferContext.getInstance().getDragSourceAction();
  }

  /**
   * True unless the shared action is exactly ACTION_COPY. After done() or consume() resets it to
   * -1, this returns true.
   */
  public boolean replace()
  {
    return !TransferContext.getInstance().isCopyAction();
  }

  @Override
  public String toString()
  {
    return "TransferEvent{" +
           "_delegate=" + _delegate +
           ", _transferable=" + _transferable +
           ", _source=" + _source +
           ", _consumed=" + _consumed +
           ", _action=" + _action +
           '}';
  }

  /**
   * Reports no flavors and rejects every flavor, yet getTransferData still returns a shared plain
   * Object instead of throwing.
   */
  private static class EmptyTransferable implements Transferable
  {
    private static final DataFlavor[] DATA_FLAVORS = new DataFlavor[0];

    private static final Object TRANSFER_DATA = new Object();

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
      return DATA_FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor)
    {
      return false;
    }

    @Override
    public Object getTransferData(final DataFlavor flavor)
    {
      return TRANSFER_DATA;
    }
  }

}

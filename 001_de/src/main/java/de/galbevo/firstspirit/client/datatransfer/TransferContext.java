/*
 * Keeps the state of the transfer in progress in a single shared enum instance: the current
 * transferable, the drop action, the drag source's allowed actions and the origin component.
 * TransferEvent reads these values, and it resets the action to -1 when a transfer is done or
 * consumed. The transferable and the origin are held through weak references, so they can read as
 * null once they are no longer strongly held elsewhere.
 */
package de.galbevo.firstspirit.client.datatransfer;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public enum TransferContext
{
  INSTANCE;

  private transient WeakReference<Transferable> _transferable;

  /**
   * Holds the current drop action. The atomic integer makes writes visible across threads without
   * locking.
   */
  private final AtomicInteger _action = new AtomicInteger();

  private final AtomicInteger _dragSourceAction = new AtomicInteger();

  private transient WeakReference<Component> _origin;

  public static TransferContext getInstance() {return INSTANCE;}

  public void setCurrentTransferable(final Transferable transferable)
  {
    _transferable = new WeakReference<Transferable>(transferable);
  }

  public Transferable getCurrentTransferable()
  {
    return _transferable != null ? _transferable.get() : null;
  }

  public void setAction(final int dropAction)
  {
    _action.set(dropAction);
  }

  public int getAction()
  {
    return _action.get();
  }

  /**
   * True only for exactly ACTION_COPY; ACTION_COPY_OR_MOVE (3) or a reset value of -1 both give
   * false.
   */
  public boolean isCopyAction()
  {
    return DnDConstants.ACTION_COPY == _action.get();
  }

  public void setCurrentTransferOrigin(final Component component)
  {
    _origin = new WeakReference<Component>(component);
  }

  /**
   * If no origin was ever set, this stores an empty reference and returns null, so callers must
   * handle null.
   */
  public Component getCurrentTransferOrigin()
  {
    if(_origin == null)
    {
      _origin = new WeakReference<Component>(null);
    }
    return _origin.get();
  }

  public void setDragSourceActions(final int actions)
  {
    _dragSourceAction.set(actions);
  }

  public int getDragSourceAction()
  {
    return _dragSourceAction.get();
  }
}

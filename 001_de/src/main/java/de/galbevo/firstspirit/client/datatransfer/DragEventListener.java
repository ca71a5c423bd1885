package de.galbevo.firstspirit.client.datatransfer;

import java.awt.dnd.DragSourceEvent;
import java.util.EventObject;

/**
 * The primary interface for objects, which are designed to be
 * receivers (or listener) for drag events ( dragStart, beforeDragStart, ...). <br>
 * An application object (or objects) implementing this interface
 * will be notified on the various drag relevant events.
 */
public interface DragEventListener
{

  /**
   * Called to notify about a drag event.
   *
   * @param dse        The drag event.
   * @param notifyType The drag events type as {@link NotifyType}.
   */
  void dragNotify( final DragSourceEvent dse, final NotifyType notifyType );

  /**
   * All possible drag notify types the application which implement this interface is able to
   * handle.
   */
  enum NotifyType
  {
    /**
     * The start of a drag operation.
     */
    dragStart,

    /**
     * The drag cursor has entered the drop site with the drop action that is supported by the drag source.
     *
     * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
     */
    dragEnter,

    /**
     * The drop has finished, normally when the transferable is dropped onto the drop target.
     *
     * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
     */
    dragDropEnd,

    /**
     * The cursor left the drop target without any action.
     *
     * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
     */
    dragExit,

    /**
     * The cursor is dragged over the drop target with the drop action supported. <br />
     * <u>Note</u>:The frequency of this callback is quite high. So use this flag carefully.
     *
     * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
     */
    dragOver,

    /**
     * Notified before a drag operation starts; has no associated method in
     * {@link java.awt.dnd.DragSourceListener}.
     */
    beforeDragStart;

    /**
     * Enum constants are shared across the whole JVM, so this event is global mutable state that
     * every user of the constant sees and overwrites.
     */
    private EventObject _event;

    public EventObject getEvent()
    {
      return _event;
    }

    public void setEvent( final EventObject event )
    {
      this._event = event;
    }
  }
}

/*
 * Callback for drop target events; NotifyType names the DropTargetListener phase, letting a
 * listener subscribe to chosen phases.
 */
package de.galbevo.firstspirit.client.datatransfer;

import java.awt.dnd.DropTargetEvent;

public interface DropEventListener {
  void dropNotify(DropTargetEvent dropTargetEvent, NotifyType listenerEvent);

  enum NotifyType {
    dragEnter, dragOver, dropActionChanged, dragExit, drop
  }
}

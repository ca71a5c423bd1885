package de.galbevo.firstspirit.client.datatransfer;

import java.awt.event.MouseEvent;

/**
 * Implemented by listeners that have to be notified right before a drag operation starts.
 */
interface BeforeDrag
{
  /**
   * Called with the mouse-pressed event that armed the drag, not with the current drag event.
   */
  void dragStarting( MouseEvent me );
}

package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

/**
 * A listener for events of {@link AbstractGuiStoreElement}s.
 * You can receive events by adding yourself to the event listener
 * by use of {@code addGuiStoreElementListener(..)}.
 *
 */
public interface GuiStoreElementListener {
  /**
   * This event is fired when the lock status of {@code source} has changed.
   *
   * @param source The guistoreelement that caused the event.
   */
  void lockStatusChanged(GuiStoreElement source);

  /**
   * This event is fired when the modification state of a guistoreelement
   * changes,like it appears in the treecontrol as the modification-icon.
   * This happens when renaming the guistoreelement, defining translated labels
   * or changing the form data of the corresponding storeelement.
   * It is not triggered by lock/unlock actions, since these operations are
   * not components of modification.
   *
   * @param source The guistoreelement that caused the event.
   */
  void modificationStateChanged(GuiStoreElement source);

  /**
   * This event is fired when the structure of a guistoreelement has changed,
   * so that it's list of child-objects differs from the list of child-objects
   * <b>before</b> this event was fired.
   *
   * @param source The guistoreelement that caused the event.
   */
  void structureChanged(GuiStoreElement source);

  /**
   * This event is fired when {@code source} has been refreshed.
   *
   * @param source The guistoreelement that caused the event.
   */
  void refreshed(GuiStoreElement source);
}

package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * Connection interface to host, that expects swing gadget change notifications.
 */
public interface NotificationHost {

  /**
   * Expects notifications for modification events.
   *
   * @param identifier the id of the gadget.
   */
  void onModification(GadgetIdentifier identifier);

  /**
   * Expects notifications for state change events.
   *
   * @param identifier the id of the gadget.
   */
  void onStateChange(GadgetIdentifier identifier);
}

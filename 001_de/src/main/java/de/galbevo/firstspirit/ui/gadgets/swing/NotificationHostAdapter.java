/*
 * Implements both NotificationHost callbacks as empty methods, so subclasses override only the
 * ones they need.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

public class NotificationHostAdapter implements NotificationHost
{
  @Override
  public void onModification( final GadgetIdentifier gadgetIdentifier )
  {
  }

  @Override
  public void onStateChange( final GadgetIdentifier gadgetIdentifier )
  {
  }
}

/*
 * Supplies plugin defaults: no bounds, returned as null, and inactive while its tab is in the
 * background.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import java.awt.Rectangle;

public abstract class AbstractTabButtonPlugin implements TabButtonPlugin {

  public Rectangle getBounds(final TabButton tabButton) {
    return null;
  }

  public boolean isActiveWhenInBackground() {
    return false;
  }

}

package de.galbevo.common.gui;

import java.awt.Component;

import javax.swing.Popup;

/**
 * Popup factory making heavyweight popups (so popups show above heavyweight components), which can be
 * switched back to the plain JDK behaviour.
 */
public class PopupFactory extends javax.swing.PopupFactory {

  private boolean _useJdkDefault;

  /** Lets the JDK choose the kind of popup. */
  public void useJdkDefault() {
    _useJdkDefault = true;
  }

  /** Makes heavyweight popups again. */
  public void useThisOne() {
    _useJdkDefault = false;
  }

  @Override
  public Popup getPopup(final Component owner, final Component contents, final int x, final int y) throws IllegalArgumentException {
    // The five-argument overload with true asks for a heavyweight popup; the flag is read on every
    // call, so switching affects the next popup.
    return _useJdkDefault ? super.getPopup(owner, contents, x, y) : getPopup(owner, contents, x, y, true);
  }
}

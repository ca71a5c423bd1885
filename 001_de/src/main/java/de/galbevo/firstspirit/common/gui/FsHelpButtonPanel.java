/*
 * Places a caller's component in the centre of a transparent BorderLayout panel with an
 * FsHelpButton on the east edge. The centre component can be swapped later through setComponent,
 * which the constructor also uses for the initial one.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.GuiHost;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class FsHelpButtonPanel extends JPanel {
  private FsHelpButton _helpButton;

  public FsHelpButtonPanel(final GuiHost host, final String helpAnchorName, final Component component) {
    super(new BorderLayout());
    setOpaque(false);
    _helpButton = new FsHelpButton(host, helpAnchorName);
    add(_helpButton, BorderLayout.EAST);
    setComponent(component);
  }

  public FsHelpButton getHelpButton() {
    return _helpButton;
  }

  /**
   * Final so subclasses cannot override it, because the constructor calls it before any subclass
   * fields exist.
   */
  public final void setComponent(final Component component) {
    // BorderLayout only forgets a replaced centre component, so the old one is removed as a child
    // first.
    final Component old = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.CENTER);
    if (old != null) {
      remove(old);
    }
    add(component, BorderLayout.CENTER);
  }
}

package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

/**
 * A menu item that opens the context sensitive help.
 */
public class HelpMenuItem extends JMenuItem {

  /**
   * the help action.
   */
  private final HelpAction _helpAction;

  /**
   * Creates a new help menu item.
   * 
   * @param text
   *          the menu text
   * @param guiHost
   *          the gui host
   * @param anchorName
   *          the help anchor
   */
  public HelpMenuItem(final String text, final GuiHost guiHost, final String anchorName) {
    super(text);
    _helpAction = new HelpAction(GuiHostDelegatingSpecialistsBroker.from(guiHost), anchorName);
  }

  /**
   * Instead of notifying listeners, a click runs the help action directly, so listeners added to
   * this item are not called.
   */
  @Override
  protected void fireActionPerformed(final ActionEvent event) {
    _helpAction.actionPerformed(event);
  }
}

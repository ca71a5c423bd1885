/*
 * An icon-only help button. Each click runs a HelpAction built from a specialists broker and an
 * anchor name; the GuiHost constructor wraps the host in a delegating broker first. The anchor can
 * be changed later on that same action.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.MnemonicButton;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

public class FsHelpButton extends MnemonicButton {
  private final HelpAction _helpAction;

  public FsHelpButton(GuiHost guiHost, String anchorName) {
    this(GuiHostDelegatingSpecialistsBroker.from(guiHost), anchorName);
  }

  public FsHelpButton(SpecialistsBroker broker, String anchorName) {
    super(IconLibrary.helpIcon);

    _helpAction = new HelpAction(broker, anchorName);
    addActionListener(_helpAction);

    // No border, focus ring or background is drawn, so only the help icon shows.
    setBorder(null);
    setBorderPainted(false);
    setFocusPainted(false);
    setOpaque(false);
  }

  public void setAnchorName(final String anchorName) {
    _helpAction.setAnchorName(anchorName);
  }
}

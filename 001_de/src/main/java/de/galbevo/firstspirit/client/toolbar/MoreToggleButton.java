package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * This is the button which represents the More element in the toggle buttons group.
 */
public class MoreToggleButton extends JToggleButton {

  /**
   * The button is drawn only through the More icon set; all borders, margins, focus and text are
   * removed.
   */
  public MoreToggleButton(final Action a) {
    super(a);
    setIcon(IconLibrary.Toolbar_More_Normal);
    setRolloverIcon(IconLibrary.Toolbar_More_MouseOver);
    setDisabledIcon(IconLibrary.Toolbar_More_Disabled);
    setSelectedIcon(IconLibrary.Toolbar_More_Pressed);
    setPressedIcon(IconLibrary.Toolbar_More_Pressed);
    setDisabledSelectedIcon(IconLibrary.Toolbar_More_Disabled_MouseOver);
    setBorder(null);
    setRequestFocusEnabled(false);
    setContentAreaFilled(false); // the rendering is done via icons
    setBorderPainted(false);
    setFocusable(false);
    setFocusPainted(false);
    setMargin(new Insets(0, 0, 0, 0));
    setText(null);
  }

}

package de.galbevo.firstspirit.common.gui;

import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A button that can be switched into toggle mode, in which it keeps its selected state between
 * clicks like a {@link JToggleButton}.
 */
public class ToggableButton extends FsButton
{
  private static final long serialVersionUID = 0L;

  public ToggableButton()
  {
    super();
  }

  public ToggableButton(final Icon icon)
  {
    super(icon);
  }

  public ToggableButton(final Action action)
  {
    super(action);
  }

  /**
   * Switches the toggle mode on (selected state kept between clicks) or off.
   *
   * @param value {@code true} for toggle mode
   */
  public void setToggleMode(final boolean value)
  {
    final boolean toggle = getModel() instanceof JToggleButton.ToggleButtonModel;
    // Only swaps the model when the mode changes, so repeated calls keep the current selected
    // state.
    if (value != toggle)
    {
      // The new model starts unselected; a selection made before the switch is lost.
      setModel(value ? new JToggleButton.ToggleButtonModel() : new DefaultButtonModel());
    }
  }

}

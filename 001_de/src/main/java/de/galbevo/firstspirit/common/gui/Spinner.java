package de.galbevo.firstspirit.common.gui;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The two small arrow buttons of a spinner, increment above decrement.
 */
public class Spinner extends JPanel
{
  private static final long serialVersionUID = 0L;

  private final JButton _incrementButton = new BasicArrowButton(SwingConstants.NORTH);
  private final JButton _decrementButton = new BasicArrowButton(SwingConstants.SOUTH);

  public Spinner()
  {
    // Two rows of equal height. Listeners are attached by callers through the getters.
    super(new GridLayout(2, 1));
    add(_incrementButton);
    add(_decrementButton);
  }

  public JButton getIncrementButton()
  {
    return _incrementButton;
  }

  public JButton getDecrementButton()
  {
    return _decrementButton;
  }
}

package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.firstspirit.client.gui.util.ScreenUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A label that glows up and down at a defined speed while it is visible.
 *
 */
public class GlowLabel extends JLabel
{
  private static final int TIMER_PERIOD = 60;
  private static final float INIT_ALPHA = 0.0f;

  /**
   * A Swing timer fires on the event dispatch thread, so glowAction and painting share the alpha
   * without locking.
   */
  private Timer       _timer        = new Timer(TIMER_PERIOD, new MyTimerAction());
  private float       _currentAlpha = INIT_ALPHA;             // current composite

  private float       _steps        = 15;                     // number of fade steps
  /**
   * With 15 steps, alpha grows by about 0.067 per tick. One fade takes about 15 ticks of 60 ms,
   * roughly 0.9 s, so a full glow cycle takes about 1.8 s.
   */
  private float       _alphaStep    = (1.0f / _steps);        // alpha step
  private static final float MAX_ALPHA = 1.0f;                 // maximum composite

  private FadeDirection _fadeDirection = FadeDirection.UP;

  /**
   * Creates a label without image.
   */
  public GlowLabel()
  {
    super();
    // A new label is visible, so it glows from the start like one shown by setVisible(true).
    startGlow();
  }

  public GlowLabel(final Icon image)
  {
    super(image);
    startGlow();
  }

  @Override
  public void setVisible(final boolean visible)
  {
    // Showing starts the glow from transparent. Hiding stops the timer before the label
    // disappears.
    if (visible)
    {
      super.setVisible(true);
      startGlow();
    }
    else
    {
      stopGlow();
      super.setVisible(false);
    }
  }

  /**
   * Overrides paintComponent() to implement transparency.
   *
   * @param g the graphics object.
   */
  @Override
  protected void paintComponent(final Graphics g)
  {
    final Graphics2D g2D = (Graphics2D) g;

    // The composite applies to everything the superclass paints, so icon and text fade together.
    g2D.setComposite(ScreenUtil.makeComposite(_currentAlpha));
    super.paintComponent(g);
  }

  /**
   * Action to run the glow effect.
   *
   */
  private class MyTimerAction implements ActionListener
  {
    @Override
    public void actionPerformed(final ActionEvent event)
    {
      glowAction();
    }
  }

  /**
   * Runs on every timer tick.
   */
  public void glowAction()
  {
    if (_fadeDirection == FadeDirection.UP)
    {
      _currentAlpha += _alphaStep;
      // check if we have a fully made up image
      if (_currentAlpha >= MAX_ALPHA)
      {
        // At the bound, the direction flips and alpha is clamped, and that tick skips the repaint.
        _fadeDirection = FadeDirection.DOWN;
        _currentAlpha = MAX_ALPHA;
        return;
      }
      repaint();
    }
    else if (_fadeDirection == FadeDirection.DOWN)
    {
      _currentAlpha -= _alphaStep;
      // check if we have a faded out image
      if (_currentAlpha <= 0.0f)
      {
        _fadeDirection = FadeDirection.UP;
        _currentAlpha = 0.0f;
        return;
      }
      repaint();
    }
  }

  /**
   * Starts the glow effect.
   */
  public void startGlow()
  {
    _timer.start();

    // The direction is not reset, so after a stop during a fade-down the first tick hits 0 and
    // turns upward.
    _currentAlpha = INIT_ALPHA;
    repaint();
  }

  /**
   * Stops the glow effect.
   */
  public void stopGlow()
  {
    _timer.stop();

    // While stopped, the label is painted fully opaque.
    _currentAlpha = MAX_ALPHA;
    repaint();
  }

  /**
   * Direction of the fade.
   */
  private enum FadeDirection
  {
    UP, DOWN;
  }

}

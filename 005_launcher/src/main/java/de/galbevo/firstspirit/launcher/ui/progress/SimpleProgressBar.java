/*
 * Draws a thin horizontal bar whose filled width is proportional to the value, and makes the bar
 * blink at full width while in error mode. The outer component holds the error flag and hands it
 * to its private UI delegate, which paints from the bar's current state. In error mode a daemon
 * timer flips a visibility flag once per second and repaints the bar. Painting reads the value,
 * range and error flag on each call, so setters only have to trigger a repaint.
 */
package de.galbevo.firstspirit.launcher.ui.progress;

import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.JToolTip;
import javax.swing.plaf.ProgressBarUI;

/**
 * <p>
 * Displays a progressbar which can visually represent an error state.
 * </p>
 *
 */
public class SimpleProgressBar extends JProgressBar {
  private static final long serialVersionUID = 1L;
  /**
   * The field initializer runs after the JProgressBar constructor but before this class's
   * constructor body, so the delegate exists when setUI installs it.
   */
  private final ProgressBarUIImpl _ui = new ProgressBarUIImpl();

  /**
   * Read by paint and by the flicker task, which runs on the timer's own thread.
   */
  private boolean _error;

  public SimpleProgressBar() {
    // Replaces whatever UI the superclass constructor installed and lets installUI bind the
    // delegate to this bar.
    setUI(_ui);
    setBorder(BorderFactory.createEmptyBorder());
    setIndeterminate(false);
    setMinimum(0);
    setMaximum(100);
    // Starts full, so an untouched bar shows a complete strip.
    setValue(100);
    // An explicitly set preferred size takes precedence over the delegate's 314 by 5, because
    // JComponent only asks the UI when none is set.
    setPreferredSize(new Dimension(0, 4));
  }

  @Override
  public JToolTip createToolTip() {
    return UIUtils.updateToolTip(super.createToolTip());
  }

  /**
   * Starting error mode replaces any running flicker timer with a new one; false cancels the
   * running one.
   */
  public void setError(final boolean error) {
    // Set before handleError because the new task runs its first tick at once and does nothing
    // unless hasError is already true.
    _error = error;
    _ui.handleError(error);
    UIUtils.revalidateAndRepaint(this);
  }

  public boolean hasError() {
    return _error;
  }

  private static class ProgressBarUIImpl extends ProgressBarUI {

    private static final long TICK_RATE = 1000L;

    private Timer _flickerTimer;

    private TimerTask _flickerTask;

    private SimpleProgressBar _progressBar;

    /**
     * Left unchanged when error mode ends; paint only consults it while the error flag is set.
     */
    private boolean _showValue = true;

    ProgressBarUIImpl() {
    }

    @Override
    public void installUI(final JComponent c) {
      // For any other component _progressBar stays null and paint draws nothing.
      if (c instanceof SimpleProgressBar) {
        _progressBar = (SimpleProgressBar)c;
      }
    }

    @Override
    public void uninstallUI(final JComponent c) {
      cancelFlickerTimer();
      _progressBar = null;
    }

    @Override
    public void paint(final Graphics g, final JComponent c) {
      if (_progressBar == null) {
        return;
      }
      // With minimum 0 and maximum 100, a 200 pixel wide bar at value 50 fills 200 * 50 / 100 =
      // 100 pixels.
      final int maxValue = _progressBar.getMaximum() - _progressBar.getMinimum();
      final int value = _progressBar.getValue();

      g.setColor(Colors.LIGHT_BLUE.getColor());
      // The light blue background covers the whole bar first, so the track stays visible even when
      // the fill is skipped.
      g.fillRect(0, 0, _progressBar.getWidth(), _progressBar.getHeight());

      g.setColor(Colors.PRIMARY_COLOR.getColor());
      int progress;
      if (_progressBar.hasError()) {
        if (!_showValue) {
          // During the off phase of a blink only the background is drawn.
          return;
        }
        progress = _progressBar.getWidth();
      }
      else {
        progress = (_progressBar.getWidth() * value) / maxValue;
      }
      g.fillRect(0, 0, progress, _progressBar.getHeight());
    }

    @Override
    public Dimension getPreferredSize(final JComponent c) {
      return new Dimension(314, 5);
    }

    void handleError(final boolean error) {
      if (error) {
        _flickerTask = new TimerTask() {
          @Override
          public void run() {
            if (_progressBar != null && _progressBar.hasError()) {
              _showValue = !_showValue;
              _progressBar.revalidate();
              _progressBar.repaint();
            }
          }
        };
        cancelFlickerTimer();
        // A daemon timer, so it does not keep the JVM alive; a cancelled Timer cannot be
        // rescheduled, which is why a new one is created on each start.
        _flickerTimer = new Timer("ProgressBarUIImpl", true);
        // Fixed-rate scheduling with zero delay flips the flag immediately and then once every
        // TICK_RATE milliseconds.
        _flickerTimer.scheduleAtFixedRate(_flickerTask, 0, TICK_RATE);
      }
      else {
        cancelFlickerTimer();
      }
    }

    private void cancelFlickerTimer() {
      if (_flickerTimer != null) {
        _flickerTimer.cancel();
      }
    }
  }
}

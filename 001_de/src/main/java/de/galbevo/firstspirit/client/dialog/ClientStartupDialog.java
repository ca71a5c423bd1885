/*
 * Shows a splash dialog while the client starts, with a label for the current startup step's
 * message and a progress bar painted from three icons. Making the dialog visible disables the
 * application window, resets and starts the model's I/O counting and starts an Updater thread.
 * That thread copies the model's current step into the label and bar about every 33 ms through an
 * EDT proxy. Hiding the dialog reverses these steps. Separately, ProgressBarUI runs its own timer
 * that moves the bounce image while the bar is indeterminate.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.gui.RunsInEDTProxyFactory;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.io.IoStatistic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Dialog, der während des Client-Starts angezeigt wird.
 * Das Dialogfenster wird zentriert dargestellt und zeigt den aktuellen Startschritt samt Fortschritt.
 */
public class ClientStartupDialog extends SplashScreen
{

	/**
	 * Der Dialogname.
	 */
	public static final String NAME = "ClientStartupDialog";

  /**
   * Konstruktor.
   *
   * @param parentWindow
   *          Das Elternfenster.
   * @param broker
   *          Der Broker.
   * @param model
   *          Das Modell mit den Startschritten.
   */
  public ClientStartupDialog(final Window parentWindow,
                             final SpecialistsBroker broker,
                             final ClientStartupModel model) {
    super(parentWindow, broker, false);

    _model = model;

    // GUI-Aufbau
    setName(ClientStartupDialog.NAME);
    setForeground(Color.WHITE);

    _progress = new JProgressBar();
    // The bar stays indeterminate until the Updater's first update() applies the real state of the
    // current step.
    _progress.setIndeterminate(true);
    // setUI calls installUI on the new UI, so the bounce timer is already scheduled here in the
    // constructor rather than when the dialog is shown.
    _progress.setUI(new ProgressBarUI(IconLibrary.clientStartupProgressbarFrame, IconLibrary.clientStartupProgressbarBounce, IconLibrary.clientStartupProgressbarProgress));
    addComponent(_progress);

    // A single space instead of an empty text keeps the label at one line's height before the
    // first message arrives.
    _progressLabel = new JLabel(" ");
    _progressLabel.setForeground(Color.WHITE);
    _progressLabel.setFont(_progressLabel.getFont().deriveFont(11.0f));
    _progressLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    addComponent(_progressLabel);

    GuiUtil.centerWindow(this, getOwner());

    _updater = new Updater();
  }

  @Override
  public void setVisible(final boolean visible)
  {
    final UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
    // The application window stays disabled exactly as long as this dialog is visible, which
    // blocks input to it during startup.
    uiAgent.getApplicationWindow().setEnabled(!visible);
    if(visible)
    {
      // start updater if dialog is visible
      startUpdating();
      super.setVisible(true);
    }
    else
    {
      // hide dialog and stop updater
      stopUpdating();
      toFront();
      super.setVisible(false);
      GuiUtil.restoreMacOsXScreenMenuBar();
    }
  }

  public double getDuration()
  {
    // Elapsed seconds since startUpdating(), for example 2500 ms gives 2.5. Before the first
    // startUpdating() _startTime is 0, so the result is the number of seconds since the epoch.
    return (System.currentTimeMillis() - _startTime) / 1e+3d;
  }

  public double getConnectionSpeed()
  {
    double speed = 0;
    final IoStatistic statistic = _model.getIoStatistic();
    if(statistic != null)
    {
      final long bytes = statistic.getSendBytes() + statistic.getReceivedBytes();
      // The result is KiB per second. For example, 512000 bytes over 2.5 s gives 500 / 2.5 = 200.
      // A duration of 0 makes this double division yield Infinity, or NaN when no bytes were
      // moved.
      speed = (bytes / 1024d) / getDuration();
    }
    return speed;
  }

  /**
   * Stopt den Updater.
   */
  private void stopUpdating()
  {
    final IoStatistic ioStatistic = _model.getIoStatistic();
    if(ioStatistic != null)
    {
      // With the "profiling" property set, counting stays on and the calls are kept, so the
      // statistics outlive the dialog.
      if(!SystemSettings.isSystemPropertySet("profiling"))
      {
        ioStatistic.setCounting(false);
        ioStatistic.resetCalls();
      }
    }
    // This only clears the flag, so the loop may still finish its current sleep and run one more
    // update.
    _updater.cancel();
    // Cancels the UI's bounce timer and detaches the bar.
    _progress.getUI().uninstallUI(_progress);

    final UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
    uiAgent.setStatus(UIAgent.Status.RUNNING);
  }

  /**
   * Startet den Updater.
   */
  private void startUpdating()
  {
    // create and start a new updater thread
    final UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
    uiAgent.setStatus(UIAgent.Status.WAITING);

    _startTime = System.currentTimeMillis();

    final IoStatistic ioStat = _model.getIoStatistic();
    if(ioStat != null)
    {
      // Resetting here limits getConnectionSpeed() to traffic that occurs after the dialog is
      // shown.
      ioStat.resetIoStatistic();
      ioStat.setCounting(true);
    }

    // start updating
    GuiUtil.execute(_updater, "ClientStartupUpdater");
  }

  /**
   * Initialisiert den Dialog auf die Werte der aktuellen Initalisisierungsmethode.
   */
  public void update() {
    // update progress bar and message
    final ClientStartupModel.StartupStep current = _model.current();

    // A null step clears the message and shows an empty, determinate bar.
    if (current != null) {
      _progressLabel.setText(current.getMessage());

      if (current.isIndeterminate()) {
	_progress.setIndeterminate(true);
      } else {
	_progress.setIndeterminate(false);
	// The value is taken as a percentage, 0..100 per the StartupStep contract. This matches
	// JProgressBar's default range and the /100 scaling in ProgressBarUI.paint.
	_progress.setValue(current.getProgress());
      }
    } else {
      // reset progress bar
      _progressLabel.setText(" ");
      _progress.setValue(0);
      _progress.setIndeterminate(false);
    }
  }


  // ============================================================================
  // Hilfselement zum Aktualisieren des Splash-Screens
  // ============================================================================

  /**
   * Aktualisiert das ProgressPanel, welches den Initilisierungsfortschritt zeigt, in regelmäßigen Zeitintervallen.
   */
  class Updater implements Runnable
  {

    /**
     * Das öffentliche Run-Interface zum Starten des Runnables.
     * <p/>
     * Ruft {@link ClientStartupDialog#update()} im EDT etwa alle 33ms auf, bis {@link #cancel()} aufgerufen wird.
     */
    @Override
    public void run()
    {
      // The flag is set inside run() itself, so the loop depends on cancel() being called after
      // the thread has started.
      _running = true;
      while(_running)
      {
        // A new proxy is created on each pass. Its annotation makes update() run on the EDT, as
        // Swing components require, instead of on this thread.
        final Runnable runner = RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable()
        {
          @Override
          @RunsInEDT(RunsInEDT.ExecutionMode.FIRE)
          public void run()
          {
            update();
          }
        });
        runner.run();

        // Thread für 33ms Pause setzen
        try
        {
          // A 33 ms pause gives roughly 30 refreshes per second.
          Thread.sleep(33L);
        }
        catch(InterruptedException e)
        {
          // we don't care ...
        }
      }
    }

    /**
     * Bricht das Update ab.
     */
    public void cancel()
    {
      _running = false;
    }

    /**
     * Flag, das angibt, ob das Update durchgeführt werden kann.
     */
    private volatile boolean _running;

  }

  // ============================================================================
  // Attribute
  // ============================================================================

  /** Das Modell zur Verwaltung der Daten und Initialisierungsschritte einer Verbindung aufzunehmen */
  private final ClientStartupModel _model;

  /** Die WaitingBar, welche den Verbindungsfortschritt darstellt. */
  private final JProgressBar _progress;

  /** Updater */
  private final Updater _updater;

  /** Hilfsfeld, welches die StartTime der Verbindung speichert. */
  private long _startTime;
  private final JLabel _progressLabel;

  static class ProgressBarUI extends javax.swing.plaf.ProgressBarUI
  {

    /**
     * One sweep of the bounce image across the bar takes 3000 ms.
     */
    private static final int INDETERMINATE_BOUNCE_DURATION = 3000;

    private final ImageIcon _bg;
    private final ImageIcon _bounce;
    private final ImageIcon _progress;

    private JProgressBar _progressbar;
    private final Timer _indeterminate;
    private long _indeterminateLastBounce;
    private int _indeterminateProgress;
    private boolean _indeterminateRtl;
    private final TimerTask _indeterminateTask;

    ProgressBarUI(final ImageIcon bg, final ImageIcon bounce, final ImageIcon progress)
    {
      _bg = bg;
      _bounce = bounce;
      _progress = progress;
      _indeterminateLastBounce = System.currentTimeMillis();
      _indeterminateTask = new TimerTask()
      {
        @Override
        public void run() { updateIntermediate(); }
      };
      _indeterminate = new Timer("ClientStartupDialog$ProgressBarUI");
    }

    private void updateIntermediate()
    {
      // Fraction of the current sweep that has elapsed. For example, 750 ms gives 0.25, which is
      // position 25 left to right or 75 when _indeterminateRtl is set.
      final double progress = (System.currentTimeMillis() - _indeterminateLastBounce) / (double) INDETERMINATE_BOUNCE_DURATION;
      if(progress >= 1)
      {
        // When a sweep ends, the position is pinned to the end the image just reached and the
        // direction flips. No repaint happens on this tick.
        _indeterminateLastBounce = System.currentTimeMillis();
        _indeterminateProgress = _indeterminateRtl ? 0 : 100;
        _indeterminateRtl = !_indeterminateRtl;
      }
      else
      {
        _indeterminateProgress = _indeterminateRtl ? 100 - (int) (progress * 100d) : (int) (progress * 100d);
        if(_progressbar != null)
        {
          // This runs on the java.util.Timer thread; repaint() only queues a paint on the EDT.
          _progressbar.repaint();
        }
      }
    }

    @Override
    public void installUI(final JComponent c)
    {
      if(c instanceof JProgressBar)
      {
        _progressbar = (JProgressBar) c;
        // The task runs immediately and then every 33 ms, but only for a JProgressBar; any other
        // component is ignored.
        _indeterminate.scheduleAtFixedRate(_indeterminateTask, 0, 33);
      }
    }

    @Override
    public void uninstallUI(final JComponent c)
    {
      // Stops all ticks of this timer, whichever component is passed in.
      _indeterminate.cancel();
      _progressbar = null;
    }

    @Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    public void paint(final Graphics g, final JComponent c)
    {
      g.drawImage(_bg.getImage(), 0, 0, _bg.getImageObserver());
      if(((JProgressBar)c).isIndeterminate())
      {
        // The x position scales the free track width by the percentage. For example, a 200-px
        // background and a 40-px bounce image at 50 give 158 / 100 * 50 = 79.
        g.drawImage(_bounce.getImage(), (int) (0d + (_bg.getIconWidth() - 2 - _bounce.getIconWidth()) / 100d * _indeterminateProgress), 0, _bounce.getImageObserver());
      }
      else
      {
        final int value = ((JProgressBar)c).getValue();
        // The progress image is stretched to a width proportional to the value. For example, a
        // 200-px background at 40 gives 198 / 100 * 40 = 79.2, which is truncated to 79.
        g.drawImage(_progress.getImage(), 0, 0, (int) ((_bg.getIconWidth() - 2) / 100d * value), _progress.getIconHeight(), _progress.getImageObserver());
      }
    }

    @Override
    public Dimension getPreferredSize(final JComponent c)
    {
      // The bar's preferred size is exactly the background icon's size.
      return new Dimension(_bg.getIconWidth(), _bg.getIconHeight());
    }

  }

}

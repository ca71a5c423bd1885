package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.ui.BgrdPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Diese Klasse repräsentiert eine Progress Bar, der Fortschritt
 * der Aktion ist nicht messbar.
 *
 */
public class IndeterminateProgressBarDialog extends SelfDisposingDialog
{
  /**
   * Dummy Runnable, sonst muss immer ein Runnable erstellt werden.
   */
  public static final Runnable EMPTY_RUNNABLE = new Runnable()
  {
    public void run()
    {
      // Empty
    }
  };

  /** Ob der Infotext angezeigt werden soll */
  private boolean _showInfoText;

  /** infoText Text Description of this element. . */
  private String _infoText;
  /** runnable Task to be performed. */
  private Runnable _action;
  /**
   * Volatile because cancel() and setVisible(false) clear it on one thread while the worker thread
   * reads it.
   */
  private volatile Runnable _runAfter;
  /** doNotShowUp Flag if the Progress bar shouldnt be shown */
  private volatile boolean _doNotShowUp;
  /** delayInMilliseconds Delay before the dialog is shown */
  private int _delayInMilliseconds;
  /** Ob der User das Dialog brechen darf */
  private boolean _userMayCancel;
  private UIAgent _uiAgent;
  private LocalizationAgent _localizationAgent;

  /**
   * Konstruktor wenn man der Progressbar einen Infotext anzeigen möchte
   * Wenn man Klasse z.B. so nutzt:
   * <code>
   *   IndeterminateProgressBarDialog ipd = new IndeterminateProgressBarDialog(this, "", false);
   *   ipd.setAction(..);
   *   ipd.setRunnable(..);
   *   ipd.setText(..);
   *   ipd.setVisible(true);
   * </code>
   * sollen man hier showInfoText true setzen!
   *
   * @param parent Parent der ProgressBar( Dialog )
   * @param title Titel welcher in der ProgressBar steht.
   * @param showInfoText   Flag, ob der Infotext angezeigt werden soll
   * @param delayInMilliseconds Verzögerung bis zum Anzeigen des Dialogs
   */
  public IndeterminateProgressBarDialog(Dialog parent, String title, boolean showInfoText, int delayInMilliseconds)
  {
    // EMPTY_RUNNABLE keeps _action non-null, so the worker can call run() even if setAction() is
    // never used.
    this(parent, title, EMPTY_RUNNABLE, null, showInfoText, delayInMilliseconds);
  }


  /**
   * Konstruktor
   * @param parent Parent der ProgressBar( Dialog )
   * @param title Titel welcher in der ProgressBar steht.
   * @param action Aktion welche nicht messbar ist.
   * @param runAfter Aktion die nach action aufgerufen werden soll.
   * @param showInfoText   Flag, ob der Infotext angezeigt werden soll
   * @param delayInMilliseconds Verzögerung bis zum Anzeigen des Dialogs
   */
  public IndeterminateProgressBarDialog(Dialog parent, String title, Runnable action, Runnable runAfter, boolean showInfoText, int delayInMilliseconds)
  {
    super(parent, title, true);
    init(title, action, runAfter, delayInMilliseconds, showInfoText);
    // Cancelling is off by default. setUserMayCancel(true) must come before setVisible(true),
    // because setupComponent() reads the flag there.
    this._userMayCancel = false;
  }

  /**
   * Konstruktor wenn man der Progressbar einen Infotext anzeigen möchte
   * Wenn man Klasse z.B. so nutzt:
   * <code>
   *   IndeterminateProgressBarDialog ipd = new IndeterminateProgressBarDialog(this, "", false);
   *   ipd.setAction(..);
   *   ipd.setRunnable(..);
   *   ipd.setText(..);
   *   ipd.setVisible(true);
   * </code>
   * sollen man hier showInfoText true setzen!
   *
   * @param parent Parent der ProgressBar( Dialog )
   * @param title Titel welcher in der ProgressBar steht.
   * @param showInfoText   Flag, ob der Infotext angezeigt werden soll
   */
  public IndeterminateProgressBarDialog(Frame parent, String title, boolean showInfoText)
  {
    this(parent, title, showInfoText, 0);
  }
  
  /**
   * Konstruktor wenn man der Progressbar einen Infotext anzeigen möchte
   * Wenn man Klasse z.B. so nutzt:
   * <code>
   *   IndeterminateProgressBarDialog ipd = new IndeterminateProgressBarDialog(this, "", false);
   *   ipd.setAction(..);
   *   ipd.setRunnable(..);
   *   ipd.setText(..);
   *   ipd.setVisible(true);
   * </code>
   * sollen man hier showInfoText true setzen!
   *
   * @param parent Parent der ProgressBar( Dialog )
   * @param title Titel welcher in der ProgressBar steht.
   * @param showInfoText   Flag, ob der Infotext angezeigt werden soll
   * @param delayInMilliseconds Verzögerung bis zum Anzeigen des Dialogs
   */
  public IndeterminateProgressBarDialog(Frame parent, String title, boolean showInfoText, int delayInMilliseconds)
  {
    this(parent, title, EMPTY_RUNNABLE, null, showInfoText, delayInMilliseconds);
  }


  /**
   * Konstruktor
   * @param parent Parent der ProgressBar( Dialog )
   * @param title Titel welcher in der ProgressBar steht.
   * @param action Aktion welche nicht messbar ist.
   * @param runAfter Aktion die nach action aufgerufen werden soll.
   */
  public IndeterminateProgressBarDialog(Frame parent, String title, Runnable action, Runnable runAfter)
  {
    this(parent, title, action, runAfter, false, 0);
  }

  
  /**
   * Konstruktor
   * @param parent Parent der ProgressBar( Dialog )
   * @param title Titel welcher in der ProgressBar steht.
   * @param action Aktion welche nicht messbar ist.
   * @param showInfoText   Flag, ob der Infotext angezeigt werden soll
   * @param runAfter Aktion die nach action aufgerufen werden soll.
   */
  public IndeterminateProgressBarDialog(Frame parent, String title, Runnable action, Runnable runAfter, boolean showInfoText)
  {
    this(parent, title, action, runAfter, showInfoText, 0);
  }

  /**
   * Konstruktor
   * @param parent Parent der ProgressBar( Dialog )
   * @param title Titel welcher in der ProgressBar steht.
   * @param action Aktion welche nicht messbar ist.
   * @param runAfter Aktion die nach action aufgerufen werden soll.
   * @param showInfoText   Flag, ob der Infotext angezeigt werden soll
   * @param delayInMilliseconds Verzögerung bis zum Anzeigen des Dialogs
   */
  public IndeterminateProgressBarDialog(Frame parent, String title, Runnable action, Runnable runAfter, boolean showInfoText, int delayInMilliseconds)
  {
    super(parent, title, true);
    init(title, action, runAfter, delayInMilliseconds, showInfoText);
    this._userMayCancel = false;
  }

  private void init(String title, Runnable action, Runnable runAfter, int delayInMilliseconds, boolean showInfoText)
  {
    this._action = action;
    this._runAfter = runAfter;
    this._delayInMilliseconds = delayInMilliseconds;
    this._showInfoText = showInfoText;
    this._infoText = title;
  }

  /**
   * Setzen des Textes für den Dialog.
   * @param value Setzen des InfoTextes.
   */
  public void setText(String value)
  {
    this._infoText = value;
  }

  /**
   * Aktion, welche inditermiert die Prozessbar anzeigen soll.
   * @param action Aktion, welche Indeterminiert ist.
   */
  public void setAction(Runnable action)
  {
    this._action = action;
  }

  /**
   * Aktion, welche nach der Action ausgeführt werden soll.
   * Darf null sein.
   * @param runnable Setzen der Runnable
   */
  public void setRunnable(Runnable runnable)
  {
    this._runAfter = runnable;
  }
  
  
  /**
   * With a null broker, or none ever set, both agents stay null. The status is then never changed
   * and no cancel button is added.
   */
  public void setBroker(SpecialistsBroker broker)
  {
    if (broker != null)
    {
      this._localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
      this._uiAgent = broker.requireSpecialist(UIAgent.TYPE);
    }
  }

  private void setupComponent()
  {
    // Progress Bar erzeugen
    JProgressBar progressBar = new JProgressBar(0, 100);
    // Optische Attribute
    progressBar.setForeground(Color.gray);
    // Sichtbarkeit der Progressbar gewährleisten, insbesondere auf grauem Hintergrund
    progressBar.setBackground(Color.white);
    progressBar.setStringPainted(false);
    progressBar.setIndeterminate(true);

    // anzuzeigende JPanel ==> erzeugen
    JPanel panel = new BgrdPanel();
    // Layout setzen
    panel.setLayout(new BorderLayout());
    // Progresserinnerung zum JPanel hinzufügen
    panel.add("North", progressBar);

    if (this._showInfoText)
    {
      // Wenn Infotext vorhanden ...
      JLabel infoTextComponent = new JLabel();
      infoTextComponent.setOpaque(false);
      // Setzen einiger Alignment-Eigenschaften
      infoTextComponent.setHorizontalAlignment(SwingConstants.CENTER);
      infoTextComponent.setVerticalAlignment(SwingConstants.TOP);
      // Einen Abstand zum Rand des JPanels setzen
      infoTextComponent.setBorder(new EmptyBorder(4, 4, 0, 0));
      // Das Label hinzufügen
      infoTextComponent.setText(this._infoText);
      panel.add("Center", infoTextComponent);
    }

    if (this._userMayCancel)
    {
      this.addWindowListener(new WindowAdapter()
      {
        /** @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)  */
        @Override
        public void windowClosing(WindowEvent e)
        {
          IndeterminateProgressBarDialog.this.cancel();
        }
      });

      // Without a localization agent there is no cancel button. Cancelling is then possible only
      // by closing the window.
      if (this._localizationAgent != null)
      {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        String cancelText = this._localizationAgent.getMessage("global_Cancel");
        JButton cancel = new JButton(cancelText);
        cancel.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            IndeterminateProgressBarDialog.this.cancel();
          }
        });
        buttonPanel.add(cancel);
        panel.add("South", buttonPanel);
      }
    }

    // Dem Dialog den Content setzen
    setContentPane(panel);
    pack();
    // Dialog mit fester Breite auf dem Bildschirm zentrieren
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int height = getPreferredSize().height;
    // The width is fixed at 300 and the dialog is centred. For example, a 1920x1080 screen with
    // height 80 gives x=810, y=500.
    this.setBounds(((d.width - 300) / 2), (d.height  - height) / 2, 300, height);
  }

  private void cancel()
  {
    // _runAfter is cleared first, so the worker does not schedule it and the setVisible(false)
    // calls actually close the dialog.
    this._runAfter = null;
    // user hat abgebrochen, abbruch
    super.setVisible(false);
    // Job abgearbeitet, also Status wiederherstellen
    if (this._uiAgent != null)
    {
      // Cancelling does not stop the worker thread; the action keeps running in the background.
      this._uiAgent.setStatus(UIAgent.Status.RUNNING);
    }
  }

  /**
   * Führt den übergebenen Code aus, welcher dann irgendwann ein setVisible(false) auslöst.
   */
  @Override
  public void setVisible(boolean visible)
  {
    // Es soll angezeigt werden ...
    if (visible)
    {
      // Setzen der richtigen Component
      setupComponent();
      // The close button does nothing unless cancelling is allowed, in which case the window
      // listener handles it.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      // Thread ablegen
      new Thread(new Runnable()
      {
        public void run()
        {
          if (_uiAgent != null)
          {
            _uiAgent.setStatus(UIAgent.Status.WAITING);
          }

          // Only ActionFailedException shows an error dialog. Other exceptions skip runAfter, but
          // the finally block still restores the status and closes.
          boolean everythingsFine = false;
          try
          {
            // Aktion ausführen, welche inditermiert die Progressbar anzeigen soll ...
            _action.run();
            // Keine Fehlermeldung angefallen, also alles ok
            everythingsFine = true;
          }
          catch (ActionFailedException e)
          {
            // Offene ProgressBar schließen
            IndeterminateProgressBarDialog.this.setVisible(false);
            CMSDialog.showErrorDialog(e.getMessage());
          }
          finally
          {
            // Restore the Status to default
            if (_uiAgent != null)
            {
              _uiAgent.setStatus(UIAgent.Status.RUNNING);
            }

            // Den Runnable ausführen ...
            if (everythingsFine && _runAfter != null)
            {
              // The follow-up runs on the event dispatch thread, and only after the action
              // completed without an exception.
              SwingUtilities.invokeLater(_runAfter);
            }
            // Seitdem Runnable schonmal Ausgeführt wurde, wird diese jetzt genullt!
            // Sonst wird der Runnable wenn nochmal 'cancel()' aufgerufen wird
            // ein weiteres mal ausgeführt ...
            _runAfter = null;

            // Bei Fehler wird ProgressBar auch geschlossen
            IndeterminateProgressBarDialog.this.setVisible(false);
          }
        }
      }).start();

      // Wenn der Dialog nicht verzögert werden soll ...
      if (this._delayInMilliseconds == 0)
      {
        // Anzeigen ...
        super.setVisible(true);
      }
      else
      {
        // Thread der anhält und ein setVisible(true) macht
        new Thread(new Runnable()
        {
          public void run()
          {
            try
            {
              // Schlafen ...
              Thread.sleep(_delayInMilliseconds);
              // Wenn der Dialog inzwischen nicht geschlossen wurde ...
              if (!_doNotShowUp)
              {
                // Im Thread EventDispatcherThread wird der Dialog angezeigt ...
                EventDispatchThreadHelper.invokeLater(new Runnable()
                {
                  public void run()
                  {
                    // Anzeigen ...
                    if (!_doNotShowUp)
                    {
                      IndeterminateProgressBarDialog.super.setVisible(true);
                    }
                  }
                });
              }
            }
            catch (InterruptedException e)
            {
              // Nix
            }
          }
        }).start();
      }
    }
    else // if (visible)
    {
      // Set before anything else, so a delayed show still pending is suppressed.
      this._doNotShowUp = true;
      // Darf der User abbrechen, wird das Runnable verworfen
      if (this._userMayCancel)
      {
        this._runAfter = null;
      }
      // Nur schließen, wenn kein Runnable mehr aussteht ...
      if (this._runAfter == null)
      {
        // Dialog wieder schließen ...
        EventDispatchThreadHelper.invokeLater(new Runnable()
        {
          public void run()
          {
            IndeterminateProgressBarDialog.super.setVisible(false);
          }
        });
      }
    }
  }

  /**
   * Gibt es am Dialog ein Cancel-Button, so wird dieser hier gesetzt.
   * @param value true, wenn der User abbrechen darf.
   */
  public void setUserMayCancel(boolean value)
  {
    this._userMayCancel = value;
  }

  /**
   * Beim Ausführen der Aktion ist ein Fehler aufgetreten, so wird diese RunTime - Exception geworfen.
   */
  public static class ActionFailedException extends RuntimeException
  {
    /**
     * serialVersionUID der Klasse.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Konstruktor
     * @param message Die Fehlermeldung.
     */
    public ActionFailedException(String message)
    {
      super(message);
    }
  }
}

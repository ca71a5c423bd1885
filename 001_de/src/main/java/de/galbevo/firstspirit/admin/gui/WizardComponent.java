/*
 * Hosts a NetBeans wizard inside an ordinary panel: a steps list on the left, the current step's
 * component in a titled scroll pane on the right with a busy and problem row under it, and
 * navigation buttons at the bottom. Button clicks call the wizard's navigation, finish and cancel
 * methods, and the wizard reports back through the WizardObserver callbacks, which redraw the
 * title, button states and steps list on the Swing event thread. One private properties map is
 * handed to every navigatingTo, finish and cancel call, so all steps share it. Finish and cancel
 * detach the observer and notify the optional receiver.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardObserver;

/**
 * Wrapper component that wraps a {@link org.netbeans.spi.wizard.Wizard} and provides an
 * embeddable wizard user interface.
 */
public class WizardComponent implements ActionListener, WizardObserver
{
  private final JPanel _panel;
  private final JPanel _stepsJP;
  private final JPanel _wizardJP;
  private final JPanel _problemBusyJP;

  private final Wizard _wizard;
  /**
   * Copy of the caller's map taken in the constructor; the wizard reads and writes this copy, so
   * entries it adds do not appear in the caller's map.
   */
  private final Map _properties;
  private final WizardResultReceiver _receiver;

  private final JButton _nextBtn;
  private final JButton _prevBtn;
  private final JButton _cancelBtn;
  private final JButton _finishBtn;

  private final JLabel _problemLbl;
  private final JLabel _busyLbl;
  private final TitledBorder _titleLbl;

  /**
   * Creates a new wizard component.
   *
   * @param wizard     Wizard to be transformed to a component
   * @param bounds     A preferred bounds rectangle
   * @param helpAction An action getting a help action to the wizard
   * @param properties Wizard properties to initialize the wizard with
   * @param receiver   Result receiver that delegates the result of the wizard's evaluation
   */
  public WizardComponent(final Wizard wizard, final Rectangle bounds,
                         final Action helpAction, final Map properties, final WizardResultReceiver receiver)
  {
    _wizard = wizard;

    // initialize properties
    _properties = new HashMap();

    if (properties != null)
    {
      _properties.putAll(properties);
    }

    // initialize receiver
    _receiver = receiver;

    // resources
    final ResourceBundle rb = LookUp.get(ResourceBundle.class);
    // Only checked when assertions are enabled; otherwise a missing bundle fails at the first
    // getString below.
    assert rb != null;

    // create the main panel
    _panel = new JPanel(new BorderLayout(2, 2));
    _panel.setOpaque(false);

    // create the steps panel
    _stepsJP = new JPanel();
    _stepsJP.setOpaque(false);
    _stepsJP.setLayout(new BoxLayout(_stepsJP, BoxLayout.PAGE_AXIS));

    // create the wizard panel
    _wizardJP = new JPanel(new BorderLayout());
    _wizardJP.setOpaque(false);

    // initialize components
    final JPanel buttonsJP = new JPanel();
    buttonsJP.setOpaque(false);

    _titleLbl = new TitledBorder("");
    final ImageIcon icon = IconLibrary.loaderProgress;
    _busyLbl = new JLabel();
    // Sized to the progress icon up front, so switching the icon on and off in setBusy does not
    // shift the layout.
    _busyLbl.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
    _problemLbl = new JLabel();
    _problemLbl.setForeground(Color.red.darker());

    _nextBtn = new JButton(rb.getString("fs-resource.fs.common.gui.WizardComponent_Next"));
    _prevBtn = new JButton(rb.getString("fs-resource.fs.common.gui.WizardComponent_Previous"));
    _cancelBtn = new JButton(rb.getString("global_Cancel"));
    _finishBtn = new JButton(rb.getString("fs-resource.fs.common.gui.WizardComponent_Finish"));

    // assemble everything
    buttonsJP.add(_prevBtn);
    buttonsJP.add(_nextBtn);
    buttonsJP.add(_finishBtn);
    buttonsJP.add(_cancelBtn);

    if (helpAction != null)
    {
      final JButton helpBtn = new JButton(IconLibrary.helpIcon);
      helpBtn.setBorder(null);
      helpBtn.setBorderPainted(false);
      helpBtn.setFocusPainted(false);
      helpBtn.setOpaque(false);

      helpBtn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          assert helpAction != null;
          helpAction.actionPerformed(e);
        }
      });

      buttonsJP.add(helpBtn);
    }

    _nextBtn.addActionListener(this);
    _prevBtn.addActionListener(this);
    _cancelBtn.addActionListener(this);
    _finishBtn.addActionListener(this);
    // Built once and added again by navigateTo after each removeAll, so the busy and problem row
    // stays under every step.
    _problemBusyJP = new JPanel(new BorderLayout(2, 2));
    _problemBusyJP.add(_busyLbl, BorderLayout.WEST);
    _problemBusyJP.add(_problemLbl, BorderLayout.CENTER);
    _problemBusyJP.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    _wizardJP.add(_problemBusyJP, BorderLayout.SOUTH);
    final JScrollPane scp1 = new JScrollPane(_wizardJP);
    scp1.setOpaque(false);
    scp1.setBorder(_titleLbl);
    _stepsJP.setBorder(BorderFactory.createTitledBorder(rb.getString("fs-resource.fs.common.gui.WizardComponent_Steps")));
    final JPanel centerJP = new JPanel();

    // Two columns, a fixed 160-pixel steps column and a second that fills the remaining width, in
    // one row that fills the height.
    final TableLayout tl = new TableLayout(new double[]{160.00D, TableLayout.FILL}, new double[]{TableLayout.FILL});
    tl.setHGap(2);
    tl.setVGap(2);
    centerJP.setLayout(tl);

    final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
    centerJP.add(_stepsJP, cb.at(0, 0));
    centerJP.add(scp1, cb.at(1, 0));
    _panel.add(centerJP, BorderLayout.CENTER);
    _panel.add(buttonsJP, BorderLayout.SOUTH);

    if (bounds != null)
    {
      _panel.setPreferredSize(bounds.getSize());
    }

    // The observer is registered and the steps list filled before the first navigation, so the
    // panel lists all steps even before any callback arrives.
    _wizard.addWizardObserver(this);
    updateSteps();

    // Starts at the first step; a wizard reporting no steps makes this index fail.
    navigateTo(_wizard.getAllSteps()[0]);
  }

  /**
   * The panel associated with this wizard.
   *
   * @return Wizard panel
   */
  public JPanel getPanel()
  {
    return _panel;
  }

  private void setBusy(final boolean busy)
  {
    _busyLbl.setIcon(busy ? IconLibrary.loaderProgress : null);
  }

  private void setProblem(final String problem)
  {
    // A single space rather than an empty string keeps the label's text height reserved, so the
    // row does not collapse when there is no problem.
    _problemLbl.setText(problem != null ? problem : " ");
  }

  private void setTitle(final String title)
  {
    _titleLbl.setTitle(title != null ? title : "");
  }

  private void navigateTo(final String stepId)
  {
    // The wizard supplies the step's component, using the shared properties. removeAll also takes
    // out the busy and problem row, hence it is added again. Button states are not touched here;
    // they change in updateGui when the wizard calls back.
    final JComponent comp = _wizard.navigatingTo(stepId, _properties);

    _wizardJP.removeAll();
    _wizardJP.add(comp, BorderLayout.CENTER);
    _wizardJP.add(_problemBusyJP, BorderLayout.SOUTH);
    _panel.revalidate();
    _panel.repaint();
  }

  private void updateGui()
  {
    setBusy(_wizard.isBusy());
    setProblem(_wizard.getProblem());

    // The title falls back from the long description to the step description, and becomes empty
    // when both are null.
    String description = _wizard.getLongDescription(_wizard.getCurrentStep());

    if (description == null)
    {
      description = _wizard.getStepDescription(_wizard.getCurrentStep());
    }

    setTitle(description);

    // Busy disables every button. Otherwise MODE_CAN_FINISH enables Finish but not Next,
    // MODE_CAN_CONTINUE_OR_FINISH enables both, and any other mode enables Next but not Finish.
    // Previous also needs a previous step, so it stays off on the first step.
    switch (_wizard.getForwardNavigationMode())
    {
      case Wizard.MODE_CAN_FINISH:
        _nextBtn.setEnabled(false);
        _prevBtn.setEnabled(!_wizard.isBusy() && (_wizard.getPreviousStep() != null));
        _cancelBtn.setEnabled(!_wizard.isBusy());
        _finishBtn.setEnabled(!_wizard.isBusy());
        break;
      case Wizard.MODE_CAN_CONTINUE_OR_FINISH:
        _nextBtn.setEnabled(!_wizard.isBusy());
        _prevBtn.setEnabled(!_wizard.isBusy() && (_wizard.getPreviousStep() != null));
        _cancelBtn.setEnabled(!_wizard.isBusy());
        _finishBtn.setEnabled(!_wizard.isBusy());
        break;
      default:
        _nextBtn.setEnabled(!_wizard.isBusy());
        _prevBtn.setEnabled(!_wizard.isBusy() && (_wizard.getPreviousStep() != null));
        _cancelBtn.setEnabled(!_wizard.isBusy());
        _finishBtn.setEnabled(false);
        break;
    }

    updateSteps();
    _panel.revalidate();
    _panel.repaint();
  }

  private void updateSteps()
  {
    // Rebuilds the list from scratch on each call, marking the current step bold, showing the
    // "_#UndeterminedStep" placeholder as "..." and showing the id for steps without a
    // description. It does not revalidate; updateGui and navigateTo do that afterwards.
    _stepsJP.removeAll();

    for (final String id : _wizard.getAllSteps())
    {
      // in case of the undetermined step...
      if (id.equals("_#UndeterminedStep"))
      {
        _stepsJP.add(new JLabel("..."));
      }
      else
      {
        String description = _wizard.getStepDescription(id);

        if (description == null)
        {
          description = id;
        }

        final JLabel label = new JLabel(description);

        if (id.equals(_wizard.getCurrentStep()))
        {
          label.setFont(label.getFont().deriveFont(Font.BOLD));
        }

        _stepsJP.add(label);
      }
    }
  }

  // ---------- ActionListener Implementation -------------------------------------------

  public void actionPerformed(final ActionEvent e)
  {
    if (e.getSource() == _nextBtn)
    {
      navigateTo(_wizard.getNextStep());
    }
    else if (e.getSource() == _prevBtn)
    {
      navigateTo(_wizard.getPreviousStep());
    }
    else if (e.getSource() == _finishBtn)
    {
      // If finish throws WizardException, it is rethrown as IllegalArgumentException from this
      // listener; the observer then stays attached and the receiver is not told.
      try
      {
        final Object obj = _wizard.finish(_properties);
        // After finishing, wizard events no longer reach this panel.
        _wizard.removeWizardObserver(this);

        if (_receiver != null)
        {
          _receiver.finished(obj);
        }
      }
      catch (WizardException we)
      {
        throw new IllegalArgumentException(we);
      }
    }
    else if (e.getSource() == _cancelBtn)
    {
      // Cancel hands the same shared properties map to both the wizard and the receiver.
      _wizard.cancel(_properties);
      _wizard.removeWizardObserver(this);

      if (_receiver != null)
      {
        _receiver.cancelled(_properties);
      }
    }
  }

  // ---------- WizardObserver Implementation -------------------------------------------

  public void stepsChanged(final Wizard wizard)
  {
    // Observer calls may arrive on any thread, and updateGui touches Swing components, so it runs
    // directly on the event thread and is queued there otherwise. navigabilityChanged and
    // selectionChanged below follow the same rule.
    final Runnable runner = new Runnable()
    {
      public void run()
      {
        updateGui();
      }
    };

    if (SwingUtilities.isEventDispatchThread())
    {
      runner.run();
    }
    else
    {
      SwingUtilities.invokeLater(runner);
    }
  }

  public void navigabilityChanged(final Wizard wizard)
  {
    final Runnable runner = new Runnable()
    {
      public void run()
      {
        updateGui();
      }
    };

    if (SwingUtilities.isEventDispatchThread())
    {
      runner.run();
    }
    else
    {
      SwingUtilities.invokeLater(runner);
    }
  }

  public void selectionChanged(final Wizard wizard)
  {
    final Runnable runner = new Runnable()
    {
      public void run()
      {
        updateGui();
      }
    };

    if (SwingUtilities.isEventDispatchThread())
    {
      runner.run();
    }
    else
    {
      SwingUtilities.invokeLater(runner);
    }
  }
}

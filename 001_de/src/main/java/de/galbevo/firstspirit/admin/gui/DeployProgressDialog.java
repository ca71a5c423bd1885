package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Template for a DeployProgressDialog
 */
public abstract class DeployProgressDialog extends SelfDisposingDialog {

  private final JButton _closeButton = new FsButton(getResourceBundle().getString("global_Close"));
  private final JLabel _text;
  private final JProgressBar _progressBar = new JProgressBar(0, 100);
  private final String _finishTextMessage;

  /**
   * set finish mode. The update is performed on the EventDispatchThread.
   */
  private void setFinish() {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        // turn progressbar in normal mode and fill it(in case it did not already end)
        _progressBar.setIndeterminate(false);
        // Forces the bar to full, since executeInit may finish while the bar is still
        // indeterminate.
        _progressBar.setValue(100);

        // this could be "process finished with success" or similar
        _closeButton.setEnabled(true);
        _text.setText(_finishTextMessage);

        validate();
        // The finish text can differ in length from the placeholder, so the dialog is resized and
        // centered again.
        pack();
        GuiUtil.centerWindow(DeployProgressDialog.this, getOwner());
      }
    });
  }

  /**
   * create a new DeployProgressDialog. If you call start() or setVisible(...) the dialog will be in <i>indeterminate</i> state.<br/>
   * The close button disposes the dialog after the action has finished.
   *
   * @param owner              the owner window
   * @param initialTextMessage the initial text message
   * @param finishTextMessage  the text message displayed when the action has finished
   */
  protected DeployProgressDialog(final Window owner, final String initialTextMessage, final String finishTextMessage) {
    super(owner, getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Deploy"), true); // modal
    _finishTextMessage = finishTextMessage;
    setModal(true);
    setResizable(false);
    // Together with the disabled close button, this keeps the window open until the action
    // finishes.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // create progressbar
    _progressBar.setForeground(Color.gray);
    _progressBar.setBackground(Color.white);
    _progressBar.setStringPainted(false);
    _progressBar.setIndeterminate(true);

    JPanel panel = new BgrdPanel();
    panel.setLayout(new BorderLayout());
    panel.add(BorderLayout.NORTH, _progressBar); // add progressbar

    // create text label
    _text = new JLabel(initialTextMessage);
    _text.setOpaque(false);
    _text.setHorizontalAlignment(SwingConstants.CENTER);
    _text.setVerticalAlignment(SwingConstants.TOP);
    _text.setBorder(new EmptyBorder(4, 4, 0, 0));
    // The initial message is replaced with a blank, so the label keeps one line of height while
    // the action runs.
    _text.setText(" ");
    panel.add(BorderLayout.CENTER, _text); // add label
    JPanel buttonContainer = new JPanel();
    buttonContainer.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttonContainer.setOpaque(false);

    // disable button and add listner for close button
    _closeButton.setEnabled(false);
    _closeButton.setOpaque(false);
    _closeButton.addActionListener(
            new ActionListener() {
              public void actionPerformed(ActionEvent event) {
                dispose();
                setVisible(false);
              }
            }
    );
    buttonContainer.add(_closeButton);
    panel.add(BorderLayout.SOUTH, buttonContainer); // add panel holding button
    setContentPane(panel);
    validate();
    pack();
  }

  /**
   * start the action in an thread, showing the dialog, and wait until success, error or abort
   */
  public void start() {
    final Thread execThread = new Thread() {
      @Override
      public void run() {
        try {
          executeInit();
          setFinish();
        } catch (Exception ex) {
          // On failure the dialog is hidden rather than switched to finish mode, and the error is
          // shown on its own.
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              _closeButton.setEnabled(true);
              setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
              setVisible(false);
            }
          });
          CMSDialog.showErrorDialog(ex);
        }
      }
    };
    execThread.start();
    GuiUtil.centerWindow(this, getOwner());
    setVisible(true);
    toFront();
  }

  /**
   * To override. Executed in a separate thread by start().
   *
   * @throws Exception on any error
   */
  public abstract void executeInit() throws Exception;

  static ExtendedResourceBundle getResourceBundle() {
    return CMSResourceBundle.getResourceBundle();
  }
}

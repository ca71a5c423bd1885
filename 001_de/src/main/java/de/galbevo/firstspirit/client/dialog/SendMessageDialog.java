/*
 * Modal dialog that lets the user edit a message for the named recipients and returns the entered
 * text to the caller. The constructor builds the layout and connects both buttons to this dialog's
 * own action handler. getResult then centres and shows the dialog, blocks until a button hides it,
 * and returns the text only if OK was pressed.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * A Dialog for sending a message.
 */
public class SendMessageDialog
    extends SelfDisposingDialog
    implements ActionListener {
  private JButton okButton;
  private JButton cancelButton;
  private FsTextArea jta;
  /**
   * Stays null unless OK is pressed, so a null return from getResult means Cancel, Escape or
   * closing the window.
   */
  private String result = null;

  /**
   * Create a SendMessageDialog with predefined message
   * and given recipients.
   */
  public SendMessageDialog(Frame parent, String defaultText, String userNames) {
    super(parent);
    setSize(400, 300);
    setContentPane(new BgrdPanel(new BorderLayout())); // we want to use the fancy background
    setTitle(CMSResourceBundle.getString("de.galbevo.firstspirit.client_SendMessageToUser.title"));

    JPanel top = new JPanel();
    top.setOpaque(false);
    ((FlowLayout) top.getLayout()).setAlignment(FlowLayout.LEFT);
    top.add(new JLabel(CMSResourceBundle.getString("de.galbevo.firstspirit.client_SendMessageToUser", new String[]{userNames})));

    JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
    bottom.setOpaque(false);
    bottom.add(okButton = new FsButton(CMSResourceBundle.getString("global_OK")));
    bottom.add(cancelButton = new FsButton(CMSResourceBundle.getString("global_Cancel")));
    okButton.addActionListener(this);
    okButton.setOpaque(false);
    cancelButton.addActionListener(this);
    cancelButton.setOpaque(false);

    jta = new FsTextArea(defaultText);
    jta.setBackground(Color.white);
    JScrollPane jsp = new JScrollPane(jta);
    jsp.setOpaque(false);

    getContentPane().add("North", top);
    getContentPane().add("Center", jsp);
    getContentPane().add("South", bottom);

    // Escape goes through the cancel button's doClick, so it takes the same path as a click:
    // actionPerformed hides the dialog and result stays null.
    ActionListener cancelAction = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        cancelButton.doClick();
      }
    };
    getRootPane().registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    setModal(true);
  }

  /**
   * Opens the dialog to the user and returns the message entered
   * by this user
   */
  public String getResult() {
    // Centres the dialog using the fixed 400x300 size set in the constructor; for example, on a
    // 1920x1080 screen the top-left corner lands at (760, 390).
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((d.width - 400) / 2, (d.height - 300) / 2);
    // The dialog is modal, so setVisible blocks here until actionPerformed hides it, and result is
    // read only after the user has finished.
    setVisible(true);
    return result;
  }

  /**
   * Handle an event.
   */
  public void actionPerformed(ActionEvent ae) {
    // Any other source, including the Escape path, only hides the dialog.
    if (ae.getSource() == okButton) {
      result = jta.getText();
    }
    setVisible(false);
  }
}

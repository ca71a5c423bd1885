package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog asking for one line of text.
 */
public class TextInputDialog
extends SelfDisposingDialog
implements ActionListener, DocumentListener
{
private final JButton ok;
private final JButton cancel;
private final JTextField jtf;
private boolean ok_flag;
private boolean allowEmpty;

/**
 * @param length the width of the text field in columns
 */
public TextInputDialog(final Window parent, final int length, final String label, final String title)
{
  super(parent, title, true);
  // The window's close button does nothing. Only OK, Cancel or Escape close the dialog, and each
  // goes through actionPerformed.
  setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

  final BgrdPanel imgPanel = new BgrdPanel(new BorderLayout());
  final JPanel jp = new JPanel();
  jp.setOpaque(false);
  jp.add(ok = new FsButton(CMSResourceBundle.getString("global_OK")));
  ok.setOpaque(false);
  jp.add(cancel = new FsButton(CMSResourceBundle.getString("global_Cancel")));
  cancel.setOpaque(false);
  final JPanel jp2 = new JPanel();
  jp2.setOpaque(false);
  jp2.add(new JLabel(label));
  jp2.add(jtf = new JTextField(length));
  jtf.getDocument().addDocumentListener(this);
  imgPanel.add(BorderLayout.CENTER, jp2);
  imgPanel.add(BorderLayout.SOUTH, jp);
  getContentPane().add(BorderLayout.CENTER, imgPanel);
  ok.addActionListener(this);
  cancel.addActionListener(this);
  // Enter presses Cancel when Cancel has focus, and otherwise OK. While OK is disabled, Enter does
  // nothing.
  ok.registerKeyboardAction(e -> {
    if (!cancel.hasFocus() && ok.isEnabled())
      ok.doClick();
    else if (cancel.hasFocus())
      cancel.doClick();
  }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
  cancel.registerKeyboardAction(e -> cancel.doClick(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                JComponent.WHEN_IN_FOCUSED_WINDOW);
  // Sets the starting state, so OK begins disabled for the empty field.
  updateOkButtonEnabled();
}

public void setDefault(final String s)
{
  // Setting the text fires document events, so the OK state follows the default text.
  jtf.setText(s);
}

/**
 * Whether OK may be pressed with an empty (blank) input. Default: false.
 */
public void setAllowEmpty(final boolean b)
{
  allowEmpty = b;
  updateOkButtonEnabled();
}

/**
 * @return whether the dialog was closed with OK
 */
public boolean isOk()
{
  return ok_flag;
}

/**
 * Shows the dialog and waits for the user.
 *
 * @return the input, or null if the user cancelled
 */
public String getResult()
{
  pack();
  setLocationRelativeTo(getOwner());
  setVisible(true);
  // Returns the text untrimmed, even though the enable check trims it.
  return ok_flag ? jtf.getText() : null;
}

private void updateOkButtonEnabled()
{
  // Text made only of whitespace counts as empty.
  ok.setEnabled(allowEmpty || jtf.getText().trim().length() > 0);
}

public void actionPerformed(final ActionEvent e)
{
  // Any source other than OK counts as cancel.
  ok_flag = e.getSource() == ok;
  setVisible(false);
}

public void insertUpdate(final DocumentEvent e)
{
  updateOkButtonEnabled();
}

public void removeUpdate(final DocumentEvent e)
{
  updateOkButtonEnabled();
}

public void changedUpdate(final DocumentEvent e)
{
  updateOkButtonEnabled();
}
}

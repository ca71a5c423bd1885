/*
 * Displays a received message with its sender and timestamp, and offers OK, reply and reply-to-all
 * actions. The constructor builds and shows the dialog itself, so creating an instance is enough
 * to display it. A static ToFrontThread brings the newest dialog to the front every three seconds;
 * opening another dialog interrupts the previous thread, and OK stops it. Reply hides this dialog
 * and opens a SendMessageDialog, and the text from it is posted to the sender's session through
 * the message manager. Reply-to-all opens a NotifySessionDialog for the message's sessions.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.server.communication.notification.MaintenanceMessage;
import de.galbevo.firstspirit.server.communication.notification.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A Dialog for showing a message.
 */
public class ShowMessageDialog
    extends SelfDisposingDialog
    implements ActionListener {
  /**
   * Only one thread is tracked across all instances, so a newer dialog takes over bringing itself
   * to the front.
   */
  private static ToFrontThread _tft = null;
  private final MessageManager _messageManager;

  /**
   * Create a ShowMessageDialog with given message.
   */
  public ShowMessageDialog(final GuiHost host, final Message message) {
    super(host.getMasterFrame());
    _messageManager = host.getMessageManager();

    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    // The label joins the localized prefix, the sender and the timestamp, written as
    // day-month-year hours:minutes.
    String labelText = host.getResourceBundle().getString("de.galbevo.firstspirit.client_MessageSentBy") + " " + message.getUser()
        + " (" + sdf.format(message.getTimestamp()) + ")";

    setSize(400, 300);
    setContentPane(new BgrdPanel(new BorderLayout())); // we want to use the fancy background
    setTitle(host.getResourceBundle().getString("de.galbevo.firstspirit.client_NewsMsg"));
    JPanel top = new JPanel();
    top.setOpaque(false);
    ((FlowLayout) top.getLayout()).setAlignment(FlowLayout.LEFT);
    top.add(new JLabel(labelText));

    JButton okButton = new FsButton(host.getResourceBundle().getString("global_OK"));
    okButton.addActionListener(this);
    okButton.setOpaque(false);

    JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
    bottom.setOpaque(false);
    bottom.add(okButton);

    final String stringMessage;
    // Maintenance messages are translated with the host's resource bundle; other messages show
    // their raw text.
    if (message instanceof MaintenanceMessage) {
      stringMessage = ((MaintenanceMessage) message).getLocalizedMessage(host.getResourceBundle());
    } else {
      stringMessage = message.getMessage();
    }

    FsTextArea jta = new FsTextArea(stringMessage);
    jta.setOpaque(true);
    jta.setEditable(false);
    jta.setBackground(Color.white);
    JScrollPane jsp = new JScrollPane(jta);
    jsp.setOpaque(false);

    getContentPane().add("North", top);
    getContentPane().add("Center", jsp);
    getContentPane().add("South", bottom);

    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((d.width - 400) / 2, (d.height - 300) / 2);
    // Interrupting the previous thread ends its loop, so an older dialog stops being pulled in
    // front of this one.
    if (_tft != null) {
      _tft.interrupt();
    }
    _tft = new ToFrontThread(this);
    _tft.start();

    // Reply is offered only when the message's sender session ID is not -1.
    if (message.getUserSessionID().longValue() != -1) {
      JButton replyButton = new FsButton(host.getResourceBundle().getString("de.galbevo.firstspirit.client_AnswerMsg"));
      replyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
          SendMessageDialog smd = new SendMessageDialog(host.getMasterFrame(), "", message.getUser());
          // Blocks until the reply dialog closes; null means it was cancelled, so nothing is
          // posted.
          String text = smd.getResult();
          if (text != null) {
            // The reply goes only to the original sender's session, with this host's session ID
            // and login name as the sender.
            Long[] _sessions = new Long[]{message.getUserSessionID()};
            _messageManager.postMessage(new Message(text, _sessions, host.getSessionID().longValue(),
                host.getUserService().getUser().getLoginName(), new Date()));
          }
        }
      });
      replyButton.setOpaque(false);
      bottom.add(replyButton);
    }
    final Long[] sessionIDs = message.getSessions();
    // Reply-to-all needs more than one recipient session and a sender session ID other than -1.
    if (sessionIDs != null && sessionIDs.length > 1 && message.getUserSessionID().longValue() != -1) {
      JButton replyToAllButton = new FsButton(host.getResourceBundle().getString("de.galbevo.firstspirit.client_AnswerToAllMsg"));
      replyToAllButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
          new NotifySessionDialog(host, message.getSessions());
        }
      });
      replyToAllButton.setOpaque(false);
      bottom.add(replyToAllButton);
    }
    // Shown last, after every button has been added to the bottom panel.
    setVisible(true);
  }

  /**
   * Handle an event.
   */
  public void actionPerformed(ActionEvent ae) {
    // Clearing the static field after the interrupt keeps later dialogs from interrupting a thread
    // that has already finished.
    if (_tft != null) {
      _tft.interrupt();
      _tft = null;
    }
    setVisible(false);
  }

  private static class ToFrontThread
      extends Thread {
    private JDialog _dialog = null;

    public ToFrontThread(JDialog dialog) {
      _dialog = dialog;
    }

    /**
     * Calls toFront at least once, then repeats every 3000 ms until the dialog is hidden or the
     * thread is interrupted.
     */
    public void run() {
      do {
        _dialog.toFront();
        try {
          sleep(3000);
        } catch (InterruptedException ie) {
          // Catching InterruptedException clears the interrupt flag, so it is set again here to
          // make the loop condition end the loop.
          interrupt();
        }
      } while (_dialog.isVisible() && !isInterrupted());
    }
  }
}

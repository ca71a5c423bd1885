/*
 * Displays the text of a package log file in a resizable window, either a new JFrame or a dialog
 * owned by another dialog. Both are 700x500 and centred on a parent. The content panel reads the
 * log stream on a separate thread and appends it to a read-only monospaced text area in batches of
 * ten lines, so the window can open before reading finishes. Its close button hides and disposes
 * the window that holds it.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.packagepool.PackageLogfile;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ShowLogFile {
    
    public static void showLogFileFrame(final PackageLogfile logFile, final GuiHost host, final String title) {
      // Uses the host's master frame as the window to centre on.
      showLogFileFrame(logFile, host, title, host.getMasterFrame());
    }

    public static void showLogFileFrame(final PackageLogfile logFile, final GuiHost host, final String title, final Window parent) {
      final JFrame frame = new JFrame();
      // The new frame takes its icon from the host's master frame.
      frame.setIconImage(host.getMasterFrame().getIconImage());
      frame.setResizable(true);
      frame.setTitle(title);
      frame.setContentPane(new LogFilePanel(logFile, host, frame));
      show(frame, parent);
    }

    public static void showLogFileDialog(final PackageLogfile logFile, final GuiHost host, final String title, final JDialog parent) {
        // A SelfDisposingDialog owned by the given parent dialog.
        JDialog dialog = new SelfDisposingDialog(parent);
        dialog.setResizable(true);
        dialog.setTitle(title);
        dialog.setContentPane(new LogFilePanel(logFile, host, dialog));
        show(dialog, parent);
    }

    private static void show(Window logFileWindow, Window parent) {
        // Every log window starts at 700x500 pixels before being centred on its parent.
        Dimension orgDim = new Dimension(700, 500);
        logFileWindow.setSize(orgDim);
        GuiUtil.centerWindow(logFileWindow, parent);
        logFileWindow.setVisible(true);
    }
    
    private static class LogFilePanel extends BgrdPanel {
      private final static Class<LogFilePanel> LOGGER = LogFilePanel.class;
      public LogFilePanel(final PackageLogfile logFile, final GuiHost host, final Window parent) {
          setLayout(new BorderLayout());
          final FsTextArea logText = new FsTextArea();
          // A monospaced font keeps column-aligned log output lined up.
          logText.setFont(GUIResources.getFont("Monospaced").deriveFont(12f));
          
          // better use an extra thread for reading the logfile
          new Thread(new Runnable() {
            public void run() {
              try {
                // getLogfile can throw IOException; that failure reaches the outer catch, because
                // the inner try only starts once the reader exists.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(logFile.getLogfile()));
                try {
                  StringBuffer buf = new StringBuffer(512);
                  int count = 0;
                  String line;
                  
                  while ((line = reader.readLine()) != null) {
                    buf.append(line);
                    // Adds the platform line separator back, since readLine strips line endings.
                    buf.append(System.getProperty("line.separator"));
                    
                    if (++count == 10) {
                      count = 0;
                      logText.append(buf.toString());
                      buf = new StringBuffer(512);
                    }
                  }
                  
                  // Appends the lines left over after the last full batch of ten.
                  if (buf.length() > 0) {
                    logText.append(buf.toString());
                  }
                }
                catch(IOException e) {
                  // A read error is only logged; lines appended before it stay visible.
                  Logging.logError("error reading log file '"+logFile.getLogfileName()+"' - "+e.getMessage(), e, LOGGER);
                }
                finally {
                  try {
                    // Closing is attempted on success and failure, and a failure to close is
                    // ignored.
                    reader.close();
                  }
                  catch(IOException ex) {
                  }
                }
              }
              catch(IOException e) {
                // Failures while opening the log stream are logged here.
                Logging.logError("error reading log file '"+logFile.getLogfileName()+"' - "+e, e, LOGGER);
              }
            }
          }).start();
          
          // The text area is display-only.
          logText.setEditable(false);
          final JScrollPane sp = new JScrollPane(logText);
          final JPanel buttonPanel = new JPanel();
          buttonPanel.setOpaque(false);
          final JButton closeBtn = new FsButton(host.getResourceBundle().getString("firstspirit.gui.client.packagepool.LogFileDialog.Close"));
          closeBtn.setOpaque(false);
          closeBtn.addActionListener(new AbstractAction() {
              public void actionPerformed(final ActionEvent e) {
                  // Hides and then disposes the frame or dialog passed in as parent, which holds
                  // this panel.
                  parent.setVisible(false);
                  parent.dispose();
              }
          });
          buttonPanel.add(closeBtn);
          add(sp, BorderLayout.CENTER);
          add(buttonPanel, BorderLayout.SOUTH);
      }
    }
}

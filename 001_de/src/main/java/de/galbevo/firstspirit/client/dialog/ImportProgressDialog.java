/*
 * Shows a dialog that tracks an import with an overall progress bar, a second bar for the current
 * operation with a status text, and a log panel below them. The constructor lays these out,
 * centres the dialog and shows it. updateProgress and setProgressFinished hand their work to
 * EventDispatchThreadHelper.invokeLater, so their Swing updates run as Runnables there rather than
 * directly on the calling thread. updateLog splits a log text into lines and assigns each line a
 * level by keyword.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.LogDisplayComponentImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ImportProgressDialog extends SelfDisposingDialog {
	private static final Class<ImportProgressDialog> LOGGER = ImportProgressDialog.class;
    private final JProgressBar _progress;
    private final JProgressBar _progress2;
    private final LogDisplayComponentImpl _log;

    public ImportProgressDialog(final Frame parent, final String title) {
        super(parent, title, false);

        final JPanel panel = new BgrdPanel();
        panel.setLayout(new BorderLayout());
        setContentPane(panel);
        _progress = new JProgressBar(0, 100);
        _progress.setValue(0);
        _progress.setStringPainted(true);
        _progress.setOpaque(false);
        _progress2 = new JProgressBar(0, 100);
        _progress2.setOpaque(false);
        _progress2.setStringPainted(true);
        // A set string replaces the painted percentage, so the bar shows a blank text until a
        // status arrives.
        _progress2.setString(" ");
        // The operation bar starts indeterminate because no operation progress is known yet.
        updateOperationProgress(-1f);

        _log = new LogDisplayComponentImpl();

        JPanel top = new JPanel();
        // Four rows: overall label, overall bar, operation label, operation bar.
        top.setLayout(new GridLayout(4, 1, 1, 1));
        top.setOpaque(false);

        JLabel label;
		label = new JLabel(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportProgress"));
		top.add(label);
 		top.add(_progress);
 		label = new JLabel(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportActionProgress"));
		top.add(label);
 		top.add(_progress2);

        top.setBorder(BorderFactory.createEmptyBorder(4, 0, 10, 0));

        panel.add(BorderLayout.NORTH, top);
        panel.add(BorderLayout.CENTER, _log);

        final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        final int height = 350;
        final int width = 600;
        // Centres a 600 by 350 dialog on the screen; on a 1920 by 1080 screen it is placed at
        // x=660 and y=365.
        setBounds((d.width - 600) / 2, (d.height - 350) / 2, 600, 350);

        setVisible(true);
    }

    /**
     * Overall progress is an int on the bar's 0..100 scale, while operation progress is a fraction
     * that updateOperationProgress scales; all four updates run together in one Runnable.
     */
    public void updateProgress(final ImportProgress importProgress) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run () {
            	_progress.setValue(importProgress.getProgress());
                updateOperationProgress(importProgress.getOperationProgress());
            	_progress2.setString(importProgress.getStatus());
            	updateLog(importProgress.getLog());
            }

        });

    }

    /**
     * Returns both bars to their starting state, with the overall bar at 0 and the operation bar
     * blank and indeterminate.
     */
    public void reset() {
        _progress.setValue(0);
        _progress2.setString(" ");
        updateOperationProgress(-1f);
    }
    
    /**
     * Ending indeterminate mode is needed for the operation bar to show its 100 value.
     */
    public void setProgressFinished(){
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run () {
                _progress.setValue(100);
                _progress2.setIndeterminate(false);
                _progress2.setValue(100);
            }
        });
    }

    // -1 marks an unknown operation progress
    private void updateOperationProgress(final float progress) {
    	if (progress == -1f) {
    		_progress2.setIndeterminate(true);
    	}
    	else {
    		_progress2.setIndeterminate(false);
    		// Values other than -1 are fractions scaled to percent, so 0.456 becomes 46.
    		_progress2.setValue(Math.round(progress * 100));
    	}
	}

    /**
     * Checks are case-sensitive substring matches: "Error", "error", "ERROR" or "Exception" give
     * ERROR; otherwise "Unable", "unable", "WARN", "Warn" or "warn" give DEBUG, so "WARNING" also
     * matches; all other lines are INFO. The reader is closed in finally, and an IOException is
     * logged rather than thrown.
     */
    public void updateLog(final String string) {
    	BufferedReader r;

		try {
			r = new BufferedReader(new StringReader(string));

			try {
				String line;
				while ((line = r.readLine()) != null) {
					if (line.contains("Error") || line.contains("error") || line.contains("ERROR") || line.contains("Exception")) {
						_log.addLogText(LogLevel.ERROR, line);
					}
					else if (line.contains("Unable") || line.contains("unable") || line.contains("WARN") || line.contains("Warn") || line.contains("warn")) {
						_log.addLogText(LogLevel.DEBUG, line);
					}
					else {
						_log.addLogText(LogLevel.INFO, line);
					}
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			Logging.logError("Update log error - " + e, e, LOGGER);
		}
    }
}

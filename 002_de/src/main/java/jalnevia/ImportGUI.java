/*
 * Runs an import on a background worker while a modal dialog shows progress and offers Cancel, and
 * makes the caller wait for the result. importData calls begin to claim the handler, then starts
 * the worker, which runs the four-argument importData with the handler. When the worker's state
 * becomes DONE, the listener calls end, which hides and disposes the dialog. Meanwhile waitFor
 * shows the modal dialog and blocks until it is hidden, after which get returns the result.
 */
package jalnevia;

import de.galbevo.common.gui.FireableSwingWorker;

import jalnevia.editor.EditorEngine;
import jalnevia.editor.Import;
import jalnevia.editor.imp.ImportHandler;
import jalnevia.editor.imp.ProgressHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Reader;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.w3c.dom.Node;

public abstract class ImportGUI extends Import {
	
	/**
	 * One lock per ImportGUI, shared by every Dialog created from it, guards the running flag.
	 */
	private final Object m_lock = new Object();
	
	public interface BackgroundProgressHandler extends ProgressHandler {
		public boolean begin();
		public void waitFor();
		public void end();
	}	

	public class Dialog extends JDialog implements BackgroundProgressHandler {
		
		private boolean m_running;
		protected boolean m_canceled;

		protected JLabel m_text;
		
		public Dialog(Frame owner) {
			super(owner, true /* modal */);
			build();
		}
		
		protected void build() {
			JPanel panel = new JPanel();
			m_text = new JLabel("Import");
			JButton interruptButton = new JButton("Cancel");
			interruptButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					m_canceled = true;
				}
			});
			interruptButton.setAlignmentX(0.5f);
			interruptButton.setAlignmentY(1.0f);
			interruptButton.setEnabled(true);
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			m_text.setAlignmentX(0.0f);
			panel.add(m_text);
			panel.add(Box.createVerticalGlue());
			panel.add(interruptButton);
			setContentPane(panel);
			setSize(200, 100);
		}

		/* (non-Javadoc)
		 * @see jalnevia.ImportGUI.BackgroundProgressHandler#begin()
		 */
		public boolean begin() {
			// Refuses a second start while a run is active and clears any earlier cancel.
			synchronized(m_lock) {
				if (m_running) {
					return false;
				}
				m_running = true;
			}
			m_canceled = false;
			return true;
		}

		/* (non-Javadoc)
		 * @see jalnevia.ImportGUI.BackgroundProgressHandler#waitFor()
		 */
		public void waitFor() {
			// If end already ran because the import finished quickly, the dialog is not shown,
			// since showing a modal dialog would block with nothing left to hide it.
			synchronized(m_lock) {
				if (!m_running) {
					return;
				}
			}
			// For a modal dialog this call blocks until end hides it.
			setVisible(true);
		}

		/* (non-Javadoc)
		 * @see jalnevia.ImportGUI.BackgroundProgressHandler#end()
		 */
		public void end() {
			// Only the first end after a begin hides and disposes; later calls return at once.
			synchronized(m_lock) {
				if (!m_running) {
					return;
				}
				m_running = false;
			}
			setVisible(false);
			dispose();
		}

		/* (non-Javadoc)
		 * @see jalnevia.editor.imp.ProgressHandler#progress(java.lang.String, int)
		 */
		public boolean progress(String phase, int count) {
			// Returns false once Cancel has been pressed.
			m_text.setText(phase + ": " + Integer.toString(count));
			return !m_canceled;
		}
	}
	
	public abstract class Instance extends Import.Instance {
		
		/**
		 * When null, no dialog appears and the caller blocks in get until the import ends.
		 */
		BackgroundProgressHandler m_progress;
	
		public Instance(EditorEngine e) { 
			super(e);
		} 
			
		public void setProgressHandler(BackgroundProgressHandler p) {
			m_progress = p;
		}
		
		/**
		 * Runs the import in the background and blocks until it has finished.
		 */
		public boolean importData(
				final ImportHandler h,
				final Node dest,
				final Reader r)
		{
			// If the handler is already busy, no worker is started.
			if (m_progress != null && !m_progress.begin()) {
				return false;
			}
			
			FireableSwingWorker w = new FireableSwingWorker() {
				public Object doInBackground() {
					return Boolean.valueOf(importData(h, dest, r, m_progress));
				}
			};
			try {
				if (m_progress != null) {
					// The listener is added before execute, so the DONE transition cannot be
					// missed.
					w.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent event) {
							if ("state".equals(event.getPropertyName())) {
								if (SwingWorker.StateValue.DONE == event.getNewValue()) {
									m_progress.end();
								}
							}
						}
					});
				}
				w.execute();
				if (m_progress != null) {
					m_progress.waitFor();
				}
				// An exception thrown inside the background import surfaces here as an
				// ExecutionException, which is logged and turned into false.
				Boolean b = (Boolean)w.get();
				return b.booleanValue();
			} catch(ExecutionException e) {
				Log.error("import failed", e);
			} catch(InterruptedException e) {
				Log.error("import interrupted", e);
			} 

			return false;
		}
	}	
}

/*
 * Dialog with a 0..100 progress bar and an optional centered info label; as a ProgressListener,
 * progressChanged feeds setProgress. All constructors end in init, which builds the panel, sizes
 * the dialog 300 px wide, centers it, and shows it at once when not modal. setProgress clamps the
 * value, and _setProgress moves the update onto the event dispatch thread, prefixes the title with
 * the percentage, and hides and disposes the dialog at 100 unless closeOnFinish is off. setVisible
 * honors a delay: a positive delay defers showing through a one-shot Swing Timer, and every call
 * cancels any pending timer.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.io.ProgressListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * A dialog holding a progress bar, optionally modal. A non-modal dialog
 * is shown as soon as it is created.
 */
public class ProgressBarFrame extends SelfDisposingDialog implements ProgressListener {

	private JProgressBar _progressBar;
	private JLabel _lblText;
	/**
	 * Base title without the percentage prefix, so each progress update can rebuild the displayed
	 * title.
	 */
	private String _title;
	private int _delay;
	private boolean _closeOnFinish = true;
	/**
	 * Pending delayed show; null when none is scheduled.
	 */
	private Timer _timer;

	/**
	 * Creates a non-modal progress dialog without info text.
	 * @param title title
	 */
	public ProgressBarFrame(final String title) {
		this(null, title, false, false);
	}

	public ProgressBarFrame(final Window owner, final String title) {
		this(owner, title, false, false);
	}

	public ProgressBarFrame(final Window owner, final String title, int delay) {
		this(owner, title, false, false, delay);
	}

	public ProgressBarFrame(final String title, final boolean showInfoText) {
		this(null, title, showInfoText, false);
	}

	public ProgressBarFrame(final Window owner, final String title, final boolean showInfoText, final boolean modal) {
		this(owner, title, showInfoText, modal, 0);
	}

	public ProgressBarFrame(final Window owner, final String title, final boolean showInfoText, final boolean modal, final int delay) {
		// A null owner is replaced by the JOptionPane root frame.
		super(owner != null ? owner : JOptionPane.getRootFrame(), title);
		init(title, showInfoText, modal, delay);
	}

	public ProgressBarFrame(final Window owner, final String title, final boolean showInfoText, final boolean modal, final int delay, final boolean undecorated) {
		super(owner != null ? owner : JOptionPane.getRootFrame(), title);
		// Must come before init, whose pack makes the dialog displayable; AWT rejects
		// setUndecorated after that. init also reads isUndecorated to choose the bevel border.
		setUndecorated(undecorated);
		init(title, showInfoText, modal, delay);
	}

	/**
	 * Sets the title
	 * @param title the new title
	 */
	@Override public void setTitle(final String title) {
		// Keeping _title in sync means the next progress update shows the new base title.
		_title = title;
		super.setTitle(title);
	}

	/**
	 * Initializes this dialog and its components.
	 */
	@SuppressWarnings("OverlyComplexArithmeticExpression")
	private void init(final String title, final boolean showInfoText, final boolean modal, final int delay) {

		// The window close button is ignored; the dialog goes away on completion or when the
		// caller hides it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setModal(modal);
		// Set before the setVisible call at the end of init, so a non-modal dialog created with a
		// delay already appears late.
		setDelay(delay);

		_title = title;

		_progressBar = new JProgressBar(0, 100);
		_progressBar.setValue(0);
		_progressBar.setStringPainted(true);
		_progressBar.setOpaque(false);
		_progressBar.setForeground(Color.gray);

		// create content panel
		final JPanel panel = new BgrdPanel();
		panel.setLayout(new BorderLayout());
		panel.add(BorderLayout.NORTH, _progressBar);

		if (isUndecorated()) {
			panel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createBevelBorder(BevelBorder.RAISED,
							Color.LIGHT_GRAY, Color.GRAY),
					new EmptyBorder(10, 10, 10, 10)));
		}

		// add optional info text
		if (showInfoText) {
			_lblText = new JLabel();
			_lblText.setHorizontalAlignment(SwingConstants.CENTER);
			_lblText.setVerticalAlignment(SwingConstants.TOP);
			_lblText.setBorder(new EmptyBorder(4, 4, 0, 0));
			_lblText.setText(" ");

			panel.add(BorderLayout.CENTER, _lblText);
		} else {
			_lblText = null;
		}

		setContentPane(panel);

		pack();

		// resize the frame
		final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		final int height = getPreferredSize().height;
		final int width = 300;
		// pack supplies the height and the width is fixed: on a 1920x1080 screen with height 60
		// the bounds start at (810, 510).
		setBounds((d.width - width) / 2, (d.height - height) / 2, width, height);

		// display if dialog is not modal
		if (!modal) {
			// Modal dialogs are left for the caller to show, because setVisible(true) on a modal
			// dialog blocks.
			this.setVisible(true);
		}
	}

	/**
	 * Sets the progress bar in indeterminate mode or not.
	 */
	public void setIndeterminate(final boolean indeterminate) {
		_progressBar.setIndeterminate(indeterminate);
		// A blank string hides the percentage during indeterminate mode; null restores the default
		// percent text.
		_progressBar.setString(indeterminate ? " " : null);
	}

	public void setStringPainted(final boolean painted) {
		_progressBar.setStringPainted(painted);
	}

	/**
	 * Sets the current progress.
	 * 
	 * @param percent progress in percent, clamped to 0..100
	 */
	public void setProgress(final int percent) {
		// Out-of-range values are clamped, e.g. -5 becomes 0 and 150 becomes 100.
		if (percent < 0) {
			_setProgress(0);
		} else if (percent >= 100) {
			_setProgress(100);
		} else {
			_setProgress(percent);
		}
	}

	/**
	 * Sets the current progress.
	 * 
	 * @param percent |percent| between 0 and 100
	 */
	private void _setProgress(final int percent) {
		// An unchanged value is skipped, so repeated 100 reports don't rerun the close logic.
		if (_progressBar.getValue() != percent) {
			if (!EventQueue.isDispatchThread()) {
				// Called off the event thread, the update is re-posted through setProgress, and
				// the value check runs again on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						setProgress(percent);
					}
				});
			} else {
				_progressBar.setValue(percent);
				// Calls super.setTitle so _title stays unprefixed, e.g. "42% - Upload".
				super.setTitle(percent + "% - " + _title);

				// paintImmediately takes component-local coordinates, hence the zeroed origin; it
				// updates the bar even while the caller keeps the event thread busy.
				final Rectangle progressRect = _progressBar.getBounds();
				progressRect.x = 0;
				progressRect.y = 0;
				_progressBar.paintImmediately(progressRect);
				validate();
				repaint();

				if (_closeOnFinish && percent >= 100) {
					setVisible(false);
					dispose();
				}
			}
		}
	}

	/**
	 * Returns the current progress.
	 * 
	 * @return percent between 0 and 100
	 */
	public int getProgress() {
		return _progressBar.getValue();
	}

	/**
	 * Sets the info text, if the info label is shown.
	 * 
	 * @param value String value
	 */
	public void setText(final String value) {
		// Does nothing when the dialog was built without an info label.
		if (_lblText != null) {
			_lblText.setText(value);
			repaint();
		}
	}

	public void setCloseOnFinish(final boolean closeOnFinish) {
		_closeOnFinish = closeOnFinish;
	}

	@Override
	public void progressChanged(final int percent) {
		setProgress(percent);
	}

	public int getDelay() {
		return _delay;
	}

	public void setDelay(final int delay) {
		_delay = delay;
	}

	@Override public void setVisible(final boolean visible) {
		// Cancelling the pending timer means a hide before the delay expires keeps the dialog from
		// ever appearing.
		if (_timer != null) {
			_timer.stop();
			_timer = null;
		}
		if (visible && _delay > 0) {
			GuiUtil.centerWindowOnScreen(this);
			// One-shot timer that shows the dialog after _delay milliseconds.
			_timer = new Timer(_delay, new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					ProgressBarFrame.super.setVisible(visible);
				}
			});
			_timer.setRepeats(false);
			_timer.start();
		} else {
			// A hide, or a show without delay, takes effect immediately.
			if (visible) {
				GuiUtil.centerWindowOnScreen(this);
			}
			super.setVisible(visible);
		}
	}
}

/*
 * Shows the state of a server action: a progress bar with status text, a cancel button, a log
 * view, and an optional extra panel placed under the log in a split pane. The constructor builds
 * the UI on the event dispatch thread. It then shows the dialog at once or, given a positive
 * delay, from a background task that only shows it if the action has not finished in time. Each
 * update method may be called from any thread: it works directly on the event dispatch thread or
 * reposts itself there with invokeLater. Callers feed progress through updateProgress and finish
 * with setProgressFinished. wasExportCancelled reports a user cancel.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.ActionProgress;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.ServerActionNotFoundException;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.LogDisplayComponentImpl;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;

/**
 * Display progress for a {@link de.galbevo.firstspirit.access.ServerActionHandle}
 */
public class ServerActionProgressDialog<T extends ActionProgress, R extends Serializable> extends SelfDisposingDialog
{
	private static final Class<?> LOGGER = ServerActionProgressDialog.class;

	/**
	 * Set by setProgressFinished and read by the delayed-show task on another thread, so it is
	 * atomic.
	 */
	private final AtomicBoolean _finished;
	/**
	 * Decides whether the dialog is shown. It starts true and is cleared only when a show delay is
	 * given, leaving the decision to the delayed task.
	 */
	private final AtomicBoolean _visible;
	private final ServerActionHandle<T, R> _actionHandle;
	private JProgressBar _progress;
	private LogDisplayComponentImpl _log;
	/**
	 * Set on the event dispatch thread by setCancelled. The cancel button also checks it so a
	 * second cancel request is not sent.
	 */
	private boolean _actionCancelled;
    private FsButton _cancelBtn;
    /**
     * Only created when an additional panel is passed; otherwise it stays null.
     */
    private JSplitPane _splitPane;
    private ExtendedResourceBundle _resourceBundle;

    public ServerActionProgressDialog(final Frame parent, final String title, final ServerActionHandle<T, R> actionHandle)
	{
		this(parent, title, actionHandle, null);
	}

	/**
	 * A delay of -1 is not positive, so the dialog is made visible right away.
	 */
	public ServerActionProgressDialog(final Frame parent, final String title, final ServerActionHandle<T, R> actionHandle, final JPanel additionalPanel)
	{
		this(parent, title, actionHandle, additionalPanel, -1);
	}

	public ServerActionProgressDialog(final Dialog parent, final String title, final ServerActionHandle<T, R> actionHandle, final JPanel additionalPanel)
	{
		this(parent, title, actionHandle, additionalPanel, -1);
	}

	public ServerActionProgressDialog(final Window owner, final String title, final ServerActionHandle<T, R> actionHandle, final JPanel additionalPanel, final long visibleDelayMillis)
	{
		super(owner, title, false);

		_actionHandle = actionHandle;
		_finished = new AtomicBoolean(false);
		_visible = new AtomicBoolean(true);

        // Blocks until init has built the components on the event dispatch thread.
        EventDispatchThreadHelper.invokeAndWait(new EventDispatchThreadHelper.Operation() {
			@Override
            public void run() {
                init(additionalPanel);
            }

			@Override
            public void onSuccess() {
            }

			@Override
            public void onFailure(final Throwable t) {
                // An interrupt while waiting only restores the thread's interrupt flag and does
                // not throw.
                if (t instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Unwraps the exception so the caller sees what init itself threw.
                if (t instanceof InvocationTargetException) {
                    throw new RuntimeException(((InvocationTargetException) t).getTargetException());
                }
                throw new RuntimeException(t);
            }
		});

		final Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				if (visibleDelayMillis > 0)
				{
					try
					{
						Thread.sleep(visibleDelayMillis);
					}
					catch (InterruptedException ignored)
					{
						// Clears the interrupt flag, and the check below then runs early.
						Thread.interrupted();
					}

					// If the action finished during the delay, the dialog stays hidden. For
					// example, with a 500 ms delay and completion after 200 ms it is never shown.
					// The exception is setProgressFinished(true), which sets _visible itself.
					if (!_finished.get())
					{
						_visible.set(true);
					}
				}

				if (_visible.get())
				{
					// The runner may be on the GuiUtil.execute thread, so making the dialog
					// visible is posted to the event dispatch thread.
					EventQueue.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							ServerActionProgressDialog.this.setVisible(true);
						}
					});
				}
			}
		};

		if (visibleDelayMillis > 0)
		{
			_visible.set(false);
			GuiUtil.execute(runner);
		}
		else
		{
			// Without a delay the runner runs on the calling thread, skips the sleep and only
			// posts setVisible.
			runner.run();
		}
	}

    /**
     * Lays out three grid rows. Row 0 holds the label, progress bar and cancel button across two
     * columns. Row 1 holds the log, or the split pane, with weighty 2 so it takes extra height.
     * Row 2 holds the close button.
     */
    private void init(final JPanel additionalPanel)
	{
		final GridBagLayout gbl = new GridBagLayout();
		final JPanel panel = new BgrdPanel(gbl);

		setContentPane(panel);

		this._resourceBundle = CMSResourceBundle.getResourceBundle();

        GridBagConstraints protoType = new GridBagConstraints();
		protoType.anchor = GridBagConstraints.NORTHWEST;
		protoType.insets = new Insets(0, 3, 1, 3);
		protoType.weightx = 1.0d;

		final GBCFactory gbf = new GBCFactory(protoType);

		int layoutRow = 0;

		final JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);

		_progress = new JProgressBar(0, 100);
		_progress.setValue(0);
		_progress.setStringPainted(true);
		_progress.setOpaque(false);

		final JPanel top = new JPanel();
		top.setLayout(new GridLayout(2, 1, 1, 1));
		top.setOpaque(false);
        JLabel label = new JLabel(_resourceBundle.getString("fs-resource.fs.common.gui.ServerActionProgressDialog_ProgressLbl"));
		top.add(label);

        _cancelBtn = new FsButton(_resourceBundle.getString("global_Cancel"));
        _cancelBtn.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(final ActionEvent e)
			{
                // Cancels only after a yes answer. The finished and cancelled checks stop a cancel
                // request after completion or a second one.
                final int res = CMSDialog.showYesNoDialog(ServerActionProgressDialog.this, _resourceBundle.getString("global_Cancel"), _resourceBundle.getString("fs-resource.fs.common.gui.ServerActionProgressDialog_ConfirmCancel"));
				if (res != CMSDialog.YES)
				{
					return;
				}

				try
				{
					if (!_finished.get() && !_actionCancelled)
					{
						// The progress returned by cancelAction is shown before the dialog is
						// hidden.
						updateProgress(_actionHandle.cancelAction());
						setCancelled();
						setVisible(false);
					}
				}
				catch (final ServerActionNotFoundException ignore)
				{
					// The server no longer knows the action, so it is treated as cancelled. The
					// dialog stays open in this case.
					Logging.logInfo("server action with ID=" + _actionHandle.getActionId() + " already aborted", LOGGER);
					setCancelled();
				}
			}
		});

		final GridBagConstraints pc = new GridBagConstraints();
		final JPanel progressPanel = new JPanel(new GridBagLayout());
		pc.anchor = GridBagConstraints.CENTER;
		pc.fill = GridBagConstraints.HORIZONTAL;
		pc.weightx = 1d;
		progressPanel.add(_progress, pc);
		pc.insets = new Insets(0, 5, 0, 0);
		pc.weightx = 0d;
		progressPanel.add(_cancelBtn, pc);

		top.add(progressPanel);
		top.setBorder(BorderFactory.createEmptyBorder(4, 0, 10, 0));

        GridBagConstraints gbc = gbf.create(0, layoutRow++, 2);
		gbl.setConstraints(top, gbc);
		panel.add(top);

		_log = new LogDisplayComponentImpl();
		_log.enableTextDelete(false);
        // The minimum width is the dialog's preferred width at this point; the height is 125.
        _log.setMinimumSize(new Dimension((int) getPreferredSize().getWidth(), 125));
        gbc = gbf.create(0, layoutRow++, 1);
        if (additionalPanel == null) {
            gbc.weighty = 2d;
            gbl.setConstraints(_log, gbc);
            panel.add(_log);
        }

        if (additionalPanel != null) {
            gbc.weighty = 2d;
            _splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _log, additionalPanel);
            _splitPane.setOpaque(false);
            // A divider at 0 gives the log no height at first, so the additional panel fills the
            // pane. setProgressFinished(true) moves the divider to the middle.
            _splitPane.setDividerLocation(0);
            _splitPane.setOneTouchExpandable(true);
            gbl.setConstraints(_splitPane, gbc);
            panel.add(_splitPane);
        }

        final JPanel btnPanel = new JPanel();
        btnPanel.setOpaque(false);
		btnPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

        FsButton closeBtn = new FsButton(_resourceBundle.getString("global_Close"));
		closeBtn.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(final ActionEvent e)
			{
				// Only hides the dialog; the server action keeps running.
				setVisible(false);
			}
		});
		btnPanel.add(closeBtn);

        gbc = gbf.create(0, layoutRow, 2);
		gbl.setConstraints(btnPanel, gbc);
		panel.add(btnPanel);

		final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        final int height = additionalPanel != null ? 550 : 320;
		final int width = 645;
		// Centres a 645-wide box on the screen, 550 high with an additional panel and 320 without.
		// For example, a 1920x1080 screen gives x 637 and y 380 for the 320 case.
		// GuiUtil.centerWindow is then applied with the owner.
		setBounds((d.width - width) / 2, (d.height - height) / 2, width, height);

		GuiUtil.centerWindow(this, getOwner());
	}

	private void setCancelled()
	{
		// When called off the event dispatch thread, it reposts itself so the bar and the flag
		// change on that thread.
		if (EventQueue.isDispatchThread())
		{
			_progress.setIndeterminate(false);
			_progress.setValue(35);
			_actionCancelled = true;
		}
		else
		{
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					setCancelled();
				}
			});
		}
	}

	/**
	 * Sets the status text on the event dispatch thread. Value and log go through methods that
	 * make their own thread check.
	 */
	public void updateProgress(final T actionProgress)
	{
		if (EventQueue.isDispatchThread())
		{
			_progress.setString(actionProgress.getStatus());
		}
		else
		{
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					_progress.setString(actionProgress.getStatus());
				}
			});
		}

		updateOperationProgress(actionProgress.getProgress());
		updateLog(actionProgress.getLog());
	}

	public void updateOperationProgress(final int progress)
	{
		if (EventQueue.isDispatchThread())
		{
			// -1 switches the bar to indeterminate. Any other value goes to setValue, which the
			// bar's model clamps to the 0 to 100 range set in init.
			if (progress == -1)
			{
				_progress.setIndeterminate(true);
			}
			else
			{
				_progress.setIndeterminate(false);
				_progress.setValue(progress);
			}
		}
		else
		{
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					updateOperationProgress(progress);
				}
			});
		}
	}

	public void updateProgress(final String status, final int progress)
	{
		if (EventQueue.isDispatchThread())
		{
			_progress.setIndeterminate(false);
			_progress.setValue(progress);

			// A null status leaves the text and the log unchanged, but the value is still applied.
			if (status != null)
			{
				_progress.setString(status);
				updateLog(status);
			}
		}
		else
		{
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					updateProgress(status, progress);
				}
			});
		}
	}

	/**
	 * Marks the action finished for the delayed-show task, disables cancel and fills the bar.
	 */
	public void setProgressFinished(final boolean expandLog)
	{
		if (EventQueue.isDispatchThread())
		{
			_progress.setIndeterminate(false);
			_progress.setValue(100);
			_cancelBtn.setEnabled(false);

			_finished.set(true);

			if (expandLog)
			{
				// Makes a still-pending delayed task show the dialog even though the action has
				// finished.
				_visible.set(true);
				// the split pane only exists when an additional panel was given
				if (_splitPane != null)
				{
                    _splitPane.setDividerLocation(.5d);
				}
			}
		}
		else
		{
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					setProgressFinished(expandLog);
				}
			});
		}
	}

	/**
	 * True once setCancelled has run on the event dispatch thread, after a confirmed cancel or
	 * after the server reported the action as gone.
	 */
	public boolean wasExportCancelled()
	{
		return _actionCancelled;
	}

	/**
	 * Splits the text into lines and picks a level per line by substring. The checks run in order,
	 * so a line containing both "debug" and "ERROR" is logged as DEBUG. A line with none of the
	 * words is logged as INFO.
	 */
	public void updateLog(final String string)
	{
		if (EventQueue.isDispatchThread())
		{
			try
			{
				// Reading a StringReader does no real I/O. The catch is there because readLine
				// declares IOException.
				final BufferedReader reader = new BufferedReader(new StringReader(string));
				try
				{
					while (true)
					{
						final String line = reader.readLine();
						if (line == null)
						{
							break;
						}

						if (line.contains("Debug") || line.contains("debug") || line.contains("DEBUG"))
						{
							_log.addLogText(LogLevel.DEBUG, line);
						}
						else if (line.contains("WARN") || line.contains("Warn") || line.contains("warn"))
						{
							_log.addLogText(LogLevel.WARN, line);
						}
						else if (line.contains("Error") || line.contains("error") || line.contains("ERROR") || line.contains("Exception"))
						{
							_log.addLogText(LogLevel.ERROR, line);
						}
						else
						{
							_log.addLogText(LogLevel.INFO, line);
						}
					}
				}
				finally
				{
					reader.close();
				}
			}
			catch (final IOException e)
			{
				Logging.logError("Error parsing log update - " + e, e, LOGGER);
			}
		}
		else
		{
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					updateLog(string);
				}
			});
		}
	}
}

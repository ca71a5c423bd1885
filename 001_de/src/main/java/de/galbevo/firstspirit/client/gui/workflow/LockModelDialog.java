/*
 * Modal warning dialog that asks what should happen to a workflow's open tasks and reports the
 * choice as one of four int codes. getResult packs, centers and shows the dialog; because it is
 * modal, that call blocks until actionPerformed stores a code in _result and hides the dialog.
 * When the close-tasks option is confirmed, the dialog closes every task in the given list itself
 * before it hides.
 */
package de.galbevo.firstspirit.client.gui.workflow;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

/**
 * Warning dialog asking what to do with the open tasks of a workflow that is about to be edited
 *
 */
public class LockModelDialog extends SelfDisposingDialog implements ActionListener {
	/**
	 * These codes are what getResult returns; CANCEL is 0, the same as the initial value of
	 * _result.
	 */
	public static final int CANCEL = 0;
	public static final int CLOSE_OPEN = 1;
	public static final int COPY_WORKFLOW = 2;
	public static final int IGNORE = 3;

	private final GuiHost _host;
	private JButton _ok;
	private JButton _cancel;

	private JRadioButton _ignore;
	private JRadioButton _closeTasks;
	private JRadioButton _copyWorkflow;

	/**
	 * Starts at 0 (CANCEL), so if the dialog is hidden without either button's branch running,
	 * getResult reports CANCEL.
	 */
	private int _result = 0;

	/**
	 * Only read when OK is pressed with the close-tasks option selected; each entry is then closed
	 * through the host's user service.
	 */
	private List<Task> _openTasks;

	public LockModelDialog(final GuiHost host, final List<Task> openTasks) {
		super(host.getMasterFrame());
		_host = host;
		_openTasks = openTasks;
		this.setModal(true);
		this.setResizable(true);
		this.setTitle(host.getResourceBundle().getString("global_Warning"));
		final BgrdPanel inner = new BgrdPanel(new BorderLayout());
		this.getContentPane().add(inner, BorderLayout.CENTER);
		_ok = new FsButton(host.getResourceBundle().getString("global_OK"));
		_cancel = new FsButton(host.getResourceBundle().getString("global_Cancel"));
		_ok.addActionListener(this);
		_ok.setOpaque(false);
		_cancel.addActionListener(this);
		_cancel.setOpaque(false);

		// WHEN_IN_FOCUSED_WINDOW makes Enter anywhere in the dialog fire actionPerformed with _ok
		// as the source, and Escape with _cancel as the source, so the keys take the same branches
		// as the buttons.
		_ok.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		_cancel.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);


		final JPanel buttons = new JPanel();
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		buttons.add(_ok);
		buttons.add(_cancel);
		buttons.setOpaque(false);


		// The group keeps the three options mutually exclusive, and preselecting _closeTasks means
		// one of them is always selected when OK is handled.
		final ButtonGroup radios = new ButtonGroup();
		_closeTasks = new JRadioButton(host.getResourceBundle().getString("de.galbevo.firstspirit.client_WorkflowEditWarning1Msg"));
		_closeTasks.setOpaque(false);
		_copyWorkflow = new JRadioButton(host.getResourceBundle().getString("de.galbevo.firstspirit.client_WorkflowEditWarning2Msg"));
		_copyWorkflow.setOpaque(false);
		_ignore = new JRadioButton(host.getResourceBundle().getString("de.galbevo.firstspirit.client_WorkflowEditWarning3Msg"));
		_ignore.setOpaque(false);
		radios.add(_closeTasks);
		radios.add(_copyWorkflow);
		radios.add(_ignore);

		final JPanel radioPanel = new JPanel();
		radioPanel.setOpaque(false);
		radioPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		radioPanel.setLayout(new GridLayout(3, 1));
		radioPanel.add(_closeTasks);
		radioPanel.add(_copyWorkflow);
		radioPanel.add(_ignore);
		_closeTasks.setSelected(true);

		//UI
		final JPanel labelPanel = new JPanel(new BorderLayout());
		labelPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		labelPanel.setOpaque(false);

		// The JLabel renders the text as HTML, so newlines in the resource string become <br>
		// breaks.
		labelPanel.add(new JLabel("<html>" + host.getResourceBundle().getString("de.galbevo.firstspirit.client_WorkflowEditWarningMsg").replaceAll("\n", "<br>") + "</html>"), BorderLayout.CENTER);
		inner.add(labelPanel, BorderLayout.NORTH);
		inner.add(radioPanel, BorderLayout.CENTER);
		inner.add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Centers using the packed preferred size; for example, a 400x200 dialog on a 1920x1080 screen
	 * is placed at (760, 440).
	 */
	public int getResult() {
		this.pack();
		final Dimension orgDim = this.getPreferredSize();
		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation((dim.width - orgDim.width) / 2, (dim.height - orgDim.height) / 2);
		// Blocks here until actionPerformed hides the dialog, then returns the code it stored.
		this.setVisible(true);
		return _result;
	}

	/**
	 * Buttons:
	 * OK   -> applies the selected option
	 * Cancel -> nothing
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == _ok) {
			if (_closeTasks.isSelected()) {
				_result = CLOSE_OPEN;
				// The tasks are closed synchronously inside the event handler, so every closeTask
				// call has returned before getResult can report CLOSE_OPEN.
				for (final Task task : _openTasks) {
					_host.getUserService().closeTask(task);
				}
			} else if (_copyWorkflow.isSelected()) {
				_result = COPY_WORKFLOW;
			} else if (_ignore.isSelected()) {
				_result = IGNORE;
			}
		} else if (e.getSource() == _cancel) {
			_result = CANCEL;
		}
		// Hiding the dialog releases the blocked setVisible call in getResult.
		this.setVisible(false);
	}
}

/*
 * Shows a modal detail view of one scheduled job: its name, its run state as localized text, and a
 * table with one row per task result giving duration, error and warning counts and state. Both
 * constructors read the run state, the entry and the control's state from the given
 * ScheduleEntryControl, then build the layout in initGui. The table model, the cell renderer and
 * the action-log button all index the same _taskResults list by table row, so that list is the
 * shared state. updateDialog replaces that list after an edit and tells the model to redraw.
 * Buttons open LogFileDialog for the whole job or for the selected task, and an optional edit
 * button locks, edits, saves and unlocks the entry.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsHelpButtonPanel;
import de.galbevo.firstspirit.manager.ServerManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class ScheduleEntryDetailDialog extends SelfDisposingDialog
{
	/**
	 * Maps each run state to its localized label, filled once when the class loads. The status
	 * label and the table's status column both read it, and a state missing from the map yields
	 * null.
	 */
	private static Map<RunState, String> RUN_STATES = new HashMap<RunState, String>();
	static
	{
		final ResourceBundle extendedResourceBundle = CMSResourceBundle.getResourceBundle();
		RUN_STATES.put(RunState.ABORTED, extendedResourceBundle.getString("fs.admin.gui.schedule_RunStateAborted"));
		RUN_STATES.put(RunState.ERROR, extendedResourceBundle.getString("fs.admin.gui.schedule_RunStateError"));
		RUN_STATES.put(RunState.NOT_STARTED, extendedResourceBundle.getString("fs.admin.gui.schedule_RunStateNotStarted"));
		RUN_STATES.put(RunState.RUNNING, extendedResourceBundle.getString("fs.admin.gui.schedule_RunStateRunning"));
		RUN_STATES.put(RunState.SUCCESS, extendedResourceBundle.getString("fs.admin.gui.schedule_RunStateSuccess"));
		RUN_STATES.put(RunState.FINISHED_WITH_ERRORS, extendedResourceBundle.getString("fs.admin.gui.schedule_RunStateFinishedWithErrors"));
	}

	private JButton _btnShowActionLog;
	private JTable _taskTable;
	private ScheduleEntry _entry;
	private ScheduleEntryControl _entryControl;
	private AdminService _adminService;
	/**
	 * Task results shown in the table. The table model, the renderer and the action-log button
	 * index this list by table row, and updateDialog swaps in a fresh list.
	 */
	private List<TaskResult> _taskResults;
	/**
	 * Read once in the constructor and not refreshed by updateDialog, so the enabled state of the
	 * edit and log buttons reflects the run state when the dialog opened.
	 */
	private RunState _runState;
	private JLabel _lblName;
	private ScheduleTaskTableModel _taskTableModel;
	/**
	 * Refers to this dialog so the anonymous listeners, where this means the listener, can pass it
	 * as owner of the dialogs they open.
	 */
	private ScheduleEntryDetailDialog _self;
	private GuiHost _host;
	private JButton _btnEdit;
	private ServerManager _serverManager;


	/**
	 * Opens the dialog modally over the host's master frame. A null entryControl throws
	 * NullPointerException before any field is set.
	 */
	public ScheduleEntryDetailDialog(GuiHost host, ScheduleEntryControl entryControl, AdminService adminService, ServerManager serverManager)
	{
		super(host.getMasterFrame(), true);
		if (entryControl == null)
			throw new NullPointerException();

		this._host = host;
		this._self = this;
		_entryControl = entryControl;
		_adminService = adminService;
		_serverManager = serverManager;
		_runState = _entryControl.getState().getState();
		_entry = _entryControl.getScheduleEntry();

		initGui();
	}

	/**
	 * Same as the other constructor, but the dialog is owned by the given parent dialog instead of
	 * the host's master frame.
	 */
	public ScheduleEntryDetailDialog(JDialog parent, GuiHost host, ScheduleEntryControl entryControl, AdminService adminService, ServerManager serverManager)
	{
		super(parent, true);
		if (entryControl == null)
			throw new NullPointerException();

		this._host = host;
		this._self = this;
		_entryControl = entryControl;
		_adminService = adminService;
		_serverManager = serverManager;
		_runState = _entryControl.getState().getState();
		_entry = _entryControl.getScheduleEntry();

		initGui();
	}

	/**
	 * Lays out a three-row grid: the job name with the edit button, the run state with the job-log
	 * button, and the task table spanning all columns. The action-log button goes into the help
	 * button panel at the bottom.
	 */
	private void initGui()
	{
		final ResourceBundle bundle = CMSResourceBundle.getResourceBundle();

		setTitle(bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_Title"));
		setSize(600, 400);
		setContentPane(new BgrdPanel());
		getContentPane().setLayout(new BorderLayout());

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setOpaque(false);

		GridBagConstraints constraints = new GridBagConstraints();
		final GBCFactory gbc = new GBCFactory(constraints);
		final Insets insets = new Insets(3, 3, 3, 3);

		constraints = gbc.create(0, 0, insets);
		constraints.anchor = GridBagConstraints.WEST;
		JLabel lblJob = new JLabel(bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_Job"));
		mainPanel.add(lblJob, constraints);

		constraints = gbc.create(1, 0, insets);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		_lblName = new JLabel(_entry.getName());
		mainPanel.add(_lblName, constraints);

		constraints = gbc.create(2, 0, insets);
		constraints.anchor = GridBagConstraints.EAST;
		final Project project = _entry.getProject();
		_btnEdit = new FsButton(bundle.getString("global_edit"));
		// Hidden until a caller invokes setEditButtonVisible(true).
		_btnEdit.setVisible(false);
		_btnEdit.setOpaque(false);
		// Editing is offered only for a job that has not started and whose project is null or
		// still among the projects returned by the project storage. A job whose project is missing
		// from getProjects() keeps the button disabled.
		_btnEdit.setEnabled(_runState == RunState.NOT_STARTED && (project == null || Arrays.asList(_adminService.getProjectStorage().getProjects()).contains(project)));
		_btnEdit.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// locked stays false if lock() throws, so the finally block neither saves nor
				// unlocks an entry this dialog does not hold.
				boolean locked = false;
				try
				{
					_entry.lock();
					locked = true;
					new EditScheduleEntryDialog(_self, _entry, _adminService, _host);
				}
				catch (LockException le)
				{
					Logging.logError("schedule entry is already locked by another user" + le, le, ScheduleEntryDetailDialog.class);
				}
				finally
				{
					// The save runs while the lock is still held, before unlock, and the display
					// is refreshed only when the entry reports a change.
					final boolean changed = locked && _entry.isChanged();
					if (changed)
					{
						_entry.save();
					}
					if (locked)
					{
						_entry.unlock();
					}
					if (changed)
					{
						updateDialog();
					}
				}
			}
		});
		mainPanel.add(_btnEdit, constraints);

		constraints = gbc.create(0, 1, insets);
		constraints.anchor = GridBagConstraints.WEST;
		JLabel lblStatus = new JLabel(bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_MsgStatus"));
		mainPanel.add(lblStatus, constraints);

		constraints = gbc.create(1, 1, insets);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel lblRunState = new JLabel(RUN_STATES.get(_runState));
		mainPanel.add(lblRunState, constraints);

		constraints = gbc.create(2, 1, insets);
		constraints.anchor = GridBagConstraints.EAST;
		JButton btnShowJobLog = new FsButton(bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_ShowJobLog"));
		btnShowJobLog.setOpaque(false);
		btnShowJobLog.setEnabled(_runState != RunState.NOT_STARTED);
		btnShowJobLog.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// A FileNotFoundException from LogFileDialog is shown to the user as an info
					// message saying there is no log file for the entry.
					new LogFileDialog(_self, _entryControl, _adminService.getConnection(), _serverManager);
				}
				catch (FileNotFoundException e1)
				{
					CMSDialog.showInfoDialog(bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_NoEntryLogFile"));
				}
			}

		});
		mainPanel.add(btnShowJobLog, constraints);

		constraints = gbc.create(0, 2, insets);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.weighty = 1;

		// The task results are read before the model is created, because getRowCount reads this
		// list.
		_taskResults = _entryControl.getState().getTaskResults();
		_taskTableModel = new ScheduleTaskTableModel();
		_taskTable = new JTable(_taskTableModel)
		{
			@Override
			public void processMouseEvent(MouseEvent me)
			{
				super.processMouseEvent(me);
				// double click opens the log of the selected task
				if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED)
				{
					// _btnShowActionLog is assigned further down in initGui, but this code runs
					// only on a click, after the button exists. Because doClick on a disabled
					// button fires no action, a double click does nothing until a row is selected
					// and the job has run.
					_btnShowActionLog.doClick();
				}
			}
		};
		ListSelectionModel selectionModel = new DefaultListSelectionModel();
		_taskTable.setSelectionModel(selectionModel);
		_taskTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Keeps the action-log button in step with the selection: it is enabled only when
				// the job has run and a row is selected. getSelectedRow returns -1 when no row is
				// selected.
				_btnShowActionLog.setEnabled(_runState != RunState.NOT_STARTED && _taskTable.getSelectedRow() != -1);
			}
		});
		final DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
			{
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

				// The row index is used directly on _taskResults because no sorter is installed,
				// so view rows equal model rows.
				final RunState runState = _taskResults.get(row).getState();
				// The selection color wins. Otherwise the row is green for SUCCESS, red for ERROR
				// and white for any other state, applied to every cell of the row.
				if (isSelected)
					setBackground(table.getSelectionBackground());
				else if (runState == RunState.SUCCESS)
					setBackground(Color.GREEN);
				else if (runState == RunState.ERROR)
					setBackground(Color.RED);
				else
					setBackground(Color.WHITE);

				// Right-aligns columns declared as Number. For column 1,
				// Number.class.isAssignableFrom(Number.class) is true. For the other columns,
				// String.class.isAssignableFrom(Number.class) is false, which gives left
				// alignment.
				if (table.getModel().getColumnClass(col).isAssignableFrom(Number.class))
				{
					setHorizontalAlignment(RIGHT);
				}
				else
				{
					setHorizontalAlignment(LEFT);
				}

				return this;
			}
		};
		// Registered for both Object and Number so that the String columns and the Number-declared
		// duration column use the same renderer.
		_taskTable.setDefaultRenderer(Object.class, cellRenderer);
		_taskTable.setDefaultRenderer(Number.class, cellRenderer);
		JScrollPane scrollPane = new JScrollPane(_taskTable);
		scrollPane.setPreferredSize(new Dimension(500, 200));
		scrollPane.setOpaque(false);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		mainPanel.add(scrollPane, constraints);

		constraints = gbc.create(0, 3, insets);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;

		final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btnPanel.setOpaque(false);
		_btnShowActionLog = new FsButton(bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_ShowActionLog"));
		_btnShowActionLog.setOpaque(false);
		_btnShowActionLog.setEnabled(false);
		_btnShowActionLog.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{

					// The selected row indexes _taskResults directly. The button is enabled only
					// while a row is selected, so the index is not -1 on a normal click.
					new LogFileDialog(_self, _entryControl,
							_taskResults.get(_taskTable.getSelectedRow()),
							_adminService.getConnection(), _serverManager);
				}
				catch (FileNotFoundException e1)
				{
					CMSDialog.showInfoDialog(bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_NoTaskLogFile"));
				}
			}
		});
		btnPanel.add(_btnShowActionLog);

		add(mainPanel, BorderLayout.CENTER);
		add(new FsHelpButtonPanel(_host, "admin_project_schedule_entryDetails", btnPanel), BorderLayout.SOUTH);

		// pack resizes the window to its preferred layout size, driven mainly by the scroll pane's
		// 500x200 preference, before the window is centered on its owner.
		pack();
		GuiUtil.centerComponentOnScreenFromParentComponent(this, getOwner());
	}

	/**
	 * Shows or hides the edit button, which initGui creates hidden. Showing it does not change
	 * whether the button is enabled.
	 */
	public void setEditButtonVisible(boolean visible)
	{
		_btnEdit.setVisible(visible);
	}

	/**
	 * Called after a saved edit. It reloads the task results and the entry from the control,
	 * updates the name label and redraws the table, while the status label keeps its original
	 * text.
	 */
	private void updateDialog()
	{
		_taskResults = _entryControl.getState().getTaskResults();
		_entry = _entryControl.getScheduleEntry();
		_lblName.setText(_entry.getName());
		_taskTableModel.fireTableDataChanged();
	}

	/**
	 * Read-only four-column model over _taskResults with the columns task name, duration, errors /
	 * warnings and localized state.
	 */
	private class ScheduleTaskTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 0;

		@Override
		public String getColumnName(int col)
		{
			final ResourceBundle bundle = CMSResourceBundle.getResourceBundle();

			switch (col)
			{
				case 0:
					return bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_Action");
				case 1:
					return bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_Duration");
				case 2:
					return bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_ErrorsWarnings");
				case 3:
					return bundle.getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog_Status");
			}
			// Column indexes outside 0 to 3 fall through to this placeholder.
			return "???";
		}

		@Override
		public int getRowCount()
		{
			return _taskResults.size();
		}

		public int getColumnCount()
		{
			return 4;
		}

		@Override
		public Class getColumnClass(int col)
		{
			// Only the duration column is declared as Number. This selects right alignment in the
			// renderer, even though its values are duration strings or null.
			switch (col)
			{
				case 1:
					return Number.class;
				default:
					return String.class;
			}
		}

		public Object getValueAt(int row, int col)
		{
			final TaskResult taskResult = _taskResults.get(row);
			final ScheduleTask task = taskResult.getTask();
			switch (col)
			{
				case 0:
					return task.getName();
				case 1:
					final Date finishTime = taskResult.getFinishTime();
					final Date startTime = taskResult.getStartTime();
					// Both times must be set, otherwise the cell is empty, for example for a task
					// with a start time but no finish time. A start at 10:00:00 and a finish at
					// 10:01:30 pass 90000 ms to getDurationString.
					if (finishTime != null && startTime != null)
					{
						return StringUtil.getDurationString(finishTime.getTime() - startTime.getTime());
					}
					return null;
				case 2:
					// Evaluated left to right, so with numeric counts the errors and fatal errors
					// are summed before the string is joined. For example, 2 errors, 1 fatal error
					// and 4 warnings give "3 / 4".
					return taskResult.getErrorCount() + taskResult.getFatalErrorCount() + " / " + taskResult.getWarningCount();
				case 3:
					return RUN_STATES.get(taskResult.getState());
			}
			return "???";
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	}
}

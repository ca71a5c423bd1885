/*
 * Shows an admin table of schedule executions. It combines past runs taken from the schedule
 * storage for a chosen date range with the upcoming runs of active entries, for the host's project
 * or, without a project, for the whole server. initPanel sets default dates, builds the GUI, then
 * loads data behind a progress dialog; the load steps fill the shared _entryControls list and the
 * follow-up step hands that same list to the table model through updateTable. History is paged in
 * blocks of MAX_ROW_COUNT rows, with one extra row fetched to tell whether another page exists.
 * Average durations are loaded lazily on a background thread by StatisticCache, which repaints
 * affected rows once a value arrives, and neighbouring upcoming runs whose average durations
 * overlap are tinted yellow.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.DailyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.FixedExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.IntervalExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.manager.ServerManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Provides a Panel to show scheduled tasks.
 */
public class ScheduleOverviewPanel extends PanelProvider {
	/**
	 * Shared by the text fields, the custom-range parsing and the cell renderer, so displayed and
	 * parsed dates use the same locale pattern.
	 */
	private static final DateFormat DATE_TIME_FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	/**
	 * Page size for history queries; each query asks for one row more so that a full page can be
	 * told apart from the last page.
	 */
	private static final int MAX_ROW_COUNT = 40;

	/**
	 * Rows of the table: history controls followed by the upcoming wrappers not already present.
	 * setData hands this very list to the model, so changes here show on the next repaint;
	 * updateEntryControls replaces it with the list returned by the storage.
	 */
	private List<ScheduleEntryControl> _entryControls;
	private Project _project;
	private JTable _taskTable;
	private ScheduleStorage _scheduleStorage;
	private Date _dateFrom;
	private Date _dateUntil;
	private FsTextField _txtDateFrom;
	private FsTextField _txtDateUntil;
	private JButton _btnShowMore;
	private JRadioButton _radioWeek;
	private JRadioButton _radioMonth;
	private JRadioButton _radioDate;

	/**
	 * Localized labels for the Status column; a run state absent from this map yields null and so
	 * an empty cell.
	 */
	private static Map<RunState,String> RUN_STATES = new HashMap<RunState,String>();
	static {
		RUN_STATES.put(RunState.ABORTED, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule_RunStateAborted"));
		RUN_STATES.put(RunState.ERROR, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule_RunStateError"));
		RUN_STATES.put(RunState.NOT_STARTED, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule_RunStateNotStarted"));
		RUN_STATES.put(RunState.RUNNING, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule_RunStateRunning"));
		RUN_STATES.put(RunState.SUCCESS, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule_RunStateSuccess"));
		RUN_STATES.put(RunState.FINISHED_WITH_ERRORS, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule_RunStateFinishedWithErrors"));
	}

	private AdminService _adminService;
	private AbstractOverviewModel _taskTableModel;
	private GuiHost _host;
	private Frame _parent;
	/**
	 * Upcoming executions of active entries that have a next execution time, rebuilt by getFuture;
	 * checkForConflicts compares neighbours in this list's order, and componentHidden removes
	 * these rows from _entryControls again.
	 */
	private List<ScheduleEntryControlWrapper> _futureEntryControls;
	/**
	 * Null until the first load has finished; until then the average-duration column returns null
	 * instead of queueing loads.
	 */
	private StatisticCache _statisticCache;
	private ServerManager _serverManager;
	/**
	 * Holds the row fetched beyond MAX_ROW_COUNT, or null when the last query returned no more
	 * than MAX_ROW_COUNT rows; its start time bounds the next "show more" query and its presence
	 * enables _btnShowMore.
	 */
	private ScheduleEntryControl _nextElement;

	/**
	 * Creates a panel to show next and last executions of a task.
	 *
	 * @param host a reference to the {@link GuiHost}
	 * @param adminService a reference to the {@link AdminService}
	 * @param serverManager a reference to the {@link ServerManager}
	 */
	public ScheduleOverviewPanel(final GuiHost host, final AdminService adminService, final ServerManager serverManager) {
		this._host = host;
		this._project = this._host.getProject();
		this._adminService = adminService;
		this._serverManager = serverManager;
		this._parent = this._host.getMasterFrame();
		// Wrapped as synchronized lists because they are filled by the load actions and read by
		// the table model and by the statistic loader thread.
		_entryControls = Collections.synchronizedList(new ArrayList<ScheduleEntryControl>(0));
		_futureEntryControls = Collections.synchronizedList(new ArrayList<ScheduleEntryControlWrapper>(0));
		_nextElement = null;
	}

	@Override
	protected void initPanel() {
		// The storage must be set before the load action runs, since updateEntryControls and
		// getFuture query it.
		_scheduleStorage = _adminService.getScheduleStorage();

		// initGui formats _dateFrom and _dateUntil into the text fields, so the dates are set
		// first.
		initDates();
		initGui();

		final Runnable action = new Runnable() {
			@Override
			public void run() {
				updateEntryControls();
			}
		};
		// Relies on running after the action, since it shows the lists the action filled; the
		// statistic cache is created only after this first table update.
		final Runnable runAfter = new Runnable() {
			@Override
			public void run() {
				updateTable(true);
				_statisticCache = new StatisticCache();
			}
		};
		showProgressBar(action, runAfter);
	}

	/**
	 * Every load in the panel goes through here: the action runs while an indeterminate progress
	 * dialog is displayed, and runAfter carries the work that depends on the action's results.
	 */
	private void showProgressBar(final Runnable action, final Runnable runAfter) {
		final IndeterminateProgressBarDialog dialog = new IndeterminateProgressBarDialog(_host.getMasterFrame(), _host.getResourceBundle().getString("fs-resource.fs.client.gui.schedule.ScheduleOverviewPanel_Loading"), action, runAfter, true, 1000);
		dialog.setBroker(GuiHostDelegatingSpecialistsBroker.from(_host));
		dialog.setVisible(true);
	}

	/**
	 * Fills only missing dates, with a window of five days before and after now: 5*24*60*60*1000 =
	 * 432,000,000 ms, which still fits an int. Dates chosen earlier are kept.
	 */
	private void initDates() {
		if (_dateFrom == null || _dateUntil == null) {
			long now = (new Date()).getTime();
			int defaultPeriod = 5 * 24 * 60 * 60 * 1000; /* 5 Tage */
			if (_dateFrom == null) {
				_dateFrom = new Date(now - defaultPeriod);
			}
			if (_dateUntil == null) {
				_dateUntil = new Date(now + defaultPeriod);
			}
		}

	}

	/**
	 * Drops cached statistics after a reload; before the first load has finished the cache does
	 * not exist and nothing happens.
	 */
	private void clearStatisticCache() {
		if (_statisticCache != null) {
			_statisticCache.clear();
		}
	}

	/**
	 * Selects the view row whose index equals the number of upcoming entries, which makes the
	 * table scroll there: with 3 upcoming entries, row 3 (the fourth) is selected. Nothing happens
	 * when there are no rows.
	 */
	private void scrollToView() {
		if (!_entryControls.isEmpty()) {
			_taskTable.changeSelection(_futureEntryControls.size(), 0, false, false);
		}
	}

	/**
	 * Queries server-wide entries when no project is set, otherwise the project's entries, and
	 * wraps each entry that is active and has a next execution time; inactive entries and entries
	 * without a next run are skipped.
	 */
	private List<ScheduleEntryControlWrapper> getFuture() {
		final List<ScheduleEntry> list;
		if (_project == null) {
			list = _scheduleStorage.getScheduleEntries(false);
		} else {
			list = _scheduleStorage.getScheduleEntries(_project);
		}
		final List<ScheduleEntryControlWrapper> result = new ArrayList<ScheduleEntryControlWrapper>();
		for (ScheduleEntry entry : list) {
			if (entry.isActive() && ((entry.getExecutionSchedule().getNextExecutionTime()) != null)) {
				result.add(new ScheduleEntryControlWrapper(entry));
			}
		}
		return result;
	}

	/**
	 * Loads the next page below the held-back row. Synchronized on the panel together with
	 * updateEntryControls, so a page append and a full reload never interleave. Returns at once
	 * when _nextElement is null, i.e. after the final page.
	 */
	private synchronized void appendEntryControls(final Date from) {
		if (_nextElement == null) {
			return;
		}

		final int maxCount = MAX_ROW_COUNT + 1;
		List<ScheduleEntryControl> newControls;
		if (_project == null) {
			// The window ends at the held-back row's start time, so the next page continues where
			// the previous one stopped.
			newControls = _scheduleStorage.getHistory(from, _nextElement.getStartTime(), maxCount, false);
		} else {
			newControls = _scheduleStorage.getHistory(from, _nextElement.getStartTime(), maxCount,  _project);
		}

		// Same paging rule as in updateEntryControls: 41 returned rows mean 40 are kept and the
		// 41st becomes the new marker; 40 or fewer end paging and leave the button disabled.
		if (newControls.size() > MAX_ROW_COUNT) {
			_nextElement = newControls.remove(newControls.size() -1);
		} else {
			_nextElement = null;
		}
		_btnShowMore.setEnabled(_nextElement != null);

		if (!newControls.isEmpty()) {
			// addAllOnce skips rows already shown, so a row returned again at the page boundary is
			// not listed twice.
			addAllOnce(_entryControls, newControls);
		}
	}

	/**
	 * Full reload for the current date window: replaces the history list, resets the paging
	 * marker, refetches upcoming entries, appends those not already listed, and clears statistics
	 * so averages are loaded again for the new rows.
	 */
	private synchronized void updateEntryControls() {
			final int maxCount = MAX_ROW_COUNT + 1;
			if (_project == null) {
				_entryControls = _scheduleStorage.getHistory(_dateFrom, _dateUntil, maxCount, false);
			} else {
				_entryControls = _scheduleStorage.getHistory(_dateFrom, _dateUntil, maxCount,  _project);
			}

			if (_entryControls.size() > MAX_ROW_COUNT) {
				_nextElement = _entryControls.remove(_entryControls.size() -1);
			} else {
				_nextElement = null;
			}
			_btnShowMore.setEnabled(_nextElement != null);

			_futureEntryControls = getFuture();

			addAllOnce(_entryControls, _futureEntryControls);
			clearStatisticCache();
	}

	/**
	 * Appends each source element the target does not already contain (by equals), keeping target
	 * order; duplicates inside source are added once. Work grows with target size times source
	 * size.
	 */
	private static <T> void addAllOnce(final List<T> target, final List<? extends T> source) {
		for (T s : source) {
			if (!target.contains(s)) {
				target.add(s);
			}
		}
	}

	/**
	 * Hands the current list to the model, which fires a full data change, then optionally scrolls
	 * and recolours conflicting upcoming rows; any exception is logged instead of escaping into
	 * the dialog callback.
	 */
	private void updateTable(final boolean scrollToView) {
		try {
			if (_taskTableModel != null) {
				_taskTableModel.setData(_entryControls);

				if (scrollToView) {
					scrollToView();
				}
				checkForConflicts();
			}
		} catch (Exception e) {
			Logging.logError("unexpected error - " + e, e, ScheduleOverviewPanel.class);
		}
	}

	/**
	 * Tints an upcoming entry yellow when its run window overlaps a neighbour in list order,
	 * taking the average duration as run length: a previous start at 10:00 with a 30-minute
	 * average ends at 10:30, so an entry starting at 10:15 conflicts. The first entry only checks
	 * forward, the last only backward. Statistics come from the schedule entry itself, not from
	 * StatisticCache, and this method only sets the colour, never resets it.
	 */
	private void checkForConflicts() {
		for (int i = 0; i < _futureEntryControls.size(); i++) {
			boolean conflict = false;
			final ScheduleEntryControlWrapper entryControl = _futureEntryControls.get(i);
			if (i > 0) {
				final ScheduleEntryControlWrapper prevControl = _futureEntryControls.get(i - 1);
				conflict = (prevControl.getStartTime().getTime() + prevControl.getScheduleEntry().getStatistic().getAverageDuration()) > entryControl.getStartTime().getTime();
			}
			if (!conflict && (i < _futureEntryControls.size() - 1)) {
				final ScheduleEntryControlWrapper nextControl = _futureEntryControls.get(i + 1);
				conflict = (entryControl.getStartTime().getTime() + entryControl.getScheduleEntry().getStatistic().getAverageDuration()) > nextControl.getStartTime().getTime();
			}
			if (conflict) {
				entryControl.setBackground(Color.YELLOW);
			}
		}
	}

	/**
	 * Radio buttons are non-opaque so the panel background shows through.
	 */
	private JRadioButton createRadioButton(String resourceName, boolean selected) {
		JRadioButton newRadioButton = new JRadioButton(_host.getResourceBundle().getString(resourceName), selected);
		newRadioButton.setOpaque(false);
		return newRadioButton;
	}

	/**
	 * Builds three range selectors (current week, current month, custom range) in one ButtonGroup
	 * with the custom range selected, a row with the Show and Show-more buttons, and the sortable
	 * table below.
	 */
	private void initGui() {
		_component = new JPanel(new BorderLayout());
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		GBCFactory gbc = new GBCFactory(constraints);

		Insets insets = new Insets(3, 3, 3, 3);
		int gridy = 0;
		constraints = gbc.create(0, gridy++, insets);

		ButtonGroup buttonGroup = new ButtonGroup();

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.WEST;
		_radioWeek = createRadioButton("fs.admin.gui.schedule.ScheduleOverviewPanel_Week", false);
		buttonGroup.add(_radioWeek);
		panel.add(_radioWeek, constraints);

		constraints = gbc.create(0, gridy++, insets);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.WEST;
		_radioMonth = createRadioButton("fs.admin.gui.schedule.ScheduleOverviewPanel_Month", false);
		buttonGroup.add(_radioMonth);
		panel.add(_radioMonth, constraints);

		constraints = gbc.create(0, gridy, insets);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.WEST;
		final JPanel datePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		datePanel.setOpaque(false);

		_radioDate = createRadioButton("fs.admin.gui.schedule.ScheduleOverviewPanel_From", true);
		buttonGroup.add(_radioDate);
		datePanel.add(_radioDate);
		// Read-only: the range changes only through the calendar dialogs, whose results are
		// written back with DATE_TIME_FORMAT, so the Show action can parse the text again.
		_txtDateFrom = new FsTextField(DATE_TIME_FORMAT.format(_dateFrom), 11);
		_txtDateFrom.setEditable(false);
		datePanel.add(_txtDateFrom);
		final JButton btnDateFrom = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.dateIcon);
		btnDateFrom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCalendar chooser = new JCalendar(0);
				chooser.setDate(_dateFrom);
				final int res = chooser.showDialog(_component, _host.getResourceBundle().getString("fs.admin.gui.schedule_ChooseDateTime"));
				// Any other dialog result leaves the date and the field unchanged.
				if (res == 2) {
					final Calendar cal = chooser.getUserSelectedCalendar();
					_dateFrom = cal.getTime();
					_txtDateFrom.setText(DATE_TIME_FORMAT.format(_dateFrom));
				}
			}
		});
		datePanel.add(btnDateFrom);

		final JLabel lblUntil = new JLabel(
				"  " + _host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleOverviewPanel_Until") + "  ");
		datePanel.add(lblUntil);

		_txtDateUntil = new FsTextField(DATE_TIME_FORMAT.format(_dateUntil), 11);
		_txtDateUntil.setEditable(false);
		datePanel.add(_txtDateUntil);

		final JButton btnDateUntil = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.dateIcon);
		btnDateUntil.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCalendar chooser = new JCalendar(0);
				chooser.setDate(_dateUntil);
				final int res = chooser.showDialog(_component, _host.getResourceBundle().getString("fs.admin.gui.schedule_ChooseDateTime"));
				if (res == 2) {
					final Calendar cal = chooser.getUserSelectedCalendar();
					_dateUntil = cal.getTime();
					_txtDateUntil.setText(DATE_TIME_FORMAT.format(_dateUntil));
				}
			}
		});
		datePanel.add(btnDateUntil);
		panel.add(datePanel, constraints);

		final JPanel panelButtons = new JPanel();
		// Uses the same gridy as the date row, placed in grid column 1.
		constraints = gbc.create(1, gridy++, insets);
		constraints.anchor = GridBagConstraints.WEST;
		JButton btnShow = new FsButton(_host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleOverviewPanel_Show"));
		btnShow.setOpaque(false);
		btnShow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Set by the load action and read by the follow-up step to choose between the
				// error dialog and a table refresh.
				final AtomicBoolean error = new AtomicBoolean(false);
				final Runnable action = new Runnable() {
					@Override
					public void run() {
						// Week mode steps back one day at a time to the calendar's
						// locale-dependent first day of the week, then spans 00:00:00 of that day
						// to 23:59:59 six days later; if weeks start on Monday and today is
						// Thursday, it steps back three days. The set calls keep the current
						// millisecond field.
						if (_radioWeek.isSelected()) {
							Calendar cal = new GregorianCalendar();
							int firstDayOfWeek = cal.getFirstDayOfWeek();
							while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
								cal.add(Calendar.DAY_OF_MONTH, -1);
							}
							cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							        cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
							_dateFrom = cal.getTime();
							cal.add(Calendar.DAY_OF_MONTH, 6);
							cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							        cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
							_dateUntil = cal.getTime();

							updateEntryControls();
						} else if (_radioMonth.isSelected()) {
							// Month mode spans day 1 at 00:00:00 to the month's actual last day at
							// 23:59:59, e.g. the 29th for February of a leap year.
							Calendar cal = new GregorianCalendar();
							int year = cal.get(Calendar.YEAR);
							int month = cal.get(Calendar.MONTH);
							cal.set(year, month, 1, 0, 0, 0);
							_dateFrom = cal.getTime();
							cal.set(year, month, cal.getActualMaximum(Calendar.DAY_OF_MONTH),
							        23, 59, 59);
							_dateUntil = cal.getTime();

							updateEntryControls();
						} else if (_radioDate.isSelected()) {
							// Custom mode parses both text fields; a parse failure or a start not
							// before the end sets the error flag and the table is not reloaded.
							try {
								_dateFrom = DATE_TIME_FORMAT.parse(_txtDateFrom.getText());
								_dateUntil = DATE_TIME_FORMAT.parse(_txtDateUntil.getText());
								if (_dateFrom.getTime() < _dateUntil.getTime()
								        && _dateUntil.getTime() > _dateFrom.getTime()) {
									updateEntryControls();
								} else {
									error.set(true);
								}
							} catch (final ParseException parseException) {
								error.set(true);
							}
						}
					}
				};
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (error.get()) {
							CMSDialog.showErrorDialog(_component, _host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleOverviewPanel_InvalidPeriodMsg"));
						} else {
							updateTable(true);
						}
					}
				};
				showProgressBar(action, runnable);
			}
		});
		panelButtons.add(btnShow, constraints);

		constraints.anchor = GridBagConstraints.EAST;
		_btnShowMore = new FsButton(_host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleOverviewPanel_ShowMore"));
		_btnShowMore.setEnabled(false);
		_btnShowMore.setOpaque(false);
		_btnShowMore.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final Runnable action = new Runnable() {
					@Override
					public void run() {
						// Disabled before loading so a second click cannot start another append;
						// appendEntryControls enables it again only when yet another page exists.
						_btnShowMore.setEnabled(false);
						appendEntryControls(_dateFrom);
					}};
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// false keeps the current selection instead of jumping back to the first
						// upcoming row.
						updateTable(false);
					}};
				showProgressBar(action, runnable);
			}
		});
		panelButtons.add(_btnShowMore, constraints);
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(panelButtons, constraints);

		constraints = gbc.create(0, gridy);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.weighty = 1;

		// The project model lacks the Project column, so it has one column fewer; the renderer and
		// the width setup below branch on the same condition.
		if (_project != null) {
			_taskTableModel = new ProjectTableModel();
		} else {
			_taskTableModel = new ServerTableModel();
		}
		final TableSorter taskTableSorter = new TableSorter(_taskTableModel);
		// Initially sorted by start time, newest first.
		taskTableSorter.setSortingStatus(0, TableSorter.DESCENDING);
		_taskTable = new JTable(taskTableSorter) {
			@Override
			public void processMouseEvent(final MouseEvent me) {
				super.processMouseEvent(me);
				final int selectedRow = _taskTable.getSelectedRow();
				if (me.getClickCount() == 2
				        && me.getID() == MouseEvent.MOUSE_CLICKED
				        && selectedRow != -1) {
					ScheduleEntryControl scheduleEntryControl = (ScheduleEntryControl) taskTableSorter
					        .getTableModel().getValueAt(taskTableSorter.modelIndex(selectedRow), -1);
					ScheduleEntryDetailDialog dlg = new ScheduleEntryDetailDialog(_host, scheduleEntryControl, _adminService, _serverManager);
					dlg.setEditButtonVisible(true);
					dlg.setVisible(true);
				}
			}
		};
		_taskTable.setOpaque(false);
		taskTableSorter.setTableHeader(_taskTable.getTableHeader());
		_taskTable.setPreferredScrollableViewportSize(new Dimension(100, 40));
		final ListSelectionModel selectionModel = new DefaultListSelectionModel();
		_taskTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Background precedence: selection, then SUCCESS green, ERROR red, then a wrapper's own
		// background (yellow after a conflict check), otherwise white.
		final DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value,
			        final boolean isSelected, final boolean hasFocus,
			        final int row, final int col) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

				final ScheduleEntryControl entryControl;
				if (_project == null) {
					entryControl = (ScheduleEntryControl) ((ServerTableModel) taskTableSorter.getTableModel())
							.getValueAt(taskTableSorter.modelIndex(row), -1);
				} else {
					entryControl = (ScheduleEntryControl) ((ProjectTableModel) taskTableSorter.getTableModel())
						    .getValueAt(taskTableSorter.modelIndex(row), -1);
				}
				final RunState runState = entryControl.getState().getState();

				if (isSelected) {
					setBackground(table.getSelectionBackground());
				} else if (runState == RunState.SUCCESS) {
					setBackground(Color.GREEN);
				} else if (runState == RunState.ERROR) {
					setBackground(Color.RED);
				} else if (entryControl instanceof ScheduleEntryControlWrapper){
					setBackground(((ScheduleEntryControlWrapper) entryControl).getBackground());
				} else {
					setBackground(Color.WHITE);
				}

				/* Format dates and align cells by column class */
				if (table.getModel().getColumnClass(col).isAssignableFrom(Date.class)) {
					// The control's start time is shown here in place of the model value's default
					// text.
					setText(DATE_TIME_FORMAT.format(entryControl.getStartTime()));
				} else if (table.getModel().getColumnClass(col).isAssignableFrom(Number.class)) {
					setHorizontalAlignment(SwingConstants.RIGHT);
				} else {
					setHorizontalAlignment(SwingConstants.LEFT);
				}

				return this;
			}
		};
		// Registered for Object, Date and Number, so String columns, which fall back to Object,
		// use it too and every cell is coloured.
		_taskTable.setDefaultRenderer(Object.class, cellRenderer);
		_taskTable.setDefaultRenderer(Date.class, cellRenderer);
		_taskTable.setDefaultRenderer(Number.class, cellRenderer);
		_taskTable.setSelectionModel(selectionModel);

		// Widths follow column order; the server table has the extra Project column at index 4,
		// hence the added step when no project is set. The server model gets widths for its first
		// seven columns, the project model for six, and the rest keep the default width.
		int col = 0;
		TableColumn column = _taskTable.getColumnModel().getColumn(col++);
		column.setPreferredWidth(100);
		column = _taskTable.getColumnModel().getColumn(col++);
		column.setPreferredWidth(100);
		column = _taskTable.getColumnModel().getColumn(col++);
		column.setPreferredWidth(150);
		column = _taskTable.getColumnModel().getColumn(col++);
		column.setPreferredWidth(100);
		if (_project == null) {
			column = _taskTable.getColumnModel().getColumn(col++);
			column.setPreferredWidth(100);
		}
		column = _taskTable.getColumnModel().getColumn(col++);
		column.setPreferredWidth(100);
		column = _taskTable.getColumnModel().getColumn(col);
		column.setPreferredWidth(100);

		final JScrollPane scrollPane = new JScrollPane(_taskTable);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		panel.add(scrollPane, constraints);
		panel.setOpaque(false);
		_component.setOpaque(false);
		_component.add(panel, BorderLayout.CENTER);

		// updateTable runs this check again after each load.
		checkForConflicts();
		_component.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(final ComponentEvent e) {
				_entryControls.removeAll(_futureEntryControls);
				_futureEntryControls.clear();
			}

			@Override
			public void componentShown(final ComponentEvent e) {
				addAllOnce(_futureEntryControls, getFuture());
				addAllOnce(_entryControls, _futureEntryControls);
				updateTable(true);
			}
		});
	}

	/**
	 * Loads schedule-entry statistics lazily by entry id. get returns a cached value or, on a
	 * miss, records the requesting control, queues the entry once per id and returns an all-empty
	 * placeholder. A background thread drains the queue and stores the results, and each store
	 * repaints the rows that asked for it.
	 */
	private class StatisticCache {

		/**
		 * Statistics keyed by entry id; its put override also triggers the repaints.
		 */
		private final Map<Long, ScheduleEntryStatistic> _cache;
		private final ScheduleEntryStatistic _dummyStatistic;
		private final ConcurrentLinkedQueue<ScheduleEntry> _statisticLoaderQueue;
		/**
		 * Controls waiting for each entry id; also the lock that makes the check-and-queue step in
		 * get atomic with the repaint loop in put.
		 */
		private final Map<Long, Set<ScheduleEntryControl>> _statsRequested;

		public StatisticCache() {
			_cache = new ConcurrentHashMap<Long, ScheduleEntryStatistic>() {
				@Override
				public ScheduleEntryStatistic put(final Long key, final ScheduleEntryStatistic value) {
					// Repaints every control that asked for this entry's statistic. The loader
					// only loads entries that were requested in get, but clear may have dropped the
					// requesters while the statistic was loading; then there is nothing to repaint.
					final ScheduleEntryStatistic statistic = super.put(key, value);
					synchronized (_statsRequested) {
						for (ScheduleEntryControl control : _statsRequested.getOrDefault(key, Collections.<ScheduleEntryControl>emptySet())) {
							// Rows are found by the control's position in _entryControls, which is
							// the model's row index because the model holds that list.
							int row = _entryControls.indexOf(control);
							_taskTableModel.fireTableRowsUpdated(row, row);
						}
					}
					return statistic;
				}
			};
			// Placeholder returned on a miss: its null last execution time makes the average
			// column show an empty cell until the real value arrives.
			_dummyStatistic = new ScheduleEntryStatistic() {
				@Override
				public Date getLastExecutionTime() {
					return null;
				}

				@Override
				public Date getLastExecutionEndTime() {
					return null;
				}

				@Override
				public long getLastDuration() {
					return 0;
				}

				@Override
				public long getExecutionCount() {
					return 0;
				}

				@Override
				public long getAverageDuration() {
					return 0;
				}
			};
			_statsRequested = new ConcurrentHashMap<Long, Set<ScheduleEntryControl>>();
			_statisticLoaderQueue = new ConcurrentLinkedQueue<ScheduleEntry>();

			// The loader drains the whole queue, then sleeps 1000 ms; an interrupt restores the
			// flag and ends the thread. Each StatisticCache starts its own thread.
			final Thread thread = new Thread("Schedule Statistic Loader") {
				@Override
				public void run() {
					final long sleepTime = 1000L;
					for (;;) {
						ScheduleEntry entry;
						while ((entry = _statisticLoaderQueue.poll()) != null) {
							final ScheduleEntryStatistic statistic = entry.getStatistic();
							_cache.put(entry.getId(), statistic);
						}
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException ignore) {
							Thread.currentThread().interrupt();
							return; // Done
						}
					}
				}
			};
			thread.start();
		}

		/**
		 * containsKey is checked outside the lock, so two callers may both miss; inside the lock
		 * only the first creates the requester set and queues the entry, and later callers just
		 * add themselves. Two rows of the same entry thus queue one load and are both repainted.
		 */
		public ScheduleEntryStatistic get(final ScheduleEntryControl entryControl) {
			final ScheduleEntry scheduleEntry = entryControl.getScheduleEntry();
			final long entryId = scheduleEntry.getId();
			if (!_cache.containsKey(entryId)) {
				synchronized(_statsRequested) {
					boolean offer = false;
					if (!_statsRequested.containsKey(entryId)) {
						_statsRequested.put(entryId, new HashSet<ScheduleEntryControl>());
						offer = true;
					}
					_statsRequested.get(entryId).add(entryControl);
					if (offer) {
						_statisticLoaderQueue.offer(scheduleEntry);
					}
				}
				return _dummyStatistic;
			}
			return _cache.get(entryId);
		}

		/**
		 * Empties the cache, the pending queue and the requesters, so statistics are fetched again
		 * on next access; an entry the loader has already taken is still stored when done, as
		 * described in put.
		 */
		public void clear() {
			_cache.clear();
			_statisticLoaderQueue.clear();
			_statsRequested.clear();
		}
	}

	/**
	 * Holds the row list for both models; setData keeps the given reference instead of copying, so
	 * the model reads the panel's _entryControls directly.
	 */
	private static abstract class AbstractOverviewModel extends AbstractTableModel {
		private List<ScheduleEntryControl> _data;

		public AbstractOverviewModel() {
			_data = new ArrayList<ScheduleEntryControl>(0);
		}

		public void setData(final List<ScheduleEntryControl> data) {
			_data = data;
			fireTableDataChanged();
		}

		public List<ScheduleEntryControl> getData() {
			return _data;
		}
	}

	/**
	 * Server-wide view with ten columns, including the Project column at index 4.
	 */
	private class ServerTableModel extends AbstractOverviewModel {
		@Override
		public String getColumnName(final int col) {
			switch (col) {
				case 0:
					return _host.getResourceBundle().getString(
							"fs.admin.gui.schedule.ScheduleOverviewPanel_StartTime");
				case 1:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_Type");
				case 2:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_Schedule");
				case 3:
					return _host.getResourceBundle().getString(
							"fs.admin.gui.schedule.ScheduleOverviewPanel_Status");
				case 4:
					return _host.getResourceBundle().getString("global_Project");
				case 5:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_LastDuration");
				case 6:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_AverageDuration");
				case 7:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_ScheduleEntryId");
				case 8:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_ScheduleEntryControlId");
				case 9:
					return _host.getResourceBundle().getString("global_User");
			}
			return "???";
		}

		@Override
		public int getRowCount() {
			return getData().size();
		}

		@Override
		public int getColumnCount() {
			return 10;
		}

		/**
		 * Durations and ids are typed Number so that the renderer right-aligns them, though the
		 * duration columns return formatted strings.
		 */
		@Override
		public Class<?> getColumnClass(final int col) {
			switch (col) {
				case 0:
					return Date.class;
				case 5:
				case 6:
				case 7:
				case 8:
					return Number.class;
			}
			return String.class;
		}

		public Object getValueAt(final int row, final int col) {
			// A row past the end is clamped to the last one: with 5 rows, a request for row 7
			// reads row 4.
			final ScheduleEntryControl entryControl = getData().get(row >= getData().size() ? getData().size() - 1 : row);
			final ScheduleEntry entry = entryControl.getScheduleEntry();
			// Interval, daily and monthly schedules count as continuous, a manual fixed schedule
			// as manual, any other fixed schedule as one-time, and anything else keeps "???".
			String type = "???";
			final ExecutionSchedule executionSchedule = entry.getExecutionSchedule();
			if (executionSchedule instanceof IntervalExecutionSchedule
			        || executionSchedule instanceof DailyExecutionSchedule
			        || executionSchedule instanceof MonthlyExecutionSchedule) {
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_Continous");
			} else if (executionSchedule instanceof FixedExecutionSchedule
					&& ((FixedExecutionSchedule) executionSchedule).isManual()) {
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_Manual");
			} else if (executionSchedule instanceof FixedExecutionSchedule) {
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_OneTime");
			}
			final ScheduleEntryState state = entryControl.getState();
			switch (col) {
				// Column -1 is no visible column; it returns the control itself for the renderer
				// and the double-click handler.
				case -1:
					return entryControl;
				case 0:
					if (state == null) {
						return null;
					}
					return state.getStartTime();
				case 1:
					return type;
				case 2:
					return entry.getName();
				case 3:
					if (state == null) {
						return null;
					}
					return RUN_STATES.get(state.getState());
				case 4: {
					final Project project = entry.getProject();
					if (project != null) {
						return project.getName();
					}
					return _host.getResourceBundle().getString("global_Server");
				}
				case 5:
					if (state == null || (state.getState() == RunState.NOT_STARTED)) {
						return null;
					}
					// Finish minus start, e.g. 10:00:00 to 10:02:30 gives 150,000 ms; runs not yet
					// started show an empty cell.
					final long duration = state.getFinishTime().getTime() - state.getStartTime().getTime();
					return StringUtil.getDurationString(duration);
				case 6:
					if (_statisticCache == null) {
						return null;
					}
					// May return the placeholder and queue a load; the cell stays empty until the
					// loader stores the statistic and repaints the row.
					final ScheduleEntryStatistic statistic = _statisticCache.get(entryControl);
					if (statistic.getLastExecutionTime() == null) {
						return null;
					}
					return StringUtil.getDurationString(statistic.getAverageDuration());
				case 7:
					return entry.getId();
				case 8:
					// An id of -1 is shown as an empty cell.
					return entryControl.getId() != -1 ? entryControl.getId() : null;
				case 9:
					final User user = entryControl.getUser();
					// Controls without a user show "SYSTEM".
					return user != null ? user.getName() : "SYSTEM";
			}
			return "???";
		}

		public boolean isCellEditable(final int row, final int col) {
			return false;
		}
	}

	/**
	 * Same as ServerTableModel without the Project column, so each later column index is one
	 * lower.
	 */
	private class ProjectTableModel extends AbstractOverviewModel {
		@Override
		public String getColumnName(final int col) {
			switch (col) {
				case 0:
					return _host.getResourceBundle().getString(
							"fs.admin.gui.schedule.ScheduleOverviewPanel_StartTime");
				case 1:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_Type");
				case 2:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_Schedule");
				case 3:
					return _host.getResourceBundle().getString(
							"fs.admin.gui.schedule.ScheduleOverviewPanel_Status");
				case 4:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_LastDuration");
				case 5:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_AverageDuration");
				case 6:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_ScheduleEntryId");
				case 7:
					return _host.getResourceBundle().getString("fs.admin.gui.schedule_ScheduleEntryControlId");
				case 8:
					return _host.getResourceBundle().getString("global_User");
			}
			return "???";
		}

		@Override
		public int getRowCount() {
			return getData().size();
		}

		@Override
		public int getColumnCount() {
			return 9;
		}

		@Override
		public Class<?> getColumnClass(final int col) {
			switch (col) {
				case 0:
					return Date.class;
				case 4:
				case 5:
				case 6:
				case 7:
					return Number.class;
			}
			return String.class;
		}

		public Object getValueAt(final int row, final int col) {
			// Same row clamp and type rules as in the server model.
			final ScheduleEntryControl entryControl = getData().get(row >= getData().size() ? getData().size() - 1 : row);
			final ScheduleEntry entry = entryControl.getScheduleEntry();
			String type = "???";
			final ExecutionSchedule executionSchedule = entry.getExecutionSchedule();
			if (executionSchedule instanceof IntervalExecutionSchedule
				|| executionSchedule instanceof DailyExecutionSchedule
			    || executionSchedule instanceof MonthlyExecutionSchedule) {
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_Continous");
			} else if (executionSchedule instanceof FixedExecutionSchedule
					&& ((FixedExecutionSchedule) executionSchedule).isManual()) {
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_Manual");
			} else if (executionSchedule instanceof FixedExecutionSchedule) {
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_OneTime");
			}
			final ScheduleEntryState state = entryControl.getState();
			switch (col) {
				case -1:
					return entryControl;
				case 0:
					if (state == null) {
						return null;
					}
					return state.getStartTime();
				case 1:
					return type;
				case 2:
					return entry.getName();
				case 3:
					if (state == null) {
						return null;
					}
					return RUN_STATES.get(state.getState());
				case 4:
					if (state == null || (state.getState() == RunState.NOT_STARTED)) {
						return null;
					}
					final long duration = state.getFinishTime().getTime() - state.getStartTime().getTime();
					return StringUtil.getDurationString(duration);
				case 5:
					if (_statisticCache == null) {
						return null;
					}
					final ScheduleEntryStatistic statistic = _statisticCache.get(entryControl);
					if (statistic.getLastExecutionTime() == null) {
						return null;
					}
					return StringUtil.getDurationString(statistic.getAverageDuration());
				case 6:
					return entry.getId();
				case 7:
					return entryControl.getId() != -1 ? entryControl.getId() : null;
				case 8:
					final User user = entryControl.getUser();
					return user != null ? user.getName() : "SYSTEM";
			}
			return "???";
		}

		public boolean isCellEditable(final int row, final int col) {
			return false;
		}
	}

}

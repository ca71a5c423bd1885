/*
 * Shows schedule entries in a sortable Swing table with one row per entry and eight columns:
 * active flag, name, schedule type, a readable interval, last execution time, last and average
 * duration, and entry id. The inner model reads rows straight from the entry list given to the
 * constructor, and init() wraps that model in a TableSorter that starts sorted by name. For each
 * cell request, getValueAt works out the type and interval text from the entry's execution
 * schedule and takes the statistic from a per-id cache. Only the active checkbox can be edited,
 * and each change is saved to the entry under a lock.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.WeekDay;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.schedule.DailyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.FixedExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.IntervalExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.common.DateTimeTableCellRenderer;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Zeigt eine Liste von ScheduleEntries an.
 */
public class ScheduleEntryTable extends JTable {
	/**
	 * Time units in milliseconds; getValueAt splits an interval into weeks, days, hours and
	 * minutes by dividing by these in descending order.
	 */
	private static final long SECOND = 1000;
	private static final long MINUTE = 60000;
	private static final long HOUR = 3600000;
	private static final long DAY = 86400000L;
	private static final long WEEK = 604800000L;

	/**
	 * Row i of the model is element i of this list, which is kept as passed in.
	 */
	private final List<ScheduleEntry> _entries;

	/**
	 * Holds every WeekDay; a daily schedule whose weekday set equals it is shown as daily rather
	 * than weekly.
	 */
	private static final Set<WeekDay> ALL_WEEK_DAY_SET = Collections.unmodifiableSet(new HashSet<WeekDay>(Arrays.asList(WeekDay.values())));
	/**
	 * This map is static, and each constructor replaces it with labels from its own host's
	 * resource bundle, so all tables use the labels of the one built last.
	 */
	private static Map<MonthlyExecutionSchedule.WeekOfMonth, String> WEEK_OF_MONTH_MAP;

	/**
	 * Caches statistics by entry id, so each entry's statistic is fetched only once and then
	 * reused for every later cell request.
	 */
	private final Map<Long, ScheduleEntryStatistic> _statisticCache;
	private final GuiHost _host;

	public ScheduleEntryTable(GuiHost host, List<ScheduleEntry> scheduleEntries) {
		// The host must be set first because the week-of-month labels come from its resource
		// bundle.
		this._host = host;
		// initialize week of month
		Map<MonthlyExecutionSchedule.WeekOfMonth, String> weekMap = new HashMap<MonthlyExecutionSchedule.WeekOfMonth, String>(5);
		weekMap.put(MonthlyExecutionSchedule.WeekOfMonth.FIRST, this._host.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_First"));
		weekMap.put(MonthlyExecutionSchedule.WeekOfMonth.SECOND, this._host.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_Second"));
		weekMap.put(MonthlyExecutionSchedule.WeekOfMonth.THIRD, this._host.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_Third"));
		weekMap.put(MonthlyExecutionSchedule.WeekOfMonth.FOURTH, this._host.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_Fourth"));
		weekMap.put(MonthlyExecutionSchedule.WeekOfMonth.LAST, this._host.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_Last"));
		WEEK_OF_MONTH_MAP = Collections.unmodifiableMap(weekMap);

        _entries = scheduleEntries;
		_statisticCache = new HashMap<Long, ScheduleEntryStatistic>();
		// The entries and the cache are assigned before init(), because init() installs the model
		// and sets it up for its columns.
		init();
	}

	private void init() {
		// this table should not be opaque
		setOpaque(false);

        // wrap the model in a sorter to sort the table
        final TableSorter tableSorter = new TableSorter(new ScheduleEntryTableModel());
        // case-insensitive comparison of string columns
        tableSorter.setColumnComparator(String.class, new Comparator() {
            // Applies to String columns and orders them by each value's toString(), ignoring case.
            public int compare(Object o1, Object o2) { return o1.toString().compareToIgnoreCase(o2.toString()); }
        });
        // default sorting order: sort by name.
        tableSorter.setSortingStatus(1, TableSorter.ASCENDING);
        setModel(tableSorter);

		// default column width
		TableColumnModel columnModel = getColumnModel();
		// Only columns 0 to 6 get a preferred width, so the id column keeps the default width.
		TableColumn column = columnModel.getColumn(0);
		column.setPreferredWidth(50);
		column = columnModel.getColumn(1);
		column.setPreferredWidth(150);
		column = columnModel.getColumn(2);
		column.setPreferredWidth(100);
		column = columnModel.getColumn(3);
		column.setPreferredWidth(150);
		column = columnModel.getColumn(4);
		column.setPreferredWidth(130);
		column = columnModel.getColumn(5);
		column.setPreferredWidth(100);
		column = columnModel.getColumn(6);
		column.setPreferredWidth(100);
		// With auto-resize off, the columns keep the widths above instead of being stretched to
		// fit the table.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		DateTimeTableCellRenderer.config(this);

        setSelectionModel(new DefaultListSelectionModel());
        // Gives the table header to the sorter, once the sorter has been set as the model.
        tableSorter.setTableHeader(getTableHeader());
	}

	protected class ScheduleEntryTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 620174291776167609L;

        @Override
		public String getColumnName(int col) {
			// Each column index gets a localized header; an index outside 0 to 7 gets "???".
			switch (col) {
			case 0:
				return _host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_Active");
			case 1:
				return _host.getResourceBundle().getString("fs.admin.gui.schedule_Schedule");
			case 2:
				return _host.getResourceBundle().getString("fs.admin.gui.schedule_Type");
			case 3:
				return _host.getResourceBundle().getString("fs.admin.gui.schedule_Interval");
			case 4:
				return _host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_LastExecution");
			case 5:
				return _host.getResourceBundle().getString("fs.admin.gui.schedule_LastDuration");
			case 6:
				return _host.getResourceBundle().getString("fs.admin.gui.schedule_AverageDuration");
            case 7:
                return _host.getResourceBundle().getString("fs.admin.gui.schedule_ScheduleEntryId");
			}
			return "???";
		}

		public int getRowCount() {
			return _entries.size();
		}

		public int getColumnCount() {
			return 8;
		}

		@Override
		public Class<?> getColumnClass(int col) {
			switch (col) {
			case 0:
				return Boolean.class;
			case 4:
				return Date.class;
			case 5:
			case 6:
    		case 7:
				return Number.class;
			default:
				return String.class;
			}
		}

		/**
		 * The type and interval are worked out again on every call, whatever column is asked for;
		 * schedule kinds not matched below leave both as empty strings.
		 */
		public Object getValueAt(int row, int col) {
			ScheduleEntry entry = _entries.get(row);
			String type = "";
			String interval = "";
			// check type
			ExecutionSchedule executionSchedule = entry.getExecutionSchedule();
			if (executionSchedule instanceof IntervalExecutionSchedule) {
				// type
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_Continous");
				// interval
				long milliseconds = ((IntervalExecutionSchedule) executionSchedule).getInterval();
				// calculate weeks
				final long weeks = milliseconds / WEEK;
				milliseconds -= weeks * WEEK;
				// calculate days
				final long days = milliseconds / DAY;
				milliseconds -= days * DAY;
				// calculate hours
				final long hours = milliseconds / HOUR;
				milliseconds -= hours * HOUR;
				// calculate minutes
				final long minutes = milliseconds / MINUTE;

				final List<String> parts = new ArrayList<String>();

				// Only non-zero units are added, so the example above gives "1 <days> 2 <hours> 3
				// <minutes>" with the localized unit names.
				if (weeks > 0) {
					parts.add(String.format("%d %s", weeks, _host.getResourceBundle().getString("fs.admin.gui.schedule.Duration_Weeks")));
				}

				if (days > 0) {
					parts.add(String.format("%d %s", days, _host.getResourceBundle().getString("fs.admin.gui.schedule.Duration_Days")));
				}

				if (hours > 0) {
					parts.add(String.format("%d %s", hours, _host.getResourceBundle().getString("fs.admin.gui.schedule.Duration_Hours")));
				}

				if (minutes > 0) {
					parts.add(String.format("%d %s", minutes, _host.getResourceBundle().getString("fs.admin.gui.schedule.Duration_Minutes")));
				}

				// The parts are joined with single spaces and passed as the argument of the
				// localized "all X" text.
				interval = _host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_AllX", StringUtil.implode(parts, " "));
			} else if (executionSchedule instanceof DailyExecutionSchedule) {
				// type
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_Continous");
				// interval
				if (((DailyExecutionSchedule)entry.getExecutionSchedule()).getWeekDays().equals(ALL_WEEK_DAY_SET)) {
					interval = _host.getResourceBundle().getString("fs.admin.gui.schedule_Daily");
				} else {
					interval = _host.getResourceBundle().getString("fs.admin.gui.schedule_Weekly") + ", ";
					interval += ((DailyExecutionSchedule) executionSchedule).getWeekDays().size() + "x";
				}
			} else if (executionSchedule instanceof MonthlyExecutionSchedule) {
				// type
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_Continous");
				// interval
				interval = _host.getResourceBundle().getString("fs.admin.gui.schedule_Monthly") + " " + _host.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_At") + " ";
				final MonthlyExecutionSchedule.WeekOfMonth weekOfMonth = ((MonthlyExecutionSchedule) executionSchedule).getWeekOfMonth();
				interval += WEEK_OF_MONTH_MAP.get(weekOfMonth);
				// The weekday is appended through its string form, after the localized
				// week-of-month label from WEEK_OF_MONTH_MAP.
				interval += " " + ((MonthlyExecutionSchedule) executionSchedule).getWeekDay();
			} else if (executionSchedule instanceof FixedExecutionSchedule && ((FixedExecutionSchedule) executionSchedule).isManual()) {
				// type
				type = _host.getResourceBundle().getString("fs.admin.gui.schedule_Manual");
				// interval
				interval = "-";
		    } else if (executionSchedule instanceof FixedExecutionSchedule && !((FixedExecutionSchedule) executionSchedule).isManual()) {
                // type
                type = _host.getResourceBundle().getString("fs.admin.gui.schedule_OneTime");
                // interval
                interval = "-";
			}

			// statistic
			ScheduleEntryStatistic statistic = _statisticCache.get(entry.getId());
			// On a cache miss, the statistic is fetched from the entry and stored under its id.
			if (statistic == null) {
				statistic = entry.getStatistic();
				_statisticCache.put(entry.getId(), statistic);
			}
			
			switch (col) {
            // entry object
			case -1:
				// Column -1 is not a visible column; setValueAt uses it to get the entry object
				// for a row.
				return entry;
            // active
			case 0:
				return entry.isActive();
            // name
            case 1:
				return entry.getName();
            // type
            case 2:
				return type;
            // interval
            case 3:
				// An interval text of exactly "0" is shown as "-".
				if ("0".equals(interval)) {
					return "-";
				}
				return interval;
            // last execution
            case 4:
				final Date lastExecutionTime = statistic.getLastExecutionTime();
				return lastExecutionTime;
            // last duration
            case 5:
				// Both duration columns stay null when there has been no execution yet, based on
				// the last execution time rather than on the durations themselves.
				if (statistic.getLastExecutionTime() == null) {
					return null;
				}

				return StringUtil.getDurationString(statistic.getLastDuration());
            // average duration
			case 6:
				if (statistic.getLastExecutionTime() == null) {
					return null;
				}

				return StringUtil.getDurationString(statistic.getAverageDuration());

            // schedule-entry-id
            case 7:
                // Returns the id used as the statistic cache key.
                return entry.getId();
			}
			return "???";
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// only permit editing of the 'active' column
			if (col == 0) {
				return true;
			}
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// edit cell
			if (col == 0) {
				// Gets the entry for the row by calling getValueAt with the hidden column -1.
				ScheduleEntry entry = (ScheduleEntry) this.getValueAt(row, -1);
				// The entry is unlocked in finally only after lock() succeeded. A
				// failed lock is only logged, so the checkbox change is never saved.
				try {
					entry.lock();
					try {
						// The value is cast to Boolean, which matches the Boolean class of column
						// 0. It is saved while the lock is still held, before unlock in the
						// finally block.
						entry.setActive((Boolean) value);
						entry.save();
					} finally {
						entry.unlock();
					}
				} catch (LockException e) {
					Logging.logError("schedule entry already locked by another user", e, ScheduleEntryTable.class);
				}
			}
		}
	}

}

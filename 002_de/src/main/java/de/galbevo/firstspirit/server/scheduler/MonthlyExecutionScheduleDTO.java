/*
 * Holds a monthly schedule, made of a time, a weekday and a week of the month, and computes the
 * next run from them. getNextExecutionTime returns the stored time if it is not in the past.
 * Otherwise it moves the time forward to the next matching occurrence and stores that result, so
 * reading the value can change the object.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.util.WeekDay;
import de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule;

import java.util.Calendar;
import java.util.Date;

/**
 * DTO used for monthly tasks.
 */
public class MonthlyExecutionScheduleDTO extends ExecutionScheduleDTO {
	private static final long serialVersionUID = 0L;

	private Date _time;
	private MonthlyExecutionSchedule.WeekOfMonth _weekOfMonth;
	private WeekDay _weekDay;

	@Override
	public Date getNextExecutionTime() {
		// If any of the three fields is null, nothing is computed and null is returned.
		if (_time != null && _weekOfMonth != null && _weekDay != null) {
			final long now = System.currentTimeMillis();
			final long time = _time.getTime();
			if (time >= now) {
				return _time;
			}
			final Calendar cal = Calendar.getInstance();
			cal.setTime(_time);
			// Steps one day at a time until the date is not before now and Calendar's DAY_OF_WEEK
			// equals the weekday ordinal plus one.
			while (cal.getTime().getTime() < now || cal.get(Calendar.DAY_OF_WEEK) != _weekDay.ordinal() + 1) {
				cal.add(Calendar.DAY_OF_MONTH, 1);

			}
			int weekOfMonth = _weekOfMonth.ordinal() + 1;
			if (_weekOfMonth == MonthlyExecutionSchedule.WeekOfMonth.LAST &&
					cal.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH) > 4) {
				weekOfMonth = 5;
			}
			// Adding whole weeks keeps the weekday. For example, if the first occurrence is wanted
			// but the second was found, the date rolls into the next month, where the count
			// restarts at one.
			while (cal.get(Calendar.DAY_OF_WEEK_IN_MONTH) != weekOfMonth) {
				cal.add(Calendar.DAY_OF_MONTH, 7);
			}

			_time = cal.getTime();
			return _time;
		}
		return null;
	}

	public void setNextExecutionTime(final Date value) {
		_time = value;
		// Normalizes only when the weekday and week of month are already set; otherwise the value
		// is stored as given.
		getNextExecutionTime(); // normalize
	}

	public MonthlyExecutionSchedule.WeekOfMonth getWeekOfMonth() {
		return _weekOfMonth;
	}

	public void setWeekOfMonth(final MonthlyExecutionSchedule.WeekOfMonth value) {
		_weekOfMonth = value;
	}

	public WeekDay getWeekDay() {
		return _weekDay;
	}

	public void setWeekDay(final WeekDay value) {
		_weekDay = value;
	}

	@Override
	public MonthlyExecutionScheduleDTO clone() {
		return (MonthlyExecutionScheduleDTO) super.clone();
	}
}

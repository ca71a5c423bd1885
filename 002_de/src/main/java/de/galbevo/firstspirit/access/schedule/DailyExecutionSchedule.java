package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.util.WeekDay;

import java.util.Set;

/**
 * This class describes the daily execution of a {@link ScheduleTask}.
 */
public interface DailyExecutionSchedule extends ExecutionSchedule
{

  /**
   * Returns the active weekdays.
   *
   * @return the the active weekdays
   */
  Set<WeekDay> getWeekDays();
}

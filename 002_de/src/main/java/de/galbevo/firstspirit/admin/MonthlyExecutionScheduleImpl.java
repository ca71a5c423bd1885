/*
 * Monthly execution schedule backed by a MonthlyExecutionScheduleDTO. Each setter checks the
 * change permission first. It writes to the DTO and calls setChanged only when the new value
 * differs from the stored one, using a comparison that allows null on either side. getType always
 * reports ExecutionSchedule.MONTHLY.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.WeekDay;
import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule;
import de.galbevo.firstspirit.server.scheduler.MonthlyExecutionScheduleDTO;

import java.util.Date;

public class MonthlyExecutionScheduleImpl extends ExecutionScheduleImpl<MonthlyExecutionScheduleDTO> implements MonthlyExecutionSchedule {
  MonthlyExecutionScheduleImpl(final MonthlyExecutionScheduleDTO dto, final ScheduleEntryImpl scheduleEntry) {
    super(dto, scheduleEntry);
  }

  @Override
  public void setNextExecutionTime(final Date value) {
    checkChangePermission();
    Date oldValue = getDto().getNextExecutionTime();
    // Null-aware inequality. If both values are null, nothing happens. If the old value is null
    // and the new one is a date, the date is stored and the schedule is marked changed. If both
    // are equal dates, nothing is written.
    if (oldValue != null ? !oldValue.equals(value) : value != null) {
      getDto().setNextExecutionTime(value);
      setChanged();
    }
  }

  @Override
  public de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule.WeekOfMonth getWeekOfMonth() {
    return getDto().getWeekOfMonth();
  }

  @Override
  public void setWeekOfMonth(final de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule.WeekOfMonth value) {
    checkChangePermission();
    de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule.WeekOfMonth oldValue = getDto().getWeekOfMonth();
    // Uses the same null-aware comparison as setNextExecutionTime, so clearing to null counts as a
    // change only when a value was set before.
    if (oldValue != null ? !oldValue.equals(value) : value != null) {
      getDto().setWeekOfMonth(value);
      setChanged();
    }
  }

  @Override
  public WeekDay getWeekDay() {
    return getDto().getWeekDay();
  }

  @Override
  public void setWeekDay(final WeekDay value) {
    checkChangePermission();
    WeekDay oldValue = getDto().getWeekDay();
    if (oldValue != null ? !oldValue.equals(value) : value != null) {
      getDto().setWeekDay(value);
      setChanged();
    }
  }

  @Override
  public int getType() {
    // A fixed constant, independent of the DTO, so callers can tell this schedule kind apart from
    // the other ExecutionScheduleImpl subclasses.
    return ExecutionSchedule.MONTHLY;
  }

}

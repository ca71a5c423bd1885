package de.galbevo.firstspirit.admin;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.access.schedule.DailyExecutionSchedule;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;

import org.junit.Test;

public class ScheduleEntryImplTest {

  @Test
  public void newScheduleMarksEntryForSaving() {
    final ScheduleEntryImpl entry = new ScheduleEntryImpl(new ScheduleEntryDTO(7, "nightly"), null);
    // Creating an execution schedule must mark the entry as changed so that it gets saved.
    entry.createExecutionSchedule(DailyExecutionSchedule.class);
    assertTrue(entry.isChanged());
  }
}

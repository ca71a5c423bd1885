/*
 * Binds a RepairReferencesTaskDTO to its schedule entry through the ScheduleTaskImpl base. It adds
 * no accessors of its own, so every behaviour comes from the base class.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.RepairReferencesTask;
import de.galbevo.firstspirit.server.scheduler.RepairReferencesTaskDTO;

/**
 * Implementation of the {@link RepairReferencesTask} interface.
 *
 */
public class RepairReferencesTaskImpl extends ScheduleTaskImpl<RepairReferencesTaskDTO>
    implements RepairReferencesTask {

  /**
   * Like its sibling tasks, it passes null as the base constructor's third argument.
   */
  public RepairReferencesTaskImpl(final ScheduleEntryImpl scheduleEntry, final RepairReferencesTaskDTO dto)
  {
    super(scheduleEntry, dto, null);
  }
}

/*
 * A repair-references task with no settings of its own. It only binds a RepairReferencesTaskDTO to
 * its schedule entry through the ScheduleTaskImpl base.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.RepairReferencesTask;
import de.galbevo.firstspirit.server.scheduler.RepairReferencesTaskDTO;

public class RepairReferencesTaskImpl extends ScheduleTaskImpl<RepairReferencesTaskDTO> implements RepairReferencesTask {
  public RepairReferencesTaskImpl(final ScheduleEntryImpl scheduleEntry, final RepairReferencesTaskDTO dto) {
    super(scheduleEntry, dto);
  }
}

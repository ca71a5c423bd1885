/*
 * A rebuild-index task with no settings of its own. It only binds a RebuildIndexTaskDTO to its
 * schedule entry through the ScheduleTaskImpl base.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.RebuildIndexTask;
import de.galbevo.firstspirit.server.scheduler.RebuildIndexTaskDTO;

public class RebuildIndexTaskImpl extends ScheduleTaskImpl<RebuildIndexTaskDTO> implements RebuildIndexTask {
  public RebuildIndexTaskImpl(final ScheduleEntryImpl scheduleEntry, final RebuildIndexTaskDTO dto) {
    super(scheduleEntry, dto);
  }
}

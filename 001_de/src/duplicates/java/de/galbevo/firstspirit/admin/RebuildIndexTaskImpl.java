package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.RebuildIndexTask;
import de.galbevo.firstspirit.server.scheduler.RebuildIndexTaskDTO;

/**
 * Implementation of the {@link RebuildIndexTask} interface.
 * 
 */
public class RebuildIndexTaskImpl extends ScheduleTaskImpl<RebuildIndexTaskDTO> implements RebuildIndexTask {

    /**
     * Creates a new RebuildIndexTask for the specified entry and dto.
     * 
     * @param scheduleEntry
     *            The corresponding schedule entry.
     * @param dto
     *            The corresponding DTO.
     */
    public RebuildIndexTaskImpl(ScheduleEntryImpl scheduleEntry, RebuildIndexTaskDTO dto) {
        // This task has no settings of its own beyond those of the base class.
        super(scheduleEntry, dto, null);
    }

}

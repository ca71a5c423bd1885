/*
 * Reporting schedule task backed by a ReportingTaskDTO. The maximum compaction runtime is read and
 * written through the DTO inherited from ScheduleTaskImpl. The compaction information lives only
 * in a field of this object. The three execution flags are fixed answers that never consult the
 * DTO.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ReportingTask;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.server.scheduler.ReportingTaskDTO;

public class ReportingTaskImpl extends ScheduleTaskImpl<ReportingTaskDTO>  implements ReportingTask {
    /**
     * Kept only on this instance, unlike the runtime limit, and null until
     * setCompactionInformation is called.
     */
    private CompactionStorage.CompactionInformation _compactionInformation;

    /**
     * <p>Constructor for ReportingTaskImpl.</p>
     *
     * @param scheduleEntry the schedule entry
     * @param taskDTO       the task DTO
     */
    public ReportingTaskImpl(final ScheduleEntryImpl scheduleEntry, final ReportingTaskDTO taskDTO) {
        super(scheduleEntry, taskDTO);
    }

    @Override
    public void setMaxCompactionRuntime(final long maxCompactionRuntime) {
        // Goes straight into the DTO, so the limit is stored wherever that DTO is saved or sent.
        getDto().setMaxCompactionRuntime(maxCompactionRuntime);
    }

    @Override
    public long getMaxCompactionRuntime() {
        return getDto().getMaxCompactionRuntime();
    }

    @Override
    public boolean getExecuteParallel() {
        // Fixed answers: never run in parallel, always run even in fault, and never treated as a
        // project task.
        return false;
    }

    @Override
    public boolean getExecuteInFault() {
        return true;
    }

    @Override
    public boolean isProjectTask() {
        return false;
    }

    @Override
    public void setCompactionInformation(final CompactionStorage.CompactionInformation compactionInformation) {
        _compactionInformation = compactionInformation;
    }

    @Override
    public CompactionStorage.CompactionInformation getCompactionInformation() {
        return _compactionInformation;
    }

}

/*
 * Implements ReportingTask on top of a ReportingTaskDTO. Only the maximum compaction runtime lives
 * in the DTO. The compaction information is held in a field of this object instead. Several flags
 * are fixed by overrides rather than stored.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ReportingTask;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.server.scheduler.ReportingTaskDTO;

/**
 * Implementation of the {@link ReportingTask} interface.
 */
public class ReportingTaskImpl extends ScheduleTaskImpl<ReportingTaskDTO> implements ReportingTask {

    public ReportingTaskImpl(ScheduleEntryImpl scheduleEntry, ReportingTaskDTO scheduleTaskDTO) {
        super(scheduleEntry, scheduleTaskDTO, null);
    }

    @Override
    public void setMaxCompactionRuntime(long maxCompactionRuntime) {
        getDto().setMaxCompactionRuntime(maxCompactionRuntime);
    }

    @Override
    public long getMaxCompactionRuntime() {
        return getDto().getMaxCompactionRuntime();
    }

    @Override
    public boolean getExecuteParallel() {
        // A fixed value: reporting tasks never report themselves as parallel-capable, whatever the
        // schedule holds.
        return false;
    }

    @Override
    public boolean getExecuteInFault() {
        // A fixed value of true, independent of any DTO setting.
        return true;
    }

    /**
     * Kept in this object rather than in the DTO. It is null until setCompactionInformation is
     * called.
     */
    private CompactionStorage.CompactionInformation _compactionInformation;

    @Override
    public boolean isProjectTask() {
        // Always false: the reporting task is not treated as belonging to a project.
        return false;
    }

    @Override
    public void setCompactionInformation(CompactionStorage.CompactionInformation compactionInformation) {
        _compactionInformation = compactionInformation;
    }

    @Override
    public CompactionStorage.CompactionInformation getCompactionInformation() {
        return _compactionInformation;
    }
}

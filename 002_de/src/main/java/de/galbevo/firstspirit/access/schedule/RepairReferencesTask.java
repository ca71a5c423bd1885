package de.galbevo.firstspirit.access.schedule;

/**
 * Interface for task repairing invalid references
 *
 *
 */
public interface RepairReferencesTask extends ScheduleTask {

    /**
     * Fixed task name; it is stored as a plain string, so renaming it changes the name tasks
     * carry.
     */
    String SCHEDULE_TASK_NAME = "Repair references";
}

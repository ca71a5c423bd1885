package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.access.Lockable;
import de.galbevo.firstspirit.access.project.Project;

import java.util.List;

/**
 * Interface definition of schedule task templates.
 *
 * Schedule task templates are a unique named collections of tasks (i.e. {@link ServerBackupTask} or
 * {@link TriggerTask} that are related to schedule entries.
 *
 */
public interface ScheduleTaskTemplate extends Lockable {

    /**
     * @return the unique id to identify this template
     */
    long getId();


    /**
     * determines if the given task is a project related task.
     *
     * @return true if the task is only executable in a project context
     */
    boolean isProjectTaskTemplate();


    /**
     * The assigned project of this template. If not set, the template is global.
     *
     * @return The associated {@link Project}
     */
    Project getProject();


    /**
     * Set the {@link Project} for this template.
     *
     * @param _project	The {@link Project} which this template is related to
     */
    void setProject(Project _project);


    /**
     * @return false, if this object is in unchanged state
     */
    @Override
    boolean isChanged();


    /**
     * Whether the schedule task template is public or not.
     *
     * @return True if the schedule task template is public.
     */
    boolean isPublic();

    /**
     * Set whether the template is public or not.
     *
     * @param _public True if the template should be set to public.
     */
    void setPublic(boolean _public);


    /**
     * Returns the underlying schedule task.
     *
     * @return	The schedule task, which is saved in this object
     */
    ScheduleTask getTask();

    /**
     * Create a task based on this template.
     * @param _taskType The class of the task that should be generated
     * @param <T> The type of the task that should be generated
     * @return A new task based on the template
     */
    <T extends ScheduleTask> T createTask(Class<T> _taskType);


    /**
     * Removes this template from the global store (if allowed). For this,
     * the template must not be be used by any schedule task and the current
     * user needs the {@link ScheduleTaskTemplateRight#CHANGE SCHEDULE_TASK_TEMPLATE_CHANGE} right.
     *
     * @return	Whether the template has been deleted or not.
     */
    boolean delete();


    /**
     * Returns the schedule entries, which use this template.
     *
     * @return	List of all associated schedule entries.
     * 			If no such entry exists, an empty list is returned.
     */
    List<ScheduleEntry> getUsages();


    /**
     * Returns, how often this template is associated with schedule entries.
     *
     * @return	Number of associated schedule entries
     */
    int getUsageCount();


    /**
     * Whether a schedule entry will have its own copy
     * of a task created by using this template.
     *
     * If the template is public, this value is true, otherwise false.
     *
     * @return True, if a ScheduleEntry will have an independent copy of this template.
     */
    boolean isCopyAllowed();


    /**
     * Set whether copies of the task created by using this template are independent
     * from the template or will be linked with it.
     *
     * As public templates can be used by schedule entries or templates from different projects,
     * they are always independent. Therefore this value will be ignored and automatically set to true
     * for public schedule task templates!
     * <br/>
     * However, you should set this value according to the public property, so if you
     * reset a template to private, the copyAllowed property will be reset to false as well.
     *
     * @param _copyAllowed Set to true, if each ScheduleEntry should have an independent task
     */
    void setCopyAllowed(boolean _copyAllowed);

}

package de.galbevo.firstspirit.scheduling;

/**
 * Provides methods for executing and validating a specific data container.
 *
 * @param <D> the type of the data container
 * @see ScheduleTaskData
 */
public interface ScheduleTaskExecutor<D extends ScheduleTaskData> {

    /**
     * Execute the task represented by the given data container.
     *
     * @param context container with informations about the rendering of this data container
     * @param data    the data container instance of the task
     * @param env     the running environment
     */
    void execute(ScheduleTaskControl context, D data, ScheduleTaskExecutionContext env);

    /**
     * Check if the given <code>data</code> instance is allowed to execute.
     *
     * @param context container with informations about the rendering of this data container
     * @param data    the data container instance of the task
     * @param env     the running environment
     */
    void validate(ScheduleTaskControl context, D data, ScheduleTaskExecutionContext env);
}

package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.scheduling.aspects.ScheduleTaskAspectType;

/**
 * Allows retrieval of a certain aspect of a {@link de.galbevo.firstspirit.access.schedule.ScheduleTask} instance
 * during its execution.
 */
public interface ScheduleTaskRuntimeAspectable {

    /**
     * Returns a reference of the specified type for this object. If no such reference
     * is supported, <code>null</code> is returned.
     *
     * @param <A>     the type parameter that correspond to the aspect type
     * @param aspect  the type of the requested aspect
     * @param context the result of the current task execution
     * @return the aspect or <code>null</code>
     */
    <A> A getAspect(ScheduleTaskAspectType<A> aspect, TaskResult context);
}

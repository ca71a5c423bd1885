package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;

import java.util.Objects;

/**
 * This class gets handed over to schedule tasks created by {@link ConfigurableScheduleTaskFactory}s to
 * separate the execution logic from the rest of the {@link ConfigurableScheduleTask}. It just casts the
 * custom task to a {@link ConfigurableScheduleTask} and lets it interpret the context.
 */
public class ConfigurableScheduleTaskExecutor implements TaskExecutor {

    @Override
    public void run(final ScheduleContext context) throws Exception {
        // The context's task must be a ConfigurableScheduleTask. Any other type fails the cast,
        // and a null task fails with the given message.
        final ConfigurableScheduleTask<?> task = Objects.requireNonNull(((ConfigurableScheduleTask) context.getTask()), "schedule task must not be null");
        task.execute(context);
    }

    @Override
    public void test(final ScheduleContext context) throws Exception {
        // A test run only validates and never executes the task.
        final ConfigurableScheduleTask<?> task = Objects.requireNonNull(((ConfigurableScheduleTask<?>)context.getTask()), "schedule task must not be null");
        task.validate(context);
    }
}

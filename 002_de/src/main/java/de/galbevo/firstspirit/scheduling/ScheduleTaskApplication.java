package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectType;

import java.util.Locale;

/**
 * Definition of a schedule task application. Used by the {@link ConfigurableScheduleTaskFactory}
 * to generate the actual tasks.
 *
 * @param <D> custom data type of this schedule task application
 */
public interface ScheduleTaskApplication<D extends ScheduleTaskData> {

    <A> A getAspect(ApplicationAspectType<A> type);

    String getName(Locale locale);

    String getDescription(Locale locale);

    boolean isApplicable(ScheduleTaskDefinitionContext context);

    /**
     * The factory compares this executor's class to match tasks. A null executor makes that match
     * fail.
     */
    ScheduleTaskExecutor<D> getExecutor();

    /**
     * May throw. The factory then creates the DTO with null data.
     */
    D createData();
}

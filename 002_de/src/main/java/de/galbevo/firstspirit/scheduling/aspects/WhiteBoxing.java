/*
 * A schedule task aspect, keyed by TYPE, that exposes the underlying ScheduleTask object.
 */
package de.galbevo.firstspirit.scheduling.aspects;

import de.galbevo.firstspirit.access.schedule.ScheduleTask;

public interface WhiteBoxing {
    ScheduleTaskAspectType<WhiteBoxing> TYPE = ScheduleTaskAspectType.create(WhiteBoxing.class);

    ScheduleTask getTask();
}

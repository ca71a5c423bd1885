/*
 * View of one task within a schedule run: its index, name, description, completion, run state and
 * optional aspects.
 */
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.scheduling.aspects.ScheduleTaskAspectType;

public interface ScheduleTaskControl {

    <A> A getAspect(ScheduleTaskAspectType<A> type);

    int getIndex();

    String getName();

    String getDescription();

    boolean isFinished();

    RunState getState();

}

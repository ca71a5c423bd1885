/*
 * Declares an agent under TYPE that yields the controls of the preceding tasks and of the
 * subsequent tasks in a schedule.
 */
package de.galbevo.firstspirit.scheduling.agency;

import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.scheduling.ScheduleTaskControl;

public interface ScheduleTaskControlsAgent {
    SpecialistType<ScheduleTaskControlsAgent> TYPE = new SpecialistType<ScheduleTaskControlsAgent>() {};

    Iterable<ScheduleTaskControl> getControlsOfPrecedentTasks();
    Iterable<ScheduleTaskControl> getControlsOfSubsequentTasks();
}

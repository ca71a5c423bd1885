/*
 * Declares an agent under TYPE whose single method lists the schedule task definitions it
 * provides.
 */
package de.galbevo.firstspirit.scheduling.agency;

import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinition;

public interface ScheduleTaskDefinitionsAgent {
    SpecialistType<ScheduleTaskDefinitionsAgent> TYPE = new SpecialistType<ScheduleTaskDefinitionsAgent>() {};

    Iterable<ScheduleTaskDefinition> getDefinedTasks();
}

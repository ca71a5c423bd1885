/*
 * Declares a factory that creates a ScheduleTaskForm for data type D from a SpecialistsBroker.
 */
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

public interface ScheduleTaskFormFactory<D extends ScheduleTaskData> {

    ScheduleTaskForm<D> createForm(SpecialistsBroker broker);

}

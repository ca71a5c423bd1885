package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * Context of the currently edited schedule entry, providing access to other specialists via lookup.
 */
public interface ScheduleTaskDefinitionContext extends SpecialistsBroker {

    boolean hasProject();
}

/*
 * Specialist type, requested by its TYPE token, that gives access to the original ScheduleContext.
 */
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.agency.SpecialistType;

public interface LegacySchedulingAgent
{
	SpecialistType<LegacySchedulingAgent> TYPE = new SpecialistType<LegacySchedulingAgent>() {};

	ScheduleContext getOriginalContext();
}

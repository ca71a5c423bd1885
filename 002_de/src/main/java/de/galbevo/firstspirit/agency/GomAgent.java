/*
 * Specialist, requested through TYPE, that returns the project restrictions for a GOM project
 * provider, given a filter on remote project configurations.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomProjectProvider;

import java.util.List;

public interface GomAgent {

	final SpecialistType<GomAgent> TYPE = new SpecialistType<GomAgent>() {};

	List<ProjectRestriction> getProjectRestrictions(GomProjectProvider project, Filter<RemoteProjectConfiguration> filter);

}

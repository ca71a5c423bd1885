package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Agent giving access to the elements the user has opened before.
 */
public interface ProjectHistoryAgent {

	/** The singleton instance of the {@link SpecialistType} services of this agency. */
	SpecialistType<ProjectHistoryAgent> TYPE = new SpecialistType<ProjectHistoryAgent>() {/* empty */};


	/**
	 * Returns a {@link Iterable} with all previously opened {@link IDProvider}.
	 *
	 * @return IDProvider Iterable
	 */
	Iterable<IDProvider> getElementHistory();
}

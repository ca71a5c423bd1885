package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.Resolution;

import java.util.List;

/**
 * Manages the resolutions of a given project.
 */
public interface ResolutionAgent {
	/**
	 * The specialist type used to request this agent.
	 */
	final SpecialistType<ResolutionAgent> TYPE = new SpecialistType<ResolutionAgent>() {};

	/**
	 * Returns an <em>unmodifiable</em> list of all registered resolutions of the
	 * associated project.
	 *
	 * @return All resolutions of this project currently registered.
	 */
	List<Resolution> getResolutions();

	/**
	 * Returns the {@link Resolution} associated with the given name.
	 *
	 * @param name the name of the resolution to return
	 * @return the resolution with the given {@code name} or {@code null} if no such resolution exists
	 */
	Resolution getResolutionByName(String name);

	/**
	 * Returns the "original" resolution for this project.
	 *
	 * @return the original resolution for this project
	 */
	Resolution getOriginalResolution();

}

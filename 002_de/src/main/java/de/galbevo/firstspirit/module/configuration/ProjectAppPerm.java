package de.galbevo.firstspirit.module.configuration;

import java.io.Serializable;
import java.util.Set;

/**
 * Generic configuration dto for {@link ProjectApp}s.
 *
 */
public interface ProjectAppPerm extends Serializable {


	/**
	 * Return the set of perms.
	 *
	 * @return the perms
	 */
	Set<Long> getGroups();

	/**
	 * set values of the perms.
	 *
	 * @param groups the perms
	 */
	void setGroups(Set<Long> groups);


}

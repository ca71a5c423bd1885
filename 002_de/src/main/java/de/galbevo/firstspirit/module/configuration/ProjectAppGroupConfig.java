package de.galbevo.firstspirit.module.configuration;

import de.galbevo.firstspirit.module.Configuration;
import de.galbevo.firstspirit.module.ProjectEnvironment;

import java.util.Set;

/**
 * The {@code ProjectAppGroupConfig}-Interface encapsulates project app perms.
 *
 */
public interface ProjectAppGroupConfig extends Configuration<ProjectEnvironment> {

	/**
	 * Name of the file inside the configuration directory that holds the permitted groups.
	 */
	String PERMS_FILE = "project_app_group_config.xml";

	/**
	 * Return the set of perms.
	 * @return the perms
	 */
	Set<Long> getGroups();
}

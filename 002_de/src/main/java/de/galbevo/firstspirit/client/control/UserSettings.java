package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ProjectAgent;

/**
 * Helper for constants in UserSettings.
 */
public enum UserSettings {
	;

	/**
	 * Gets the Key for a given base key and the Projects specific ID.
	 *
	 * @param baseKey Base of the Key
	 * @param project The project to use the ID from.
	 * @return the key.
	 * @see #getProjectKey(String, ProjectAgent)
	 */
	public static String getProjectKey(String baseKey, Project project) {
		return getProjectKey(baseKey, project.getId());
	}

	/**
	 * Gets the Key for a given base key and the Projects specific ID.
	 *
	 * @param baseKey Base of the Key
	 * @param projectAgent The project to use the ID from.
	 * @return the key.
	 * @see #getProjectKey(String, Project)
	 */
	public static String getProjectKey(String baseKey, ProjectAgent projectAgent) {
		return getProjectKey(baseKey, projectAgent.getId());
	}

	/**
	 * Gets the Key for a given base key and the Projects specific ID.
	 *
	 * @param baseKey Base Key to postfix with the project id
	 * @param projectId the project id
	 * @return the new Key
	 */
	private static String getProjectKey(String baseKey, long projectId) {
		// Example: base key "history" and project id 17 give "history.17".
		return baseKey + '.' + projectId;
	}

}

package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.server.script.ScriptPermissions;

/**
 * Provides access of the server for script permissions.
 */
public interface ScriptPermissionsAgent {
	/**
	 * The specialist type used to request this agent.
	 */
	final SpecialistType<ScriptPermissionsAgent> TYPE = new SpecialistType<ScriptPermissionsAgent>() {};

	/**
	 * @return the current set of script permissions present in the server
	 */
	ScriptPermissions getScriptPermissions();

}

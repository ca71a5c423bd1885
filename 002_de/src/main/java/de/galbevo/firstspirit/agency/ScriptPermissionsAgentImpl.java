/*
 * Reads the server's script permissions by fetching the script engine manager from the manager
 * provider on every call, so nothing is cached in this class.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.manager.ScriptEngineManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.script.ScriptPermissions;

public class ScriptPermissionsAgentImpl implements ScriptPermissionsAgent {
	private final ManagerProvider _managerProvider;

	ScriptPermissionsAgentImpl(final ManagerProvider managerProvider) {
		_managerProvider = managerProvider;
	}

	@Override
	public ScriptPermissions getScriptPermissions() {
		return _managerProvider.getManager(ScriptEngineManager.class).getScriptPermissions();
	}
}

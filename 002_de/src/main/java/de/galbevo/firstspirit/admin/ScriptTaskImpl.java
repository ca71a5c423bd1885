/*
 * Script task that edits the script type, source, parameters and connection properties on the
 * effective task DTO, which is the template's DTO while a template is linked. Each setter checks
 * the entry's change permission before writing. A parameter list snapshot and a built executable
 * are cached alongside the DTO and refreshed when their source data changes.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.scheduler.ScriptTaskDTO;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class ScriptTaskImpl extends ScheduleTaskImpl<ScriptTaskDTO> implements ScriptTask {
	/**
	 * Unmodifiable snapshot of the DTO's parameter map. Its membership does not follow later map
	 * changes, so every parameter mutator rebuilds it through updateParameters().
	 */
	private List<Map.Entry<String, String>> _parameters;
	/**
	 * Cache for getExecutable(); cleared when the source changes.
	 */
	private Executable _executable;

	public ScriptTaskImpl(ScheduleEntryImpl entry, ScriptTaskDTO dto) {
		super(entry, dto);
		
		updateParameters();
	}
	
	@Override
	public Type getType() {
		return getDto().getType();
	}

	@Override
	public void setType(Type type) {
		getScheduleEntry().checkChangePermission();
		
		if (type != getType()) {
			getDto().setType(type);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getSource() {
		return getDto().getSource();
	}

	@Override
	public void setSource(String value) {
		getScheduleEntry().checkChangePermission();
		
		// The source must not be null, since equals is called on it.
		if (!value.equals(getSource())) {
			getDto().setSource(value);
			_executable = null;
			getScheduleEntry().setChanged();
		}
	}
	
	@Override
	public Properties getProperties() {
		return getDto().getProperties();
	}

	
	@Override
	public List<Map.Entry<String, String>> getParameters() {
		return _parameters;
	}

	@Override
	public void setParameter(String name, String value) {
		getScheduleEntry().checkChangePermission();
		
		getDto().getParameters().put(name, value);
		
		updateParameters();
		getScheduleEntry().setChanged(this);
	}
	
	public void setParameters(Map<String, String> parameters) {
		getScheduleEntry().checkChangePermission();

		getDto().getParameters().clear();
		// Replaces all parameters; an empty map leaves none.
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			getDto().getParameters().put(entry.getKey(), entry.getValue());
		}

		updateParameters();
		getScheduleEntry().setChanged(this);
	}
	
	@Override
	public void removeParameter(String name) {
		getScheduleEntry().checkChangePermission();

		Map<String, String> map = getDto().getParameters();
		map.remove(name);
		
		updateParameters();
		getScheduleEntry().setChanged(this);
	}
	
	private void updateParameters() {
		_parameters = Collections.unmodifiableList(new ArrayList<Map.Entry<String, String>>(getDto().getParameters().entrySet()));
	}
	
	@Override
	public Executable getExecutable() {
		if (_executable == null) {
			// Built from the admin connection and the current source on first use, then reused
			// until setSource() clears it.
			_executable = ScriptUtil.getExecutable(getScheduleEntry().getAdminService().getConnection(), getSource());
		}
		return _executable;
	}
	
	@Override
	public void setUseCustomConnection(String login, String password) throws AuthenticationException {
		getScheduleEntry().checkChangePermission();

		final ServerConnection connection = getScheduleEntry().getAdminService().getConnection();
		final UserManager userManager = connection.getManager(UserManager.class);
		UserDTO user = userManager.getUserByLoginName(login);
		// An unknown login fails before the password is validated, and nothing is written to the
		// properties on either failure.
		if (user == null) {
			throw new AuthenticationException("User '" + login + "' not found");
		}
		try {
			userManager.validateUser(login, password);
			
			Properties properties = getDto().getProperties();
			
			properties.setProperty("createConnection", "true");
			properties.setProperty("connectionUser", login);
			// Stores a hash computed from the password and the user, not the password itself.
			properties.setProperty("connectionPassword", UserDTO.computePasswordHash(password, user));
		}
		catch (final InvalidUserException e) {
			throw new AuthenticationException("User '" + login + "' authentication failed", e);
		}
	}
	
	@Override
	public boolean getUseCustomConnection() {
		Properties properties = getDto().getProperties();
		// A missing value, or any value other than "true" ignoring case, means no custom
		// connection.
		return "true".equalsIgnoreCase(properties.getProperty("createConnection"));
	}

	@Override
	public String getCustomConnectionLogin() {
		Properties properties = getDto().getProperties();
		return properties.getProperty("connectionUser");
	}

	@Override
	public void setUseSystemConnection() {
		getScheduleEntry().checkChangePermission();

		Properties properties = getDto().getProperties();
		
		// Removes all three keys written by setUseCustomConnection.
		properties.remove("createConnection");
		properties.remove("connectionUser");
		properties.remove("connectionPassword");
	}
}

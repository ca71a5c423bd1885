package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Represents a script task that can be added to {@link de.galbevo.firstspirit.access.schedule.ScheduleEntry ScheduleEntries}.
 *
 *
 */
public interface ScriptTask extends ScheduleTask {

	/**
	 * Specifies the type of the script.
	 *
	 */
	public static enum Type {

		/**
		 * FS-Studio compatible Groovy script
		 */
		FIRSTspirit,

		/**
		 * extFS-Studio compatible Groovy script
		 */
		extFIRSTspirit

	}



	/**
	 * @return the type of the script task
	 */
	public Type getType();

	/**
	 * @param _type the type of the script. The parameters and environment will be initialized according to this type.
	 */
	public void setType(Type _type);


	/**
	 * @return the groovy source code string that will be evaluated when this {@link ScriptTask} is executed.
	 */
	public String getSource();

	/**
	 * @param _source sets the groovy source code that will be evaluated when this {@link ScriptTask} is executed.
	 */
	public void setSource(String _source);


	/**
	 * @return the properties that will be made available to the executed script as properties
	 */
	public Properties getProperties();

	/**
	 * gets all parameters for this task.
	 * The parameters will set as FirstSPIRIT properties of the context prior to script execution.
	 * 
	 * @return immutable list of all parameters
	 */
	public List<Map.Entry<String, String>> getParameters();

	/**
	 * Sets a property parameter for this script task.
	 * If parameter name and/or value already exist, they will be overridden.
	 * 
	 * @param _name
	 *            parameter name
	 * @param _value
	 *            parameter value
	 */
	public void setParameter(String _name, String _value);

	/**
	 * Removes the parameter with the given name.
	 * 
	 * @param _name
	 *            name of parameter to be removed
	 */
	public void removeParameter(String _name);


	/**
	 * @return a {@link Executable} handle for invoking this scripts execution from other scripts
	 * @see Executable
	 */
	public Executable getExecutable();

	

	/**
	 * Causes scripts executed by this {@link ScriptTask} to authenticate with the specified username and password.
	 * 
	 * @throws AuthenticationException
	 *             if the login and password specified were not correct
	 */
	public void setUseCustomConnection(String _login, String _password) throws AuthenticationException;

	/**
	 * Causes this task to no longer use a custom login but the default login for the system.
	 */
	public void setUseSystemConnection();

	/**
	 * Indicates whether this script task will use a custom set login when it is executed.
	 * This will always happen when the task is executed from a {@link de.galbevo.firstspirit.access.schedule.ScheduleContext ScheduleContext}.
	 * 
	 * @return whether this {@link ScriptTask} will use a custom login or not
	 */
	public boolean getUseCustomConnection();

	/**
	 * @return the custom login that will be used when this script task is executed (if it has been set via {@link #setUseCustomConnection(String, String)})
	 */
	public String getCustomConnectionLogin();
}

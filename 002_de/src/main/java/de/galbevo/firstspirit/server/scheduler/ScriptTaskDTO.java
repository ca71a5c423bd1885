package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class binds together the necessary information required to
 * execute a script on a server task.
 */
public class ScriptTaskDTO extends ScheduleTaskDTO implements XMLSerializerHook {
	// all fields have to be either serializable or transient
	private static final long serialVersionUID = 1;

	private static boolean SERIALIZE_SUPER_CLASS = true;

	/**
	 * Property for creating a connection to the server.
	 */
	public static final String PROPERTY_CREATE_CONNECTION = "createConnection";

	/**
	 * Property for specify the user name of the conenction.
	 */
	public static final String PROPERTY_CONNECTION_USER = "connectionUser";

	/**
	 * Property for specify the password of the conenction.
	 */
	public static final String PROPERTY_CONNECTION_PWD = "connectionPassword";

	// kept for backward-compatibility:
	@Deprecated
	private transient int _type = -1;

	/**
	 * Null until set or defaulted; getType and afterLoad fill it in lazily.
	 */
	private ScriptTask.Type _scriptType;
	private String _source;
	private Properties _properties;
	private Map<String, String> _parameters;

	/**
	 * Constructor for XML deserialization.
	 * SHOULD NEVER BE USED BY DEVELOPERS.
	 */
	ScriptTaskDTO() {
		// Properties and parameters stay null here; their getters create them on first access.
		_scriptType = null;
	}

	/**
	 * Creates new ScriptTaskDTO.
	 * @param name the name of the task
	 */
	public ScriptTaskDTO(final String name) {
		super(name);
		_properties = new Properties();
	}

	/**
	 * Returns the script type this task object contains.
	 *
	 * @return the script type
	 * @see ScriptTask.Type
	 */
	public ScriptTask.Type getType() {
		// A task without a type is treated as extFIRSTspirit, and that default is stored on first
		// read.
		if (_scriptType == null) {
			_scriptType = ScriptTask.Type.extFIRSTspirit;
		}

		return _scriptType;
	}

	/**
	 * Sets the type of the script.
	 *
	 * @param type type of the script as known by the server.
	 */
	public void setType(final ScriptTask.Type type) {
		_scriptType = type;
	}

	@Override
	public String getExecutorClassName() {
		return "de.galbevo.firstspirit.server.scheduler.ScriptTaskExecutor";
	}

	/**
	 * The parameter and property maps are copied one level deep so the clone can change them
	 * independently. Their String values are shared.
	 */
	@Override
	public ScriptTaskDTO clone() {
		final ScriptTaskDTO clone = (ScriptTaskDTO) super.clone();

		if (_parameters != null) {
			clone._parameters = new HashMap<String, String>(_parameters);
		}
		if (_properties != null) {
			clone._properties = new Properties();
			clone._properties.putAll(_properties);
		}

		return clone;
	}

	/**
	 * Returns the source which will be executed by the schedule task executor
	 * if this schedule reaches its runtime.
	 *
	 * @return the source of the schedule
	 */
	public String getSource() {
		return _source;
	}

	/**
	 * Set the sourcecode of the script.
	 *
	 * @param value the new source of the script.
	 */
	public void setSource(final String value) {
		_source = value;
	}

	/**
	 * Returns the properties for the script. Useful for channels.
	 *
	 * @return the properties for the script
	 */
	public Properties getProperties() {
		// Never returns null; the returned object is the live map, so changes to it change this
		// task.
		if (_properties == null) {
			_properties = new Properties();
		}

		return _properties;
	}

	/**
	 * Returns the parameters which will be passed to the script.
	 *
	 * @return the parameters which will be passed to the script
	 */
	public Map<String, String> getParameters() {
		// Never returns null; callers add parameters straight into the returned live map.
		if (_parameters == null) {
			_parameters = new HashMap<String, String>();
		}

		return _parameters;
	}

	@Override
	public void beforeSave() {
	}

	/**
	 * Runs after XML loading. Data stored with only the old int type, or none (-1), and with a
	 * value up to FIRSTspirit's ordinal is moved to extFIRSTspirit. A stored _scriptType is left
	 * unchanged.
	 */
	@Override
	public void afterLoad() {
		if (_scriptType == null && _type <= ScriptTask.Type.FIRSTspirit.ordinal()) {
			setType(ScriptTask.Type.extFIRSTspirit);
		}
	}
}

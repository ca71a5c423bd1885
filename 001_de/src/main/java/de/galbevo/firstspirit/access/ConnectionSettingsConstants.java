package de.galbevo.firstspirit.access;

/**
 * <p>Contains all settings needed in order to connect to a project.</p>
 */
public interface ConnectionSettingsConstants {
	/**
	 * Header name and value that together mark a request as sent by script through XMLHttpRequest,
	 * following the widely used convention. Interface fields are implicitly public, static and
	 * final.
	 */
	static final String HEADER_X_REQUESTED_WITH = "X-Requested-With";
	/**
	 * Every PARAM_ constant below is built from PREFIX, so changing PREFIX renames all
	 * connection-settings request parameters at once. Senders and readers of these parameters must
	 * agree on the same PREFIX.
	 */
	static final String HEADER_X_REQUESTED_WITH_AJAX = "XMLHttpRequest";

	/**
	 * Request parameter name prefix for connection settings.
	 */
	static final String PREFIX = "connectionSettings_";

	/**
	 * Request parameter name for "save connection settings"-action.
	 */
	static final String PARAM_SAVED = PREFIX + "saved";

	/**
	 * Request parameter name for connection indicator.
	 */
	static final String PARAM_USE = PREFIX + "use";

	/**
	 * Request parameter name for caching mode.
	 */
	static final String PARAM_MODE = PREFIX + "mode";

	/**
	 * Request parameter name for HTTPS mode.
	 */
	static final String PARAM_USEHTTPS = PREFIX + "usehttps";

	/**
	 * Request parameter name for the host machine.
	 */
	static final String PARAM_HOST = PREFIX + "host";

	/**
	 * Request parameter name for the host machine port number.
	 */
	static final String PARAM_PORT = PREFIX + "port";

	/**
	 * Request parameter name for the memory value used for startup.
	 */
	static final String PARAM_MEMORY = PREFIX + "memory";

	/**
	 * Request parameter name for the compressed flag.
	 */
	static final String PARAM_COMPRESSION = PREFIX + "compression";

	/**
	 * Request parameter name for the encrypted flag.
	 */
	static final String PARAM_ENCRYPTION = PREFIX + "encryption";

	/**
	 * Request parameter name for the servlet mapping.
	 */
	static final String PARAM_SERVLETZONE = PREFIX + "servletzone";

	/**
	 * Request parameter name for the optional Parameters(JVM's parameters)
	 */
	static final String PARAM_PARAMETERS = PREFIX + "optionalparameters";

	/**
	 * Request parameter name for the selected look & feel
	 */
	static final String PARAM_LOOKANDFEEL = PREFIX + "lookandfeel";

	/**
	 * Request parameter name for using launcher startup
	 */
	@Deprecated
	static final String PARAM_USE_LAUNCHER = PREFIX + "uselauncher";

	/**
	 * Request parameter name for the default applications
	 */
	static final String PARAM_DEFAULT_APPLICATIONS = PREFIX + "defaultapplications";

}

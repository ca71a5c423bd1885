/*
 * Defines string keys for connection settings: the name and value of the HTTP header that marks an
 * AJAX request, and a set of parameter names. Each parameter name is PREFIX joined with a suffix,
 * so PARAM_HOST is "connectionSettings_host" and PARAM_PARAMETERS is
 * "connectionSettings_optionalparameters".
 */
package de.galbevo.firstspirit.access;

public interface ConnectionSettingsConstants {
	public static final String HEADER_X_REQUESTED_WITH = "X-Requested-With";
	public static final String HEADER_X_REQUESTED_WITH_AJAX = "XMLHttpRequest";

	/**
	 * Every PARAM_ constant below is a compile-time concatenation with this value, so changing it
	 * renames all of them at once.
	 */
	public static final String PREFIX = "connectionSettings_";
	public static final String PARAM_SAVED = PREFIX + "saved";
	public static final String PARAM_USE = PREFIX + "use";
	public static final String PARAM_MODE = PREFIX + "mode";
	public static final String PARAM_USEHTTPS = PREFIX + "usehttps";
	public static final String PARAM_HOST = PREFIX + "host";
	public static final String PARAM_PORT = PREFIX + "port";
	public static final String PARAM_MEMORY = PREFIX + "memory";
	public static final String PARAM_COMPRESSION = PREFIX + "compression";
	public static final String PARAM_ENCRYPTION = PREFIX + "encryption";
	public static final String PARAM_SERVLETZONE = PREFIX + "servletzone";
	public static final String PARAM_PARAMETERS = PREFIX + "optionalparameters";
	public static final String PARAM_LOOKANDFEEL = PREFIX + "lookandfeel";
	public static final String PARAM_USE_LAUNCHER = PREFIX + "uselauncher";
	public static final String PARAM_DEFAULT_APPLICATIONS = PREFIX + "defaultapplications";
}

package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.module.WebEnvironment;

import java.io.File;
import java.util.Locale;

public class WebAppUtil {

    private static final String PROJECT_WAR_PREFIX = "project_";

    private static final String GLOBAL_WAR_PREFIX = "global";

    public static final String PROJECT_WAR_SUFFIX = ".war";

    /** @see de.galbevo.firstspirit.io.servlet.logging.RemoteLoggingDispatcher */
    private static final String REMOTE_LOGGING_CLASS = "de.galbevo.firstspirit.io.servlet.logging.RemoteLoggingDispatcher";

    /** The XML-registration for the servlet-listener.
     * @see de.galbevo.firstspirit.io.servlet.logging.RemoteLoggingDispatcher
     */
    static final String REMOTE_LOGGING_REGISTRATION = "" +
			"\t<listener>\n" +
			"\t\t<listener-class>" + REMOTE_LOGGING_CLASS + "</listener-class>\n" +
			"\t</listener>\n";

    public static String getWarFileName(final WebAppType webAppType) {
		// Global types use the bare id, e.g. "fs5root.war", while project types use the web app
		// name, e.g. "fs5preview_12.war".
		return getWarFileName(webAppType.isGlobal() ? webAppType.getId() : getWebAppName(webAppType));
	}

	public static String getWebAppName(final WebAppType webAppType) {
		if (webAppType.isGlobal()) {
			// For example FS5ROOT gives "global_fs5root".
			return GLOBAL_WAR_PREFIX + '_' + webAppType.getId();
		}
		switch (webAppType.getWebScope()) {
			case PREVIEW:
			case STAGING:
			case WEBEDIT:
				return webAppType.getId() + '_' + webAppType.getProjectId();
			default:
				// Reached for LIVE and any other scope, e.g. project 12 in LIVE gives
				// "project_12_live".
				return PROJECT_WAR_PREFIX + webAppType.getProjectId() + '_' + webAppType.getWebScope().toString().toLowerCase(Locale.ENGLISH);
		}
	}

	private static String getWarFileName(final String baseName) {
		return baseName + ".war";
	}

	public static String getWebAppContextName(final long projectId, final WebEnvironment.WebScope webScope) {
		switch (webScope) {
			case PREVIEW:
				return '/' + WebAppType.FS5PREVIEW.getId() + '_' + projectId;
			case STAGING:
				return '/' + WebAppType.FS5STAGING.getId() + '_' + projectId;
			case WEBEDIT:
				return '/' + WebAppType.FS5WEBEDIT.getId() + '_' + projectId;
			case LIVE:
				// Live web apps sit at the root context, so the project id plays no part in the
				// path.
				return "/";
			default:
				throw new IllegalArgumentException("unknown web-scope: " + webScope);
		}
	}

	public static String getContextName(final ServerManager serverManager, final WebAppType type) {
		return serverManager.getProperty(type.getUrlPropertyKey());
	}

	public static String getComponentId(final String... parts) {
		final StringBuilder stringBuilder = new StringBuilder();
		for (final String part : parts) {
			// Null parts are skipped without a separator, so ("a", null, "b") gives "a.b" and no
			// parts give "".
			if (part != null) {
				if (stringBuilder.length() > 0) {
					stringBuilder.append('.');
				}
				stringBuilder.append(part);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * This method will add the logging-servlet-definition into the {@code web.xml} configuration.
	 *
	 * @param	webXml	The original XML web.xml configuration.
	 * @return	The same XML configuration but with the logging definition, when one did not exist.
	 * @see de.galbevo.firstspirit.io.servlet.logging.RemoteLoggingDispatcher
	 */
	static String insertRemoteLoggingServletDefinition(String webXml) {
		// Checking for the class name keeps repeated calls from adding the listener twice; the
		// listener goes before the closing web-app tag.
		if (!webXml.contains(REMOTE_LOGGING_CLASS)) {
			webXml = StringUtil.replaceInString(webXml, "</web-app>", REMOTE_LOGGING_REGISTRATION + "</web-app>");
		}
		return webXml;
	}

	public static boolean isIdValid(final ServerConnection connection, final String id)
	{
		// The id must be non-empty, hold only ASCII letters, digits and underscores, and not
		// already have a name property registered.
		return !id.isEmpty() && id.equals(de.galbevo.common.StringUtil.stripIllegalChars(id, "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_"))
			&& connection.getManager(ServerManager.class).getProperty(WebAppType.fromId(id).getNamePropertyKey(), null) == null;
	}

	public static boolean isContextNameValid(final ServerConnection connection, final String id, final String contextName)
	{
		if (contextName.isEmpty())
		{
			return false;
		}
		final ServerManager srvMgr = connection.getManager(ServerManager.class);
		for (final WebAppType webAppType : connection.getManager(WebAppManager.class).getGlobalWebApps(true))
		{
			// The app being edited is skipped so it can keep its own current context name.
			if (!id.equals(webAppType.getId()))
			{
				final String webAppContextName = srvMgr.getProperty(webAppType.getContextPathPropertyKey(), null);
				if (contextName.equals(webAppContextName))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Detects for a given path, if it was inside a VCS-Repository by traversing up directories.
	 *
	 * @param file The initial file or path for which the detection should be performed.
	 * @return Returns {@code true} if the given path, or one of the parent directories for it, is a repository.
	 */
	public static boolean detectVCS(File file) {
		File tmp = file;
		// A file is checked from its directory; a path that does not exist is checked as given.
		if (tmp.isFile()) {
			tmp = tmp.getParentFile();
		}
		// Walks up to the filesystem root; a relative path without a parent stops at its top-level
		// name.
		while (tmp != null) {
			if (new File(tmp, ".svn").isDirectory()) {
				return true;
			}
			if (new File(tmp, ".git").isDirectory()) {
				return true;
			}
			tmp = tmp.getParentFile();
		}
		return false;
	}

	/**
	 * Whether the server runs as a local development environment (server property {@code DEV_ENVIRONMENT}),
	 * where web applications may be served from version controlled source folders.
	 */
	public static boolean isDevEnvironment(final ServerManager serverManager) {
		return serverManager.getBooleanProperty("DEV_ENVIRONMENT", false);
	}
}

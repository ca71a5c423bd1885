package de.galbevo.firstspirit.server.module;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.module.WebEnvironment;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@code WebAppType} instance describes a type of web application within the CMS system.
 * There are global web applications (root, web monitoring application)
 * and project-related web applications (preview, staging, webedit, live).
 * Instances of the global application types can be requested by using the {@code FS5xyz} static fields provided by this class.
 * Instances of the project-related application types have to be created using the
 * {@link #WebAppType(long, de.galbevo.firstspirit.module.WebEnvironment.WebScope) constructor}.
 */
public class WebAppType implements Serializable
{

	private static final long serialVersionUID = 5L;

	/**
	 * Global types carry project id -1, which isGlobal treats as "not bound to a project".
	 */
	public static final WebAppType FS5ROOT = new WebAppType("fs5root", -1L, "global_fs4root",
		"WEBAPP_ROOT_NAME",
		"WEBAPP_ROOT_URL",
		"WEBAPP_ROOT_URL",
		"WEBAPP_ROOT_PATH",
		"active.webserver.fs5root",
		"WEBAPP_ROOT_SELECTED_PLUGGABILITY_SETTING",
		WebEnvironment.WebScope.GLOBAL,
		true);


	public static final WebAppType FS5WEBMON = new WebAppType("fs5webmon", -1L, "global_fs4webmon",
		"WEBAPP_WEBMON_NAME",
		"WEBAPP_WEBMON_URL",
		"WEBAPP_WEBMON_URL",
		"WEBAPP_WEBMON_PATH",
		"active.webserver.fs5webmon",
		"WEBAPP_WEBMON_SELECTED_PLUGGABILITY_SETTING",
		WebEnvironment.WebScope.GLOBAL,
		false);

	public static final WebAppType FS5WEBEDIT = new WebAppType("fs5webedit", -1L, "global_fs5webedit",
		"WEBAPP_WEBEDIT5_NAME",
		"WEBAPP_WEBEDIT5_URL",
		"WEBAPP_WEBEDIT5_URL",
		"WEBAPP_WEBEDIT5_PATH",
		"active.webserver.fs5webedit",
		"WEBAPP_WEBEDIT5_SELECTED_PLUGGABILITY_SETTING",
		WebEnvironment.WebScope.WEBEDIT,
		true);

	public static final WebAppType FS5STAGING = new WebAppType("fs5staging", -1L, "global_fs4staging",
		"WEBAPP_STAGING_NAME",
		"WEBAPP_STAGING_URL",
		"WEBAPP_STAGING_URL",
		"WEBAPP_STAGING_PATH",
		"active.webserver.fs5staging",
		"WEBAPP_STAGING_SELECTED_PLUGGABILITY_SETTING",
		WebEnvironment.WebScope.STAGING,
		true);

	public static final WebAppType FS5PREVIEW = new WebAppType("fs5preview", -1L, "global_fs4preview",
		"WEBAPP_PREVIEW_NAME",
		"WEBAPP_PREVIEW_URL",
		"WEBAPP_PREVIEW_URL",
		"WEBAPP_PREVIEW_PATH",
		"active.webserver.fs5preview",
		"WEBAPP_PREVIEW_SELECTED_PLUGGABILITY_SETTING",
		WebEnvironment.WebScope.PREVIEW,
		true);

	/**
	 * LIVE has empty property keys and is left out of ALL, so valueOf(String) never returns it and
	 * isMainWebAppType is false for it.
	 */
	public static final WebAppType LIVE = new WebAppType("fs4live", -1L, "global_fs4live",
		"",
		"",
		"",
		"",
		"",
		"",
		WebEnvironment.WebScope.LIVE,
		false);

	/**
	 * Insertion order fixes the order in which values() returns the types and in which
	 * valueOf(String) matches them.
	 */
	private static final Set<WebAppType> ALL = new LinkedHashSet<WebAppType>();

	static
	{
		ALL.add(FS5ROOT);
		ALL.add(FS5WEBMON);
		ALL.add(FS5PREVIEW);
		ALL.add(FS5STAGING);
		ALL.add(FS5WEBEDIT);
	}

	private final String _id;
	private final long _projectId;
	private final WebEnvironment.WebScope _webScope;

	private final String _resBundleKey;
	private final String _namePropertyKey;
	private final String _urlPropertyKey;
	private final String _pathPropertyKey;
	private final String _activeWebServerPropertyKey;
	private final String _selectedPluggabilitySettingPropertyKey;
	private final String _contextPathPropertyKey;
	private final boolean _configurable;

	/**
	 * Builds a global type for an id that is not a main type, deriving each property key from the
	 * id; for id "X" the name key is "WEBAPP_X_NAME".
	 */
	private WebAppType(final String id)
	{
		this(id, -1L, "global_fs4global", "WEBAPP_" + id + "_NAME",
			"WEBAPP_" + id + "_URL", "WEBAPP_" + id + "_CONTEXT_NAME",
			"WEBAPP_" + id + "_PATH", "WEBAPP_" + id + "_ACTIVE_WEBSERVER",
			"WEBAPP_" + id + "_SELECTED_PLUGGABILITY_SETTING", WebEnvironment.WebScope.GLOBAL, true);
	}

	/**
	 * Creates a new {@code WebAppType} based on the static type for the given scope and provides some {@code projectId}
	 * information with it.
	 *
	 * @param projectId The ID of the project, this type is about.
	 * @param webScope  The scope of the web application for which the instance is created.
	 * @throws IllegalArgumentException If the scope is not one of {@link WebEnvironment.WebScope#PREVIEW PREVIEW},
	 *                                  {@link WebEnvironment.WebScope#LIVE LIVE},
	 *                                  {@link WebEnvironment.WebScope#STAGING STAGING} or
	 *                                  {@link WebEnvironment.WebScope#WEBEDIT WEBEDIT}.
	 */
	@SuppressWarnings("RedundantThrows")
	public WebAppType(final long projectId, final WebEnvironment.WebScope webScope) throws IllegalArgumentException
	{
		// The project type copies every key of the static type for the scope; only the project id
		// differs.
		this(valueOf(webScope), projectId);
	}

	private static WebAppType valueOf(final WebEnvironment.WebScope webScope) throws IllegalArgumentException
	{
		// A null scope makes the switch throw a NullPointerException, not an
		// IllegalArgumentException.
		switch (webScope)
		{
			case PREVIEW:
				return FS5PREVIEW;
			case LIVE:
				return LIVE;
			case STAGING:
				return FS5STAGING;
			case WEBEDIT:
				return FS5WEBEDIT;
			default:
				throw new IllegalArgumentException("unsupported web-scope: " + webScope);
		}
	}

	private WebAppType(final WebAppType copyOf, final long projectId)
	{
		_id = copyOf._id;
		_projectId = projectId;
		_webScope = copyOf._webScope;
		_namePropertyKey = copyOf._namePropertyKey;
		_contextPathPropertyKey = copyOf._contextPathPropertyKey;
		_pathPropertyKey = copyOf._pathPropertyKey;
		_activeWebServerPropertyKey = copyOf._activeWebServerPropertyKey;
		_selectedPluggabilitySettingPropertyKey = copyOf._selectedPluggabilitySettingPropertyKey;
		_resBundleKey = copyOf._resBundleKey;
		_urlPropertyKey = copyOf._urlPropertyKey;
		// Project-bound copies are always configurable, even when the static type they copy is
		// not.
		_configurable = true;
	}

	private WebAppType(final String id, final long projectId, final String resBundleKey,
					   final String namePropertyKey, final String urlPropertyKey, final String contextPathPropertyKey,
					   final String pathPropertyKey, final String activeWebServerPropertyKey,
					   final String selectedPluggabilitySettingPropertyKey, final WebEnvironment.WebScope webScope,
					   final boolean configurable)
	{
		_id = id;
		_projectId = projectId;
		_resBundleKey = resBundleKey;
		_namePropertyKey = namePropertyKey;
		_urlPropertyKey = urlPropertyKey;
		_contextPathPropertyKey = contextPathPropertyKey;
		_pathPropertyKey = pathPropertyKey;
		_activeWebServerPropertyKey = activeWebServerPropertyKey;
		_selectedPluggabilitySettingPropertyKey = selectedPluggabilitySettingPropertyKey;
		_webScope = webScope;
		_configurable = configurable;
	}

	@Override
	public String toString()
	{
		return getId();
	}

	public String getId()
	{
		return _id;
	}

	public long getProjectId()
	{
		return _projectId;
	}

	public boolean isConfigurable()
	{
		return _configurable;
	}

	public boolean isMainWebAppType()
	{
		// Equality includes the project id, so a project-bound copy is never a main type even
		// though it shares the id.
		return ALL.contains(this);
	}

	public static Set<WebAppType> values()
	{
		// The live set is returned, so a caller can alter the registry for all users.
		return ALL;
	}

	public String getBundleKey()
	{
		return _resBundleKey;
	}

	public String getUrlPropertyKey()
	{
		return _urlPropertyKey;
	}

	public String getNamePropertyKey()
	{
		return _namePropertyKey;
	}

	public String getPathPropertyKey()
	{
		return _pathPropertyKey;
	}

	public String getContextPathPropertyKey()
	{
		return _contextPathPropertyKey;
	}

	public String getActiveWebServerPropertyKey()
	{
		return _activeWebServerPropertyKey;
	}

	public String getSelectedPluggabilitySettingPropertyKey()
	{
		return _selectedPluggabilitySettingPropertyKey;
	}

	/**
	 * All main web-application-types are (as singleton) registered within a static context.
	 * This method can be used to get one of the global {@link #FS5ROOT ROOT}, {@link #FS5WEBMON WEBMON},
	 * {@link #FS5PREVIEW PREVIEW}, {@link #FS5STAGING STAGING} or {@link #FS5WEBEDIT WEBEDIT} web-application-types.
	 *
	 * @param id The ID of the web-application-type (compared ignoring case).
	 * @return The appropriate web-application-type instance for the specified ID, or {@code null} if there is none.
	 */
	public static WebAppType valueOf(final String id)
	{
		for (final WebAppType webAppType : ALL)
		{
			// A null id throws NullPointerException here.
			if (id.equalsIgnoreCase(webAppType.getId()))
			{
				return webAppType;
			}
		}
		return null;
	}

	public static WebAppType fromId(String id)
	{
		final WebAppType systemWebAppType = valueOf(id);
		// Unknown ids get a new instance each call; it equals other instances with the same id
		// because equality compares values.
		return (systemWebAppType != null) ? systemWebAppType : new WebAppType(id);
	}

	public WebEnvironment.WebScope getWebScope()
	{
		return _webScope;
	}

	public boolean isGlobal()
	{
		return _projectId == -1L;
	}

	@Override
	public boolean equals(final Object o)
	{
		return this == o || o instanceof WebAppType && equals((WebAppType) o);
	}

	private boolean equals(final WebAppType that)
	{
		return _projectId == that._projectId && Objects.equal(_id, that._id) && _webScope == that._webScope;
	}

	@Override
	public int hashCode()
	{
		int result = _id != null ? _id.hashCode() : 0;
		// Folds the long into an int, e.g. project id 5 adds 5 and -1 adds 0 since the high and
		// low halves cancel.
		result = 31 * result + (int) (_projectId ^ (_projectId >>> 32));
		result = 31 * result + (_webScope != null ? _webScope.hashCode() : 0);
		return result;
	}

}

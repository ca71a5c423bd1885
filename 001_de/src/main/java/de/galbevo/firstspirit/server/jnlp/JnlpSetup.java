/*
 * Builds the launch settings and the property map for a Java Web Start launch of one of three
 * desktop applications, picked by the request's "app" parameter. The static create method fills
 * everything. It sets no-cache headers, then merges values into one TreeMap in a fixed order where
 * later puts override earlier ones. The sources are server manager properties, feature switches,
 * the user's saved connection settings, request parameters and the web start configuration for the
 * app. The getters only read what create left behind, except that getProperties hands out the live
 * map.
 */
package de.galbevo.firstspirit.server.jnlp;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.admin.WebstartConfiguration;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.HttpClientCookieJar;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.application.ApplicationPlugin;
import de.galbevo.firstspirit.server.application.ServerManagerApplicationPlugin;
import de.galbevo.firstspirit.server.application.SiteArchitectApplicationPlugin;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Configuration for a JNLP launch of one of the FirstSpirit applications.
 */
public class JnlpSetup {

	/** Property name of the JVM startup arguments. */
	static final String JVM_ARGS = "java-vm-args";

	/** Supported values of the "app" request parameter. */
	public static final String APP_ADMIN = "admin";
	public static final String APP_CLIENT = "client";
	public static final String APP_VIEWER = "viewer";

	/**
	 * Prefixes recognised by resolveParameter in a login.* value: "$cookie.sid" reads the cookie
	 * named "sid" and "$session.user" reads the session attribute "user", instead of using the
	 * text as it stands.
	 */
	private static final String RESOLVE_COOKIE = "$cookie.";
	private static final String RESOLVE_SESSION = "$session.";

	/**
	 * Prepared JNLP properties.
	 */
	private final Map<String, String> _properties = new TreeMap<>();

	/**
	 * Stays null for the viewer app, the only branch without a plugin type.
	 */
	private Class<? extends ApplicationPlugin> _pluginType;
	private String _title;
	private String _className;
	private String _maxHeapSize;
	private String _baseUrl;
	private Project _project;

	/**
	 * Package-private; create sets every field below, except _project, which stays null unless a
	 * numeric project or projectId parameter names a project.
	 */
	JnlpSetup() {
	}

	/**
	 * Creates JNLP setup using the current configuration of this server.
	 *
	 * @param request  The current HTTP request.
	 * @param response The HTTP response.
	 *
	 * @throws ServletException             Invalid given application type.
	 * @throws UnsupportedEncodingException Something went wrong with the encoding.
	 */
	public static JnlpSetup create(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, UnsupportedEncodingException {
		final JnlpSetup setup = new JnlpSetup();
		// Runs before anything can throw, so the no-cache headers are already on the response even
		// when the app value is rejected.
		setup.prepare(response);

		final String app = request.getParameter("app");

		final String appLogin;
		final String configName;
		final String registryFile;

		// A missing "app" means client. The viewer reuses the admin login and admin web start
		// configuration but has its own registry file. Unknown values fail before any connection
		// is looked up.
		if (APP_ADMIN.equals(app)) {
			setup._className = "de.galbevo.firstspirit.admin.gui.CMSAdminConsole";
			setup._title     = "FirstSpirit ServerManager";
			setup._pluginType = ServerManagerApplicationPlugin.class;
			appLogin         = APP_ADMIN;
			configName       = APP_ADMIN;
			registryFile     = "AdminManager.properties";
		} else if (app == null || APP_CLIENT.equals(app)) {
			setup._className = "de.galbevo.firstspirit.client.JavaClient";
			setup._title     = "FirstSpirit SiteArchitect";
			setup._pluginType = SiteArchitectApplicationPlugin.class;
			appLogin         = APP_CLIENT;
			configName       = APP_CLIENT;
			registryFile     = "FactoryRegistry.properties";
		} else if (APP_VIEWER.equals(app)) {
			setup._className = "de.galbevo.firstspirit.admin.repository.RepositoryViewer";
			setup._title     = "FirstSpirit RepositoryViewer";
			setup._pluginType = null;
			appLogin         = APP_ADMIN;
			configName       = APP_ADMIN;
			registryFile     = "RepositoryViewer.properties";
		} else {
			throw new ServletException("Unknown application provided");
		}
		setup._properties.put("registry.file", registryFile);

		final WebConnection connection = WebAuthentication.getConnection(request);

		final WebstartConfiguration configuration = connection.getServerConfiguration().getWebstartConfiguration(configName);

		final ServerManager serverManager = connection.getManager(ServerManager.class);

		final UserImpl user = connection.getUser();
		final Map<String, String> bindings = user.getUserBindings();

		// Saved user settings count only when the saved marker exists and the use flag is exactly
		// "true". Every later user-binding branch checks isConnectionSettingsUse, so saved values
		// are otherwise ignored.
		final boolean isConnectionSettingsSaved = bindings.get("connectionSettings_saved") != null;
		final boolean isConnectionSettingsUse   = isConnectionSettingsSaved && "true".equals(bindings.get("connectionSettings_use"));

		setup._properties.put(JVM_ARGS, connection.getManager(ServerManager.class).getProperty("JNLP_JVM_ARGS", null));

		final String reqLocale = request.getParameter("locale");
		if (!StringUtil.isEmpty(reqLocale)) {
			setup._properties.put("locale", reqLocale);
		}

		setup._properties.put("sun.java2d.d3d", "true");
		setup._properties.put("maximize", "false");

		final Map<String, Boolean> featureSwitches = serverManager.getFeatureSwitches();
		for (final Map.Entry<String, Boolean> entry : featureSwitches.entrySet()) {
			setup._properties.put(entry.getKey(), String.valueOf(entry.getValue()));
		}

		// 1. Try user bindings
		String parameters = bindings.get("connectionSettings_optionalparameters");
		if (StringUtil.isEmpty(parameters) || !isConnectionSettingsUse) {
			parameters = configuration.getParameters();
		}
		// The server JVM args are saved and restored around the request's "parameters", so the
		// request cannot replace them. The configured or user parameters applied next can still
		// set them, and they win over request values for the same key.
		final String jvmArgs = setup._properties.get(JVM_ARGS);
		applyParameters(request.getParameter("parameters"), setup._properties);
		setup._properties.put(JVM_ARGS, jvmArgs);
		applyParameters(parameters, setup._properties);

		final StringBuilder baseURL = new StringBuilder();
		baseURL.append(request.isSecure() ? "https://" : "http://");
		baseURL.append(request.getServerName());
		if (request.getServerPort() != (request.isSecure() ? 443 : 80)) {
			baseURL.append(':');
			baseURL.append(request.getServerPort());
		}
		setup._baseUrl = baseURL.toString();

		// Precedence is saved memory, then the request's "memory", then a positive configured
		// memory; each is a megabyte count, so "2048" becomes "2048m".
		setup._maxHeapSize = "1024m";

		final String memory = bindings.get("connectionSettings_memory");
		if (!StringUtil.isEmpty(memory) && isConnectionSettingsUse) {
			setup._maxHeapSize = memory + 'm';
		} else {
			final String reqMemory = request.getParameter("memory");
			if (!StringUtil.isEmpty(reqMemory)) {
				setup._maxHeapSize = reqMemory + 'm';
			} else if (configuration.getMemory() > 0) {
				setup._maxHeapSize = configuration.getMemory() + "m";
			}
		}

		String webstartMode = "HTTP";

		final String mode = bindings.get("connectionSettings_mode");
		if (!StringUtil.isEmpty(mode) && isConnectionSettingsUse) {
			// A saved mode of "1" means HTTP and any other saved value means SOCKET; a request
			// "mode" is copied verbatim without such mapping.
			webstartMode = String.valueOf(1).equals(mode) ? "HTTP" : "SOCKET";
		} else {
			final String reqMode = request.getParameter("mode");
			if (!StringUtil.isEmpty(reqMode)) {
				webstartMode = reqMode;
			} else if (!configuration.getConnectionMode().isEmpty()) {
				webstartMode = configuration.getConnectionMode();
			}
		}

		String webstartHost = request.getServerName();

		String host;
		// While saved settings are in use the request "host" is never consulted, even when the
		// saved host is empty. The fallback is the configured host, then the request's server
		// name.
		if (isConnectionSettingsUse) {
			host = bindings.get("connectionSettings_host");
		} else {
			host = request.getParameter("host");
		}
		if (!StringUtil.isEmpty(host)) {
			webstartHost = host;
		} else if (!configuration.getHost().isEmpty()) {
			webstartHost = configuration.getHost();
		}

		String port;
		if (isConnectionSettingsUse) {
			port = bindings.get("connectionSettings_port");
		} else {
			port = request.getParameter("port");
		}

		boolean webstartUsedRequestPort = false;
		String webstartPort;
		// Port precedence: an explicit port first. A SOCKET launch to the request's own host gets
		// the server socket port. A positive configured port applies only when the configured mode
		// equals the chosen mode. Otherwise the request's own port is used.
		if (!StringUtil.isEmpty(port)) {
			webstartPort = port;
		} else {
			if (webstartMode.equals("SOCKET") && webstartHost.equals(request.getServerName())) {
				webstartPort = connection.getServerConfiguration().getSocketPort();
			} else if (configuration.getPort() > 0 && configuration.getConnectionMode().equals(webstartMode)) {
				webstartPort = String.valueOf(configuration.getPort());
			} else {
				// Marks the fallback to the request port, so usehttps below then follows
				// request.isSecure() rather than the configured flag.
				webstartUsedRequestPort = true;
				webstartPort = String.valueOf(request.getServerPort());
			}
		}

		final String useHttps = bindings.get("connectionSettings_usehttps");

		String webstartUseHttps;
		if (!StringUtil.isEmpty(useHttps) && isConnectionSettingsUse) {
			webstartUseHttps = useHttps;
		} else {
			final String reqUseHttps = request.getParameter("usehttps");
			if (!StringUtil.isEmpty(reqUseHttps)) {
				webstartUseHttps = reqUseHttps;
			} else {
				if (webstartUsedRequestPort) {
					webstartUseHttps = Boolean.toString(request.isSecure());
				} else {
					webstartUseHttps = Boolean.toString(configuration.getUseHttps());
				}
			}
		}

		final String compression = bindings.get("connectionSettings_compression");
		if (!StringUtil.isEmpty(compression) && isConnectionSettingsUse) {
			setup._properties.put("compression", compression);
		} else {
			// A negative configured compression or encryption leaves the property out entirely.
			if (configuration.getCompression() >= 0) {
				setup._properties.put("compression", String.valueOf(configuration.getCompression()));
			}
		}

		final String encryption = bindings.get("connectionSettings_encryption");
		if (!StringUtil.isEmpty(encryption) && isConnectionSettingsUse) {
			setup._properties.put("encryption", encryption);
		} else {
			if (configuration.getEncryption() >= 0) {
				setup._properties.put("encryption", String.valueOf(configuration.getEncryption()));
			}
		}

		final String servletZone = bindings.get("connectionSettings_servletzone");
		if (!StringUtil.isEmpty(servletZone) && isConnectionSettingsUse) {
			setup._properties.put("servletZone", servletZone);
		} else {
			if (!StringUtil.isEmpty(configuration.getServletZone())) {
				setup._properties.put("servletZone", configuration.getServletZone());
			} else {
				// Last fallback for servletZone; if the webapp root is empty too, no servletZone
				// property is set.
				String webappRoot = connection.getServerConfiguration().getWebappRoot();
				if (!StringUtil.isEmpty(webappRoot)) {
					setup._properties.put("servletZone", webappRoot);
				}
			}
		}
		final String reqProject = request.getParameter("project");
		if (!StringUtil.isEmpty(reqProject)) {
			setup._properties.put("project", reqProject);
			try {
				final long projectId = Long.parseLong(reqProject);
				setup._project = connection.getProjectById(projectId);
			} catch (final NumberFormatException ignored) {
			}
		}

		// projectId is handled after project, so when both are numeric, projectId decides
		// _project. A non-numeric value is still stored as a property but leaves _project as it
		// was.
		final String reqProjectId = request.getParameter("projectId");
		if (!StringUtil.isEmpty(reqProjectId)) {
			setup._properties.put("projectId", reqProjectId);
			try {
				final long projectId = Long.parseLong(reqProjectId);
				setup._project = connection.getProjectById(projectId);
			} catch (final NumberFormatException ignored) {
			}
		}

		// Relay "login.*" arguments, resolving cookie and session references
		final Enumeration<?> plist = request.getParameterNames();
		while (plist.hasMoreElements()) {
			final String key = plist.nextElement().toString();
			if (key.startsWith("login.")) {
				final String value = resolveParameter(request, request.getParameter(key));
				// References to a missing cookie or session attribute resolve to null and are
				// skipped, so no property is stored for them.
				if (value != null) {
					setup._properties.put(key, value);
				}
			}
		}

		// An explicit login is passed through without a ticket. Otherwise the app's login is used,
		// and a fresh ticket from the connection replaces any login.ticket relayed above.
		final String reqLogin = request.getParameter("login");
		if (!StringUtil.isEmpty(reqLogin)) {
			setup._properties.put("login", reqLogin);
		} else {
			setup._properties.put("login", appLogin);
			setup._properties.put("login.ticket", connection.createTicket());
		}

		// Relay an "id" argument as "gotoId"
		if (request.getParameter("id") != null) {
			setup._properties.put("gotoId", request.getParameter("id"));
		}

		// Relay an "entity" argument
		if (request.getParameter("entity") != null) {
			setup._properties.put("entity", request.getParameter("entity"));
		}

		final List<String> homeDirProperties = Arrays.asList(
				"CLIENT_HOME_DIR_AIX",
				"CLIENT_HOME_DIR_LINUX",
				"CLIENT_HOME_DIR_MAC",
				"CLIENT_HOME_DIR_SOLARIS",
				"CLIENT_HOME_DIR_WINDOWS",
				"CLIENT_HOME_DIR"
		);
		for (String homeDirProperty : homeDirProperties) {
			final boolean specificHomeDirProperty = !homeDirProperty.equals("CLIENT_HOME_DIR");

			// Specific home dir properties are skipped once CLIENT_HOME_DIR is already set; existing values are kept
			if (specificHomeDirProperty && setup._properties.containsKey("CLIENT_HOME_DIR") || setup._properties.containsKey(homeDirProperty)) {
				continue;
			}
			// The server manager value may be null; it is stored as is, which also blocks later
			// specific entries once CLIENT_HOME_DIR is present.
			setup._properties.put(homeDirProperty, serverManager.getProperty(homeDirProperty));
		}

		// These puts come after all parameter handling, so the fixed login type and the computed
		// connection values override the same keys from parameters or login.* arguments.
		setup._properties.put("login.type", "MAIN");

		setup._properties.put("mode", webstartMode);
		setup._properties.put("host", webstartHost);
		setup._properties.put("port", webstartPort);

		setup._properties.put("usehttps", webstartUseHttps);

		setup._properties.put("url", baseURL.toString());

		// Pass the configured client cookies of the request on as "COOKIE_<name>" properties
		final String clientCookieNames = serverManager.getProperty("clientCookieNames");
		// Each configured name, trimmed, is matched against every request cookie. A match becomes
		// a "COOKIE_<name>" property whose key passes through normalizeAttribute and whose value
		// is the cookie as serialized by cookie2String.
		for (final String cookieName: StringUtil.explode(clientCookieNames, ",")) {
			final String cookieNameTrimmed = cookieName.trim();
			final Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (final Cookie cookie : cookies) {
					if (cookie.getName().equals(cookieNameTrimmed)) {
						setup._properties.put(XmlUtilities.normalizeAttribute("COOKIE_" + cookieNameTrimmed), HttpClientCookieJar.cookie2String(cookie));
					}
				}
			}
		}

		return setup;
	}

	/**
	 * Returns the first cookie whose name matches, run through mayDecode; null when the request
	 * has no cookies or none match.
	 */
	private static String getCookieValue(final HttpServletRequest request, final String name) {
		final Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (final Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return mayDecode(cookie.getValue());
				}
			}
		}
		return null;
	}

	/**
	 * Splits on ';', trims each part and splits it at the first '='. "a=1; b ;c=x=y" puts a="1",
	 * b="" and c="x=y", overwriting keys already in the map.
	 */
	private static void applyParameters(final String parameters, final Map<String, String> properties) {
		if (StringUtil.isEmpty(parameters)) {
			return;
		}

		final StringTokenizer tok = new StringTokenizer(parameters, ";");
		while (tok.hasMoreTokens()) {
			final String expr = tok.nextToken().trim();

			final int pos = expr.indexOf('=');
			if (pos >= 0) {
				properties.put(expr.substring(0, pos), expr.substring(pos + 1));
			} else {
				properties.put(expr, "");
			}
		}
	}

	/**
	 * Only text containing '%' is URL-decoded as UTF-8, so "a%20b" becomes "a b" while "a+b" is
	 * returned unchanged. On an encoding exception the raw text is returned.
	 */
	private static String mayDecode(final String text) {
		try {
			if (text != null && text.contains("%")) {
				return URLDecoder.decode(text, "UTF-8");
			}
		} catch (final UnsupportedEncodingException ignore) {
		}
		return text;
	}

	/**
	 * Resolves 'dynamic parameters' from request and session.
	 *
	 * @param request   The request to use
	 * @param parameter The raw parameter. Might be a plain text value OR a definition to cookie or session value when starting with:
	 *                  <code>"$cookie."</code> or <code>"$session."</code>.
	 *
	 * @return The resolved parameter (or <code>null</code>, when referenced cookie/session variable is missing).
	 */
	private static String resolveParameter(final HttpServletRequest request, final String parameter) {
		if (parameter == null) {
			return null;
		} else if (parameter.startsWith(RESOLVE_COOKIE)) {
			return getCookieValue(request, parameter.substring(RESOLVE_COOKIE.length()));
		} else if (parameter.startsWith(RESOLVE_SESSION)) {
			// getSession() without arguments creates a session when none exists; a missing
			// attribute yields null, and otherwise the attribute's toString() is used.
			final Object obj = request.getSession().getAttribute(parameter.substring(RESOLVE_SESSION.length()));
			return obj != null ? obj.toString() : null;
		} else {
			return parameter;
		}
	}

	/**
	 * Last-Modified and Date are both set to the current time and max-age is 0, so a client
	 * revalidates instead of reusing a stored JNLP response.
	 */
	public void prepare(final HttpServletResponse response) {
		// never cache jnlp-files
		response.setDateHeader("Last-Modified", System.currentTimeMillis());
		response.addDateHeader("Date", System.currentTimeMillis());
		response.setHeader("Cache-Control", "max-age=0");
	}

	/**
	 * Returns all JNLP properties.
	 *
	 * @return A {@link Map} of properties.
	 */
	public Map<String, String> getProperties() {
		// Returns the internal map itself, not a copy, so changes made by callers change this
		// setup.
		return _properties;
	}

	/**
	 * Returns the value of the defined property.
	 *
	 * @param key           The key (name) of the property.
	 * @param defaultString The value which should be returned when no value was found for given key.
	 *
	 * @return The value of this key.
	 */
	public String getProperty(String key, String defaultString) {
		// A key that is present but mapped to null also yields the default.
		String value = _properties.get(key);
		if (value != null) {
			return value;
		} else {
			return defaultString;
		}
	}

	public Class<? extends ApplicationPlugin> getPluginType() {
		return _pluginType;
	}

	public String getTitle() {
		return _title;
	}

	public String getClassName() {
		return _className;
	}

	/**
	 * Includes the unit suffix, for example "1024m" when nothing else was chosen.
	 */
	public String getMaxHeapSize() {
		return _maxHeapSize;
	}

	/**
	 * Scheme, host and non-default port only, with no trailing slash.
	 */
	public String getBaseUrl() {
		return _baseUrl;
	}

	public Project getProject() {
		return _project;
	}
}

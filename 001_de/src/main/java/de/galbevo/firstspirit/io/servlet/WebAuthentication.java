/*
 * Authenticates every request that passes through a servlet filter against a backend server, then
 * hands it down the chain or answers it with a redirect, a login challenge or an error. initialize
 * and the static helpers keep one shared ManagerProviderConnection and one channel id factory as
 * servlet context attributes, and the nested class connects to the server lazily under a lock.
 * doFilter applies host, preview-cache, NTLM and ticket checks, then logs in either through a JAAS
 * login context or through a ticket. The resulting Subject is stored in the HTTP session under
 * "subject" and the WebConnection under "connection". setSessionCookieAttributes must run before
 * any getSession call in a request, because getSession reads the request attributes it sets to add
 * SameSite to the session cookie.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.ReentrantBlock;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.ServletUtil;
import de.galbevo.common.tools.Strings;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.auth.FSParentSessionPrincipal;
import de.galbevo.firstspirit.access.auth.FSTicketPrincipal;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.access.auth.PropertyCallback;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.ChannelIdFactory;
import de.galbevo.firstspirit.client.io.ChannelIdServerCaller;
import de.galbevo.firstspirit.client.io.DefaultChannelIdFactory;
import de.galbevo.firstspirit.client.io.LegacyThreadLocalContextProvider;
import de.galbevo.firstspirit.client.io.ServerCaller;
import de.galbevo.firstspirit.client.io.ThreadLocalContextProvider;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.client.io.WebExceptionHandler;
import de.galbevo.firstspirit.common.ConnectError;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ConnectionInfo;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.io.ServerFeatureSwitches;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ServerInfoCookie;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionCookieProperties;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.authentication.AuthLoginContext;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.event.ConfigurationChangedEventFilter;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ServerEvent;
import de.galbevo.firstspirit.server.io.CallerInfo;
import de.galbevo.firstspirit.server.io.NotAuthorizedException;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.sessionmanagement.InvalidTemporaryPropertyException;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;

import static de.galbevo.common.base.Logging.isDebugEnabled;
import static de.galbevo.common.base.Logging.isTraceEnabled;
import static de.galbevo.common.base.Logging.logDebug;
import static de.galbevo.common.base.Logging.logError;
import static de.galbevo.common.base.Logging.logInfo;
import static de.galbevo.common.base.Logging.logTrace;
import static de.galbevo.common.base.Logging.logWarning;

/**
 * Base class for authentication handling in a filter chain.
 */
public class WebAuthentication extends FSFilter implements EventListener<ServerEvent> {

	/**
	 * Class key passed to each static logging helper so that all messages share one category.
	 */
	private static final Class<?> LOGGER = WebAuthentication.class;

	/**
	 * Names both the request parameter and the value of the matching session attribute; the value
	 * is an id returned by SessionManager.addTemporaryProperty, which maps to the URL to return to
	 * after login.
	 */
	public static final String LOGIN_TARGET_ID_PARAMETER = "loginTargetId";
	/**
	 * Request attribute holding the full URL, with query, for which a new login target id was
	 * created in getLoginTargetId.
	 */
	public static final String REQUEST_URI = "requestURI";

	/**
	 * Holds this filter instance on the request; it is set only after checkConnection succeeds, so
	 * getInstance and getConnection return null for requests refused earlier.
	 */
	public static final String REQUEST_ATTR_AUTHENTICATION = "FSauthentication";
	/**
	 * These three request attributes are set together and only when a SameSite value is
	 * configured; getSession acts only when all three are present.
	 */
	public static final String REQUEST_ATTR_HTTP_SERVLET_RESPONSE = "HttpServletResponse";
	public static final String REQUEST_ATTR_SESSION_COOKIE_SAME_SITE = "SessionCookieSameSite";
	public static final String REQUEST_ATTR_SESSION_COOKIE_NAME = "SessionCookieName";
	public static final String BASEURL_ATTRIBUTE = "baseurl";

	private static final String INIT_PARAM_INTERNAL = "internal";
	private static final String DEFAULT_HOST = "localhost";
	private static final String INIT_PARAM_SERVLET_ZONE = "servletZone";
	/**
	 * JAAS configuration names; each is mapped through the server property "JAAS.<name>" before
	 * use, and the SSO one is the default until the session carries a logout mode.
	 */
	public static final String LOGIN_MODULE_SSO = "websso";
	public static final String LOGIN_MODULE_NONSSO = "webnonsso";
	private static final String REQUEST_PARAM_LOGIN_MODULE = "login";

	/**
	 * Only the presence of this session attribute matters: it switches the default login module to
	 * non-SSO and is removed again after each successful login.
	 */
	public static final String SESSION_ATTR_LOGOUT_MODE = "logoutMode";
	public static final String LOGOUT_MODE_CONNECTION = "logoutConnection";
	public static final String LOGOUT_MODE_LOGOUT = "logout";
	public static final String LOGOUT_MODE_LOGIN_AS = "loginAs";
	public static final String CONTEXT_ATTR_MPC = "FSMPC";
	/**
	 * Context attributes shared by every filter instance of the web application; they are created
	 * on first use when absent.
	 */
	private static final String CONTEXT_ATTR_CHANNEL_ID_FACTORY = "FS_CHANNEL_ID_FACTORY";
	private static final String CONTEXT_ATTR_SESSION_COOKIE_SAME_SITE = "FS_SESSION_COOKIE_SAME_SITE";

	static final String REQUEST_ATTR_LOGIN_ERROR = "loginError";
	public static final String SESSION_ATTR_LOGIN_EXCEPTION = "loginException";
	/**
	 * Session attribute holding the JAAS Subject; its presence alone makes isAuthenticated true.
	 */
	static final String SESSION_ATTR_SUBJECT = "subject";
	/**
	 * Set to true only while authenticate runs and removed in its finally block.
	 */
	public static final String SESSION_ATTR_INPROGRESS = "loginInProgress";
	public static final String SESSION_ATTR_LOGIN_FAILED = "loginFailed";
	private static final String SESSION_ATTR_LOGIN_TARGET_ID = "loginTargetId";

	static final String HEADER_IS_LOGGED_IN = "X-FS-IsLoggedIn";
	static final String HEADER_LOGIN_FAILED = "X-FS-LoginFailed";

	public static final String PREVIEW_CACHE_DIR_NAME = "preview_cache";

    /**
     * Any request whose path contains this segment is refused unless it carries
     * INTERNAL_REQUEST_FLAG under INTERNAL_REQUEST.
     */
    static final String PREVIEW_CACHE_DIR = "/" + PREVIEW_CACHE_DIR_NAME + "/";

	static final String INTERNAL_REQUEST = "internal request";
	/**
	 * Compared by identity with !=, so only this exact object marks an internal request; an
	 * equal-looking value does not.
	 */
	static final Object INTERNAL_REQUEST_FLAG = new Object();
	private static final String INIT_PARAM_WEBAPPTYPE = "WebAppType";

	private static final String HTTP_METHOD_HEAD = "HEAD";
	private static final String HTTP_METHOD_POST = "POST";
    /**
     * When this header is already on the response, sendRedirect writes an HTML refresh page
     * instead of calling the container redirect.
     */
    private static final String HTTP_RESPONSE_HEADER_AUTHENTICATE = "WWW-Authenticate";
	public static final String HTTP_RESPONSE_HEADER_SC_INTERNAL = "Status-Code-Internal";

	/**
	 * Set by initialize; instance methods reach the shared context attributes through it.
	 */
	private ServletContext _context;

	/**
	 * When true, the next getAllowedHosts call reloads the host set from ServerManager;
	 * initialize, destroy and every configuration event set it.
	 */
	private boolean _loadRedirectHosts;
	/**
	 * Cached host set, null until the first load after initialize or destroy.
	 */
	private Set<String> _allowedRedirectHosts;


	/**
	 * Ensures the shared context objects exist, registers for configuration events and derives the
	 * session cookie name and SameSite value. Any getManager call here can connect to the server
	 * and throw IOError, which aborts initialization.
	 */
	@Override
	protected void initialize(final FilterConfig filterConfig) {
		_context = filterConfig.getServletContext();
		if (_context.getAttribute(CONTEXT_ATTR_MPC) == null) {
            _context.setAttribute(CONTEXT_ATTR_MPC, new ManagerProviderConnection(_context));
		}
		if (_context.getAttribute(CONTEXT_ATTR_CHANNEL_ID_FACTORY) == null) {
			_context.setAttribute(CONTEXT_ATTR_CHANNEL_ID_FACTORY, new DefaultChannelIdFactory());
		}

		_loadRedirectHosts = true;
		_allowedRedirectHosts = null;
		// Cleared first, so a SameSite value that the server configuration no longer provides does
		// not survive a re-initialization.
		_context.setAttribute(CONTEXT_ATTR_SESSION_COOKIE_SAME_SITE, null);

		// Each configuration change only marks the redirect host set stale, through onEvent.
		getManager(EventManager.class).addEventListener((EventFilter) new ConfigurationChangedEventFilter(), this);

		final SessionCookieProperties cookie = getManager(ServerManager.class).getSessionCookieProperties(_context.getContextPath());

		// A cookie name from the web application configuration wins; otherwise the server-side
		// name is used; if neither exists the container default is kept.
		final String cookieName = FSServlet.getSessionCookieName(_context).orElseGet(() -> cookie.getName().orElse(null));
		if (cookieName != null) {
			_context.getSessionCookieConfig().setName(cookieName);
		}

		cookie.getSameSite().ifPresent(sameSite ->
				_context.setAttribute(CONTEXT_ATTR_SESSION_COOKIE_SAME_SITE, sameSite));
	}

	/**
	 * Casts to HTTP types, so only HTTP requests are supported. When the feature switch is on and
	 * isInitialized reports false, the method returns without calling the chain.
	 */
	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain chain)
	throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest)servletRequest;
		final HttpServletResponse response = (HttpServletResponse)servletResponse;

		if (TsFeatures.CORE_12699.isEnabled()) {
			if (!isInitialized(response)) {
				return;
			}
		}

		try {
			// Runs before the inner doFilter so that every session created during the request gets
			// its cookie patched. Disconnect-style failures invalidate the session before the
			// exception is rethrown unchanged.
			setSessionCookieAttributes(_context, request, response);
			doFilter(request, response, chain);
			return;
		} catch (final RuntimeException | IOException | ServletException e) {
			handleFilterError(request, e);
			throw e;
		}
	}

	/**
	 * Marks the shared connection destroyed first, which makes pending connect retry loops stop.
	 * The event listener is removed only while the connection is still live; otherwise only a
	 * warning is logged. The finally block closes the connection and removes the context
	 * attribute, so a later lookup builds a fresh one. create=false avoids building a connection
	 * merely to tear it down.
	 */
	@Override
	public void destroy() {
		super.destroy();
		_allowedRedirectHosts = null;
		_loadRedirectHosts = true;
		final ManagerProviderConnection mpc = getManagerProviderConnection(_context, false);
		if (mpc != null) {
			try {
				mpc.destroy();
				if (mpc.isConnected()) {
					mpc.getManager(EventManager.class).removeEventListener(this);
				} else {
					logWarning("Connection to server lost, performing unclean shutdown.", LOGGER);
				}
			} finally {
				IoUtil.safeClose(mpc);
				_context.removeAttribute(CONTEXT_ATTR_MPC);
			}
		}
	}

	/**
	 * Falls back to the servlet default cookie name when the context configures none.
	 */
	private static String getSessionCookieName(final ServletContext context) {
		final String sessionCookieName = context.getSessionCookieConfig().getName();
		if (sessionCookieName != null) {
			return sessionCookieName;
		}
		return "JSESSIONID";
	}

	@SuppressWarnings("JavadocReference")
	public static void setSessionCookieAttributes(final ServletContext context, final HttpServletRequest request, final HttpServletResponse response) {
		final String sessionCookieSameSite = (String)context.getAttribute(CONTEXT_ATTR_SESSION_COOKIE_SAME_SITE);
		if (sessionCookieSameSite != null) {
			request.setAttribute(REQUEST_ATTR_HTTP_SERVLET_RESPONSE, response);
			request.setAttribute(REQUEST_ATTR_SESSION_COOKIE_NAME, getSessionCookieName(context));
			request.setAttribute(REQUEST_ATTR_SESSION_COOKIE_SAME_SITE, sessionCookieSameSite);
		}
	}

	public static HttpSession getSession(final HttpServletRequest request) {
		return getSession(request, true);
	}

	/**
	 * Gets or creates the session, then rewrites the response's Set-Cookie headers. Headers
	 * starting with "<cookieName>=" get "; SameSite=<value>" appended unless they already contain
	 * "SameSite". Example with name JSESSIONID and value None: "JSESSIONID=ab1; Path=/" becomes
	 * "JSESSIONID=ab1; Path=/; SameSite=None", and other cookies stay as they are. The contains
	 * check makes repeated calls leave headers unchanged, and a committed response is skipped
	 * because its headers can no longer change.
	 */
	public static HttpSession getSession(final HttpServletRequest request, final boolean create) {
		final HttpSession session = request.getSession(create);
		if (session == null) {
			return null;
		}

		final HttpServletResponse response = (HttpServletResponse)request.getAttribute(REQUEST_ATTR_HTTP_SERVLET_RESPONSE);
		final String sessionCookieName = (String)request.getAttribute(REQUEST_ATTR_SESSION_COOKIE_NAME);
		final String sameSite = (String)request.getAttribute(REQUEST_ATTR_SESSION_COOKIE_SAME_SITE);
		if (response != null && sessionCookieName != null && sameSite != null && !response.isCommitted()) {
			final LinkedList<String> cookieHeaders = new LinkedList<>();
			for (final String cookie : response.getHeaders("Set-Cookie")) {
				if (cookie.startsWith(sessionCookieName + '=')) {
					String patchedCookie = cookie;
					if (!patchedCookie.contains("SameSite")) {
						patchedCookie = patchedCookie + "; SameSite=" + sameSite;
					}
					cookieHeaders.add(patchedCookie);
				} else {
					cookieHeaders.add(cookie);
				}
			}
			// setHeader replaces all Set-Cookie headers with the first one and addHeader appends
			// the rest, keeping their order; with no headers nothing is touched.
			if (!cookieHeaders.isEmpty()) {
				response.setHeader("Set-Cookie", cookieHeaders.removeFirst());
				for (final String cookie : cookieHeaders) {
					response.addHeader("Set-Cookie", cookie);
				}
			}
		}

		return session;
	}

	/**
	 * Creates the shared connection if it is missing and connects if needed, so this may throw
	 * IOError.
	 */
	public static ManagerProvider getManagerProvider(final ServletContext servletContext) {
		return getManagerProviderConnection(servletContext).getConnectedManagerProvider();
	}

	/**
	 * Returns null when this filter did not process the request or refused it before
	 * checkConnection.
	 */
	public static WebAuthentication getInstance(final HttpServletRequest request) {
		return  (WebAuthentication)request.getAttribute(REQUEST_ATTR_AUTHENTICATION);
	}

	/**
	 * Non-null only when the filter marked the request, the server is reachable and the session
	 * holds a WebConnection that is still connected.
	 */
	public static WebConnection getConnection(final HttpServletRequest request) {
		final WebAuthentication webAuth = WebAuthentication.getInstance(request);
		return webAuth != null && webAuth.checkConnection() ? _getConnection(request) : null;
	}

	/**
	 * Builds the url to be used for a webapp.
	 * <p>
	 * Depending on the given {@link WebAppType}, this method finds and returns
	 * the best matching url to be used for the webapp.
	 * <p>
	 * If the source- and the target-webapp are both part of the same webserver,
	 * the url is resolved without a base url.
	 * <p>
	 * Otherwise the base url stored in the session is used; if there is none,
	 * the base url of the server is used.
	 *
	 * @param request the source-request
	 * @param targetType the type of webapp the target-url points to
	 * @return the resolved url
	 */
	public static String getWebAppUrl(HttpServletRequest request, final WebAppType targetType) {
		if (request instanceof HttpSubSessionRequest) { // sub-session? use the original request
			request = ((HttpSubSessionRequest)request).getRequest();
		}

		final ManagerProvider managerProvider = getManagerProvider(getSession(request).getServletContext());
		final WebServerManager webServerManager = managerProvider.getManager(WebServerManager.class);

		// When the request's own type is null, compareWebServer returns false and the base-url
		// branch is taken.
		if (compareWebServer(request, getWebAppType(request), targetType)) {
			if (targetType.isGlobal()) { // resolve global webapp-name (for global project)
				return webServerManager.getContextName(targetType);
			} else {
				return webServerManager.getUrlPrefix(targetType.getProjectId(), targetType.getWebScope(), "", false);
			}
		} else {
			// A base url recorded from the browser in doFilter takes precedence over the server's
			// configured one.
			String defaultBaseUrl = (String)getSession(request).getAttribute(WebAuthentication.BASEURL_ATTRIBUTE);
			if (defaultBaseUrl == null) {
				defaultBaseUrl = AccessImplUtil.getTrimmedBaseUrl(managerProvider.getManager(ServerManager.class));
			}

			if (targetType.isGlobal()) { // resolve global webapp
				return webServerManager.getUrlPrefix(targetType, defaultBaseUrl);
			} else {
				return webServerManager.getUrlPrefix(targetType.getProjectId(), targetType.getWebScope(), defaultBaseUrl);
			}
		}
	}

	/**
	 * Builds the <code>WebAppType</code> of the provided request.
	 * Creates a {@link WebAppType} object for the given request.
	 * The <code>WebAppType</code> provides {@link WebAppType#getProjectId() ProjectId} and {@link WebAppType#getWebScope() WebScope} details.
	 * If the context path of the webapp ends with '_' followed by a number, that number is used as project id.
	 *
	 * @param request the source-request
	 * @return the <code>WebAppType</code> of the source-request.
	 */
	public static WebAppType getWebAppType(final HttpServletRequest request) {
		// Uses getSession, which creates a session if none exists. Returns null when the context
		// configures no type.
		final WebAppType webAppType = FSServlet.getConfigParameterWebAppType(getSession(request).getServletContext());
		if (webAppType != null) {
			String contextPath = request.getContextPath();
			if (request instanceof HttpSubSessionRequest) {
				contextPath = ((HttpSubSessionRequest)request).getRootContextPath();
			}

			// Example: context path "/app_42" gives project id 42 with the configured web scope;
			// "/app_" and "/app" do not match and keep the configured type. A digit run too long
			// for a long throws NumberFormatException and also keeps it.
			if (contextPath.matches(".*_[0-9]+$")) {
				final String projectId = contextPath.substring(contextPath.lastIndexOf('_') + 1);
				try {
					return new WebAppType(Long.parseLong(projectId), webAppType.getWebScope());
				} catch (final NumberFormatException e) {
					return webAppType;
				}
			}
		}
		return webAppType;
	}

	/**
	 * Updates the server info cookie.
	 *
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @param project the Project (or null)
	 * @return a server info cookie or null (if feature TS_183377 is disabled or the update failed)
	 */
	public static ServerInfoCookie updateServerInfoCookie(final HttpServletRequest request, final HttpServletResponse response, final Project project) {
		// Returns null before touching the session or the server when the feature switch is off.
		if (!TsFeatures.TS_183377.isEnabled()) {
			return null;
		}

		try {
			final ServletContext servletContext = getSession(request).getServletContext();
			final ManagerProvider managerProvider = getManagerProvider(servletContext);

			final DiscoveryManager discoveryManager = managerProvider.getManager(DiscoveryManager.class);
			final ServerInformation serverInformation = discoveryManager.getOwnServerInformation();

			// Each server listed in the updated cookie is registered with the discovery manager by
			// URL and license id.
			final ServerInfoCookie cookie = ServerInfoCookie.updateCookie(request, response, serverInformation, project);
			for (final ServerInfoCookie.ServerInfoEntry entry : cookie.getServers()) {
				discoveryManager.addServerURL(entry.getUrl(), entry.getLicenseId());
			}
			return cookie;
		} catch (final IOException e) {
			logError("Failed to update server info cookie: " + e.getMessage(), e, LOGGER);
			return null;
		}
	}

	/**
	 * Returns false when the source type is null; otherwise WebServerManager decides, with the
	 * target passed first.
	 */
	static boolean compareWebServer(final HttpServletRequest request, final WebAppType sourceType, final WebAppType targetType) {
		if (sourceType != null) {
			final ManagerProvider managerProvider = getManagerProvider(getSession(request).getServletContext());
			final WebServerManager webServerManager = managerProvider.getManager(WebServerManager.class);
			return webServerManager.compareWebServer(targetType, sourceType);
		}
		return false;
	}

	public static UserDTO getUser(final HttpServletRequest request) {
		final HttpSession session = getSession(request, false);
		return session != null ? getUser(session) : null;
	}

	/**
	 * Prefers the user of the session's WebConnection; without one it looks the user up by the
	 * login name of the Subject's FSUserPrincipal, and returns null when neither exists.
	 */
	public static UserDTO getUser(final HttpSession session) {
		final WebConnection con = (WebConnection)session.getAttribute("connection");
		if (con != null) {
			return con.getUser().getDTO();
		} else {
			final Subject subject = (Subject)session.getAttribute(SESSION_ATTR_SUBJECT);
			final FSUserPrincipal principal = subject != null ? FSUserPrincipal.from(subject) : null;
			if (principal != null) {
				return getManagerProvider(session.getServletContext()).getManager(UserManager.class).getUserByLoginName(principal.getName());
			} else {
				return null;
			}
		}
	}

	/**
	 * A WebConnection that has lost its connection is treated as absent.
	 */
	private static WebConnection _getConnection(final HttpServletRequest request) {
		final WebConnection con = (WebConnection)getSessionAttribute(request, "connection");
		return con != null && con.isConnected() ? con : null;
	}

	/**
	 * Does nothing when this filter did not process the request.
	 */
	public static void logout(final HttpServletRequest request) {
		final WebAuthentication instance = getInstance(request);
		if (instance != null) {
			instance._logout(request);
		}
	}

	/**
	 * Disconnects the server connection but leaves the HTTP session, its Subject and other
	 * attributes in place.
	 */
	public static void logoutConnection(final HttpServletRequest request) {
		final WebConnection connection = _getConnection(request);
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Acts only when a Subject is present. The finally block invalidates the whole session even if
	 * building the log message throws.
	 */
	protected void _logout(final HttpServletRequest request) {
		if (isAuthenticated(request)) {
			final WebConnection connection = getConnection(request);
			try {
				if (connection != null) {
					logInfo("user '" + connection.getUser().getLoginName() + "' (session " + connection.getSessionId() + ") logged out.", LOGGER);
				} else {
					final UserDTO user = getUser(request);
					logInfo("clear web authentication, user=" + user, LOGGER);
				}
			} finally {
				getSession(request).invalidate();
			}
		}
	}

	/**
	 * True only when the session carries a logout mode and the server reports "websso" as an SSO
	 * configuration. getSession creates a session if none exists.
	 */
	public static boolean isSSOEnabled(final HttpServletRequest request) {
		return hasLoggedOut(request) && getManagerProvider(getSession(request).getServletContext()).getManager(AuthenticationManager.class).isSSOConfiguration(LOGIN_MODULE_SSO);
	}

	/**
	 * Redirects to the login page; if building the URL or sending the redirect throws IOException,
	 * it answers 401 with a Basic challenge instead.
	 */
	protected void requestAuthentication(final HttpServletRequest request, final HttpServletResponse response)
	throws IOException, ServletException {
		boolean failed;
		try {
			final String targetLoginPage = getLoginPageUrl(request);
			sendRedirect(response, targetLoginPage);
			failed = false;
		} catch (final IOException e) {
			logError("error login.jsp found!", e, LOGGER);
			failed = true;
		}

		if (failed) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader(HTTP_RESPONSE_HEADER_AUTHENTICATE, "BASIC realm=\"FIRSTspirit\"");
		}
	}

	/**
	 * Example: a root url of "/root" gets a trailing slash; for the root web app the result is
	 * "/root/login.jsp?loginTargetId=17", otherwise "/root/?loginTargetId=17", and a "locale=de"
	 * parameter adds "&locale=de". The locale value is appended as received, without encoding.
	 */
	private String getLoginPageUrl(final HttpServletRequest request) {
		final StringBuilder url = new StringBuilder(getWebAppUrl(request, WebAppType.FS5ROOT));
		if (url.charAt(url.length() - 1) != '/') {
			url.append('/');
		}

		final WebAppType type = getWebAppType(request);
		final String loginTargetId = getLoginTargetId(request);

		if (type == WebAppType.FS5ROOT) {
			url.append("login.jsp?");
		} else {
			url.append('?');
		}
		url.append(LOGIN_TARGET_ID_PARAMETER).append('=').append(loginTargetId);

		// pass the user's locale on to the login page
		final String locale = request.getParameter("locale");
		if (locale != null) {
			url.append("&locale=").append(locale);
		}

		return url.toString();
	}

	/**
	 * Reuses an id passed in by the client; otherwise it stores the full request URL with its
	 * query on the server as a temporary property and returns the new id. redirectToLoginTarget
	 * later consumes that property.
	 */
	private String getLoginTargetId(final HttpServletRequest request) {
		String loginTargetId = request.getParameter(LOGIN_TARGET_ID_PARAMETER);
		if (loginTargetId == null) {
			// create request URL including query parameters
			final String queryString = Strings.isEmpty(request.getQueryString()) ? "" : '?' + request.getQueryString();
			final String requestURL = request.getRequestURL().toString();
			final String targetUrl = requestURL + queryString;
			request.setAttribute(REQUEST_URI, targetUrl);
			loginTargetId = getManager(SessionManager.class).addTemporaryProperty(targetUrl);
		}
		return loginTargetId;
	}

	/**
	 * A response that already carries WWW-Authenticate keeps its status and challenge header; the
	 * target then goes into a Location header and an HTML refresh page with the location escaped
	 * for an attribute value. Otherwise the container sends a normal redirect.
	 */
	private void sendRedirect(final HttpServletResponse response, final String location) throws IOException {
		if (response.containsHeader(HTTP_RESPONSE_HEADER_AUTHENTICATE)) {
			response.setHeader("Location", location);
			response.setContentType("text/html");
			response.getWriter().println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
					"<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + XmlUtilities.normalizeAttribute(location) + "\"></head></html>");
			response.flushBuffer();
		} else {
			response.sendRedirect(location);
		}
	}

	/**
	 * Creates the session when needed, unlike the read and remove helpers below, which never
	 * create one.
	 */
	void setSessionAttribute(final HttpServletRequest request, final String name, final Object value) {
		getSession(request).setAttribute(name, value);
	}

	static Object getSessionAttribute(final HttpServletRequest request, final String name) {
		final HttpSession session = getSession(request, false);
		return session != null ? session.getAttribute(name) : null;
	}

	private void removeSessionAttribute(final HttpServletRequest request, final String name) {
		final HttpSession session = getSession(request, false);
		if (session != null) {
			session.removeAttribute(name);
		}
	}

	/**
	 * Main request flow. It unwraps sub-session requests, applies the version, preview-cache and
	 * host checks, and records the base url. It then answers NTLM negotiation, handles tickets,
	 * and either continues with an existing login, logs in, or requests authentication.
	 * Authentication state is read from the unwrapped root request, while chaining and
	 * self-redirects use the wrapper.
	 */
	protected void doFilter(HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {
		// Runs before any session lookup, so a requested session id that matches no root session
		// is cleared first.
		validateRequestedSessionId(request);

		// filterRequest keeps the possibly wrapped request for the chain and redirects; request
		// becomes the root request whose session holds the login.
		final HttpServletRequest filterRequest = request;
		HttpSubSessionRequest subSessionRequest = null;
		if (request instanceof HttpSubSessionRequest) { // use original request
			subSessionRequest = (HttpSubSessionRequest)request;
			request = subSessionRequest.getRequest();
		}

		final boolean isPost = HTTP_METHOD_POST.equalsIgnoreCase(request.getMethod());
		if (isPost) {
			// Must happen before any parameter is read, because the first read fixes the body
			// encoding.
			request.setCharacterEncoding("UTF-8");
		}

		if (isTraceEnabled(LOGGER)) {
			logTrace("HTTP REQUEST: http.method=" + request.getMethod()
					+ ", http.session.exists=" + (HttpSubSessionFilter.getRootSession(request, false) != null)
					+ ", http.session.id=" + request.getRequestedSessionId()
					+ ", http.session.fromCookie=" + request.isRequestedSessionIdFromCookie()
					+ ", fs.authenticated=" + isAuthenticated(request)
					+ ", fs.ticket.detected=" + ticketDetected(request), LOGGER);
		}

		// version.txt requests pass without host, session or login checks.
		if (isVersionRequest(request)) {
			doChain(request, response, chain);
		} else if (getPath(request).contains(PREVIEW_CACHE_DIR) && request.getAttribute(INTERNAL_REQUEST) != INTERNAL_REQUEST_FLAG) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Illegal preview cache request");
		} else if (!ServletUtil.isHostAllowed(getAllowedHosts(), request.getServerName().toLowerCase(Locale.ROOT))) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden request host: " + request.getServerName());
		} else {
			// update "baseurl" attribute based on request url from browser
			final String baseurl = request.getParameter(BASEURL_ATTRIBUTE);
			// Accepted only if its host is allowed or it is relative; see isBaseUrlHostAllowed.
			if (baseurl != null && isBaseUrlHostAllowed(baseurl)) {
				getSession(request).setAttribute(BASEURL_ATTRIBUTE, baseurl);
			}

			// ntlmSkipped may answer the request itself and commit it; a response committed by
			// anything earlier also ends processing here.
			if (!ntlmSkipped(request, response) && !response.isCommitted()) {
				if (checkConnection()) {
					request.setAttribute(REQUEST_ATTR_AUTHENTICATION, this);
					setIsLoggedInHeader(request, response);

					final boolean ticketAvailable = ticketDetected(request);

					// A ticket from the current session or one of its ancestor sessions is only
					// consumed; any other ticket triggers a ticket login. After a successful
					// ticket login a POST is redirected to the same URL, turning it into a GET.
					if (ticketAvailable) {
						if (isLoggedIn(request) && compareTicketSession(request, response)) {
							logDebug("authentication ticket detected, already logged in, invalidate ticket...", LOGGER);
							invalidateTicket(request, response);
						} else {
							logDebug("authentication ticket detected, try to login...", LOGGER);
							if (authenticateTicket(request, response)) {
								if (isPost) {
									redirectToSelf(request, response);
								}
							} else {
								logDebug("given authentication ticket invalid.", LOGGER);
							}
						}
					}

					// Already logged in: clear logout and failure markers, then prefer a pending
					// login target redirect over serving the request.
					if (isLoggedIn(request)) {
						getSession(request).removeAttribute(SESSION_ATTR_LOGOUT_MODE);
						removeLoginFailed(request);
						if (!redirectToLoginTarget(request, response)) {
							// authenticateSubSession returns true for a null sub-session request,
							// so requestAuthentication below is only ever called with a non-null
							// wrapper.
							if (authenticateSubSession(subSessionRequest)) {
								if (subSessionRequest != null && subSessionRequest.hasSubSessionChanged()) {
									redirectToSelf(filterRequest, response);
								} else {
									doChain(filterRequest, response, chain);
								}
							} else {
								requestAuthentication(subSessionRequest, response);
							}
						}
					} else {
						// Not logged in: try the login module chosen by the request or by the
						// logout state.
						if (authenticate(request, response, getDefaultLoginModule(request))) {
							if (isDebugEnabled(LOGGER)) {
								logDebug("authentication successful!", LOGGER);
							}
							getSession(request).removeAttribute(SESSION_ATTR_LOGOUT_MODE);
							removeLoginFailed(request);
							if (!redirectToLoginTarget(request, response)) {
								if (authenticateSubSession(subSessionRequest)) {
									// A fresh login on a POST, or on a changed sub-session, is
									// answered with a redirect to the same URL; otherwise the
									// request goes down the chain.
									if (!isPost && (subSessionRequest == null || !subSessionRequest.hasSubSessionChanged())) {
										doChain(filterRequest, response, chain);
									} else {
										redirectToSelf(filterRequest, response);
									}
								} else {
									requestAuthentication(subSessionRequest, response);
								}
							}
						} else {
							// On failure the Subject is removed, and a client-supplied target id
							// is kept in the session so redirectToLoginTarget can still find it
							// after a later login.
							abortAuthentication(request);

							final String loginTargetId = request.getParameter(LOGIN_TARGET_ID_PARAMETER);
							if (loginTargetId != null) {
								WebAuthentication.this.getSession(request).setAttribute(SESSION_ATTR_LOGIN_TARGET_ID, loginTargetId);
							}

							// A login module may already have written and committed a response, in
							// which case no redirect can be sent.
							if (!response.isCommitted()) {
								if (isDebugEnabled(LOGGER)) {
									logDebug("authentication failed, request authentication.", LOGGER);
								}
								requestAuthentication(request, response);
							} else if (isDebugEnabled(LOGGER)) {
								logDebug("authentication and requesting authentication failed, response already committed!", LOGGER);
							}
						}
					}
				} else {
					// Reached when the shared connection cannot be established; see
					// checkConnection.
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No connection to FirstSpirit server!");
				}
			}
		}
	}

	/**
	 * Checks whether the given request is a request for <code>version.txt</code> directly below the first path segment.
	 *
	 * @param request request to check
	 * @return <code>true</code> in case the given request is a request for <code>version.txt</code>
	 */
	@SuppressWarnings("Duplicates")
	boolean isVersionRequest(final HttpServletRequest request) {
		// Everything after the second slash must be exactly "/version.txt". Example:
		// "/app/version.txt" is true, while "/app/x/version.txt" and "/version.txt" are false, the
		// last because it has no second slash.
		final String requestUri = request.getRequestURI();

		final int applicationRootPosition = requestUri.indexOf('/', 1);
		if (applicationRootPosition != -1) {
			final String relativePath = requestUri.substring(applicationRootPosition);
			if (relativePath.equals("/version.txt")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true for no sub-session or one that is already connected. Otherwise it creates a
	 * ticket from the root session's connection and logs the sub-session in with it, returning
	 * false when the root has no connection or the ticket login fails.
	 */
	private boolean authenticateSubSession(final HttpSubSessionRequest subSessionRequest) {
		if (subSessionRequest != null && !isConnected(subSessionRequest)) { // sub-session without connection
			final HttpServletRequest request = subSessionRequest.getRequest();
			final WebConnection connection = getConnection(request);
			if (connection != null) {
				final String ticket = connection.createTicket(true);
				return authenticateTicket(ticket, subSessionRequest);
			}
			return false;
		}
		return true;
	}

	/**
	 * Clears the id only when no root session exists and the client sent one. getMethod finds only
	 * public methods, so containers whose request class lacks setRequestedSessionId are silently
	 * skipped and any other failure is logged at trace.
	 */
	static void validateRequestedSessionId(final HttpServletRequest request) {
		// reset requested sessionId if it is set and neither sub-session nor root session
		if (HttpSubSessionFilter.getRootSession(request, false) == null && request.getRequestedSessionId() != null) {
			try {
				request.getClass().getMethod("setRequestedSessionId", String.class).invoke(request, (String)null);
			} catch (final NoSuchMethodException e) { // setRequestedSessionId not available, ignore
			} catch (final Throwable e) { // other error
				logTrace("Failed to reset requested session id: " + e.toString(), LOGGER);
			}
		}
	}

	/**
	 * Reads the target id from the parameter, else from the session. The temporary property is
	 * removed on use, so each id redirects at most once. Returns false when the property is gone
	 * or no connection exists. Otherwise it redirects to the target with a fresh ticket, after
	 * stripping any existing one. The finally block drops the session copy of the id in every
	 * case.
	 */
	private boolean redirectToLoginTarget(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final HttpSession session = getSession(request);
		String loginTargetId = request.getParameter(LOGIN_TARGET_ID_PARAMETER);
		if (loginTargetId == null) {
			loginTargetId = (String)session.getAttribute(SESSION_ATTR_LOGIN_TARGET_ID);
		}

		if (loginTargetId != null) {
			try {
				try {
					final Object temporaryProperty = getManager(SessionManager.class).removeTemporaryProperty(loginTargetId);
					if (temporaryProperty == null) {
						return false;
					}
					final String loginTarget = String.valueOf(temporaryProperty);
					final WebConnection webConnection = getConnection(request);
					if (webConnection == null) {
						return false;
					}
					final String ticket = webConnection.createTicket();
					if (loginTarget.contains("/preview/") && !loginTarget.endsWith("/preview/")) {
						String unticketedLoginTarget = WebAuthentication.stripLoginTicket(loginTarget, "login.ticket");
						response.sendRedirect(unticketedLoginTarget + (unticketedLoginTarget.isEmpty() || unticketedLoginTarget.charAt(unticketedLoginTarget.length() - 1) != '/' ? '/' : "") + "login.ticket=" + ticket);
					} else {
						String unticketedLoginTarget = WebAuthentication.stripLoginTicket(loginTarget, "login.ticket");
						response.sendRedirect(unticketedLoginTarget + (unticketedLoginTarget.contains("?") ? '&' : '?') + "login.ticket=" + ticket);
					}
					return true;
				} catch (final InvalidTemporaryPropertyException e) {
					logError("Invalid login target: " + e.toString(), LOGGER);
				}
			} finally {
				session.removeAttribute(SESSION_ATTR_LOGIN_TARGET_ID);
			}
		}
		return false;
	}

	/**
	 * Checks the given loginTarget parameter if there is a legacy ticket "ticketUrlName" in its url parameters and removes it.
	 *
	 * @param loginTarget URL string with possible legacy ticket url parameter "ticketUrlName"
	 * @param ticketUrlName name of ticket parameter to remve, e.g. "login.ticket"
     * @return loginTarget complete loginTarget url string, but without ticket url parameter "ticketUrlName"
	 */
	static String stripLoginTicket(String loginTarget, String ticketUrlName) {
		// Removes the first ticket occurrence, preferring the path form. Examples:
		// "/a/login.ticket=T/b" gives "/a/b"; "/a/login.ticket=T" gives "/a";
		// "p?x=1&login.ticket=T&y=2" gives "p?x=1&y=2"; "p?login.ticket=T&y=2" gives "p?y=2";
		// "p?login.ticket=T" gives "p". A string without any of these forms is returned unchanged.
		if (loginTarget.contains('/' + ticketUrlName + '=')) { // /<ticketUrlName>=
			final int loginTicketPos = loginTarget.indexOf('/' + ticketUrlName + '=');
			final String pre = loginTarget.substring(0, loginTicketPos);
			String post = "";
			final int endPos = loginTarget.indexOf('/', loginTicketPos + 1);
			if (endPos > loginTicketPos) {
				post = loginTarget.substring(endPos);
			}
			loginTarget = pre + post;
		} else if (loginTarget.contains('&' + ticketUrlName + '=') || loginTarget.contains('?' + ticketUrlName + '=')) { // &<ticketUrlName>= or ?<ticketUrlName>=
			final int loginTicketPos = loginTarget.indexOf(ticketUrlName + '=');
			String post = "";
			final int nextParamPos = loginTarget.indexOf('&', loginTicketPos + 1);
			// first decide if <ticketUrlName> was preceeded by a '&' or a '?'
			if (loginTarget.charAt(loginTicketPos - 1) == '&') {
				final String pre = loginTarget.substring(0, loginTicketPos - 1);
				if (nextParamPos > loginTicketPos) {
					post = loginTarget.substring(nextParamPos);
				}
				loginTarget = pre + post;
			} else if (loginTarget.charAt(loginTicketPos - 1) == '?') {
				String pre;
				if (nextParamPos > loginTicketPos) { // ?<ticketUrlName>=..&next -> ?next
					pre = loginTarget.substring(0, loginTicketPos);
					post = loginTarget.substring(nextParamPos + 1);
				} else { // <ticketUrlName>=.. -> remove parameter
					pre = loginTarget.substring(0, loginTicketPos - 1);
				}
				loginTarget = pre + post;
			}
		}
		return loginTarget;
	}

	/**
	 * Rebuilds the current URL, including the sub-session id when present, plus the original query
	 * string.
	 */
	private void redirectToSelf(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		String uri = request.getRequestURI();
		if (request instanceof HttpSubSessionRequest) { // add sub-session-id if there is one
			uri = ((HttpSubSessionRequest)request).getRequestURIWithSubSessionId();
		}

		final String query = request.getQueryString();
		if (query != null) { // keep the query string
			uri += '?' + query;
		}
		ServletUtil.sendRedirect(request, response, uri);
	}

	/**
	 * Extension point; subclasses can wrap or replace how an authenticated request continues.
	 */
	protected void doChain(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {
		chain.doFilter(request, response);
	}

	/**
	 * Invalidates an existing session only for disconnect-style errors, so its stale connection is
	 * not reused; other errors leave the session alone.
	 */
	private static void handleFilterError(final HttpServletRequest request, final Throwable throwable) {
		final HttpSession session = getSession(request, false);
		if (session != null && isDisconnectError(throwable)) {
			session.invalidate();
		}
	}

	/**
	 * Walks the cause chain recursively and stops at a null cause. Case-insensitive examples: an
	 * IOError with message "Connection closed" or "Unable to connect" matches; "Timeout" does not;
	 * any other exception type matches only through its causes.
	 */
	private static boolean isDisconnectError(final Throwable throwable) {
		return (throwable instanceof IOError && throwable.getMessage() != null
			&& throwable.getMessage().matches("(?i).*(connection|caller|unable).*(closed|failed|connect).*"))
			|| (throwable != null && isDisconnectError(throwable.getCause()));
	}

	/**
	 * Uses getSession, so it creates a session if none exists.
	 */
	private String getDefaultLoginModule(final HttpServletRequest request) {
		final boolean loggedOut = hasLoggedOut(request);
		return loggedOut ? LOGIN_MODULE_NONSSO : LOGIN_MODULE_SSO;
	}

	private static boolean hasLoggedOut(final HttpServletRequest request) {
		return getSession(request).getAttribute(SESSION_ATTR_LOGOUT_MODE) != null;
	}

	/**
	 * Handles a parameterless POST whose Authorization header holds an NTLM Type 1 message,
	 * detected by the message type byte at offset 8. It replies 401 with a Type 2 challenge and an
	 * empty, flushed body, and returns true so doFilter stops.
	 */
	private boolean ntlmSkipped(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		if (HTTP_METHOD_POST.equalsIgnoreCase(request.getMethod()) && !request.getParameterNames().hasMoreElements()) { // POST without parameters carrying an NTLM type 1 message
			final String msg = request.getHeader("Authorization");
			if (msg != null && msg.startsWith("NTLM ")) {
				final byte[] src = Base64.decode(msg.substring(5));
				if (src[8] == 1) {
					if (isDebugEnabled(LOGGER)) {
						logDebug("skipping \"empty\" ntlm request...", LOGGER);
					}
					final Type1Message type1 = new Type1Message(src);
					final Type2Message type2 = new Type2Message(type1, new byte[8], null);
					response.setHeader("WWW-Authenticate", "NTLM " + Base64.encode(type2.toByteArray(), false));
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					response.setContentLength(0);
					response.flushBuffer();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A Subject alone is not enough: a session whose connection failed or dropped counts as
	 * authenticated but not logged in.
	 */
	protected boolean isLoggedIn(final HttpServletRequest request) {
		return isAuthenticated(request) && isConnected(request);
	}

	final boolean isAuthenticated(final HttpServletRequest request) {
		return getSubject(request) != null;
	}

	protected final boolean isConnected(final HttpServletRequest request) {
		final WebConnection connection = _getConnection(request);
		return connection != null;
	}

	/**
	 * Never creates a session; returns null when none exists.
	 */
	public static Subject getSubject(final HttpServletRequest request) {
		final HttpSession session = getSession(request, false);
		return session != null ? (Subject)getSessionAttribute(request, SESSION_ATTR_SUBJECT) : null;
	}

	/**
	 * Registered with a configuration-change filter in initialize; it only marks the host set
	 * stale, and the reload happens on the next getAllowedHosts call.
	 */
	@Override
	public void onEvent(final ServerEvent event) {
		_loadRedirectHosts = true;
	}


	private boolean isBaseUrlHostAllowed(final String baseUrl) {
		try {
			final URI uri = new URI(baseUrl);
			final String host = uri.getHost();
			if (host == null) {
				return uri.getScheme() == null && uri.getRawAuthority() == null;
			}
			return ServletUtil.isHostAllowed(getAllowedHosts(), host.toLowerCase(Locale.ROOT));
		} catch (final URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Loads the set lazily on first use after a reset and caches it until the next configuration
	 * event.
	 */
	private Set<String> getAllowedHosts() {
		if (_loadRedirectHosts) {
			_allowedRedirectHosts = getManager(ServerManager.class).getAllowedRedirectHosts();
			_loadRedirectHosts = false;
		}
		return _allowedRedirectHosts;
	}

	/**
	 * The "login" parameter overrides the default module, and the name is then mapped through
	 * server properties. A login error attribute on the request forces failure before any module
	 * runs. On success the Subject is stored and login builds the connection; the header reports
	 * that outcome. Failures are warned about and marked only when credential parameters were
	 * sent, so plain visits log at debug. The finally block clears the in-progress flag and closes
	 * the context.
	 */
	private boolean authenticate(final HttpServletRequest request, final HttpServletResponse response, final String lmDefault) {
		final String lmParam = request.getParameter(REQUEST_PARAM_LOGIN_MODULE);
		final String lmMapped = getMappedLoginModule(lmParam != null ? lmParam : lmDefault);
		AuthLoginContext lc = null;
		try {
			if (isDebugEnabled(LOGGER)) {
				logDebug("try to login with configuration '" + lmMapped + "' (" + dumpParameters(request) + ")...", LOGGER);
			}

			setSessionAttribute(request, SESSION_ATTR_INPROGRESS, true);

			final String loginError = (String)request.getAttribute(REQUEST_ATTR_LOGIN_ERROR);
			if (loginError != null) {
				throw new LoginException(loginError);
			}

			lc = getManager(AuthenticationManager.class).createLoginContext(lmMapped, new WebCallbackHandler(request, response));

			lc.login();
			setSessionAttribute(request, SESSION_ATTR_SUBJECT, lc.getSubject());
			final boolean isLoggedIn = login(request);
			setIsLoggedInHeader(response, isLoggedIn);
			return isLoggedIn;
		} catch (final LoginException e) {
			// create debug string
			final String usrAgent = request.getHeader("user-agent");
			final String msg = "web authentication failed: " + e
					+ ", remote address: " + request.getRemoteAddr()
					+ (usrAgent != null ? ", user agent: " + usrAgent : "");

			if (credentialsDetected(request)) {
				logWarning(msg, LOGGER);
				setLoginFailed(request, response, true);
			} else {
				if (isDebugEnabled(LOGGER)) {
					logDebug(msg, LOGGER);
				}
			}

			return false;
		} finally {
			removeSessionAttribute(request, SESSION_ATTR_INPROGRESS);
			IoUtil.safeClose(lc);
		}
	}

	/**
	 * @param closeRemoveNames names of ojects in session which will be removed and closed in old session
	 */
	private void createNewSession(final HttpServletRequest request, final String... closeRemoveNames) {
		if (request instanceof HttpSubSessionRequest) { // session already exists, so don't create new one
			return;
		}

		final Map<String, Object> attributes = new HashMap<>();

		HttpSession session = getSession(request, false);
		if (session != null) { // save attributes and remove old session
			// close and remove stuff which must exist only in new session
			if (closeRemoveNames != null) { // any?
				for (final String name : closeRemoveNames) {
					final Object obj = session.getAttribute(name);
					session.removeAttribute(name);
					if (obj instanceof Closeable) {
						IoUtil.safeClose((Closeable)obj);
					}
				}
			}

			// save attributes
			final Enumeration<?> names = session.getAttributeNames();
			while (names.hasMoreElements()) {
				final String name = (String)names.nextElement();
				attributes.put(name, session.getAttribute(name));
			}
			session.invalidate();
		}

		// create new session and add attributes
		session = getSession(request);
		for (final Map.Entry<String, Object> entry : attributes.entrySet()) {
			session.setAttribute(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Does the authentication based on authentication ticket
	 *
	 * @return true if everything went fine, false otherwise
	 */
	private boolean authenticateTicket(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			final boolean isLoggedIn = authenticateTicket(getTicket(request, response), request);
			setIsLoggedInHeader(response, isLoggedIn);
			return isLoggedIn;
		} catch (final Exception ignored) {
			return false;
		}
	}

	/**
	 * The second validateTicket argument is false only for HEAD requests. The Subject gets the
	 * user principal, a parent session principal when the ticket's session still exists, and the
	 * ticket principal. An unknown user throws and ends in false. Otherwise the result of login is
	 * returned.
	 */
	private boolean authenticateTicket(final String ticket, final HttpServletRequest request) {
		try {
			final SessionManager sessionMgr = getManager(SessionManager.class);
			final SessionManager.TicketInfo info = sessionMgr.validateTicket(ticket, !HTTP_METHOD_HEAD.equals(request.getMethod()));

			final UserDTO user = getManager(UserManager.class).getUserByID(info.getUserId());
			if (user != null) {
				final Subject subject = new Subject();
				final Set<Principal> principals = subject.getPrincipals();

				// add user
				principals.add(new FSUserPrincipal(user));

				// if parent session exists add parent session principal
				if (sessionMgr.getSession(info.getSessionId()) != null) {
					principals.add(new FSParentSessionPrincipal(info.getSessionId()));
				}

				// add ticket
				principals.add(new FSTicketPrincipal(ticket));

				setSessionAttribute(request, SESSION_ATTR_SUBJECT, subject);

				return login(request);
			} else { // user of the ticket not found
				throw new IllegalStateException("unkown user " + info.getUserId());
			}
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * True when the ticket was created by the connection's session or by any ancestor in its
	 * parent chain. Example: a connection in session 7 whose parent is 3 matches a ticket from
	 * session 3 on the first loop pass. It validates with false, and any error yields false.
	 */
	protected boolean compareTicketSession(final HttpServletRequest request, final HttpServletResponse response) {
		final WebConnection connection = getConnection(request);

		if (connection != null) {
			try {
				final String ticket = getTicket(request, response);
				final SessionManager sessionManager = getManager(SessionManager.class);
				final SessionManager.TicketInfo info = sessionManager.validateTicket(ticket, false);
				final long sessionIdOfTicketCreator = info.getSessionId();

				if (connection.getSessionId() == sessionIdOfTicketCreator) {
					return true;
				}

				// user could be simulated, check the session parent hierarchy
				Session session = sessionManager.getSession(connection.getSessionId());
				while (session != null && session.hasParent()) {
					final long parentSessionId = session.getParentId();
					if (parentSessionId == sessionIdOfTicketCreator) {
						return true;
					}
					session = sessionManager.getSession(parentSessionId);
				}
				return false;
			} catch (final Exception e) {
				logTrace("cannot validate ticket " + e, e, LOGGER);
				return false;
			}
		}
		return false;
	}

	/**
	 * Invalidates a ticket.
	 *
	 * @return true if everything went fine, false otherwise
	 */
	private boolean invalidateTicket(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			final String ticket = getTicket(request, response);
			final SessionManager sessionMgr = getManager(SessionManager.class);
			sessionMgr.validateTicket(ticket, !HTTP_METHOD_HEAD.equals(request.getMethod()));
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Asks WebCallbackHandler for the "ticket" property; the value can be null when the request
	 * carries none.
	 */
	protected static String getTicket(final HttpServletRequest request, final HttpServletResponse response) throws IOException, UnsupportedCallbackException {
		final PropertyCallback[] callbacks = {new PropertyCallback("ticket")};
		new WebCallbackHandler(request, response).handle(callbacks);

		return (String)callbacks[0].getPropertyValue();
	}

	/**
	 * Example: parameters "login.user", "j_password" or "FS_token" count as credentials, while
	 * "page" does not; one matching name is enough.
	 */
	static boolean credentialsDetected(final HttpServletRequest request) {
		for (final Object paramName : request.getParameterMap().keySet()) {
			// default BasicLoginModule .jsp param pattern "login.<property>"
			if (paramName.toString().startsWith("login.")) {
				return true;
			}
			// jsr restricted "j_user" or "j_password" param
			if ("j_user".equals(paramName) || "j_password".equals(paramName)) { //NON-NLS
				return true;
			}
			// custom params with "FS_" prefix
			if (paramName.toString().startsWith("FS_")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Substring checks only: any query containing "ticket", such as "tickets=1", counts, as do
	 * path segments "/ticket=" or "/login.ticket=".
	 */
	private boolean ticketDetected(final HttpServletRequest request) {
		final String query = request.getQueryString();
		final String pathInfo = request.getPathInfo();
		return query != null && query.contains("ticket")
				|| (pathInfo != null && (pathInfo.contains("/ticket=") || pathInfo.contains("/login.ticket=")));
	}

	/**
	 * Extension point; this class always logs in web sessions.
	 */
	protected Session.Type getSessionType(final HttpServletRequest request) {
		return Session.Type.WEB;
	}

	/**
	 * The connection is built before the session is replaced, so a failed login leaves the old
	 * session intact. createNewSession then closes the old connection and handler, and the new
	 * ones are stored in the fresh session. Authentication, session-limit and IO failures are kept
	 * under loginException and yield false, as does a missing Subject.
	 */
	protected boolean login(final HttpServletRequest request) {
		final Subject subject = (Subject)getSessionAttribute(request, SESSION_ATTR_SUBJECT);
		if (subject != null) {
			try {
				final WebConnection connection = createConnection(request, subject);

				// ensure temp objects was removed from session and session object was not reused between client <-> server connections
				createNewSession(request, "WebMessageHandler", "connection", "UserIsProjectAdmin");

				setSessionAttribute(request, "connection", connection);
				setSessionAttribute(request, "WebMessageHandler", new WebMessageHandler(getManagerProvider(), connection.getSessionId()));

				removeSessionAttribute(request, SESSION_ATTR_LOGIN_EXCEPTION);

				logInfo("web login successful, user=" + connection.getUser().getDTO() + ", session=" + connection.getSessionId() + ", channel=" + connection.getChannelId(), LOGGER);

				return true;
			} catch (final AuthenticationException | MaximumNumberOfSessionsExceededException e) {
				setSessionAttribute(request, SESSION_ATTR_LOGIN_EXCEPTION, e);
				logWarning("web login failed: " + e, LOGGER);
			} catch (final IOException e)  {
				setSessionAttribute(request, SESSION_ATTR_LOGIN_EXCEPTION, e);
				logError("web login failed: " + e, e, LOGGER);
			}
		}
		return false;
	}

	/**
	 * Opens a separate caller authenticated with the app password, logs the Subject in through it
	 * to get a session id, then resolves the user through the shared provider.
	 */
	private WebConnection createConnection(final HttpServletRequest request, final Subject subject) throws MaximumNumberOfSessionsExceededException, AuthenticationException, IOException {
		final ServletContext servletContext = getSession(request).getServletContext();

		// no parent channel: authenticate with the app password
		final ServerCaller caller = createChannelIdServerCaller(servletContext, -1L);

		final long sessionId = caller.getManagerProvider().getManager(SessionManager.class).login(subject, getSessionType(request), request.getRemoteAddr());

		final long userId = getManager(SessionManager.class).getUserID(sessionId);
		final UserDTO userDTO = getManager(UserManager.class).getUserByID(userId);

		return createConnection(request, caller, sessionId, userDTO);
	}

	/**
	 * Order matters: connect, ping, then either open a channel under a parent id of 1 or more, or
	 * authenticate with the app password. Example: -1 uses the app password; 5 opens channel 5.
	 * Caller exceptions are routed to the shared connection's handleException.
	 */
	public static ServerCaller createChannelIdServerCaller(final ServletContext context, final long parentChannelId) throws AuthenticationException {
		final ManagerProviderConnection mpc = getManagerProviderConnection(context);
		final ServerCaller parentCaller = mpc.getConnectedServerCaller();
		assert parentCaller != null;

		final ChannelIdServerCaller caller = new ChannelIdServerCaller(parentCaller);
		caller.setExceptionHandler(mpc);
		caller.setChannelIdFactory(getChannelIdFactory(context));
		caller.connect(true);
		caller.ping();

		if (parentChannelId >= 1L) {
			caller.openChannel(parentChannelId);
		} else {
			caller.authAppPassword(mpc.getAppPassword());
		}
		return caller;
	}

	/**
	 * Creates a web connection for the given {@link ServerCaller}, <code>fsSessionId</code> and <code>userDTO</code>.
	 * All other parameters are specified as default values.
	 *
	 * @param request  the HTTP request
	 * @param caller   the server caller
	 * @param fsSessionId the FirstSpirit session id
	 * @param userDTO     the user that belongs to the given session id
	 * @return the web connection for the given caller, session id and user DTO
	 */
	@SuppressWarnings("RedundantThrows")
	protected WebConnection createConnection(final HttpServletRequest request, final ServerCaller caller, final long fsSessionId, final UserDTO userDTO) throws IOException {
		// Passes fixed zero, empty-string and null values for the remaining WebConnection
		// arguments.
		return new WebConnection(request, caller, fsSessionId, userDTO, 0, "", 0, null);
	}

	/**
	 * Removes only the Subject; any existing connection attribute stays.
	 */
	private void abortAuthentication(final HttpServletRequest request) {
		removeSessionAttribute(request, SESSION_ATTR_SUBJECT);
	}

	/**
	 * Example: "websso" reads server property "JAAS.websso" and falls back to "websso" itself.
	 */
	private String getMappedLoginModule(final String name) {
		return getManager(ServerManager.class).getProperty("JAAS." + name, name);
	}

	/**
	 * Connects on demand; IOError gives false, while other exceptions propagate to doFilter.
	 */
	boolean checkConnection() {
		try {
			final ManagerProviderConnection mpc = getManagerProviderConnection(_context);
			if (!mpc.isConnected()) {
				mpc.connect();
			}
			return mpc.isConnected();
		} catch (final IOError e) {
			return false;
		}
	}

	/**
	 * Connects lazily through the shared connection and may throw IOError.
	 */
	protected <T> T getManager(final Class<T> clazz) {
		return getManagerProvider().getManager(clazz);
	}

	private ManagerProvider getManagerProvider() throws IOError {
		return getManagerProviderConnection(_context).getConnectedManagerProvider();
	}

	/**
	 * Returns the manager provider connection of the given context, creating it if needed.
	 */
	private static ManagerProviderConnection getManagerProviderConnection(final ServletContext servletContext) {
		final ManagerProviderConnection mpc = WebAuthentication.getManagerProviderConnection(servletContext, true);
		assert mpc != null : "MPC is null!";
		return mpc;
	}

	/**
	 * With create false, a missing connection yields null instead of a new one.
	 */
	private static ManagerProviderConnection getManagerProviderConnection(final ServletContext context, final boolean create) {
		ManagerProviderConnection connection = (ManagerProviderConnection)context.getAttribute(CONTEXT_ATTR_MPC);
		if (connection == null && create) {
			if (isDebugEnabled(LOGGER)) {
				logDebug("Creating manager provider connection", LOGGER);
			}
			connection = new ManagerProviderConnection(context);
			context.setAttribute(CONTEXT_ATTR_MPC, connection);
		}
		return connection;
	}

	private static ChannelIdFactory getChannelIdFactory(final ServletContext context) {
		// Creates and stores a default factory when none is present.
		Object attribute = (ChannelIdFactory)context.getAttribute(CONTEXT_ATTR_CHANNEL_ID_FACTORY);
		if (attribute == null) {
			if (isDebugEnabled(LOGGER)) {
				logDebug("Creating channel id factory", LOGGER);
			}
			attribute = new DefaultChannelIdFactory();
			context.setAttribute(CONTEXT_ATTR_CHANNEL_ID_FACTORY, attribute);
		}
		return (ChannelIdFactory) attribute;
	}

	/**
	 * Listeners are held by the shared connection, so they outlive any single filter instance
	 * until close.
	 */
	public static void addConnectionListener(final ServletContext context, final ConnectionListener listener) {
		getManagerProviderConnection(context).addConnectionListener(listener);
	}

	static void removeConnectionListener(final ServletContext context, final ConnectionListener listener) {
		getManagerProviderConnection(context).removeConnectionListener(listener);
	}

	public static void addExceptionHandler(final ServletContext context, final WebExceptionHandler handler) {
		getManagerProviderConnection(context).addExceptionHandler(handler);
	}

	/**
	 * For included requests it returns the include's request URI, which is a path only; otherwise
	 * it returns the full URL with scheme and host but without the query.
	 */
	public static String getPath(final HttpServletRequest req) {
		final String includePath = (String)req.getAttribute("javax.servlet.include.request_uri");
        if (includePath != null) {
			return includePath;
		}
        return req.getRequestURL().toString();
	}

    /////////////////////////////////////////////////////////////////////////////////
	// debug, dump request
	//

	private static String dumpParameters(final HttpServletRequest req) {
		final StringBuilder sb = new StringBuilder();
		final Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			final String name = names.nextElement();
			final String[] values = req.getParameterValues(name);
			if (values != null) {
				for (final String value : values) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(name);

					if (name.toLowerCase(Locale.ENGLISH).contains("pass")) {
						sb.append("=*****");
					} else {
						sb.append('=').append(value);
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the {@link #HEADER_IS_LOGGED_IN} header (if the response is not yet committed) to the current login-state of the given HTTP request.
	 *
	 * @param request   the HTTP request for which the login-state should be determined
	 * @param response  the HTTP response to which the header should be added
	 *
	 * @see #setIsLoggedInHeader(javax.servlet.http.HttpServletResponse, boolean)
	 */
	private void setIsLoggedInHeader(final HttpServletRequest request, final HttpServletResponse response) {
		if (!response.isCommitted()) {
			response.setHeader(HEADER_IS_LOGGED_IN, String.valueOf(isLoggedIn(request)));
		}
	}

	/**
	 * Sets the {@link #HEADER_IS_LOGGED_IN} header (if the response is not yet committed) to the given <code>isLoggedIn</code> value.
	 *
	 * @param response  the HTTP response to which the header should be added
	 * @param isLoggedIn    <code>true</code> if the user is logged in, otherwise <code>false</code>
	 *
	 * @see #setIsLoggedInHeader(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	private static void setIsLoggedInHeader(final HttpServletResponse response, final boolean isLoggedIn) {
		if (!response.isCommitted()) {
			response.setHeader(HEADER_IS_LOGGED_IN, String.valueOf(isLoggedIn));
		}
	}

	/**
	 * Sets the LOGIN_FAILED status in the {@link javax.servlet.http.HttpSession}
	 * and adds the {@link #HEADER_LOGIN_FAILED} header
	 * to the response (if the response is not yet committed) to the given <code>loginFailed</code> value.
	 *
	 * @param request      the HTTP request for which the login-failed status should be set
	 * @param response     the HTTP response to which the header should be added
	 * @param loginFailed  login failed status
	 */
	private static void setLoginFailed(final HttpServletRequest request, final HttpServletResponse response, final boolean loginFailed) {
		// The session attribute is written even when the response is already committed; only the
		// header depends on that.
		getSession(request).setAttribute(WebAuthentication.SESSION_ATTR_LOGIN_FAILED, loginFailed);
		if (!response.isCommitted()) {
			response.setHeader(HEADER_LOGIN_FAILED, String.valueOf(loginFailed));
		}
	}

	/**
	 * Removes the LOGIN_FAILED status from the {@link javax.servlet.http.HttpSession}.
	 *
	 * @param request the HTTP request of which the login-failed status should be removed
	 */
	private static void removeLoginFailed(final HttpServletRequest request) {
		getSession(request).removeAttribute(WebAuthentication.SESSION_ATTR_LOGIN_FAILED);
	}


	@SuppressWarnings({"OverlyLongLambda"})
	static class ManagerProviderConnection implements ManagerProvider, ServerCaller.ExceptionHandler, Closeable {
		// Null means disconnected; it is set only after a fully authenticated connect.
		private volatile ManagerProvider _managerProvider;
		private volatile ServerCaller _serverCaller;
		private final ServletContext _servletContext;
		private final WebAppType _webAppType;
		private final List<ConnectionListener> _connectionListeners;
		private final Set<WebExceptionHandler> _exceptionHandlers;
		// Lets handleIOError run its body only when lock() returns true, so an error raised while
		// testing the connection is not handled again inside itself.
		private final ReentrantBlock _inIoError;
		// Once true, connect and the retry loop return without connecting.
		private volatile boolean _destroyed;
		// Cached from the connected caller and cleared on disconnect.
		private ClassLoader _classLoader;

		ManagerProviderConnection(final ServletContext servletContext) {
			_servletContext = servletContext;
			_webAppType = FSServlet.getConfigParameterWebAppType(servletContext);
			_connectionListeners = new LinkedList<>();
			_exceptionHandlers = ConcurrentHashMap.newKeySet();
			_inIoError = ReentrantBlock.create();
		}

		@Override
		public Object getManager(final String name) throws ManagerNotFoundException {
			return getConnectedManagerProvider().getManager(name);
		}

		@Override
		public <T> T getManager(final Class<T> managerClass) {
			return getConnectedManagerProvider().getManager(managerClass);
		}

		// For IOError, the feature switch chooses between testing the connection before dropping
		// it and dropping it at once. A NotAuthorizedException on channel 1, the channel the
		// context providers are created with, also disconnects. Every registered handler then
		// receives every error, whichever branch ran.
		@Override
		public void handleException(final RuntimeException error) {
			if (error instanceof IOError) {
				if (TsFeatures.CORE_11740.isEnabled()) {
					handleIOError((IOError) error);
				} else {
					logWarning("IO error, server disconnected - " + error, error, LOGGER);
					disconnect();
				}
			}

			if (error instanceof NotAuthorizedException) {
				final NotAuthorizedException notAuthorized = (NotAuthorizedException)error;
				if (notAuthorized.getChannelId() == 1L) {
					logWarning("Authorisation lost, server disconnected - " + notAuthorized, notAuthorized, LOGGER);
					disconnect();
				}
			}
			_exceptionHandlers.forEach(handler -> handler.handleException(error));
		}

		// Connects when needed; the assertion fails if connect returned without a provider, for
		// example after destroy.
		synchronized ManagerProvider getConnectedManagerProvider() throws IOError {
			if (!isConnected()) {
				connect();
			}
			assert _managerProvider != null : "no server connected!";
			return _managerProvider;
		}

		// Closes any previous caller first, then resolves host, port, mode and servlet zone from
		// the context. Listeners are notified once the method passes the destroyed check.
		private synchronized void connect() throws IOError {
			if (_destroyed) {
				logDebug("Not connecting because filter has been closed.", LOGGER);
				return;
			}
			if (_serverCaller != null) {
				logWarning("reconnecting " + _serverCaller, LOGGER);
			}

			disconnect();

			String host = getHost(_servletContext);
			int port = getPort(_servletContext);
			int mode = getMode(_servletContext);
			String servletZone = getServletZone(_servletContext);
			// When the app runs inside the server, a host and port published as context attributes
			// replace the configured ones. Socket mode is forced and the servlet zone is
			// dropped. If reading those attributes throws, the configured values stay in effect.
			if (isInternalMode(_servletContext)) { // running as servlet inside FirstSpirit server
				try {
					final String hostAttribute = (String)_servletContext.getAttribute("FS_SERVER_HOST");
					final Integer portAttribute = (Integer)_servletContext.getAttribute("FS_SERVER_PORT");
					if (hostAttribute != null && portAttribute != null) {
						host = hostAttribute;
						port = portAttribute;
					}

					mode = ConnectionManager.SOCKET_MODE;
					servletZone = null;
				} catch (final LinkageError e) { // probably running inside cluster, need to use servlet zone...
					logInfo("servlet engine running in cluster mode", LOGGER);
				} catch (final Exception e) { // probably running inside cluster, need to use servlet zone...
					logInfo("servlet engine running in cluster mode", LOGGER);
					logTrace(e.toString(), e, LOGGER);
				}
			}

			// An AuthenticationException from the connect steps is rethrown as IOError, which
			// callers such as checkConnection turn into false.
			if (_managerProvider == null) {
				final String conInfo = (mode == ConnectionManager.SOCKET_MODE ? "socket" : "http") + "://" + host + ':' + port;
				if (isDebugEnabled(LOGGER)) {
					logDebug("connect to " + conInfo + " ...", LOGGER);
				}

				try {
					connect(host, port, mode, servletZone, conInfo);
				} catch (final AuthenticationException e) {
					final String message = "Connection to " + conInfo + " failed!";
					logWarning(message, e, LOGGER);
					throw new IOError(message, e);
				}
			}

			fireConnect();
		}

		// Sets encryption and compression on ConnectionManager, then creates the caller and adds
		// SSL properties. Both context providers are built for channel 1.
		private void connect(final String host,
							 final int port,
							 final int mode,
							 final String servletZone,
							 final String conInfo) throws AuthenticationException {
			ConnectionManager.setEncryption(getEncryption(_servletContext));
			ConnectionManager.setCompression(getCompression(_servletContext));
			final ServerCaller serverCaller = ConnectionManager.createCaller(host, port, mode, servletZone);

			for (final Map.Entry<String, String> entry : getConfigParameterSSL(_servletContext).entrySet()) {
				serverCaller.addIOProperty(entry.getKey(), entry.getValue());
			}
			serverCaller.setExceptionHandler(this);
			serverCaller.setChannelIdFactory(getChannelIdFactory(_servletContext));

			if (TsFeatures.CORE_11740.isEnabled()) {
				final ThreadLocalContextProvider contextProvider = new ThreadLocalContextProvider(1L);
				serverCaller.setChannelIdProvider(contextProvider);
				serverCaller.setManagerCallerProvider(contextProvider);
			} else {
				final LegacyThreadLocalContextProvider contextProvider = new LegacyThreadLocalContextProvider(1L);
				serverCaller.setChannelIdProvider(contextProvider);
				serverCaller.setManagerCallerProvider(contextProvider);
			}
			// Up to 30 attempts with a 10-second pause after each ordinary IOError, about five
			// minutes in all. ConnectError, and an IOError whose message says the server closed
			// the connection, end the loop at once.
			int retryCounter = 30;
			while (retryCounter > 0) {
				if (_destroyed) {
					logDebug("Canceling connection attempt because of shutdown.", LOGGER);
					return;
				}
				try {
					serverCaller.connect(true);
				} catch (final ConnectError e) {
					throw e;
				} catch (final AccessRuntimeException | NoSuchMethodError | SecurityException e) {
					if (TsFeatures.CORE_12699.isEnabled()) {
						throw new ConnectError(e.getMessage(), e);
					} else {
						throw e;
					}
				} catch (final IOError e) {
					// check if this is a connection closed exception
					if (e.getMessage().contains("Connection closed")) {
						logError("Connection failed, closed by server - " + e, LOGGER, false);
						if (TsFeatures.CORE_12699.isEnabled()) {
							throw new ConnectError(e.getMessage(), e);
						} else {
							throw e;
						}
					}
					logError("Connection failed, retrying in 10 seconds - " + e, LOGGER, false);
					IOUtil.sleep(10000);
					retryCounter--;
					continue;
				}
				break;
			}

			// The provider, caller and class loader are published only after ping and app-password
			// authentication, so isConnected stays false until then.
			serverCaller.ping();
			serverCaller.authAppPassword(getAppPassword());
			serverCaller.setConnectionInfo(new ConnectionInfo(ConnectionInfo.join(_servletContext.getServerInfo(),
				_servletContext.getServletContextName(), _servletContext.getContextPath())));
			_managerProvider = serverCaller.getManagerProvider();
			_serverCaller = serverCaller;
			_classLoader = serverCaller.getClassLoader();

			logInfo(conInfo + " successful connected.", LOGGER);

            // server is connected now - so update feature-switches
            ServerFeatureSwitches.updateFeatureSwitches(_managerProvider);

			// send fingerprint
			try {
				serverCaller.callerInfo(new CallerInfo(_webAppType, WebServerFingerprint.create()));
			} catch (final Throwable e) {
				logWarning("sending web app fingerprint failed", e, LOGGER);
			}
		}

		private void fireConnect() {
			for (final ConnectionListener listener : _connectionListeners) {
				listener.onConnect();
			}
		}

		private void fireDisonnect() {
			for (final ConnectionListener listener : _connectionListeners) {
				listener.onDisconnect();
			}
		}

		// A provider without a caller counts as connected; otherwise the caller's own connection
		// test decides.
		boolean isConnected() {
			if (_managerProvider == null) {
				return false;
			}
			final ServerCaller serverCaller = _serverCaller;
			return serverCaller == null || serverCaller.testConnection();
		}

		private void handleIOError(final IOError error) {
			if (_inIoError.lock()) {
				try {
					if (!testConnection()) {
						logWarning("IO error, server disconnected - " + error, error, LOGGER);
						disconnect();
					}
				} finally {
					_inIoError.unlock();
				}
			}

		}

		// Stricter than isConnected: it requires a caller that reports connected and answers a
		// ping, and any runtime failure counts as disconnected.
		private boolean testConnection() {
			if (_managerProvider == null) {
				return false;
			}
			final ServerCaller serverCaller = _serverCaller;
			try {
				return serverCaller != null && serverCaller.isConnected() && serverCaller.ping();
			} catch (final RuntimeException e) {
				logDebug("Connection test error - " + e, e, LOGGER);
				return false;
			}
		}

		// Always closes the caller, but clears state and notifies listeners only when a provider
		// existed, so repeated calls notify once.
		private synchronized void disconnect() {
			if (isDebugEnabled(LOGGER) && _serverCaller != null) {
				logDebug("disconnecting " + _serverCaller, LOGGER);
			}
			IoUtil.safeClose(_serverCaller);
			if (_managerProvider != null) {
				_managerProvider = null;
				_serverCaller = null;
				_classLoader = null;
				fireDisonnect();
			}
		}

		// Only sets the flag; the actual teardown happens in close.
		void destroy() {
			_destroyed = true;
		}

		// Listeners are cleared after disconnect, so they still receive onDisconnect.
		@Override
		public void close() throws IOException {
			disconnect();
			_connectionListeners.clear();
		}

		public synchronized ClassLoader getClassLoader() {
			return _classLoader;
		}

		void addConnectionListener(final ConnectionListener listener) {
			_connectionListeners.add(listener);
		}

		void removeConnectionListener(final ConnectionListener listener) {
			_connectionListeners.remove(listener);
		}

		// Drops handlers that report isCollected before adding the new one; the set ignores
		// duplicates.
		void addExceptionHandler(final WebExceptionHandler handler) {
			_exceptionHandlers.removeIf(WebExceptionHandler::isCollected);
			_exceptionHandlers.add(handler);
		}

		/**
		 * Returns the connected server caller.
		 * A new connection to the server will be established if needed.
		 *
		 * @return the connected server caller
		 */
		@SuppressWarnings("RedundantThrows")
		protected synchronized ServerCaller getConnectedServerCaller() {
			if (!isConnected()) {
				connect();
			}
			return _serverCaller;
		}

		char[] getAppPassword() {
			return getAppPassword(_servletContext);
		}

		// Returns the default when the context has no parameter of that name.
		private static String getInitParameter(final ServletContext servletContext, final String name, final String defValue) {
			final String result = servletContext.getInitParameter(name);
			return result != null ? result : defValue;
		}

		private static String getServletZone(final ServletContext servletContext) {
			return getInitParameter(servletContext, INIT_PARAM_SERVLET_ZONE, null);
		}

		private static String getHost(final ServletContext servletContext) {
			return FSServlet.getConfigParameterHost(servletContext, DEFAULT_HOST);
		}

		// Mode depends only on whether a servlet zone is configured: no zone means socket, a
		// zone means http.
		private static int getMode(final ServletContext servletContext) {
			return getServletZone(servletContext) == null ? ConnectionManager.SOCKET_MODE : ConnectionManager.HTTP_MODE;
		}

		private static byte getEncryption(final ServletContext servletContext) {
			return FSServlet.getConfigParameterEncryption(servletContext);
		}

		private static byte getCompression(final ServletContext servletContext) {
			return FSServlet.getConfigParameterCompression(servletContext);
		}

		private static Map<String, String> getConfigParameterSSL(final ServletContext servletContext) {
			return FSServlet.getConfigParameterSSL(servletContext);
		}

		private static char[] getAppPassword(final ServletContext servletContext) {
			return FSServlet.getConfigParameterPassword(servletContext);
		}

		// Example: a missing port yields the default "-1" and thus -1; "abc" is logged as invalid
		// and also yields -1.
		private static int getPort(final ServletContext servletContext) {
			int defaultValue = -1;
			final String configParameterPort = FSServlet.getConfigParameterPort(servletContext, String.valueOf(defaultValue));

			try {
				return Integer.parseInt(configParameterPort);
			} catch (final NumberFormatException e) {
				logError("invalid number format of port: " + configParameterPort, LOGGER);
			}

			return -1;
		}

		/*
		 * Returns true if application server is internal
		 *
		 * @return true if application server is internal
		 */
		private static boolean isInternalMode(final ServletContext context) {
			// True when the "internal" parameter is absent or "true" in any case, or when no host
			// is configured; false only for another value together with a configured host.
			return "true".equalsIgnoreCase(getInitParameter(context, INIT_PARAM_INTERNAL, "true"))
					|| FSServlet.getConfigParameterHost(context) == null;
		}

		@Override
		public String toString() {
			// Calling isConnected here can make the caller test its connection.
			return getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this))
					+ "[connected=" + isConnected() + "/internal=" + isInternalMode(_servletContext) + ']';
		}

    }

	/**
	 * onConnect fires after each successful connect; onDisconnect fires when a connected provider
	 * is dropped.
	 */
	public interface ConnectionListener {
		void onConnect();

		void onDisconnect();
	}
}

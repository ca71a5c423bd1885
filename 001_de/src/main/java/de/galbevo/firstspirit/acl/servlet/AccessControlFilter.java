package de.galbevo.firstspirit.acl.servlet;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.Activity;
import de.galbevo.firstspirit.acl.File;
import de.galbevo.firstspirit.acl.db.AccessControlDb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter for checking the access rights for files in the web application. 
 *
 */
public class AccessControlFilter implements Filter {
	
	/**
	 * The class object serves as the logger key for every Logging call in this filter.
	 */
	private static final Class<?> LOGGER = AccessControlFilter.class;
	
	/** Request counter for log messages. */
	private static final AtomicLong REQUEST_ID_COUNTER = new AtomicLong();
	
	private final Set<String> _welcomeFiles = new HashSet<String>();
	private FilterConfig _filterConfig;
	private String _activity;
	private boolean _defaultAllow;

	public void init(final FilterConfig filterConfig) throws ServletException {
		_filterConfig = filterConfig;
		_activity = filterConfig.getInitParameter("activity");
		// Only the exact, case-sensitive value "allow" turns on default access. A missing or any
		// other value means deny.
		_defaultAllow = filterConfig.getInitParameter("defaultAccess") != null && "allow".equals(filterConfig.getInitParameter("defaultAccess"));
		
		final String welcomeFiles = filterConfig.getInitParameter("welcomeFiles");
		if (welcomeFiles != null) {
			for (final String fileName : StringUtil.explode(welcomeFiles, ",")) {
				_welcomeFiles.add(fileName.trim());
			}
		}
	}
	
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
							final FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		final HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		// aufbau der DB ist noch nicht fertig ... zugriff ist daher noch nicht möglich
		final AccessControlDb db = (AccessControlDb) _filterConfig.getServletContext().getAttribute(AccessControlServlet.ACCESS_CONTROL_DB);
		// The servlet publishes the database under this context attribute. Without it no decision
		// can be made, so the request fails instead of being allowed or denied.
		if (db == null) {
			throw new IllegalStateException("No AccessControlDb found!");
		}
		
		// One context per request, so all log lines of this request carry the same request id.
		final LoggingContext logger = new LoggingContext(LOGGER);
		final String path = getPath(request, logger);
		
		// soll der Zugriff erlaubt sein?
		final boolean allowed = isAllowed(db, path, _activity,
				(List<String>) request.getSession().getAttribute("FIRSTpersonalisation.usergroups"), _defaultAllow,
				_welcomeFiles, logger);
		
		if (!allowed) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else {
			chain.doFilter(servletRequest, servletResponse);
		}
	}
	
	public void destroy() {
		_welcomeFiles.clear();
	}
	
	/**
	 * Checks whether the access is allowed.
	 * @param db database
	 * @param path access path to check
	 * @param activityName activity to check for
	 * @param userGroups user groups that are allowed to access the path
	 * @param defaultAllow default access
	 * @param welcomeFiles welcome files to use. If a file is not found and the path ends
	 * with a slash, an additional check for the files in this list is done.
	 * @param logging logging context
	 * @return True, if the access is allowed. False otherwise.
	 */
	public static boolean isAllowed(final AccessControlDb db, final String path, final String activityName,
			final List<String> userGroups,
			final boolean defaultAllow,
			final Set<String> welcomeFiles,
			final LoggingContext logging) {
		
		String usedActivityName = activityName;
		boolean allowed = false;
		
		// Parameters are substituted by position: {0} is the path, {1} the user groups, and so on.
		logging.trace("{0} Checking access for userGroups {1} with activity '{2}' and defaultAllow={3}",
				path, userGroups, usedActivityName, defaultAllow);
		
		// genaue Datei suchen, sonst versuchen die Datei anhand "welcomeFiles" zu finden
		File file = db.getFile(path);
		// Welcome files are tried only for directory paths ending in "/". The set is a HashSet, so
		// the order is not defined; the first one found in the database wins.
		if (file == null && path.endsWith("/") && !welcomeFiles.isEmpty()) {
			for (final String fileName : welcomeFiles) {
				file = db.getFile(path + fileName);
				if (file != null) {
					logging.trace("{0} Using welcome file {1}", path, fileName);
					break;
				}
			}
		}
		
		// wenn keine ACL-Datei gefunden wurde, wird defaultAllow genutzt
		if (file != null) {
			// The file record names its ACL; permissions are always taken from that ACL.
			final Acl acl = db.getAcl(file.getAcl());
			
			// activity ermitteln
			// null: -> default activity der ACL-Datei
			if (usedActivityName == null && acl.getActivities() != null) {
				// A null activity means the ACL's first activity is the default one.
				usedActivityName = acl.getActivities().get(0);
			}
			
			// activity ausgewählt -> "allowed"-Gruppen prüfen
			// activity null -> default access
			if (usedActivityName != null) {
				final Activity activity = acl.getPermissions().get(usedActivityName);
				// A named activity that is missing from the ACL is treated as a configuration
				// error, not as a deny.
				if (activity == null) {
					throw new IllegalStateException("Activity '" + usedActivityName + "' not found!");
				}
				
				// Any single shared group grants access. The break only leaves the inner loop, but
				// allowed is never reset afterwards.
				if (userGroups != null) {
					for (final String group : userGroups) {
						for (final String g : activity.getAllowed()) {
							if (g.equals(group)) {
								logging.trace("{0} Access granted for group '{1}' and activity '{2}'",
										path, g, usedActivityName);
								allowed = true;
								break;
							}
						}
					}
				}
				else {
					// Without a group list, for example when nobody is logged in, access is denied
					// whatever defaultAllow says.
					logging.debug("{0} userGroups null. Access denied!", path);
					allowed = false;
				}
			}
			else {
				logging.debug("{0} Activity null, fallback to defaultAllow=" + defaultAllow
								+ " (activityName='{1}', aclActivities={2})",
						path, defaultAllow, acl.getActivities());
				// defaultAllow is used only when no activity could be determined.
				allowed = defaultAllow;
			}
		} else {
			// no file found, so we use defaultAllow
			logging.debug("{0} No ACL file found, fallback to defaultAllow={1}", path, defaultAllow);
			allowed = defaultAllow;
		}
		
		return allowed;
	}
	
	/**
	 * Returns the requested path for access control checks.
	 * @param request http request
	 * @param logging logging context
	 * @return the path without the context path
	 */
	public static String getPath(final HttpServletRequest request,
			final LoggingContext logging) {
		// remove duplicate slashes and decode
		String path = cleanUpPath(request.getRequestURI(), false);
		// The cleaned URI is kept only for the trace message below.
		final String requestUri = path;
		
		final String contextPath = cleanUpPath(request.getContextPath(), true);
		
		// ok, da ACL auch für Webapps genutzt werden könnte, muss der contextpath hier wieder vor
		// dem eigentlichen pfad abgeschnitten werden.
		final int i = path.indexOf(contextPath);
		if (!contextPath.isEmpty() && i != -1) {
			path = path.substring(i + contextPath.length());
		}
		
		logging.trace("Access check for path '{0}' (contextPath='{1}', requestURI='{2}')",
				path, contextPath, requestUri);
		
		return path;
	}

	/**
	 * Removes path parameters, decodes, removes duplicate slashes and resolves "." and ".." segments.
	 * @param path path to decode
	 * @param isContextDir true, if the path is a context, false, if the path is a URI.
	 * @return the clean up path, e.g. "//bla/blue/" -> "/bla/blue" with isContextDir==true. 
	 */
	static String cleanUpPath(final String path, final boolean isContextDir) {
		// Path parameters are removed before decoding. An encoded ";" (%3B) therefore stays part
		// of the name, while a literal one starts a parameter.
		try {
			// decode
			StringBuilder result = new StringBuilder(URLDecoder.decode(removePathParameters(path).replace("+", "%2B"), "UTF-8"));

			// remove duplicate slashes
			char lastChar = ' ';
			// The index only advances when a character is kept, so runs of any length collapse:
			// "/a///b" becomes "/a/b".
			for (int i = 0; i < result.length(); ) {
				final char currentChar = result.charAt(i);
				if (lastChar == '/' && currentChar == '/') {
					result.deleteCharAt(i);
				} else {
					lastChar = currentChar;
					i++;
				}
			}
			
			// resolve "." and ".." segments
			result = new StringBuilder(removeDotSegments(result.toString()));
			
			// strip "/" at the end (if context path only)
			if (isContextDir && result.length() > 0) {
				// The context path always ends up as "/name" with no trailing slash: "ctx/"
				// becomes "/ctx". An empty value stays empty.
				if (result.charAt(0) != '/') {
					result.insert(0, '/');
				}
				if (result.charAt(result.length() - 1) == '/') {
					result.deleteCharAt(result.length() - 1);
				}
			}
			return result.toString();
		} catch (UnsupportedEncodingException e) {
			// should never happen
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Removes path parameters (";..." up to the next slash) from every path segment.
	 * @param path raw path
	 * @return the path without path parameters
	 */
	private static String removePathParameters(final String path) {
		// Example: "/a;jsessionid=1/b;x=2" becomes "/a/b". A parameter runs from ";" up to the
		// next "/".
		final StringBuilder sb = new StringBuilder(path.length());
		boolean inParameter = false;
		for (int i = 0; i < path.length(); i++) {
			final char c = path.charAt(i);
			if (c == ';') {
				inParameter = true;
			} else if (c == '/') {
				inParameter = false;
				sb.append(c);
			} else if (!inParameter) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves "." and ".." segments of a path.
	 * @param path path with single slashes
	 * @return the path without dot segments
	 */
	private static String removeDotSegments(final String path) {
		// The limit -1 keeps trailing empty segments, so a trailing "/" survives the rejoin: "/a/"
		// splits into "", "a", "".
		final String[] segments = path.split("/", -1);
		final List<String> output = new ArrayList<String>();
		// For absolute paths the leading empty segment stands for the root, and ".." never removes
		// it: "/../x" gives "/x" and "/a/../b" gives "/b".
		final int minSize = path.startsWith("/") ? 1 : 0;
		for (int i = 0; i < segments.length; i++) {
			final String segment = segments[i];
			final boolean last = i == segments.length - 1;
			if (".".equals(segment) || "..".equals(segment)) {
				if ("..".equals(segment) && output.size() > minSize) {
					output.remove(output.size() - 1);
				}
				// A trailing "." or ".." still marks a directory: "/a/b/.." gives "/a/".
				if (last) {
					output.add("");
				}
			} else {
				output.add(segment);
			}
		}
		final StringBuilder sb = new StringBuilder(path.length());
		for (int i = 0; i < output.size(); i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(output.get(i));
		}
		// If only the root segment is left, the result is "/" rather than an empty string.
		if (minSize == 1 && output.size() == 1) {
			sb.append('/');
		}
		return sb.toString();
	}

	/**
	 * Replaces the parameters in the message and appends the request id. 
	 * @param requestId requests id
	 * @param message message
	 * @param parameters message parameters
	 * @return the message
	 */
	static String getLogMessage(final long requestId,
			final String message, final Object... parameters) {
		// Output looks like "#7 message". Each {i} is replaced only at its first occurrence, and
		// null parameters print as "null".
		final StringBuilder sb = new StringBuilder();
		sb.append('#').append(requestId).append(' ');
		sb.append(message);
		
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				final String pattern = '{' + String.valueOf(i) + '}';
				final int j = sb.indexOf(pattern);
				if (j != -1) {
					sb.replace(j, j + pattern.length(), String.valueOf(parameters[i]));
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Helper class for logging purposes. 
	 */
	static class LoggingContext {
		private final Class<?> _logger;
		private final long _requestId;
		
		LoggingContext(final Class<?> logger) {
			_logger = logger;
			// The shared counter advances only when debug or trace is on. Otherwise every message
			// is tagged with -1.
			if (Logging.isDebugEnabled(_logger) || Logging.isTraceEnabled(_logger)) {
				_requestId = REQUEST_ID_COUNTER.incrementAndGet();
			} else {
				// no logging ...
				_requestId = -1;
			}
		}
		
		void trace(final String message, final Object... parameters) {
			if (Logging.isTraceEnabled(_logger)) {
				Logging.logTrace(getLogMessage(_requestId, message, parameters), _logger);
			}
		}
		
		void debug(final String message, final Object... parameters) {
			if (Logging.isDebugEnabled(_logger)) {
				Logging.logDebug(getLogMessage(_requestId, message, parameters), _logger);
			}
		}
	}
}

package de.galbevo.firstspirit.acl.servlet;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.acl.db.AccessControlDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter for checking access rights for several paths. The paths that
 * should be checked are defined in the file /WEB-INF/aclFilter.conf by default.
 *
 */
public class MultiAccessControlFilter implements Filter {
	
	private static final Class<?> LOGGER = MultiAccessControlFilter.class;
	/** Encoding for decoding the path. */
	public static final String ENCODING = "UTF-8";
	/** Wait 60 seconds between config-file checks. */
	public static final long DEFAULT_CHECK_INTERVAL = 60;
	/** Name of config-file. */
	public static final String INI_FILE_NAME = "aclFilter.conf";
	
	/**
	 * Replaced as a whole on every reload and never modified afterwards, so requests read it
	 * without a lock.
	 */
	private volatile Map<String, ChildPermissionFilter> _filters = new HashMap<String, ChildPermissionFilter>();
	/**
	 * This timer thread reloads the configuration periodically until destroy() cancels it.
	 */
	private final Timer _timer = new Timer("MultiAccessControlFilter");
	private ServletContext _context;
	private String _configPath;
	private long _configHash;
	
	public void init(final FilterConfig config) throws ServletException {
		_context = config.getServletContext();

		// config-file
		String configPath = config.getInitParameter("configurationFile");
		if (configPath == null) {
			configPath = _context.getRealPath("/WEB-INF/" + INI_FILE_NAME);
		}
		File configFile = new File(configPath);
		// The configured value is tried first as a file-system path, then as a path inside the web
		// app.
		if (!configFile.exists()) {
			configFile = new File(_context.getRealPath(configPath));
		}
		if (!configFile.exists()) {
			throw new ServletException("Config file not found: " + configPath);
		}
		_configPath = configFile.getPath();
		_context.log("Using config file: " + _configPath);
		
		// check interval
		long interval;
		final String checkInterval = config.getInitParameter("checkInterval");
		if (checkInterval != null) {
			interval = Long.parseLong(checkInterval);
		} else {
			interval = DEFAULT_CHECK_INTERVAL;
		}
		_context.log("Checking config file every " + interval + " seconds");
		// The interval is configured in seconds; Timer needs milliseconds, so the default 60
		// becomes 60000.
		interval *= 1000;
		
		// configure
		configure();
		
		// start timer for (re-)configuration
		_timer.schedule(new ConfigureTask(), interval, interval);
	}
	
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
			final FilterChain filterChain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		final AccessControlFilter.LoggingContext logging = new AccessControlFilter.LoggingContext(LOGGER);
		
		// remove duplicate slashes and decode
		String uri = AccessControlFilter.cleanUpPath(request.getRequestURI(), false);
		
		// assure leading slash
		if (!uri.startsWith("/")) {
			uri = '/' + uri;
		}
		
		final Map<String, ChildPermissionFilter> filters = _filters;
		logging.trace("{0} Checking access (known filters: {1})", uri, filters.keySet());
		
		// this is not very efficient, but sufficient as the number of filter should be very small
		for (final String filterUri : filters.keySet()) {
			// Iteration is in HashMap order, so when mappings overlap it is not defined which
			// filter wins.
			if (filterUri.endsWith("*") && uri.startsWith(filterUri.substring(0, filterUri.length() - 1))
					|| uri.equals(filterUri)) {
				final ChildPermissionFilter filter = filters.get(filterUri);
				logging.trace("{0} Filter found: name='{1}', mapping='{2}', extensions={3}, defaultAllow={4}, activity='{5}'",
						uri, filter.getName(), filter.getMapping(), filter.getExtensions(), filter.getDefaultAllow(),
						filter.getActivity());
				
				filter.doFilter(servletRequest, servletResponse, filterChain, logging);
				// Only the first matching filter runs. Its result decides the request alone.
				return;
			}
		}
		
		// no filter found, access granted
		logging.trace("{0} No filter found. Access granted", uri);
		// URIs outside every mapping are never checked.
		filterChain.doFilter(servletRequest, servletResponse);
	}
	
	public void destroy() {
		_timer.cancel();
		_configPath = null;
	}
	
	/**
	 * Configuration task.
	 */
	private class ConfigureTask extends TimerTask {
		@Override
		public void run() {
			try {
				// Errors are only logged here, so one bad edit does not stop later reload
				// attempts.
				configure();
			} catch (final ServletException e) {
				Throwable t = e.getRootCause();
				if (t == null) {
					t = e;
				}
				_context.log("Error loading configuration - " + t, t);
			} catch (final RuntimeException e) {
				_context.log("Error loading configuration - " + e, e);
			}
		}
	}
	
	/**
	 * Checks if the config-file has changed and (re-)configures the filters.
	 * The file is a Java Properties file like this: 
	 * <code>
	 * FILTERS=filter1, filter2
	 * filter1.activity= members
	 * filter1.mapping=/demo/*
	 * filter1.extensions=*.jsp, *.html
	 * filter1.defaultAccess=allow
	 * filter2.activity= members
	 * filter2.mapping=/cms-static/red/*
	 * filter2.extensions=*.jsp, *.html
	 * filter2.defaultAccess=allow
	 * </code>
	 * @throws ServletException on errors 
	 */
	private void configure() throws ServletException {
		final File configFile = new File(_configPath);
		if (configFile.exists()) {
			// Length XOR modification time serves as a cheap change marker. The file is reread
			// only when it differs from the last successfully loaded state.
			final long hash = configFile.length() ^ configFile.lastModified();
			if (hash != _configHash) {
				try {
					_context.log("Loading: " + configFile);
					// re-read file
					final Properties props = new Properties();
					final FileInputStream fin = new FileInputStream(configFile);
					try {
						props.load(fin);
					} finally {
						fin.close();
					}
					
					// collect new configuration
					final Map<String, ChildPermissionFilter> filters = new HashMap<String, ChildPermissionFilter>();
					
					// check config file
					final StringTokenizer st = new StringTokenizer(props.getProperty("FILTERS"), ",");
					while (st.hasMoreTokens()) {
						final String name = st.nextToken().trim();
						final Map<String, String> params = new HashMap<String, String>();
						
						for (final Object o : props.keySet()) {
							final String key = (String) o;
							if (key.startsWith(name + '.')) {
								final String value = props.getProperty(key);
								// Example: "filter1.mapping" is stored as "mapping" for filter1.
								params.put(key.substring(name.length() + 1), value);
							}
						}
						final String mapping = params.get("mapping");
						// A filter without a mapping cannot be matched, so it is skipped with a
						// log message.
						if (mapping == null) {
							_context.log("Missing mapping parameter for filter " + name);
							continue;
						}
						final ChildPermissionFilter filter = new ChildPermissionFilter(name, mapping, params);
						// Filters are keyed by mapping; a later filter with the same mapping
						// replaces the earlier one.
						filters.put(mapping, filter);
					}
					// The marker is stored only after a successful load, so a failed read is
					// retried on the next check.
					_filters = filters;
					_configHash = hash;
				} catch (final IOException e) {
					_context.log("Error loading configuration - " + e, e);
					throw new ServletException("Error loading configuration - " + e, e);
				}
			}
		} else {
			throw new IllegalStateException("Config file not found: " + _configPath);
		}
	}
	
	/**
	 * Represents a single permission filter.
	 */
	private class ChildPermissionFilter {
		private final String _name;
		private final String _mapping;
		private final Set<String> _extensions;
		private final boolean _defaultAllow;
		private final String _activity;
		private final Set<String> _welcomeFiles;
		
		/**
		 * @param name filter-name
		 * @param mapping access path for which an access check will be executed
		 * @param config filter configuration
		 */
		ChildPermissionFilter(final String name, final String mapping, final Map<String, String> config) {
			_name = name;
			_mapping = mapping;
			_context.log('(' + _name + ") Mapped to URI: " + _mapping);
			
			// defaultAccess (e.g. "allow")
			_defaultAllow = config.get("defaultAccess") != null && "allow".equalsIgnoreCase(config.get("defaultAccess"));
			
			// activity (e.g. "members")
			if (config.get("activity") != null) {
				_activity = config.get("activity");
				_context.log('(' + _name + ") Using activity: " + _activity);
			} else {
				_activity = null;
			}
			
			// extensions (e.g. ".jsp", ".html")
			_extensions = new HashSet<String>();
			final String extSt = config.get("extensions");
			if (extSt != null) {
				final StringTokenizer st = new StringTokenizer(extSt, ",");
				while (st.hasMoreTokens()) {
					final String token = st.nextToken().trim();
					// Only the "*.ext" form is accepted: "*.jsp" is stored as ".jsp" and matched
					// as a path suffix. Other tokens are logged and ignored.
					if (token.startsWith("*")) {
						_extensions.add(token.substring(1));
					} else {
						_context.log('(' + _name + ") Wrong extension format: " + token);
					}
				}
			}

			//welcomeFiles
			_welcomeFiles = new HashSet<String>();
			final String welcomeFiles = config.get("welcomeFiles");
			if (welcomeFiles != null) {
				for (final String fileName : StringUtil.explode(welcomeFiles, ",")) {
					_welcomeFiles.add(fileName.trim());
				}
			}
		}
		
		public String getName() {
			return _name;
		}
		
		public String getMapping() {
			return _mapping;
		}
		
		public Set<String> getExtensions() {
			return _extensions;
		}
		
		public boolean getDefaultAllow() {
			return _defaultAllow;
		}
		
		public String getActivity() {
			return _activity;
		}
		
		/**
		 * Checks if the access is allowed.
		 * @param servletRequest request
		 * @param servletResponse response
		 * @param chain filter chain
		 * @param logging logging context
		 * @throws IOException on I/O errors
		 * @throws ServletException on servlet errors
		 */
		public void doFilter(
				final ServletRequest servletRequest, final ServletResponse servletResponse,
				final FilterChain chain,
				final AccessControlFilter.LoggingContext logging
			) throws IOException, ServletException {
			final HttpServletRequest request = (HttpServletRequest) servletRequest;
			final HttpServletResponse response = (HttpServletResponse) servletResponse;
			
			final String path = AccessControlFilter.getPath(request, logging);
			
			// With no extensions configured, every path under the mapping is checked.
			if (!_extensions.isEmpty()) {
				boolean extMatch = false;
				
				for (final String ext : _extensions) {
					if (path.endsWith(ext)) {
						logging.trace("{0} Filter '{1}' extension '{2}' matched", path, _name, ext);
						extMatch = true;
						break;
					}
				}
				
				// keine Extensions, die gefiltert werden sollen -> Zugriff immer OK
				if (!extMatch) {
					logging.trace("{0} Filter '{1}' no extension of {2} matched. Access granted",
							path, _name, _extensions);
					chain.doFilter(servletRequest, servletResponse);
					return;
				}
			}

			// aufbau der DB ist noch nicht fertig ... zugriff ist daher noch nicht möglich
			final AccessControlDb db = (AccessControlDb) _context.getAttribute(AccessControlServlet.ACCESS_CONTROL_DB);
			if (db == null) {
				throw new IllegalStateException("No AccessControlDb found!");
			}
			
			// soll der Zugriff erlaubt sein?
			final boolean allowed = AccessControlFilter.isAllowed(db, path, _activity,
				(List<String>) request.getSession().getAttribute("FIRSTpersonalisation.usergroups"), _defaultAllow,
				_welcomeFiles, logging);
			
			if (allowed) {
				chain.doFilter(servletRequest, servletResponse);
			} else {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			}
		}
	}
}

/*
 * Works out where and how a client connects to the server, then opens the session. On each login
 * call, initValues reads settings from system properties and then from cms_connection.ini. Host,
 * port, mode and a non-default servlet zone keep the first value set, so properties outrank the
 * file. If mode, host and a positive port are known, it tests the connection and logs in directly;
 * if they are not, or the test or connect throws, a ConnectionDialog asks for the values. The
 * private login overload tries the login module with the callback handler, falls back to a
 * SelectUserDialog, and registers client services on the resulting connection.
 */
package de.galbevo.firstspirit.common.login;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.Generator;
import de.galbevo.common.io.FileUtilities;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.Proxy;
import de.galbevo.firstspirit.access.store.VersionMismatchException;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.control.ConnectionEvents;
import de.galbevo.firstspirit.client.gui.applications.ApplicationService;
import de.galbevo.firstspirit.client.gui.applications.ApplicationServiceImpl;
import de.galbevo.firstspirit.client.gui.model.ModelService;
import de.galbevo.firstspirit.client.gui.model.ModelServiceImpl;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceModeException;
import de.galbevo.or.ConcurrentChangeException;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.security.auth.callback.CallbackHandler;

public class Login {
	/**
	 * The file is looked up first in the working directory, then in the home directory reported by
	 * FileUtilities.
	 */
	private static final String CMS_CONNECTION_INI = "cms_connection.ini";
	private static final String DEFAULT_SERVLET_ZONE = "/";
	private static final Class<?> LOGGER = Login.class;

	/**
	 * Candidate hosts and ports per transport, filled from the url property and from the httphost,
	 * sockethost, httpport and socketport lines of the ini file; the getters return these lists
	 * themselves.
	 */
	private final List<HostEntry> _hostsHttp;
	private final List<HostEntry> _hostsSocket;
	private final List<String> _portsHttp;
	private final List<String> _portsSocket;

	/**
	 * A value of -1 means unset for mode and port; the private setters only fill an unset value,
	 * so the first source read wins.
	 */
	private int _mode = -1;
	private String _host;
	private int _port = -1;
	private String _httpProxy;
	private String _httpsProxy;
	private String _servletZone = DEFAULT_SERVLET_ZONE;
	/**
	 * These stay -1 until setMode picks a mode and copies that mode's defaults from
	 * ConnectionManager, unless they are set explicitly.
	 */
	private byte _compression = -1;
	private byte _encryption = -1;
	private boolean _useHttps;
	/**
	 * Lowercased host prefixes that bypass the proxy; null means there is no bypass list.
	 */
	private List<String> _noProxy;
	private String _loginModule;
	private CallbackHandler _cbHandler;
	/**
	 * User name from an autologin line, handed to SelectUserDialog.
	 */
	private String _username;

	public Login() {
		_hostsHttp = new ArrayList<>();
		_hostsSocket = new ArrayList<>();
		_portsHttp = new ArrayList<>();
		_portsSocket = new ArrayList<>();

		String url = System.getProperty("url");
		if (url != null) {
			int indexServletZoneStart = url.indexOf('/', url.lastIndexOf("://") + 3);
			if (indexServletZoneStart > -1) {
				HostEntry hostEntry = new HostEntry(url.substring(url.indexOf("://") + 3, indexServletZoneStart));
				_hostsHttp.add(hostEntry);
				_servletZone = url.substring(indexServletZoneStart);
				if (!_servletZone.endsWith(DEFAULT_SERVLET_ZONE)) {
					_servletZone = _servletZone + '/';
				}
			} else {
				_hostsHttp.add(new HostEntry(url.substring(url.indexOf("://") + 3)));
			}
		}
		// Default login module; the login property or a login line in the ini file can replace it.
		_loginModule = "client";
	}

	public ServerConnection login() {
		return login(null);
	}

	public ServerConnection login(Frame frame, ActionProcessor actionProcessor) {
		final ServerConnection serverConnection = this.login(frame);
		// The connect event is dispatched only after login(frame) has returned, including after
		// any dialog has closed.
		actionProcessor.process(ConnectionEvents.connect(serverConnection));
		return serverConnection;
	}

	public ServerConnection login(Frame owner) {
		// Properties and the ini file are reread on every call.
		initValues();
		// A port of 0 or -1, an empty host or an unset mode skips auto-login and goes straight to
		// the dialog.
		if ((_mode != -1) && (_host != null) && (_host.length() > 0) && (_port > 0)) {
			// Do auto-login
			Proxy proxy = null;
			try {
				proxy = getProxy();
			} catch (IOException e) {
				// A malformed proxy string is logged and the attempt continues without a proxy.
				ConnectionManager.setProxy(null);
				Logging.logError("illegal proxy - " + e.getMessage(), Login.class);
			}

			// These values are stored on ConnectionManager before the test; the private login sets
			// them again before connecting.
			ConnectionManager.setCompression(_compression);
			ConnectionManager.setEncryption(_encryption);
			ConnectionManager.setProxy(proxy);
			ConnectionManager.setUseHttps(_useHttps);

			try {
				ConnectionManager.testConnection(_host, _port, _mode, _servletZone);
				// Whatever the private login yields is returned, including null after a
				// maintenance-mode error, without showing the dialog.
				return this.login(owner, _mode, _host, _port, _servletZone, _compression, _encryption, proxy, _useHttps);
			} catch (VersionMismatchException e) {
				// A version mismatch proceeds only if ConnectionManager allows forced connects;
				// otherwise it is logged and the dialog is shown.
				if (ConnectionManager.getForceConnect()) {
					return this.login(owner, _mode, _host, _port, _servletZone, _compression, _encryption, proxy, _useHttps);
				} else {
					Logging.logError("Auto-connect failed. " + e.getMessage(), Login.class);
				}
			} catch (Exception e) {
				// Any other failure is logged with host, port and mode, and the dialog is shown
				// instead.
				Logging.logError("cannot connect to " + _host + ':' + _port + ", mode=" + getMode(_mode) + (_servletZone != null && _servletZone.length() > 0 ? ", servletZone" + _servletZone : ""), e, Login.class);
			}
		}

		// The dialog is handed this object, whose getters expose the collected host and port lists
		// and settings.
		ConnectionDialog connectionDialog = new ConnectionDialog(owner, this);
		if (connectionDialog.getResult()) {
			Proxy proxy = null;
			// A proxy is passed on only when the dialog's proxy option is on.
			if (connectionDialog.useProxy()) {
				proxy = connectionDialog.getProxy();
			}
			return login(
					owner,
					connectionDialog.getMode(),
					connectionDialog.getHost(),
					connectionDialog.getPort(),
					connectionDialog.getServletZone(),
					connectionDialog.getCompression(),
					connectionDialog.getEncrpytion(),
					proxy,
					connectionDialog.useHttps()
			);
		}

		// The dialog was cancelled: it is disposed and the result is null.
		connectionDialog.dispose();
		return null;
	}

	/**
	 * Tries a direct login through the login module and callback handler. IO, session-limit and
	 * authentication failures are reported and then fall through to SelectUserDialog. A
	 * maintenance-mode error ends with null.
	 */
	private ServerConnection login(Frame owner, int mode, String host, int port, String servletZone, byte compression, byte encryption, Proxy proxy, boolean useHttps) {
		if (_loginModule != null && _cbHandler != null) {
			try {
				// ConnectionManager is set here as well because the dialog path reaches this
				// method without the auto-login setup.
				ConnectionManager.setCompression(compression);
				ConnectionManager.setEncryption(encryption);
				ConnectionManager.setProxy(proxy);
				ConnectionManager.setUseHttps(useHttps);
				final ServerConnection connection = (ServerConnection) ConnectionManager.getConnection(host, port, mode, servletZone, _loginModule, _cbHandler);
				connection.connect();
				// Services are attached only after connect has returned without throwing.
				addClientServices(connection);
				return connection;
			} catch (IOException e) {
				Logging.logError("unexpected error during auto login", e, Login.class);
			} catch (MaximumNumberOfSessionsExceededException e) {
				ExtendedResourceBundle resourceBundle = LookUp.getNotNull(ExtendedResourceBundle.class);
				String errorMsgStart = "<html>" + resourceBundle.getString("de.galbevo.firstspirit.client_ErrorHTMLMsg") + "<p><font color=\"red\">";
				String errorMsgEnd = "</font></p></html>";
				// The session-limit message is shown inside the HTML error wrapper taken from the
				// resource bundle.
				CMSDialog.showErrorDialog(owner, errorMsgStart + resourceBundle.getString("de.galbevo.firstspirit.client_MaxLoginMsg") + "</font></p></html>");
			} catch (AuthenticationException e) {
				Logging.logInfo("wrong credentials for auto-login", Login.class);
			} catch (MaintenanceModeException e) {
				final ExtendedResourceBundle resourceBundle = LookUp.getNotNull(ExtendedResourceBundle.class);
				final MaintenanceInfo info = e.getInfo();
				final String projectInfo = StringUtil.implode(info.getProjectIds(), ", ");
				String message;

				// No project ids means the whole server is in maintenance. Otherwise the joined
				// ids, for example "3, 7", go into the projects message. The singular message is
				// used only when ids exist but join to an empty text.
				if (info.getProjectIds().isEmpty()) {
					message = resourceBundle.getString("fs-resource.exception.MaintenanceModeException_Server");
				} else if (!projectInfo.isEmpty()) {
					message = resourceBundle.getString("fs-resource.exception.MaintenanceModeException_Projects", projectInfo);
				} else {
					message = resourceBundle.getString("fs-resource.exception.MaintenanceModeException_Project");
				}

				CMSDialog.showErrorDialog(message);
				return null;
			}
		}

		// The proxy reaches SelectUserDialog only as a flag plus the text from getHostString.
		final boolean useProxy = proxy != null;
		final String sProxy = useProxy ? proxy.getHostString() : null;

		// The autologin user, if any, is passed along. A null result skips service registration
		// and is returned as it is.
		final ServerConnection connection = new SelectUserDialog(
				mode,
				host,
				port,
				servletZone,
				useProxy,
				sProxy,
				_loginModule,
				_username,
				null
		).getResult(owner);

		if (connection != null) {
			addClientServices(connection);
		}
		return connection;
	}

	/**
	 * Registers ApplicationService and ModelService generators only when an ActionProcessor is
	 * found in LookUp. Each generator builds its service once and returns that same instance on
	 * every invoke. The cast requires the connection to be an AbstractServerConnection.
	 */
	private void addClientServices(ServerConnection connection) {
		final ActionProcessor processor = LookUp.get(ActionProcessor.class);
		if (processor != null) {
			((AbstractServerConnection) connection).addServiceGenerator(
					ApplicationService.class,
					new Generator<ApplicationService>() {
						private final ApplicationService service = new ApplicationServiceImpl(processor);

						public ApplicationService invoke() {
							return service;
						}
					}
			);
			((AbstractServerConnection) connection).addServiceGenerator(
					ModelService.class,
					new Generator<ModelService>() {
						private final ModelService service = new ModelServiceImpl(processor);

						public ModelService invoke() {
							return service;
						}
					}
			);
		}
	}

	public void setLoginModule(String loginModule) {
		_loginModule = loginModule;
	}

	public void setCallbackHandler(CallbackHandler cbHandler) {
		_cbHandler = cbHandler;
	}

	public int getMode() {
		return _mode;
	}

	/**
	 * First value wins. Choosing a mode also resets compression and encryption to that mode's
	 * defaults, so an explicit value read before the mode is overwritten. For example, an ini file
	 * with compression=1 before mode=SOCKET ends with the socket default.
	 */
	private void setMode(int value) {
		if (_mode == -1) {
			_mode = value;
			if (_mode != -1) {
				_compression = ConnectionManager.getCompression(_mode);
				_encryption = ConnectionManager.getEncryption(_mode);
			}
		}
	}

	public String getHost() {
		return _host;
	}

	private void setHost(String value) {
		// Only an unset or empty host is replaced.
		if ((_host == null) || (_host.length() == 0)) {
			_host = value;
		}
	}

	public int getPort() {
		return _port;
	}

	private void setPort(int value) {
		if (_port == -1) {
			_port = value;
		}
	}

	/**
	 * Applies the entry only if the mode then equals the given one. initValues passes -1 while no
	 * mode is set, and parseConnectionIni passes the current mode, so both match. The entry's host
	 * and port then fill any unset fields.
	 */
	private void setHost(int mode, HostEntry host) {
		setMode(mode);
		if (getMode() == mode) {
			setHost(host.getHost());
			setPort(host.getPort());
		}
	}

	public boolean useHttps() {
		return _useHttps;
	}

	/**
	 * Unlike host, port and mode, the last call wins.
	 */
	public void setUseHttps(boolean useHttps) {
		_useHttps = useHttps;
	}

	public String getHttpProxy() {
		return _httpProxy;
	}

	public String getHttpsProxy() {
		return _httpsProxy;
	}

	public String getServletZone() {
		return _servletZone;
	}

	public List<String> getNoProxy() {
		return _noProxy;
	}

	/**
	 * Splits on commas and semicolons, then trims and lowercases each token: "Intranet; 10.0."
	 * gives intranet and 10.0. A null or empty argument clears the list.
	 */
	public void setNoProxy(String noProxy) {
		if (noProxy != null && noProxy.length() > 0) {
			_noProxy = new ArrayList<>();
			StringTokenizer st = new StringTokenizer(noProxy, ",;");
			while (st.hasMoreTokens()) {
				_noProxy.add(st.nextToken().trim().toLowerCase(Locale.ENGLISH));
			}
		} else {
			_noProxy = null;
		}
	}

	public void setServletZone(String servletZone) {
		// The zone is replaced only while it is null or still the default /, and never by /. For
		// example, / to /fs5/ works, but a later /other/ leaves /fs5/ in place. The zone from the
		// url property therefore outranks the servletZone property and the ini file.
		if (_servletZone == null || (_servletZone.equals(DEFAULT_SERVLET_ZONE) && !DEFAULT_SERVLET_ZONE.equals(servletZone))) {
			_servletZone = servletZone;
		}
	}

	public Collection<HostEntry> getHttpHosts() {
		return _hostsHttp;
	}

	public Collection<HostEntry> getSocketHosts() {
		return _hostsSocket;
	}

	public Collection<String> getHttpPorts() {
		return _portsHttp;
	}

	public Collection<String> getSocketPorts() {
		return _portsSocket;
	}

	private Proxy getProxy() throws IOException {
		// Hosts matched by the bypass list never get a proxy, whatever the mode.
		if (!useProxyForHost(_host, _noProxy)) {
			return null;
		}
		// The default ProxySelector is consulted while no proxy string is known. A non-null answer
		// is cached in _httpProxy, and -Dnohttpproxy skips the lookup.
		if ((_httpProxy == null) && (System.getProperty("nohttpproxy") == null)) {
			_httpProxy = callProxySelector(ProxySelector.getDefault());
		}

		String s;
		int i;

		// A proxy is built only in HTTP mode; every other mode connects without one.
		switch (_mode) {
			case ConnectionManager.HTTP_MODE:
				if (_httpProxy == null) {
					return null;
				}
				// The text must be host:port, split at the first colon. "proxy:3128" gives
				// Proxy(proxy, 3128). "proxy" and ":3128" fail the colon check and "proxy:x" fails
				// parsing; each becomes an IOException.
				s = _httpProxy.trim();
				i = s.indexOf(':');
				if (i <= 0) {
					throw new IOException("Illegal proxy format '" + s + '\'');
				}
				try {
					return new Proxy(s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
				} catch (NumberFormatException e) {
					throw new IOException("Illegal proxy format '" + s + "' (port is no number)");
				}
			default:
				return null;
		}
	}

	String callProxySelector(ProxySelector selector) {
		if (selector != null) {
			StringBuilder uri = new StringBuilder();
			if (_useHttps) {
				uri.append("https://");
			} else {
				uri.append("http://");
			}
			uri.append(_host);
			uri.append(':');
			uri.append(_port);
			if (!_servletZone.startsWith("/")) {
				uri.append('/');
			}
			uri.append(_servletZone);
			if (!_servletZone.endsWith("/")) {
				uri.append('/');
			}
			uri.append("servlet/ClientIO");
			try {
				List<java.net.Proxy> proxies = selector.select(new URI(uri.toString()));
				// The first DIRECT entry means no proxy, and the first HTTP entry becomes
				// host:port. Other types such as SOCKS are skipped, and an empty list gives null.
				for (java.net.Proxy p : proxies) {
					if (java.net.Proxy.NO_PROXY.equals(p) || p.type().equals(java.net.Proxy.Type.DIRECT)) {
						Logging.logInfo("Determining proxy for " + uri + " - using direct connection", LOGGER);
						return null;
					} else if (p.type().equals(java.net.Proxy.Type.HTTP)) {
						InetSocketAddress address = (InetSocketAddress) p.address();
						String proxy = address.getHostName() + ':' + address.getPort();
						Logging.logInfo("Determining proxy for " + uri + " - using " + proxy, LOGGER);
						return proxy;
					}
				}
			} catch (URISyntaxException e) {
				// A URL that cannot be parsed as a URI surfaces as an IllegalStateException.
				throw new IllegalStateException("Illegal proxy uri - " + e, e);
			}
		}
		return null;
	}

	/**
	 * Each entry is a prefix, matched first against the lowercased host name, then against the
	 * name and text address of every resolved address. For example, entry 10. bypasses a host
	 * resolving to 10.1.2.3. DNS is queried only when the list is non-empty, and an unresolvable
	 * host keeps the proxy.
	 */
	public static boolean useProxyForHost(String host, List<String> noProxy) {
		if (noProxy != null && !noProxy.isEmpty()) {
			for (String noProxyHost : noProxy) {
				if (host.toLowerCase(Locale.ENGLISH).startsWith(noProxyHost)) {
					return false;
				}
			}
			try {
				for (InetAddress address : InetAddress.getAllByName(host)) {
					for (String noProxyHost : noProxy) {
						if (address.getHostName().toLowerCase(Locale.ENGLISH).startsWith(noProxyHost) || address.getHostAddress().toLowerCase(Locale.ENGLISH).startsWith(noProxyHost)) {
							return false;
						}
					}
				}
			} catch (UnknownHostException ignored) {
				// ignore, no Proxy is presumably correct
			}
		}
		return true;
	}

	private Map<String, String> getSystemLoginParams() {
		// Builds the credential map: the login property as user and the password property as
		// password. Then every login.X property is added as X, so login.domain=corp adds domain
		// and login.user replaces user.
		Map<String, String> result = new HashMap<>();
		{
			String login = System.getProperty("login");
			if (login != null) {
				result.put("user", login);
			}
			String password = System.getProperty("password");
			if (password != null) {
				result.put("password", password);
			}
		}

		/*
			Collects the "login." options from the system properties.
			If the properties are changed concurrently while being read,
			the collection is retried once after a short pause.
		 */
		Properties properties = System.getProperties();
		try {
			setLoginParams(result, properties);
		} catch (ConcurrentChangeException e) {	// a thread has changed the property while we are accessing it, so we wait and try again
			try {
				// Waits 250 ms, then retries once; a second ConcurrentChangeException propagates.
				Thread.sleep(250);
			} catch (InterruptedException e1) {
				// The interrupt flag is restored so callers still see the interruption; the retry
				// runs anyway.
				Thread.currentThread().interrupt();
			}
			setLoginParams(result, properties);
		}
		return result;
	}

	/**
	 * Copies each property whose key begins with login., without that prefix; keys and values are
	 * cast to String.
	 */
	private void setLoginParams(Map<String, String> result, Properties properties) {
		for (Map.Entry<?, ?> entry : properties.entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (key.startsWith("login.")) {
				result.put(key.substring("login.".length()), value);
			}
		}
	}

	/**
	 * Same map for an autologin line, but it starts from the given user and password, and the
	 * retry has no pause.
	 */
	private Map<String, String> getSystemLoginParams(String login, String password) {
		Map<String, String> result = new HashMap<>();
		result.put("user", login);
		result.put("password", password);
		/*
			adds the "login." options from the system properties
		*/
		Properties properties = System.getProperties();
		try {
			setLoginParams(result, properties);
		} catch (ConcurrentChangeException e) {	// a thread has changed the property while we are accessing it, so we try again
			setLoginParams(result, properties);
		}
		return result;
	}

	/**
	 * Order matters. Properties are applied before the ini file, so their values win under the
	 * first-wins setters. The callback handler built from properties can still be replaced by an
	 * autologin line.
	 */
	private void initValues() {
		String defaultHost = "";
		String defaultPort = "";
		String defaultMode = null;

		if (System.getProperty("url") != null) {
			final String fullUrl = System.getProperty("url");
			defaultMode = "http";
			final String[] protocolAndUrl = fullUrl.split("://", 2);
			final String[] hostPortAndServletZone = protocolAndUrl[1].split("/", 2);
			final String[] hostAndPort = hostPortAndServletZone[0].split(":", 2);

			if (hostAndPort.length == 2) {
				defaultPort = hostAndPort[1];
			} else if (protocolAndUrl[0].equalsIgnoreCase("HTTP")) {
				defaultPort = "80";
			}

			defaultHost = hostAndPort[0];
		}

		try {
			setHost(-1, new HostEntry(System.getProperty("host", defaultHost)));
		} catch (NumberFormatException e) {
			Logging.logError("Wrong system property -Dhost=" + System.getProperty("host") + " - " + e, Login.class);
		}
		try {
			// With neither a port property nor a url, the default is empty, so parseInt throws.
			// The error is only logged, leaving the port unset for the ini file.
			setPort(Integer.parseInt(System.getProperty("port", defaultPort)));
		} catch (NumberFormatException e) {
			Logging.logError("Wrong system property -Dport=" + System.getProperty("port") + " - " + e, Login.class);
		}

		// The mode is set before the explicit compression and encryption below, so those override
		// the mode defaults. A non-numeric value for either throws NumberFormatException out of
		// initValues.
		setMode(parseMode(System.getProperty("mode", defaultMode)));

		setServletZone(System.getProperty("servletZone", getServletZone()));

		if (System.getProperty("compression") != null) {
			setCompression(parseCompression(System.getProperty("compression")));
		}

		if (System.getProperty("encryption") != null) {
			setEncryption(parseEncryption(System.getProperty("encryption")));
		}

		// The login property selects the login module; the current module stays when the property
		// is absent.
		setLoginModule(System.getProperty("login", _loginModule));
		setCallbackHandler(ConnectionImpl.createCallbackHandler(getSystemLoginParams()));

		if (System.getProperty("httpproxy") != null) {
			setHttpProxy(System.getProperty("httpproxy"));
		}

		if (System.getProperty("httpsproxy") != null) {
			setHttpsProxy(System.getProperty("httpsproxy"));
		}

		if (System.getProperty("usehttps") != null) {
			String s = System.getProperty("usehttps");
			// Accepts exactly 1, y, yes or true; unlike the ini file, case is not folded here.
			setUseHttps(s.equals("1") || s.equals("y") || s.equals("yes") || s.equals("true"));
		}

		if (System.getProperty("proxybypass") != null) {
			setNoProxy(System.getProperty("proxybypass"));
		}

		try {
			File f = new File(CMS_CONNECTION_INI);
			BufferedReader in = null;
			if (f.exists()) {
				in = new BufferedReader(new FileReader(f));
			} else {
				Path configuredHomeDir = FileUtilities.getHomeDir();
				File homeDir = configuredHomeDir == null ? null : configuredHomeDir.toFile();
				// With no home directory, File(null, name) resolves like the plain relative name.
				f = new File(homeDir, CMS_CONNECTION_INI);
				if (f.exists()) {
					in = new BufferedReader(new FileReader(f));
				}
			}
			try {
				parseConnectionIni(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			// Any failure while reading is logged and stops reading the remaining lines. This
			// includes a bad number on a compression or encryption line.
			Logging.logError(e.getMessage(), e, Login.class);
		}

		// When neither the url nor the ini file supplied hosts, localhost is used without a port,
		// with ports 80 and 8080 for HTTP and 1088 for socket.
		if (_hostsSocket.isEmpty() && _hostsHttp.isEmpty()) {
			_hostsHttp.add(new HostEntry("localhost", -1));  // Host w/o default port
			_hostsSocket.add(new HostEntry("localhost", -1));  // Host w/o default port

			_portsHttp.add("80");
			_portsHttp.add("8080");
			_portsSocket.add("1088");
		}
	}

	/**
	 * Keys are matched by prefix, and the value is the text after the first '='; without '=', the
	 * whole line becomes the value. A null reader does nothing. Host, port, mode and compression
	 * form one chain, encryption through login a second, and autologin and -D lines are tested
	 * separately, so every line is checked against each group.
	 */
	void parseConnectionIni(BufferedReader in) throws IOException {
		if (in != null) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) { // skip empty lines
					continue;
				}
				if (line.startsWith("host")) {
					try {
						HostEntry hostEntry = new HostEntry(line.substring(line.indexOf('=') + 1).trim());
						// Host lines go through the first-wins setters, so they fill host and port
						// only if properties left them unset.
						setHost(getMode(), hostEntry);
					} catch (NumberFormatException e) {
						Logging.logError("Line '" + line + "' - " + e, Login.class);
					}
				} else if (line.startsWith("port")) {
					try {
						setPort(Integer.parseInt(line.substring(line.indexOf('=') + 1).trim()));
					} catch (NumberFormatException e) {
						Logging.logError("Line '" + line + "' - " + e, Login.class);
					}
				} else if (line.startsWith("mode")) {
					setMode(parseMode(line.substring(line.indexOf('=') + 1).trim()));
				} else if (line.startsWith("compression")) {
					setCompression(parseCompression(line.substring(line.indexOf('=') + 1).trim()));
				}
				if (line.startsWith("encryption")) {
					setEncryption(parseEncryption(line.substring(line.indexOf('=') + 1).trim()));
				} else if (line.startsWith("httpproxy")) {
					_httpProxy = line.substring(line.indexOf('=') + 1).trim();
				} else if (line.startsWith("httpsproxy")) {
					_httpsProxy = line.substring(line.indexOf('=') + 1).trim();
				} else if (line.startsWith("usehttps")) {
					String s = line.substring(line.indexOf('=') + 1).trim().toLowerCase(Locale.ENGLISH);
					// The value is lowercased first, so TRUE and Yes also count.
					_useHttps = s.equals("1") || s.equals("y") || s.equals("yes") || s.equals("true");
				} else if (line.startsWith("proxybypass")) {
					setNoProxy(line.substring(line.indexOf('=') + 1).trim());
				} else if (line.startsWith("httphost")) {
					final HostEntry hostEntry = new HostEntry(line.substring(line.indexOf('=') + 1).trim());
					_hostsHttp.add(hostEntry);
					// A port given inside a host entry also becomes a port choice.
					if (hostEntry.hasPort()) {
						_portsHttp.add(String.valueOf(hostEntry.getPort()));
					}
				} else if (line.startsWith("sockethost")) {
					final HostEntry hostEntry = new HostEntry(line.substring(line.indexOf('=') + 1).trim());
					_hostsSocket.add(hostEntry);
					if (hostEntry.hasPort()) {
						_portsSocket.add(String.valueOf(hostEntry.getPort()));
					}
				} else if (line.startsWith("httpport")) {
					_portsHttp.add(line.substring(line.indexOf('=') + 1).trim());
				} else if (line.startsWith("socketport")) {
					_portsSocket.add(line.substring(line.indexOf('=') + 1).trim());
				} else if (line.startsWith("SERVLET_ZONE")) {
					// The zone value is not trimmed. A non-empty value gets a trailing slash, so
					// SERVLET_ZONE=/fs5 becomes /fs5/.
					String zone = line.substring(line.indexOf('=') + 1);
					if (zone.length() > 0) {
						if (zone.charAt(zone.length() - 1) != '/') {
							zone = zone + '/';
						}
						setServletZone(zone);
					}
				} else if (line.startsWith("login")) {
					// The module name is used untrimmed, and an empty value keeps the current
					// module.
					String login = line.substring(line.indexOf('=') + 1);
					if (login.length() > 0) {
						setLoginModule(login);
					}
				}
				// autologin=alice:pw gives user alice and password pw; without a colon, the whole
				// value is the user and the password is empty. The new handler replaces the one
				// built from properties.
				if (line.startsWith("autologin")) {
					String autologin = line.substring(line.indexOf('=') + 1);
					String password;
					int index = autologin.indexOf(':');
					if (index != -1) {
						_username = autologin.substring(0, index).trim();
						password = autologin.substring(index + 1).trim();
					} else {
						_username = autologin.trim();
						password = "";
					}

					setCallbackHandler(ConnectionImpl.createCallbackHandler(getSystemLoginParams(_username, password)));
				}
				// -Dkey=value lines set system properties; for example, -Dnohttpproxy=1 is seen
				// later by getProxy. The split is on every '=', so a value containing another '=',
				// or an empty value, is skipped.
				if (line.startsWith("-D")) {
					String param = line.substring(2);
					if ((param != null) && (param.length() > 0)) {
						String[] paramValues = param.split("=");
						if (paramValues.length == 2) {
							System.setProperty(paramValues[0], paramValues[1]);
						}
					}
				}
			}
		}
	}

	/**
	 * Matching is case-insensitive. Null gives -1 silently; unknown text is logged and also gives
	 * -1, which leaves the mode open for a later source.
	 */
	private int parseMode(String sMode) {
		if (sMode == null) {
			return -1;
		}
		if (sMode.equalsIgnoreCase("HTTP")) {
			return ConnectionManager.HTTP_MODE;
		}
		if (sMode.equalsIgnoreCase("SOCKET")) {
			return ConnectionManager.SOCKET_MODE;
		}
		Logging.logError("invalid mode '" + sMode + '\'', Login.class);

		return -1;
	}

	/**
	 * Display name for log messages; unknown modes print as their number.
	 */
	private String getMode(int mode) {
		switch (mode) {
			case ConnectionManager.HTTP_MODE:
				return "HTTP";
			case ConnectionManager.SOCKET_MODE:
				return "SOCKET";
			default:
				return Integer.toString(mode);
		}
	}

	public byte getCompression() {
		return _compression;
	}

	public byte parseCompression(String compression) {
		// Accepts -128 to 127; any other text throws NumberFormatException.
		return Byte.parseByte(compression);
	}

	public void setCompression(byte compression) {
		// Unconditional, so it overrides the default that setMode copied.
		_compression = compression;
	}

	public byte getEncryption() {
		return _encryption;
	}

	public byte parseEncryption(String encryption) {
		return Byte.parseByte(encryption);
	}

	public void setEncryption(byte encryption) {
		_encryption = encryption;
	}

	public void setHttpProxy(String httpProxy) {
		// getProxy reads this value only in HTTP mode; the HTTPS proxy below is only stored here
		// and returned by getHttpsProxy.
		_httpProxy = httpProxy;
	}

	public void setHttpsProxy(String httpsProxy) {
		_httpsProxy = httpsProxy;
	}
}

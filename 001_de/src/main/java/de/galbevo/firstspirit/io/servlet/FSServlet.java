package de.galbevo.firstspirit.io.servlet;

import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ResourceBundleUtil;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets of the web applications: access to the server connection of the request, to
 * the managers, to the web application's configuration (context parameters) and to the bundles.
 */
public class FSServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /** executor for background work of the servlets; shut down by {@link CleanUp} */
  public static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
    // Daemon threads, so the pool never keeps the JVM alive.
    final Thread t = new Thread(r, "FSServlet-worker");
    t.setDaemon(true);
    return t;
  });

  /** base name of the bundle of the web pages; may be changed by the init parameter "bundle" */
  private static final String DEFAULT_BUNDLE = "de.galbevo.firstspirit.io.servlet.admin.AdminServlet";

  private static final String PARAM_HOST = "firstspirit.host";
  private static final String PARAM_PORT = "firstspirit.port";
  private static final String PARAM_PASSWORD = "firstspirit.password";
  private static final String PARAM_ENCRYPTION = "firstspirit.encryption";
  private static final String PARAM_COMPRESSION = "firstspirit.compression";
  private static final String PARAM_SSL_PREFIX = "fs.ssl.";
  private static final String PARAM_WEBAPPTYPE = "WebAppType";
  private static final String PARAM_SESSION_COOKIE_NAME = "firstspirit.sessionCookieName";

  /** request parameter, trimmed; null if missing */
  public static String getParameter(final HttpServletRequest request, final String name) {
    final String value = request.getParameter(name);
    // Example: " abc " becomes "abc". An empty parameter stays "", not null.
    return value == null ? null : value.trim();
  }

  protected ManagerProvider getManagerProvider() {
    return WebAuthentication.getManagerProvider(getServletContext());
  }

  protected <T> T getManager(final Class<T> managerClass) {
    return getManagerProvider().getManager(managerClass);
  }

  protected WebConnection getConnection(final HttpServletRequest request) {
    return WebAuthentication.getConnection(request);
  }

  /** the user of the request's connection, null without connection */
  protected UserDTO getUser(final HttpServletRequest request) {
    final WebConnection connection = getConnection(request);
    // Both getUser() and getDTO() are expected to be non-null whenever a connection exists.
    return connection != null ? connection.getUser().getDTO() : null;
  }

  /** whether the servlet supports running on a cluster node (connecting to the configured server) */
  public boolean isClustered() {
    return false;
  }

  protected String getConfigParameterHost() {
    return getConfigParameterHost(getServletContext());
  }

  protected String getConfigParameterPort() {
    return getConfigParameterPort(getServletContext());
  }

  protected ExtendedResourceBundle getResourceBundle(final HttpServletRequest request) {
    // Falls back to English when the container reports no locale.
    final Locale locale = request.getLocale() != null ? request.getLocale() : Locale.ENGLISH;
    // The servlet's own init parameter, not a context parameter.
    final String baseName = getInitParameter("bundle") != null ? getInitParameter("bundle") : DEFAULT_BUNDLE;
    try {
      return ResourceBundleUtil.getExtendedBundle(baseName, locale, getClass().getClassLoader());
    } catch (MissingResourceException e) {
      log("bundle '" + baseName + "' not found, using keys as texts");
      // An empty bundle keeps pages working when the bundle is missing.
      return new ExtendedResourceBundle(new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
          return new Object[0][];
        }
      }, locale);
    }
  }

  /**
   * The language of the pages for the request: "de" for german speaking clients, "en" otherwise.
   */
  protected static String getLocale(final HttpServletRequest request) {
    final Locale locale = request.getLocale();
    // Only the language is compared, so de_AT and de_CH also give "de".
    return locale != null && Locale.GERMAN.getLanguage().equals(locale.getLanguage()) ? "de" : "en";
  }

  protected static void setNoCacheHeader(final HttpServletResponse response) {
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
  }

  protected static boolean isHeadRequest(final HttpServletRequest request) {
    return "HEAD".equalsIgnoreCase(request.getMethod());
  }

  // ------------------------------------------------------------------------------------------
  // configuration of the web application (context parameters)
  // ------------------------------------------------------------------------------------------

  private static String getContextParameter(final ServletContext context, final String name, final String defaultValue) {
    final String value = context.getInitParameter(name);
    // A blank or whitespace-only value counts as missing and yields the default. " 8000 " becomes
    // "8000".
    return value != null && !value.trim().isEmpty() ? value.trim() : defaultValue;
  }

  public static String getConfigParameterHost(final ServletContext context) {
    return getConfigParameterHost(context, null);
  }

  public static String getConfigParameterHost(final ServletContext context, final String defaultValue) {
    return getContextParameter(context, PARAM_HOST, defaultValue);
  }

  public static String getConfigParameterPort(final ServletContext context) {
    return getConfigParameterPort(context, null);
  }

  public static String getConfigParameterPort(final ServletContext context, final String defaultValue) {
    return getContextParameter(context, PARAM_PORT, defaultValue);
  }

  public static char[] getConfigParameterPassword(final ServletContext context) {
    final String password = getContextParameter(context, PARAM_PASSWORD, null);
    // Returns null when not configured.
    return password != null ? password.toCharArray() : null;
  }

  public static byte getConfigParameterEncryption(final ServletContext context) {
    // Defaults to 0. A non-numeric value or one outside -128..127 throws NumberFormatException.
    return Byte.parseByte(getContextParameter(context, PARAM_ENCRYPTION, "0"));
  }

  public static byte getConfigParameterCompression(final ServletContext context) {
    return Byte.parseByte(getContextParameter(context, PARAM_COMPRESSION, "0"));
  }

  /** all context parameters of the ssl configuration ({@code fs.ssl.*}) */
  public static Map<String, String> getConfigParameterSSL(final ServletContext context) {
    final Map<String, String> result = new HashMap<>();
    for (final Enumeration<String> names = context.getInitParameterNames(); names.hasMoreElements(); ) {
      final String name = names.nextElement();
      if (name.startsWith(PARAM_SSL_PREFIX)) {
        // Keys keep the "fs.ssl." prefix; values are taken untrimmed and may be empty.
        result.put(name, context.getInitParameter(name));
      }
    }
    return result;
  }

  public static WebAppType getConfigParameterWebAppType(final ServletContext context) {
    final String id = getContextParameter(context, PARAM_WEBAPPTYPE, null);
    // Returns null when not configured. Otherwise the trimmed value must match a WebAppType name
    // exactly.
    return id != null ? WebAppType.valueOf(id) : null;
  }

  public static Optional<String> getSessionCookieName(final ServletContext context) {
    // Empty when the parameter is missing or blank.
    return Optional.ofNullable(getContextParameter(context, PARAM_SESSION_COOKIE_NAME, null));
  }

  /** whether the web application knows a server to connect to (configured host or internal server) */
  public static boolean isConnectable(final ServletContext context) {
    // Either source is enough; the context attribute is only checked for presence.
    return getConfigParameterHost(context) != null || context.getAttribute("FS_SERVER_HOST") != null;
  }
}

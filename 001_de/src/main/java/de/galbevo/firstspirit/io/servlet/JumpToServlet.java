package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.io.ServletUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.event.ConfigurationChangedEventFilter;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ServerEvent;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet f&uuml;r das Springen zwischen verschiedenen FirstSpirit Modulen.
 * Die Ziel-URL wird, falls sie nicht im selben Servlet-Kontext liegt, um ein
 * Login-Ticket erg&auml;nzt und anschlie&szlig;end wird dorthin weitergeleitet.
 * <p>
 * Folgende Requestparameter sind erlaubt:<br>
 * <br>
 * <table border="1">
 * <tr><td>url</td><td>Die Zieladresse</td></tr>
 * <tr><td>disconnect</td><td>Disconnect oder nicht (true/false)</td></tr>
 * </table>
 * <p>
 * Weiterhin kann im web.xml folgender Parameter angegeben werden:<br>
 * <p>
 * <table border="1">
 * <tr><td>paramWithSlash</td>
 * <td>Login Ticket und andere Header Parameter mit / getrennt</td></tr>
 * </table>
 * <p>
 * Bevor auf die Ziel-URL weitergeleitet wird, wird die Liste der erlaubten Redirect-Hosts gepr&uuml;ft.
 * Diese Liste wird vom Server geladen und nach einem vom Server ausgel&ouml;sten
 * <code>ConfigurationChangedEvent</code> beim n&auml;chsten Request neu geladen.
 *
 * @see ServerManager
 */
public class JumpToServlet extends FSServlet implements EventListener<ServerEvent> {

  private static final long serialVersionUID = 6763334937114071827L;

  /**
   * URL where to redirect.
   */
  private static final String REQUEST_PARAM_TARGET_URL = "url";

  /**
   * Disconnect or not
   */
  private static final String REQUEST_PARAM_TARGET_DISCONNECT = "disconnect";

  /**
   * Erlaubt dem Entwickler, die Parameterangabe mit / zu trennen.
   */
  public static final String INIT_TICKET_SEPARATOR_SLASH = "paramWithSlash";

  /**
   * These fields are shared by all request threads and are written without synchronization. After
   * an event the list may be reloaded more than once.
   */
  private boolean _useSlash;
  private boolean _loadRedirectHosts;
  private Set<String> _allowedRedirectHosts;

  @Override
  public void init(final ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);
    final String slash = getServletConfig().getInitParameter(INIT_TICKET_SEPARATOR_SLASH);
    if (slash != null) {
      _useSlash = Boolean.parseBoolean(slash);
    }
    // lade beim ersten request
    _loadRedirectHosts = true;
    _allowedRedirectHosts = null;
    // Registers this servlet for configuration change events, so that the host list is reloaded
    // after the next event.
    getManager(EventManager.class).addEventListener(new ConfigurationChangedEventFilter(), this);
  }

  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final String targetUrl = request.getParameter(REQUEST_PARAM_TARGET_URL);
    if (targetUrl != null) {
      // The ticket is created before the redirect check, so a session ticket is made even when the
      // target is later refused. The check uses the original targetUrl, not the URL with the
      // ticket appended.
      String target = addTicket(request, targetUrl);

      // redirect to allowed hosts only
      final Set<String> allowedHosts = getAllowedHosts();
      if (ServletUtil.isRedirectAllowed(request, targetUrl, allowedHosts)) {
        response.sendRedirect(target);
      } else {
        // redirect ist nicht sicher und wird nicht aus gefügt
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "forbidden target url!");
      }
    } else {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no target url!");
    }
  }

  /**
   * Methode zum Reagieren auf den Server-Event {@link de.galbevo.firstspirit.server.event.ConfigurationChangedEvent}.
   *
   * @param event Eingehender Event.
   */
  @Override
  public void onEvent(final ServerEvent event) {
    _loadRedirectHosts = true;
  }

  /**
   * Host and port are compared only when the target is absolute. A relative target is checked by
   * its path alone. A URL that cannot be parsed is handed to getContext whole, as a last attempt.
   */
  static boolean isServletContextEqual(final HttpServletRequest request, final String targetUrl) {
    final ServletContext servletContext = request.getSession().getServletContext();
    try {
      final URI targetUri = new URI(targetUrl);
      if (targetUri.getHost() != null) {
        final URI localUri = new URI(request.getRequestURL().toString());
        if (!NullSafe.equal(localUri.getHost(), targetUri.getHost()) || !NullSafe.equal(localUri.getPort(),
            targetUri.getPort())) {
          return false;
        }
      }
      return servletContext.equals(servletContext.getContext(targetUri.getPath()));
    } catch (final URISyntaxException ignored) {
      return servletContext.equals(servletContext.getContext(targetUrl));
    }
  }

  /**
   * Appends a login ticket (and the base url, if stored in the session) to the target URL,
   * unless the target is in the same servlet context. An existing login ticket parameter is
   * stripped from the URL first.
   *
   * @param request a request
   * @param url     a target URL
   * @return a redirect target
   */
  private String addTicket(final HttpServletRequest request, final String url) {
    if (isServletContextEqual(request, url)) {
      return url;
    }
    // Removes any existing ticket first, so the URL never carries two login.ticket parameters.
    final String finalUrl = WebAuthentication.stripLoginTicket(url, "login.ticket");
    String fsParams;
    if (_useSlash) {
      fsParams = "/login.ticket=" + createTicket(request);
    } else {
      // Uses '?' when the URL has no query yet and '&' when it already has one.
      fsParams = (finalUrl.contains("?") ? '&' : '?') + "login.ticket=" + createTicket(request);
    }

    // append base url if stored in the session
    final Object baseUrl = request.getSession().getAttribute("baseurl");
    if (baseUrl != null) {
      fsParams += (_useSlash ? '/' : '&') + "baseurl" + '=' + baseUrl;
    }
    // The parameters go before any fragment, so they stay in the query. For example, "a?x=1#top"
    // becomes "a?x=1&login.ticket=T#top".
    final int hashPos = finalUrl.indexOf('#');
    return hashPos >= 0
        ? finalUrl.substring(0, hashPos) + fsParams + finalUrl.substring(hashPos)
        : finalUrl + fsParams;
  }

  /**
   * Creates a login ticket for the session of the request's connection.
   *
   * @param request a request
   * @return the login ticket
   */
  private String createTicket(final HttpServletRequest request) {
    final long sessionId = getConnection(request).getSessionId();
    // A missing or non-"true" disconnect parameter counts as false.
    final boolean disconnect = Boolean.parseBoolean(request.getParameter(REQUEST_PARAM_TARGET_DISCONNECT));
    return getManager(SessionManager.class).createTicket(sessionId, true, disconnect);
  }

  /**
   * Gibt die erlaubten Redirect-Hosts zurück. Falls {@link #_loadRedirectHosts} gesetzt ist, muss diese neu geladen werden.
   *
   * @return Liste der Redirect-Hosts.
   */
  private Set<String> getAllowedHosts() {
    // The list is loaded on the first call and again after each configuration change event.
    if (_loadRedirectHosts) {
      _allowedRedirectHosts = getManager(ServerManager.class).getAllowedRedirectHosts();
      _loadRedirectHosts = false;
    }
    return _allowedRedirectHosts;
  }
}

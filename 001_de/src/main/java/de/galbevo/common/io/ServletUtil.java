package de.galbevo.common.io;

import de.galbevo.common.util.NullSafe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet related functions.
 */
public class ServletUtil {

  /**
   * Get the full path of a request.
   *
   * @param request to extract URL from
   * @return full path including servlet path and path info
   */
  public static String getFullPath(final HttpServletRequest request) {
    // Note: should inspect
    //   javax.servlet.forward.servlet_path
    //   javax.servlet.forward.path_info
    //   javax.servlet.forward.query_string
    // which will be set instead of "javax.servlet.include." attributes if forward was used

    // check for include (real forwards are ignored here)
    final String includeServletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
    // Inside an include, the include attributes describe the included resource instead of the
    // outer request.
    if (includeServletPath != null) {
      final String includePathInfo = NullSafe.nvl((String) request.getAttribute("javax.servlet.include.path_info"), "");
      return includeServletPath + includePathInfo;
    }

    // original request (or forward)
    final String servletPath = NullSafe.nvl(request.getServletPath(), "");
    final String pathInfo = NullSafe.nvl(request.getPathInfo(), "");
    return servletPath + pathInfo;
  }

  /**
   * Check if a redirect URL is allowed.
   *
   * @param request originating HTTP request
   * @param redirectUrl target redirect URL
   * @param allowedHosts set of allowed hosts or {@code null}
   * @return {@code true} if URL is local, relative or an absolute URL with an allowed host
   */
  public static boolean isRedirectAllowed(final HttpServletRequest request, final String redirectUrl, final Set<String> allowedHosts) {
    if (redirectUrl == null) {
      return false;
    }
    // "//" and "/\" are excluded because browsers read them as a protocol-relative URL pointing
    // to another host.
    if (redirectUrl.startsWith("/") && !redirectUrl.startsWith("//") && !redirectUrl.startsWith("/\\") || redirectUrl.startsWith("./") || redirectUrl.startsWith("../")) {
      // local absolute or relative paths
      return true;
    }

    // "parse" with Java's URI class for absolute and relative URLs in order to catch other formats like "javascript:alert('hallo')"
    try {
      final URI uri = new URI(redirectUrl);
      // Host names are compared in lower case, so entries in allowedHosts are matched
      // case-insensitively by the wildcard matcher.
      if (uri.getHost() != null) {
        // fully qualified URL, so do some real checks
        return isHostAllowed(allowedHosts, uri.getHost().toLowerCase(Locale.ROOT));
      } else if (uri.getScheme() != null) {
        // absolute or opaque URI, do not treat as relative local path
        return false;
      } else {
        // The remaining relative forms are accepted whenever the container returns a dispatcher
        // for them.
        final RequestDispatcher dispatcher = request.getRequestDispatcher(redirectUrl);
        return dispatcher != null ? true : false;
      }
    } catch (URISyntaxException e) {
      // unparsable URL, so fail here
      return false;
    }
  }

  /**
   * Check if a host is allowed.
   *
   * @param allowedHosts optional set of allowed host name patterns
   * @param host the host name to check
   * @return {@code true} if the host is allowed
   */
  public static boolean isHostAllowed(final Set<String> allowedHosts, final String host) {
    // A null set allows every host; an empty set allows none.
    if (allowedHosts == null) {
      return true;
    }
    for (String allowedHost : allowedHosts) {
      // Every pattern is compiled on each call, and an invalid pattern throws
      // IllegalArgumentException instead of being skipped.
      if (WildcardHost.matches(allowedHost, host)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Verifies that the redirect URL is not malformed.
   */
  public static void verifyUrlFormat(final HttpServletRequest request, final String location) throws MalformedURLException {
    // CR or LF in a location could inject extra response headers.
    if (location.contains("\r") || location.contains("\n")) {
      throw new MalformedURLException("CR or LF detected in URL: " + location);
    }
    // check that URL is well formed
    final String requestUrl = request.getRequestURL().toString();
    final URL context = new URL(requestUrl); // throws MalformedURLException
    // The result is discarded; only the MalformedURLException for an unresolvable location
    // matters.
    new URL(context, location);
  }

  /**
   * Sends a redirect. If the request method is POST, the status code is set to 307 - Temporary redirect
   * and the Location header is set directly, otherwise response.sendRedirect is called.
   * @param request
   * @param response
   * @param location
   * @throws IOException
   */
  public static void sendRedirect(final HttpServletRequest request, final HttpServletResponse response, final String location) throws IOException {
    if ("POST".equalsIgnoreCase(request.getMethod())) {
      // 307 (Temporary Redirect) keeps the POST method for the redirected request
      response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
      response.setHeader("Location", location);
    } else {
      response.sendRedirect(location);
    }
  }

  /**
   * Sends a local redirect. Only allowed if the target URL points to the requested server.
   * @param request
   * @param response
   * @param location
   * @throws IOException
   */
  public static void sendLocalRedirect(final HttpServletRequest request, final HttpServletResponse response, final String location) throws IOException {
    try {
      boolean valid;
      // Anything without a scheme separator and without a leading "//", "\" or "/\" is treated as
      // being on this server.
      if (!location.contains("://") && !location.startsWith("//")
          && !location.startsWith("\\") && !location.startsWith("/\\")) {
        valid = true;
      } else {
        final String requestedHost = request.getServerName();
        final String locationHost = new URL(location).getHost();
        // Name resolution can throw UnknownHostException, which is an IOException and passes to
        // the caller.
        valid = isSameHost(requestedHost, locationHost);
      }
      // only valid for same host
      if (valid) {
        response.sendRedirect(location);
      } else {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "External redirect not allowed");
      }
    } catch (MalformedURLException e) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Malformed redirect URL");
    }
  }

  /**
   * Trims an exception message to avoid revealing the stacktrace to the client.
   * @param message of the exception
   * @return trimmed message or "null" if {@code message} is {@code null}
   */
  public static String trimErrorMessage(final String message) {
    // Messages are checked in this order: null, JSP error, then first line, then 256-character
    // cap.
    if (message == null) {
      return "null";
    }
    else if (message.contains("JasperException")) {
      return "JSP-Error";
    }

    // cut off stacktrace
    final int i = message.indexOf('\n');
    if (i != -1) {
      return message.substring(0, i).trim();
    }
    else if (message.length() > 256) {
      // The 256-character cap applies only when the message has no newline.
      return message.substring(0, 256).trim();
    }
    else {
      // ensure that whitespace is trimmed
      return message.trim();
    }
  }

  /**
   * Check if host names are the same. Less strict than a plain string comparison,
   * to tolerate IP vs. host name differences.
   * @return {@code true} if the host names are the same or referring to the same host
   */
  private static boolean isSameHost(final String host1, final String host2) throws UnknownHostException {
    // Resolution runs only when the names differ textually; any shared address between them counts
    // as the same host.
    if (host1.equalsIgnoreCase(host2)) {
      return true;
    }
    final InetAddress[] hosts1 = InetAddress.getAllByName(host1);
    final InetAddress[] hosts2 = InetAddress.getAllByName(host2);
    for (InetAddress h1 : hosts1) {
      for (InetAddress h2 : hosts2) {
        if (h1.equals(h2)) {
          return true;
        }
      }
    }
    return false;
  }
}

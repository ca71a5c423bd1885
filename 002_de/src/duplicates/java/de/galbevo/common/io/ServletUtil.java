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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper methods for servlet requests, paths and redirects.
 *
 */
public class ServletUtil
{
	public static String getFullPath(final HttpServletRequest request)
	{
		// Inside an include, the request's own servlet path belongs to the outer request, so the
		// include attributes win.
		final String includeServletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
		if (includeServletPath != null)
		{
			final String includePathInfo = NullSafe.nvl((String) request.getAttribute("javax.servlet.include.path_info"), "");
			return includeServletPath + includePathInfo;
		}
		final String servletPath = NullSafe.nvl(request.getServletPath(), "");
		final String pathInfo = NullSafe.nvl(request.getPathInfo(), "");
		return servletPath + pathInfo;
	}

	/**
	 * Checks whether the given URL that is used as a redirection target
	 * is allowed.
	 *
	 * @param request      The current request.
	 * @param redirectUrl  The redirection target URL.
	 * @param allowedHosts - If non-null, set of lower-case hostnames which are allowed as redirection targets.
	 * @return <tt>true</tt> if the given URL is allowed as redirection target, <tt>false</tt> if not.
	 */
	public static boolean isRedirectAllowed(final HttpServletRequest request, final String redirectUrl, final Set<String> allowedHosts)
	{
		if (redirectUrl == null)
		{
			return false;
		}
		// A leading "//" or "/\" is a protocol-relative URL with a host, so it is not treated as a
		// local path.
		if ((redirectUrl.startsWith("/") && !redirectUrl.startsWith("//") && !redirectUrl.startsWith("/\\")) ||
				redirectUrl.startsWith("./") ||
				redirectUrl.startsWith("../"))
		{
			return true;
		}
		try
		{
			final URI uri = new URI(redirectUrl);
			if (uri.getHost() != null)
			{
				// A null allowedHosts allows any host. The set must hold lower-case names, since
				// the host is lower-cased with the ROOT locale.
				return allowedHosts == null ||
						allowedHosts.contains(uri.getHost().toLowerCase(Locale.ROOT));
			}
			// With no host, the target is accepted only when it has no scheme and the container
			// returns a dispatcher for it; an opaque URI such as "mailto:" is refused.
			if (uri.getScheme() == null)
			{
				if (request.getRequestDispatcher(redirectUrl) != null)
				{
					return true;
				}
			}
			return false;
		}
		catch (URISyntaxException e)
		{
			// not a URL
			return false;
		}
	}

	/**
	 * Verifies if redirecting to passed location is valid.
	 * <p/>
	 * The current application context will be taken as base URL for relative locations.
	 *
	 * @throws MalformedURLException in case location is malformed.
	 */
	public static void verifyUrlFormat(final HttpServletRequest request, final String location) throws MalformedURLException
	{
		// CR or LF in a Location header could split the response headers.
		if (location.contains("\r") || location.contains("\n"))
		{
			throw new MalformedURLException("CR or LF detected in URL: " + location);
		}
		final String requestURL = request.getRequestURL().toString();
		final URL context = new URL(requestURL);
		// Only parses the location against the request URL to make it throw MalformedURLException;
		// the result is not used.
		new URL(context, location);
	}

	/**
	 * Sends a (local) redirect.
	 *
	 * @param location Location to redirect to; only local redirects from same host are allowed.
	 * @throws IOException If IO exceptions occur during sending the redirect.
	 */
	public static void sendLocalRedirect(final HttpServletRequest request, final HttpServletResponse response, final String location) throws IOException
	{
		try
		{
			// Values without "://" and not starting with "//", "\" or "/\" count as local. Any other
			// value must parse as a URL whose host matches the server name.
			if ((!location.contains("://") && !location.startsWith("//")
					&& !location.startsWith("\\") && !location.startsWith("/\\")) ||
					isSameHost(request.getServerName(), new URL(location).getHost()))
			{
				response.sendRedirect(location);
			}
			else
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "External redirect not allowed");
			}
		}
		catch (MalformedURLException e)
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Malformed redirect URL");
		}
	}

	/**
	 * An unresolvable host throws UnknownHostException from getAllByName.
	 */
	private static boolean isSameHost(final String host1, final String host2) throws UnknownHostException
	{
		if (host1.equalsIgnoreCase(host2))
		{
			return true;
		}
		final InetAddress[] hosts1 = InetAddress.getAllByName(host1);
		final InetAddress[] hosts2 = InetAddress.getAllByName(host2);
		for (final InetAddress h1 : hosts1)
		{
			for (final InetAddress h2 : hosts2)
			{
				// Two hosts also match when their canonical names share everything from the first
				// dot on, e.g. a.example.org and b.example.org.
				if (h1.equals(h2) ||
						isSameDomain(h1.getCanonicalHostName(), h2.getCanonicalHostName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isSameDomain(final String host1, final String host2)
	{
		final int i = host1.indexOf('.');
		final int j = host2.indexOf('.');
		// A name with no dot, or with only a top-level domain after its first dot, has no domain
		// part to compare.
		if (i == -1 || j == -1 || host1.indexOf('.', i + 1) == -1)
		{
			return false;
		}
		if (host1.substring(i).equalsIgnoreCase(host2.substring(j)))
		{
			return true;
		}
		return false;
	}
}

package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.ServletUtil;
import de.galbevo.common.util.NullSafe;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A filter for http requests that manages sub sessions.
 */
public class HttpSubSessionFilter implements Filter
{
	private static final Class<HttpSubSessionFilter> LOGGER = HttpSubSessionFilter.class;

	public final static String ID_PREFIX = "s=";
	public final static int ID_LENGTH = 4;
	/**
	 * Matches the sub session segment only at the very end of the path, e.g. "/app/page/s=Ab3x"
	 * yields "Ab3x"; a segment in the middle is not recognized.
	 */
	private final static Pattern ID_PATH_PATTERN = Pattern.compile(".*/" + ID_PREFIX + "([a-zA-Z0-9]{" + HttpSubSessionFilter.ID_LENGTH + "})");
	private final static char[] ID_CHARSET;
	private final static SecureRandom ID_RANDOM = new SecureRandom();

	static
	{
		StringBuilder charset = new StringBuilder();

		for(char c = 'a'; c <= 'z'; ++c)
			charset.append(c);
		for(char c = 'A'; c <= 'Z'; ++c)
			charset.append(c);
		for(char c = '0'; c <= '9'; ++c)
			charset.append(c);

		ID_CHARSET = charset.toString().toCharArray();
	}

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException
	{
	}

	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
			throws IOException, ServletException
	{
		// The chain is never continued: every request is either redirected or forwarded to the
		// stripped path.
		doFilter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
	}

	protected void doFilter(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// request-based session ID validation
		WebAuthentication.validateRequestedSessionId(request);

		// get the top level session
		HttpSubSessionControl subSessionMap = HttpSubSessionControl.from(request.getSession());

		HttpSubSession subSession = null;

		// sub session ID in url
		String ssid = getSubSessionId(request);
		if(ssid != null)
		{
			// look up the ID
			subSession = subSessionMap.getSubSession(ssid);

			if(subSession == null)
			{
				// ID is invalid
				Logging.logDebug("[http: " + subSessionMap.getSessionId() + "] Request for invalid sub session '" + ssid + "' detected", LOGGER);
			}
		}

		// With no valid ID in the URL, the referrer's sub session is reused so links opened from a
		// page stay in its sub session; otherwise a new one is made.
		if(subSession == null)
		{
			// sub session ID of referrer
			String referrerSubSessionId = getSubSessionId(request.getHeader("referer"));
			if(referrerSubSessionId != null)
			{
				// use session of referrer
				subSession = subSessionMap.getSubSession(referrerSubSessionId);
			}

			if(subSession == null)
			{
				// create a new sub session
				subSession = subSessionMap.createSubSession();
			}
		}

		// get the full request path without sub session path info
		String path = ID_PATH_PATTERN.matcher(ServletUtil.getFullPath(request)).replaceAll("");

		// Whenever the URL did not name the sub session actually used, the client is redirected to
		// a URL that carries its ID, keeping the query string.
		if(!NullSafe.equal(ssid, subSession.getId()))
		{
			// redirect to url with sub session ID if needed

			String redirect = request.getContextPath() + '/' + ID_PREFIX + subSession.getId() + path;

			if(request.getQueryString() != null)
			{
				// but keep query string
				redirect += '?' + request.getQueryString();
			}

			ServletUtil.sendRedirect(request, response, redirect);
			return;
		}

		// An empty path would not resolve, so the context root is used.
		if(path.isEmpty())
			path = "/";

		RequestDispatcher requestDispatcher = request.getSession().getServletContext().getRequestDispatcher(path);
		// The wrapper makes the forwarded request see the sub session as its session.
		requestDispatcher.forward(new HttpSubSessionRequest(request, subSession), response);
	}

	@Override
	public void destroy()
	{
	}

	/**
	 * Returns the sub session ID from an HTTP request.
	 *
	 * @param request
	 * 		the http request
	 *
	 * @return the sub session ID or null, if no ID uri-fragment was found
	 */
	public static String getSubSessionId(HttpServletRequest request)
	{
		String path = ServletUtil.getFullPath(request);
		return getSubSessionId(path);
	}

	/**
	 * Returns the sub session ID from a URL.
	 *
	 * @param path
	 * 		the url
	 *
	 * @return the sub session ID or null, if no ID uri-fragment was found
	 */
	public static String getSubSessionId(String path)
	{
		if(path != null)
		{
			Matcher matcher = HttpSubSessionFilter.ID_PATH_PATTERN.matcher(path);
			if(matcher.find())
			{
				return matcher.group(1);
			}
		}

		return null;
	}

	/**
	 * Returns the root http session from an http request.
	 *
	 * @param request
	 * 		the http request
	 * @param create
	 * 		true, if the session shall be created if needed. See {@link javax.servlet.http.HttpServletRequest#getSession(boolean)} for more information.
	 *
	 * @return the http session
	 */
	public static HttpSession getRootSession(HttpServletRequest request, boolean create)
	{
		if(request instanceof HttpSubSessionRequest)
		{
			// Inside a forwarded request getSession returns the sub session, so the root session
			// must be fetched through the wrapper.
			return ((HttpSubSessionRequest) request).getRootSession(create);
		}
		else
		{
			return request.getSession(create);
		}
	}

	/**
	 * Creates a new random sub session ID.
	 *
	 * @return the created sub session ID.
	 */
	static String createSubSessionId()
	{
		char[] id = new char[HttpSubSessionFilter.ID_LENGTH];

		for(int i = 0; i < HttpSubSessionFilter.ID_LENGTH; ++i)
		{
			// 62 characters over 4 positions give 62^4 = 14,776,336 possible IDs.
			id[i] = ID_CHARSET[ID_RANDOM.nextInt(ID_CHARSET.length)];
		}

		return new String(id);
	}
}

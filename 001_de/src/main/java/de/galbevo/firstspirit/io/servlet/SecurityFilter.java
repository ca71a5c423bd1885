/*
 * Checks every HTTP request before it reaches the application: it sets session cookie attributes,
 * forces UTF-8 for POST parameters, adds fixed security headers and makes sure the session has an
 * XSRF token. It then stops requests whose token check fails, unless they carry login credentials,
 * and answers directory-style URIs with 404. init builds the header map and stores an
 * XsrfTokenHandler in the servlet context, and every static helper reads it back from there, so
 * they throw IllegalStateException until init has run. The session token is an HMAC-SHA256 value
 * derived from the session id and a random salt. Tickets are random strings stored in a cache
 * keyed by "name=value", so a form can be validated without the token parameter.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.crypto.HMAC;
import de.galbevo.common.crypto.HtmlIdSafeBase64;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.common.util.SynchronizerUtil;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SecurityFilter implements Filter {

    /**
     * Passed as the category to every Logging call in this class.
     */
    private static final Class<?> LOGGER = SecurityFilter.class;

    /**
     * Servlet context attribute name under which init stores the handler and from which every
     * static helper reads it.
     */
    private static final String XSRF_TOKEN_HANDLER = XsrfTokenHandler.class.getSimpleName();

    /**
     * Shared random source for token salts and ticket bytes.
     */
    private static final SecureRandom RANDOM = CryptoUtilities.getSecureRandom();

    /**
     * Byte length of both a truncated token and a ticket; 24 bytes, a multiple of 3, encode to 32
     * Base64 characters.
     */
    private static final int TOKEN_LENGTH = 24;

    /**
     * Session attribute holding the XsrfToken; removing it forces a fresh token with a new salt.
     */
    static final String XSRF_TOKEN_KEY = "XSRF-Token";

    /**
     * Filter init parameter whose value must be an exact XsrfTokenValidation constant name.
     */
    static final String INIT_PARAMETER_XSRF_TOKEN_VALIDATION = "XsrfTokenValidation";

    public static final String REQUEST_PARAMETER_XSRF_TOKEN = "_csrf";

    public static final String REQUEST_PARAMETER_XSRF_TOKEN_LEGACY = "xsrft";

    private ServletContext _context;

    /**
     * Filled once in init and only read afterwards, so doFilter iterates it without locking.
     */
    private Map<String, String> _headers;

    @Override
    public void init(final FilterConfig config) throws ServletException {
        _context = config.getServletContext();
        _headers = new HashMap<>();

        // X-Frame-Options configuration
        final ServerManager serverManager = WebAuthentication.getManagerProvider(_context).getManager(ServerManager.class);
        final String frameOptions = serverManager.getFrameOptionsHeaderValue();
        if (frameOptions != null) {
            _headers.put("X-Frame-Options", frameOptions);
        }

        // XSS protection
        _headers.put("X-XSS-Protection", "1; mode=block");

        // disallow MIME sniffing
        _headers.put("X-Content-Type-Options", "nosniff");

        // xsrf token configuration
        XsrfTokenValidation xsrfValidation = XsrfTokenValidation.POST_ONLY;
        // A missing parameter keeps POST_ONLY; a value that is not an exact constant name (for
        // example "on" instead of "ON") makes valueOf throw IllegalArgumentException, and init
        // fails.
        final String xsrfMode = config.getInitParameter(INIT_PARAMETER_XSRF_TOKEN_VALIDATION);
        if (xsrfMode != null) {
            xsrfValidation = XsrfTokenValidation.valueOf(xsrfMode);
        }
        // Storing the handler in the context is what makes isActive true and lets the static token
        // methods work.
        _context.setAttribute(XSRF_TOKEN_HANDLER, new XsrfTokenHandler(xsrfValidation));
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {

        // Non-HTTP requests skip every check and go straight down the chain.
        if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {

            final HttpServletRequest request = (HttpServletRequest) servletRequest;
            final HttpServletResponse response = (HttpServletResponse) servletResponse;

            WebAuthentication.setSessionCookieAttributes(_context, request, response);

            // This must run before any parameter is read, because the container decodes parameters
            // only once and later calls have no effect.
            if ("POST".equalsIgnoreCase(request.getMethod())) {
                // force encoding for post parameters
                request.setCharacterEncoding("UTF-8");
            }

            for (Map.Entry<String, String> header : _headers.entrySet()) {
                response.setHeader(header.getKey(), header.getValue());
            }

            // Creating the token up front means it exists when the page renders forms.
            // IllegalStateException comes from a missing handler or from a token whose session
            // binding was reset. The call is retried once after 500 ms, and a second failure
            // propagates out of doFilter.
            try {
                getXsrfToken(request);
            } catch (IllegalStateException exception) {
                // retry once after a short pause
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(500L)); // sleep
                getXsrfToken(request);
            }
            // A failed login request still goes down the chain, with a loginError attribute for
            // the login code. Any other failed request gets 403 and the chain is not called.
            if (!validateXsrfToken(request)) {
                Logging.logWarning("Illegal XSRF token detected: " + request.getRequestURI() + " IP=" + request.getRemoteAddr() + " UserAgent=" + request.getHeader("User-Agent"), LOGGER);
                if (WebAuthentication.credentialsDetected(request)) {
                    request.setAttribute("loginError", "Invalid XSRF token");
                } else {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid XSRF token");
                    return;
                }
            }

            // This runs after the token check, so a directory URI with a bad token receives 403
            // rather than 404.
            if (!isDirectoryAllowed(request)) {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("Directory listing disabled: " + request.getRequestURI(), LOGGER);
                }
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Directory listing disabled");
                return;
            }
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {}

    /**
     * Blocks URIs ending with "/" except the context root itself.
     */
    private boolean isDirectoryAllowed(final HttpServletRequest request) {
        final String contextPath = request.getContextPath();
        String uri = request.getRequestURI();
        if (uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        if ("/".equals(uri) || uri.isEmpty()) {
            return true;
        }
        return !uri.endsWith("/");
    }

    /**
     * Whether the XSRF token handler is active for the server context.
     *
     * @param request the request which is checked for XSRF token active
     */
    public static boolean isActive(final HttpServletRequest request) {
        // Unlike the token methods, this never throws when the handler is missing; it simply
        // returns false.
        return request.getServletContext().getAttribute(XSRF_TOKEN_HANDLER) instanceof XsrfTokenHandler;
    }

    /**
     * Returns the XSRF token for this request, to be embedded in forms.
     *
     * @param request the request to grab the token from.
     */
    public static String getXsrfToken(final HttpServletRequest request) {
        // The first call for a session creates the token; later calls return the cached value
        // until the session id changes or the token is reset.
        return getXsrfTokenHandler(request).getToken(request).getValue();
    }

    /**
     * Returns the XSRF ticket for this request, to be embedded in forms.
     *
     * @param request       the request to grab the token from.
     * @param parameterName the name to prefix the token with
     */
    public static String getXsrfTicket(final HttpServletRequest request, final String parameterName) {
        // Each call creates a new random ticket and registers it under "parameterName=ticket". The
        // caller must send it as the value of parameterName so validateToken can find the pair.
        return getXsrfTokenHandler(request).getTicket(request, parameterName);
    }

    /**
     * Checks the xsrf token of requests accepted by the handler against the token
     * of the current session or a known ticket.
     */
    private static boolean validateXsrfToken(final HttpServletRequest request) {

        try {
            final XsrfTokenHandler handler = getXsrfTokenHandler(request);
            // Requests the handler does not accept pass without any token. Any RuntimeException,
            // including a missing handler, counts as a failed check.
            return !handler.accept(request) || handler.validateToken(request);
        } catch (RuntimeException e) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Error parsing XSRF token: " + e, e, LOGGER);
            }
            return false;
        }
    }

    private static XsrfTokenHandler getXsrfTokenHandler(final HttpServletRequest request) {
        final XsrfTokenHandler result = (XsrfTokenHandler)request.getServletContext().getAttribute(XSRF_TOKEN_HANDLER);
        if (result == null) {
            throw new IllegalStateException("XsrfTokenHandler not set!");
        }
        return result;
    }

    /**
     * Returns the token request parameter, falling back to the legacy parameter name.
     */
    private static String getTokenParameter(final HttpServletRequest request) {
        // _csrf wins whenever it is present, even with an empty value; the legacy name is read
        // only when _csrf is absent.
        String tokenValue;
        tokenValue = request.getParameter(REQUEST_PARAMETER_XSRF_TOKEN);
        if (tokenValue != null) {
            return tokenValue;
        }

        // Fallback for legacy xsrf token
        tokenValue = request.getParameter(REQUEST_PARAMETER_XSRF_TOKEN_LEGACY);
        return tokenValue;
    }

    /**
     * removeAttribute fires valueUnbound, which resets the old token object, so any ticket
     * pointing to it stops validating.
     */
    static void invalidateToken(final HttpServletRequest request) {
        // possible attack, delete token
        WebAuthentication.getSession(request).removeAttribute(XSRF_TOKEN_KEY);
    }

    enum XsrfTokenValidation {
        /** xsrf token is not taken into account (i.e. not needed) */
        OFF,
        /** xsrf token is checked on POST requests only (default) */
        POST_ONLY,
        /** xsrf token is checked on requests of any method */
        ON
    }

    /**
     * Session attribute whose binding records the session id and whose unbinding clears it. The
     * value is computed lazily and cached until the session id changes or reset runs.
     */
    static class XsrfToken implements HttpSessionBindingListener {

        /** 8 Bytes of secure random data for every token */
        private static final int SALT_LENGTH = 8;
        /**
         * The salt is fixed per instance, so a replacement token differs even for the same session
         * id.
         */
        private final byte[] _salt = new byte[SALT_LENGTH];
        /**
         * Volatile so the lock-free read in getValue sees values written under the lock.
         */
        private volatile String _session;
        private volatile String _token;

        XsrfToken() {
            RANDOM.nextBytes(_salt);
            _session = null;
            _token = null;
        }

        /**
         * This runs both directly from getToken and from valueBound when setAttribute binds the
         * token. The second call sees the same id and keeps the cached value.
         */
        public synchronized void init(final HttpSession session) {
            final String sessionId = session.getId();
            if (!sessionId.equals(_session)) {
                _session = sessionId;
                _token = null;
            }
        }

        public synchronized void reset() {
            _session = null;
            _token = null;
        }

        public synchronized boolean isBound() {
            return _session != null;
        }

        /**
         * Double-checked locking: only the first caller generates the value. The call throws
         * IllegalStateException while the token is unbound.
         */
        public String getValue() {
            String result = _token;
            if (result == null) {
                synchronized (this) {
                    result = _token;
                    if (result == null) {
                        result = generateToken();
                        _token = result;
                    }
                }
            }
            return result;
        }

        /** Builds the token from the HMAC of the session id and the salt */
        private String generateToken() {
            final String session = _session;
            if (session == null) {
                throw new IllegalStateException("Session not initialized!");
            }
            // Only the first 24 of the 32 HMAC-SHA256 output bytes are kept below.
            final byte[] mac = HMAC.getHmacSHA256(session.getBytes(StandardCharsets.UTF_8)).doFinal(_salt);
            final byte[] token = new byte[TOKEN_LENGTH];
            System.arraycopy(mac, 0, token, 0, TOKEN_LENGTH);
            return HtmlIdSafeBase64.doEncode(token);
        }

        @Override
        public void valueBound(final HttpSessionBindingEvent event) {
            init(event.getSession());
        }

        @Override
        public void valueUnbound(final HttpSessionBindingEvent event) {
            // After reset, isBound is false and getValue throws until init runs again.
            reset();
        }
    }

    /**
     * One instance per servlet context, holding the validation mode and the ticket registry shared
     * by all sessions.
     */
    private static class XsrfTokenHandler {

        private final XsrfTokenValidation _mode;
        private final Cache<String, XsrfToken> _tickets;
        private final Synchronizer<Object> _synchronizer;

        XsrfTokenHandler(final XsrfTokenValidation mode) {
            _mode = mode;
            // The object returned for a session id serves as that session's lock, so concurrent
            // first requests of one session create a single token.
            _synchronizer = Synchronizer.create(SynchronizerUtil.getDefaultSynchronizerSize());
            _tickets = Cache.Factory.create(CacheType.WEAK, 0);
        }

        /**
         * The attribute is read again under the per-session lock, so two racing requests cannot
         * store two different tokens.
         */
        XsrfToken getToken(final HttpServletRequest request) {
            final HttpSession session = WebAuthentication.getSession(request);
            XsrfToken token = (XsrfToken)session.getAttribute(XSRF_TOKEN_KEY);
            if (token == null) {
                synchronized (_synchronizer.get(session.getId())) {
                    token = (XsrfToken)session.getAttribute(XSRF_TOKEN_KEY);
                    if (token == null) {
                        token = new XsrfToken();
                        token.init(session);
                        session.setAttribute(XSRF_TOKEN_KEY, token);
                    }
                }
            }
            return token;
        }

        String getTicket(final HttpServletRequest request, final String parameterName) {
            final String ticket = generateTicket();
            // The ticket is tied to the token object current at issue time, not to its string
            // value.
            _tickets.set(parameterName + '=' + ticket, getToken(request));
            return ticket;
        }

        /**
         * Requests with no parameters are never checked. With parameters, ON checks every method,
         * POST_ONLY checks only POST and OFF checks nothing. For example, a GET with ?a=1 under
         * POST_ONLY is not checked.
         */
        public boolean accept(final HttpServletRequest request) {
            final Enumeration<String> parameterNames = request.getParameterNames();
            if (parameterNames.hasMoreElements()) {
                return (XsrfTokenValidation.ON == _mode) ||
                    ((XsrfTokenValidation.POST_ONLY == _mode) && "POST".equalsIgnoreCase(request.getMethod()));
            } else {
                return false;
            }
        }

        boolean validateToken(final HttpServletRequest request) {
            final String paramToken = getTokenParameter(request);
            if (!StringUtil.isEmpty(paramToken)) {
                // If the session had no token, a new one is created here, so the comparison fails
                // and that new token is removed again.
                final String sessionToken = getXsrfToken(request);
                if (!sessionToken.equals(paramToken)) {
                    invalidateToken(request);
                    return false;
                }
            } else {
                // Each parameter is looked up as "name=firstValue". The first registered ticket
                // found decides the result; if none matches, the session token is removed and the
                // check fails.
                for (final String parameterName : request.getParameterMap().keySet()) {
                    final String key = parameterName + '=' + request.getParameter(parameterName);
                    final XsrfToken token = _tickets.get(key);
                    if (token != null) {
                        // if we have found a matching token, the token is still bound and it
                        // belongs to the current session, this ticket is valid
                        return token.isBound() && token == getToken(request);
                    }
                }

                invalidateToken(request);
                return false;
            }
            return true;
        }

        private String generateTicket() {
            // Ticket bytes are purely random and independent of the session; the link to the
            // session exists only in the cache entry.
            final byte[] ticket = new byte[TOKEN_LENGTH];
            RANDOM.nextBytes(ticket);
            return HtmlIdSafeBase64.doEncode(ticket);
        }

    }

}

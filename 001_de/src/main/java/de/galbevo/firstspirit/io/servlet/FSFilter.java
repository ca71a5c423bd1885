package de.galbevo.firstspirit.io.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the filters of the web applications. A failure during {@link #initialize(FilterConfig)} does not
 * stop the web application; it is kept and answered for each request by {@link #isInitialized(HttpServletResponse)}.
 */
public abstract class FSFilter implements Filter {

	/**
	 * Volatile because init and the request threads differ.
	 */
	private volatile Throwable _initError;
	private volatile boolean _initialized;

	@Override
	public final void init(final FilterConfig filterConfig) throws ServletException {
		try {
			initialize(filterConfig);
			// Clears an error left from an earlier failed init.
			_initError = null;
			_initialized = true;
		} catch (final RuntimeException e) {
			_initError = e;
			filterConfig.getServletContext().log("initialization of filter '" + filterConfig.getFilterName() + "' failed", e);
		}
	}

	/**
	 * Initializes the filter; called by {@link #init(FilterConfig)}.
	 */
	protected abstract void initialize(FilterConfig filterConfig);

	/**
	 * @return true if the filter has been initialized, else a 503 error is sent and false returned
	 */
	protected boolean isInitialized(final HttpServletResponse response) throws IOException {
		if (_initialized) {
			return true;
		}
		// Example body: "service not available - <message>". Without a stored error only the first
		// part is sent.
		response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
			"service not available" + (_initError != null ? " - " + _initError.getMessage() : ""));
		return false;
	}

	@Override
	public void destroy() {
		// Requests arriving after destroy are also answered with 503.
		_initialized = false;
		_initError = null;
	}
}

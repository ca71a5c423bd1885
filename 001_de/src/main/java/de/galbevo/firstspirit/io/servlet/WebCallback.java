package de.galbevo.firstspirit.io.servlet;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callback through which a login module gets the http request and response of a web login.
 */
public class WebCallback implements Callback {

	/**
	 * Both stay null until set, so a login module reading them must allow for null.
	 */
	private HttpServletRequest _request;
	private HttpServletResponse _response;

	public HttpServletRequest getRequest() {
		return _request;
	}

	public void setRequest(final HttpServletRequest request) {
		_request = request;
	}

	public HttpServletResponse getResponse() {
		return _response;
	}

	public void setResponse(final HttpServletResponse response) {
		_response = response;
	}
}

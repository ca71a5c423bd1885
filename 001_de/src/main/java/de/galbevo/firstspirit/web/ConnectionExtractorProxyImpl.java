/*
 * Finds the Connection for a request. When the request names a sub-session and the container
 * session is a regular one, the connection stored in that sub-session is used; otherwise
 * WebAuthentication resolves it.
 */
package de.galbevo.firstspirit.web;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.io.servlet.HttpSubSession;
import de.galbevo.firstspirit.io.servlet.HttpSubSessionControl;
import de.galbevo.firstspirit.io.servlet.HttpSubSessionFilter;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ConnectionExtractorProxyImpl implements ConnectionExtractorProxy {

	@Override
	public Connection extractConnectionFromRequest(HttpServletRequest request) {
		String subSessionId = HttpSubSessionFilter.getSubSessionId(request);
		HttpSession session = request.getSession(false);

		// A null session also yields true here, because instanceof is false for null.
		final boolean hasMainSession = !(session instanceof HttpSubSession);
		final boolean isSubSessionRequest = subSessionId != null;

		if (isSubSessionRequest && hasMainSession) {
			HttpSubSessionControl subSessionControl = HttpSubSessionControl.from(session);
			final HttpSubSession subSession = subSessionControl.getSubSession(subSessionId);

			if (subSession == null) {
				return null;
			}

			final Connection connection = (Connection) subSession.getAttribute("connection");
			// A missing sub-session or a disconnected connection both yield null, without falling
			// back to WebAuthentication.
			return connection.isConnected() ? connection : null;
		}
		return WebAuthentication.getConnection(request);
	}
}

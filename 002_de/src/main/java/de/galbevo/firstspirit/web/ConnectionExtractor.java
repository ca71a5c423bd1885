package de.galbevo.firstspirit.web;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.firstspirit.access.Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * Used for extracting a connection with some additonal informations from a servlet request.
 */
public class ConnectionExtractor {
    /**
     * Resolved once when the class is first loaded; every extraction in the process goes through
     * this single proxy instance.
     */
    private static final ConnectionExtractorProxy _proxy = FactoryRegistry.getFactory(ConnectionExtractorProxy.class);

    /**
     * Extracts a connection from a servlet request.
     * Extracted information:
     * <ul>
     * <li>a connection based on the given HttpServletRequest</li>
     * <li>UserAgent is extracted from header field "User-Agent"</li>
     * <li>Locale is extracted from header field "Accept-Language"</li>
     * <li>RemoteHost is determined by header field "X-Forwarded-For" or by {@link javax.servlet.ServletRequest#getRemoteAddr()}</li>
     * </ul>
     *
     * @param request a servlet request
     * @return Connection according au to above mentioned rules
     */
    public static Connection extractConnectionFromRequest(final HttpServletRequest request) {
        // All header parsing and authentication happen inside the proxy; this method only forwards
        // the request unchanged.
        return _proxy.extractConnectionFromRequest(request);
    }
}

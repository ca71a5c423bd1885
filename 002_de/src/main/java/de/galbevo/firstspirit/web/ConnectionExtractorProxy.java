package de.galbevo.firstspirit.web;

import de.galbevo.firstspirit.access.Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * Used to extract long-lived FirstSpirit {@link de.galbevo.firstspirit.access.Connection}s from
 * servlet requests that are in a 'ServletManager&lt;/module.servletmanager&gt;' context.
 * <p>
 * This interface should only be used for accesses to the persistent module store. Access to the content store is not supported.
 */
public interface ConnectionExtractorProxy {

    /**
     * Extracts a Connection from a given servlet request and performs
     * a FirstSpirit module-specific authentication.
     * <p>In the process, some additional informations will be extracted:</p>
     * <ul>
     * <li>The UserAgent string from the HTTP header field "User-Agent".</li>
     * <li>The browser locale from the HTTP header field "Accept-Language".</li>
     * <li>The remote address of the client (or proxy), preferrably determined from the header field "X-Forwarded-For".
     * If this header field has not been set, the remote address is determined via {@link javax.servlet.ServletRequest#getRemoteAddr()}.</li>
     * </ul>
     * @param request the servlet request for which a connection is to be built.
     * @return a Connection for the session of this servlet.
     */
    Connection extractConnectionFromRequest(HttpServletRequest request);
}

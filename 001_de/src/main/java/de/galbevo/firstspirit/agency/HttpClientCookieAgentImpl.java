/*
 * Builds Apache HttpClient cookies from a cookie jar opened on the server's trimmed base URL. The
 * server manager comes from the connection of the LegacyAgent's user service. Each jar cookie is
 * copied, and its domain, path and secure flag can then be overridden by server properties named
 * "clientCookie.<name>.domain", ".path" and ".secure". A fresh list is built on each call.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.io.HttpClientCookieJar;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * An implementation of the {@link HttpClientCookieAgent} interface.
 */
public class HttpClientCookieAgentImpl implements HttpClientCookieAgent {

    private final SpecialistsBroker _broker;

    public HttpClientCookieAgentImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public List<Cookie> getCookies() {
        final ServerManager manager = this.getServerManager();
        final String baseURL = AccessImplUtil.getTrimmedBaseUrl(manager);
        HttpClientCookieJar jar;
        // Any exception while creating the jar is logged, and an empty list is returned instead of
        // propagating.
        try {
            jar = new HttpClientCookieJar(baseURL);
        } catch (Exception e) {
            Logging.logWarning("Parsing cookies failed: " + e.toString(), e, HttpClientCookieAgentImpl.class);
            return Collections.emptyList();
        }
        final List<Cookie> cookies = new ArrayList<Cookie>();
        for (final Cookie cookie : jar.getCookies()) {
            // The cookie is copied so that the overrides below change only the returned cookie.
            final BasicClientCookie c = copy(cookie);
            // value first holds the cookie name for building the property keys, and is later
            // reused for the secure property's value.
            String value = c.getName();
            final String domain = manager.getProperty("clientCookie." + value + ".domain", null);
            if (domain != null) {
                // Leading asterisks are stripped, so "**.host" becomes ".host".
                c.setDomain(domain.replaceAll("^\\**", ""));
            }
            final String path = manager.getProperty("clientCookie." + value + ".path", null);
            if (path != null) {
                c.setPath(path);
            }
            value = manager.getProperty("clientCookie." + value + ".secure", null);
            if (value != null) {
                // Boolean.parseBoolean gives true only for "true" in any case; any other set value
                // turns secure off.
                c.setSecure(Boolean.parseBoolean(value));
            }
            cookies.add(c);
        }
        return cookies;
    }

    private ServerManager getServerManager() {
        final LegacyAgent legacyAgent = _broker.requireSpecialist(LegacyAgent.TYPE);
        final UserService userService = legacyAgent.getUserService();
        // The cast requires the user service's connection to be a ServerConnection.
        final ServerConnection connection = (ServerConnection) userService.getConnection();
        return connection.getManager(ServerManager.class);
    }

    /**
     * Copies the name, value, domain, path, comment, version, secure flag and expiry date into a
     * mutable BasicClientCookie; no other attributes are carried over.
     */
    private static BasicClientCookie copy(final Cookie c) {
        final BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
        cookie.setDomain(c.getDomain());
        cookie.setPath(c.getPath());
        cookie.setComment(c.getComment());
        cookie.setVersion(c.getVersion());
        cookie.setSecure(c.isSecure());
        cookie.setExpiryDate(c.getExpiryDate());
        return cookie;
    }
}

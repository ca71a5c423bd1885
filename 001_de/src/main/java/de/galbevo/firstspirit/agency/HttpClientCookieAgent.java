package de.galbevo.firstspirit.agency;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * OSGi service to provide {@link java.net.CookieStore} for {@link org.apache.http.client.HttpClient}
 */
public interface HttpClientCookieAgent {

    /**
     * Key used to look this specialist up through the broker.
     */
    SpecialistType<HttpClientCookieAgent> TYPE = new SpecialistType<HttpClientCookieAgent>(null) {
    };

    /**
     * Creates list of cookies (in a thread safe way). You should use
     * {@link java.net.CookieStore#add(java.net.URI, java.net.HttpCookie)} to completely
     * populate cookie stores for the client cookie handling.
     *
     * @return List of cookies
     */
    List<Cookie> getCookies();
}

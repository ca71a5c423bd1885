/*
 * Wraps an Apache HttpClient in a fluent Executor that carries one cookie store and the
 * credentials, and is set up through the nested Builder. The Builder gathers per-request defaults,
 * client-wide settings and auto-authentication scopes. Its build method picks the cookie policy
 * and store, registers authentication schemes when scopes exist, creates the client and binds
 * platform credentials to each scope. The built requester sends fluent Requests through the shared
 * Executor and turns each Response into an HttpResponse. The close method closes the client and
 * shuts the connection manager down, after which no further requests can be made.
 */
package de.galbevo.common.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.auth.win.CurrentWindowsCredentials;
import org.apache.http.impl.auth.win.WindowsNTLMSchemeFactory;
import org.apache.http.impl.auth.win.WindowsNegotiateSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.apache.http.impl.cookie.IgnoreSpecProvider;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("SameParameterValue")
public class HttpRequester implements Closeable {

    /**
     * Settings go into two builders: a RequestConfig.Builder for per-request defaults such as
     * timeouts, redirects and cookie spec, and an HttpClientBuilder for client-wide parts such as
     * proxy, user agent and retries. Instances come from basic() or pooling().
     */
    public static class Builder {

        /**
         * Pooled connections older than this are not reused, unless the pool checks are switched
         * off through DISABLE_CONNECTION_POOL_CHECKS.
         */
        static final long CONNECTION_TIME_TO_LIVE_SECONDS = 60;
        static final int CONNECTION_VALIDATION_MILLIS; // default value is 5000

        static {
            // The value is read once, when the class is initialized. An unparsable value such as
            // "abc" is logged and leaves the 5000 ms default in place.
            final String value = System.getProperty("connectionValidationMillis");
            int connectionValidationMillis = 5000;
            if (value != null) {
                try {
                    connectionValidationMillis = Integer.parseInt(value);
                    Logging.logInfo("ConnectionValidationMillis set to "+connectionValidationMillis, HttpRequester.class);
                } catch (NumberFormatException e) {
                    Logging.logError("Error parsing value '" + value + "' for connectionValidationMillis!", HttpRequester.class);
                }
            }
            CONNECTION_VALIDATION_MILLIS = connectionValidationMillis;
        }
        /**
         * This is the name of a system property. When its value is "true", ignoring case,
         * pooling() skips both the time-to-live and the inactivity validation.
         */
        static final String DISABLE_CONNECTION_POOL_CHECKS = "disableHttpConnectionPoolChecks";

        private final HttpClientConnectionManager _cm;

        private final RequestConfig.Builder _rcb;
        private final HttpClientBuilder _cb;

        private final List<AuthScope> _autoAuthScopes;
        /**
         * _cookieSpec mirrors the spec set on _rcb, so that build() can choose the matching
         * default provider and cookie store.
         */
        private String _cookieSpec;

        /**
         * A store given by the caller; when it is null, build() chooses one.
         */
        private CookieStore _cookieStore;

        /**
         * BasicHttpClientConnectionManager holds a single connection, so a requester built this
         * way serves one request at a time.
         */
        public static Builder basic() {
            return new Builder(new BasicHttpClientConnectionManager());
        }

        /**
         * The same limit applies per route and in total. For example, pooling(10) lets one host
         * take all 10 connections, and never more than 10 are open across all hosts.
         */
        public static Builder pooling(final int maxConnectionPoolSize) {
            final PoolingHttpClientConnectionManager cm;
            if ("true".equalsIgnoreCase(System.getProperty(DISABLE_CONNECTION_POOL_CHECKS))) {
                cm = new PoolingHttpClientConnectionManager();
            } else {
                cm = new PoolingHttpClientConnectionManager(CONNECTION_TIME_TO_LIVE_SECONDS, TimeUnit.SECONDS);
                // A pooled connection that has been idle for longer than this is checked for
                // staleness before it is leased again.
                cm.setValidateAfterInactivity(CONNECTION_VALIDATION_MILLIS);
            }
            cm.setDefaultMaxPerRoute(maxConnectionPoolSize);
            cm.setMaxTotal(maxConnectionPoolSize);
            return new Builder(cm);
        }

        /**
         * Package-private, so that outside code goes through basic() or pooling(), which supply
         * the connection manager.
         */
        Builder(final HttpClientConnectionManager connectionManager) {
            _cm = connectionManager;
            _rcb = RequestConfig.custom();
            _cb = HttpClients.custom();
            _autoAuthScopes = new ArrayList<>();
        }

        public Builder setUserAgent(final String userAgent) {
            _cb.setUserAgent(userAgent);
            return this;
        }

        public Builder setRedirectsEnabled(final boolean enabled) {
            _rcb.setRedirectsEnabled(enabled);
            return this;
        }

        public Builder setCircularRedirectsAllowed(final boolean enabled) {
            _rcb.setCircularRedirectsAllowed(enabled);
            return this;
        }

        /**
         * LaxRedirectStrategy also follows redirects of POST requests. Each resolved target URI is
         * passed to the listener before it is returned to the client; a null listener just turns
         * the strategy on.
         */
        public Builder enableLaxRedirectStrategy(final Consumer<URI> redirectListener) {
            _cb.setRedirectStrategy(new LaxRedirectStrategy() {
                @Override
                public URI getLocationURI(final HttpRequest request, final org.apache.http.HttpResponse response, final HttpContext context)
                        throws ProtocolException {
                    final URI uri = super.getLocationURI(request, response, context);
                    if (redirectListener != null) {
                        redirectListener.accept(uri);
                    }
                    return uri;
                }
            });
            return this;
        }

        /**
         * The timeout is in milliseconds and becomes part of the default RequestConfig.
         */
        public Builder setConnectTimeout(final int timeoutMillis) {
            _rcb.setConnectTimeout(timeoutMillis);
            return this;
        }

        /**
         * In milliseconds; this is the longest wait for data on an open connection.
         */
        public Builder setSocketTimeout(final int timeoutMillis) {
            _rcb.setSocketTimeout(timeoutMillis);
            return this;
        }

        /**
         * Any name is accepted, but build() registers only DEFAULT_COOKIE_SPEC, IGNORE_COOKIE_SPEC
         * and EASY_COOKIE_SPEC.
         */
        public Builder setCookieSpec(final String cookieSpec) {
            _rcb.setCookieSpec(cookieSpec);
            _cookieSpec = cookieSpec;
            return this;
        }

        /**
         * A store set here wins over the one build() would choose, even when cookies are ignored.
         */
        public Builder setCookieStore(final CookieStore cookieStore) {
            _cookieStore = cookieStore;
            return this;
        }

        public Builder setProxy(final String host, final int port) {
            _cb.setProxy(new HttpHost(host, port));
            return this;
        }

        public Builder setRetryHandler(final HttpRequestRetryHandler retryHandler) {
            _cb.setRetryHandler(retryHandler);
            return this;
        }

        public Builder setServiceUnavailableRetryStrategy(final ServiceUnavailableRetryStrategy retryStrategy) {
            _cb.setServiceUnavailableRetryStrategy(retryStrategy);
            return this;
        }

        public Builder disableContentCompression() {
            _cb.disableContentCompression();
            return this;
        }

        /**
         * Host and port come from the URL, with the scheme's default port when none is given; for
         * example, an https URL without a port gives 443. The realm is null, so any realm on that
         * host and port matches. A malformed URL becomes an IllegalArgumentException carrying the
         * URL text.
         */
        public Builder addAutoAuth(final String url) {
            try {
                final URL parsedUrl = new URL(url);
                int port = parsedUrl.getPort();
                if (port < 0) {
                    port = parsedUrl.getDefaultPort();
                }
                return addAutoAuth(parsedUrl.getHost(), port, null);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(url);
            }
        }

        public Builder addAutoAuth(final String host, final int port, final String realm) {
            _autoAuthScopes.add(new AuthScope(host, port, realm));
            return this;
        }

        /**
         * Everything is registered on the single HttpClientBuilder and the same connection
         * manager. Calling build() twice therefore yields requesters that share _cm, and closing
         * either one shuts it down.
         */
        public HttpRequester build() {
            final CookieSpecProvider defaultSpecProvider;
            // The chosen spec also replaces the provider behind DEFAULT_COOKIE_SPEC, so requests
            // that ask for "default" get the same behaviour as the configured spec.
            if (IGNORE_COOKIE_SPEC.equals(_cookieSpec)) {
                defaultSpecProvider = new IgnoreSpecProvider();
            } else if (EASY_COOKIE_SPEC.equals(_cookieSpec)) {
                defaultSpecProvider = new EasyCookieSpecProvider();
            } else {
                defaultSpecProvider = new DefaultCookieSpecProvider(PublicSuffixMatcherLoader.getDefault());
            }
            // All three names stay registered, so a request with its own config can still select
            // any of them.
            final Registry<CookieSpecProvider> cookieSpecRegistry = RegistryBuilder.<CookieSpecProvider>create()
                    .register(DEFAULT_COOKIE_SPEC, defaultSpecProvider)
                    .register(IGNORE_COOKIE_SPEC, new IgnoreSpecProvider())
                    .register(EASY_COOKIE_SPEC, new EasyCookieSpecProvider())
                    .build();
            _cb.setDefaultCookieSpecRegistry(cookieSpecRegistry);
            final CookieStore cookieStore;
            if (_cookieStore != null) {
                cookieStore = _cookieStore;
            } else if (IGNORE_COOKIE_SPEC.equals(_cookieSpec)) {
                cookieStore = EMPTY_COOKIE_STORE;
            } else {
                cookieStore = new BasicCookieStore();
            }
            // initAutoAuth must run before _cb.build(), because it sets the auth scheme registry
            // on that same builder.
            _cb.setConnectionManager(_cm);
            _cb.setDefaultRequestConfig(_rcb.build());
            initAutoAuth();
            final HttpRequester requester = new HttpRequester(_cm, _cb.build(), cookieStore);
            // Credentials are bound after the requester exists, because they live in its Executor
            // and not in the client. On Windows each scope gets the current logon; elsewhere it
            // gets NULL_CREDENTIALS, which has neither user nor password.
            for (final AuthScope scope : _autoAuthScopes) {
                if (OsUtil.isWindows()) {
                    requester.setAuth(scope, CurrentWindowsCredentials.INSTANCE);
                } else {
                    requester.setAuth(scope, NULL_CREDENTIALS);
                }
            }
            return requester;
        }

        /**
         * Without auto-auth scopes nothing is registered, and the client keeps its default auth
         * schemes.
         */
        void initAutoAuth() {
            if (!_autoAuthScopes.isEmpty()) {
                final RegistryBuilder<AuthSchemeProvider> builder = RegistryBuilder.create();
                // Windows native auth schemes (available for both Kerberos + NTLM):
                if (OsUtil.isWindows()) {
                    // The principal name comes from the KERBEROS_SPN_PROPERTY_NAME system property
                    // and is null when that property is not set.
                    builder.register(AuthSchemes.SPNEGO, new WindowsNegotiateSchemeFactory(System.getProperty(KERBEROS_SPN_PROPERTY_NAME)));
                    builder.register(AuthSchemes.NTLM, new WindowsNTLMSchemeFactory(System.getProperty(KERBEROS_SPN_PROPERTY_NAME)));
                    // Platform independent auth schemes:
                } else {
                    builder.register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory(true));
                    builder.register(AuthSchemes.NTLM, new NTLMSchemeFactory());
                    // A false value lets Java GSS obtain Kerberos credentials itself, rather than
                    // only from the current Subject. A value already set is left unchanged.
                    if (System.getProperty("javax.security.auth.useSubjectCredsOnly") == null) {
                        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
                    }
                }
                // Basic and Digest are registered on every platform, after the platform-specific
                // schemes.
                builder.register(AuthSchemes.BASIC, new BasicSchemeFactory());
                builder.register(AuthSchemes.DIGEST, new DigestSchemeFactory());

                _cb.setDefaultAuthSchemeRegistry(builder.build());
            }
        }
    }

    /**
     * Reports neither a user principal nor a password.
     */
    private static final Credentials NULL_CREDENTIALS = new Credentials() {
        public String getPassword() {
            return null;
        }

        public Principal getUserPrincipal() {
            return null;
        }
    };

    /**
     * Drops every cookie added to it and always reports none; clearExpired reports that nothing
     * was removed.
     */
    private static final CookieStore EMPTY_COOKIE_STORE = new CookieStore() {
        @Override
        public void addCookie(Cookie cookie) {
        }

        @Override
        public List<Cookie> getCookies() {
            return Collections.emptyList();
        }

        @Override
        public boolean clearExpired(Date date) {
            return false;
        }

        @Override
        public void clear() {
        }
    };

    public static final String DEFAULT_COOKIE_SPEC = CookieSpecs.DEFAULT;
    public static final String IGNORE_COOKIE_SPEC = CookieSpecs.IGNORE_COOKIES;
    /**
     * The name under which EasyCookieSpecProvider is registered, for use with setCookieSpec.
     */
    public static final String EASY_COOKIE_SPEC = "easy";

    /**
     * Name of the system property whose value is passed as the service principal name to both
     * Windows scheme factories.
     */
    public static final String KERBEROS_SPN_PROPERTY_NAME = "fs.http.kerberos.spn";

    private final HttpClientConnectionManager _connectionManager;
    private final CloseableHttpClient _client;
    private final CookieStore _cookieStore;
    /**
     * One Executor is shared by all calls, so credentials from setAuth and the cookie store apply
     * to every request made through this requester.
     */
    private final Executor _executor;

    private HttpRequester(final HttpClientConnectionManager connectionManager, final CloseableHttpClient client, final CookieStore cookieStore) {
        _connectionManager = connectionManager;
        _client = client;

        _cookieStore = cookieStore;

        _executor = Executor.newInstance(_client);
        // _cookieStore holds this same store, so clearCookies and getCookies see what the Executor
        // stored.
        _executor.use(cookieStore);
    }

    public void setAuth(final AuthScope authScope, final Credentials credentials) {
        // Can be called after build() to add credentials for further scopes beyond the auto-auth
        // ones.
        _executor.auth(authScope, credentials);
    }

    public void setAuthPreemptive(final HttpHost host) {
        // Sends credentials with the first request to this host instead of waiting for a
        // challenge. Credentials for a matching scope must already have been set through setAuth.
        _executor.authPreemptive(host);
    }

    public void clearCookies() {
        _cookieStore.clear();
    }

    /**
     * Returns a new array each time; with EMPTY_COOKIE_STORE it is always empty.
     */
    public Cookie[] getCookies() {
        final List<Cookie> cookies = _cookieStore.getCookies();
        return cookies.toArray(new Cookie[0]);
    }

    /**
     * Executes the given request. If the result cannot be initialized directly from the
     * response, the response is handled by the result object.
     *
     * @param request the request
     * @return the result-style response object
     */
    public HttpResponse execute(final Request request) throws IOException {
        final HttpResponse result = new HttpResponse();

        final Response response = _executor.execute(request);
        // When init reports false, the response is consumed through result acting as the
        // ResponseHandler; otherwise init alone has dealt with it.
        if (!result.init(request, response)) {
            response.handleResponse(result);
        }
        return result;
    }

    public void closeIdleConnections() {
        // An idle time of zero closes every connection that is idle right now, not just the old
        // ones.
        _connectionManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        // The connection manager is shut down after the client is closed, so pooled connections
        // are released and this requester cannot send requests any more.
        IoUtil.safeClose(_client);
        _connectionManager.shutdown();
    }

    // Easy cookie spec is like "default", but it does not validate cookies and matches them by host and domain only.
    static class EasyCookieSpecProvider implements CookieSpecProvider {
        @Override
        public CookieSpec create(final HttpContext context) {
            // Each context gets a new spec instance.
            return new EasyCookieSpec();
        }
    }

    /**
     * Accepts every cookie; sends a stored cookie to its host and the hosts below its domain, a
     * secure one only over https.
     */
    static class EasyCookieSpec extends DefaultCookieSpec {
        /**
         * Nothing is rejected, so cookies whose domain or path would fail the default checks are
         * still stored.
         */
        @Override
        public void validate(final Cookie cookie, final CookieOrigin origin) throws MalformedCookieException {
        }

        @Override
        public boolean match(final Cookie cookie, final CookieOrigin origin) {
            // Unlike "default", a domain restored without its attribute (HttpClientCookieJar) still
            // covers the hosts below it.
            final String domain = cookie.getDomain();
            final String host = origin.getHost();
            // A cookie without a domain never matches, and a secure cookie matches only a secure
            // origin. Otherwise the host must equal the domain or end with it behind a dot. For
            // example, domain "b.c" matches the hosts "b.c" and "a.b.c" but not "ab.c", while
            // ".b.c" matches "a.b.c" but not "b.c". Paths are not compared.
            return domain != null && (!cookie.isSecure() || origin.isSecure())
                    && (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : '.' + domain));
        }
     }

}

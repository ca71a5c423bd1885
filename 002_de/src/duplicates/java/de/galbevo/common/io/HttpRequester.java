/*
 * Builds and runs HTTP requests through Apache HttpClient's fluent Executor, and wraps each result
 * in an HttpResponse. Builder collects the connection manager, request settings, cookie handling
 * and automatic-authentication scopes, and build() turns them into one client, one cookie store
 * and one Executor. These are shared by every later call on the same HttpRequester. The
 * HttpRequester's auth methods and execute() then act on that shared Executor, and close()
 * releases the client and its connections.
 */
package de.galbevo.common.io;

import de.galbevo.common.util.OsUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.AuthSchemes;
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
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.apache.http.impl.cookie.IgnoreSpecProvider;
import org.apache.http.protocol.HttpContext;

public class HttpRequester implements Closeable {

  // Credentials without user and password, used for automatic authentication on non-Windows systems.

  private static final Credentials NULL_CREDENTIALS = new Credentials() {
    @Override
    public String getPassword() {
      return null;
    }

    @Override
    public Principal getUserPrincipal() {
      return null;
    }
  };

  /**
   * A store that drops every cookie and always reports none. build() uses it when the ignore spec
   * is chosen and no store was supplied.
   */
  private static final CookieStore EMPTY_COOKIE_STORE = new CookieStore() {
    @Override
    public void addCookie(Cookie cookie) {
      // leave blank...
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
      // leave blank...
    }
  };

  /**
   * Names under which build() registers cookie spec providers; setCookieSpec accepts them.
   */
  public static final String DEFAULT_COOKIE_SPEC = "default";
  public static final String IGNORE_COOKIE_SPEC = "ignoreCookies";
  public static final String EASY_COOKIE_SPEC = "easy";

  /**
   * <p>The name of the JVM property that sets the service principal name (SPN) used when
   * connecting to the remote service via Negotiate or NTLM.</p>
   *
   * <p>This setting is only used if the JVM runs on the Windows operating system. On other systems,
   * the SPNegoSchemeFactory is chosen instead.</p>
   */
  public static final String KERBEROS_SPN_PROPERTY_NAME = "fs.http.kerberos.spn";

  private final HttpClientConnectionManager _connectionManager;
  private final CloseableHttpClient _client;
  private final CookieStore _cookieStore;
  private final Executor _executor;

  /**
   * Package-private: instances come from Builder.build(). Attaching the cookie store to the
   * Executor makes cookies received by one execute() call go out with the following ones.
   */
  HttpRequester(final HttpClientConnectionManager connectionManager,
                final CloseableHttpClient client,
                final CookieStore cookieStore) {

    _connectionManager = connectionManager;
    _client = client;
    _cookieStore = cookieStore;

    _executor = Executor.newInstance(_client);
    _executor.cookieStore(cookieStore);
  }

  public void setAuth(AuthScope authScope, Credentials credentials) {
    _executor.auth(authScope, credentials);
  }

  public void setAuthPreemptive(HttpHost host) {
    _executor.authPreemptive(host);
  }

  public void clearCookies() {
    _cookieStore.clear();
  }

  public Cookie[] getCookies() {
    final List<Cookie> cookies = _cookieStore.getCookies();
    return cookies.toArray(new Cookie[cookies.size()]);
  }

  /**
   * If init() can read the raw response out of the fluent Response, the content is left unread for
   * the caller to stream, and the caller must close the result. Otherwise handleResponse() copies
   * the content into a buffer before returning.
   */
  public HttpResponse execute(final Request request) throws IOException {
    final HttpResponse result = new HttpResponse();
    final Response response = _executor.execute(request);
    if (!result.init(request, response)) {
      response.handleResponse(result);
    }
    return result;
  }

  public void closeIdleConnections() {
    // An idle time of 0 ms closes every connection that is idle at this moment.
    _connectionManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() throws IOException {
    // The client is closed before the connection manager is shut down.
    IoUtil.safeClose(_client);
    _connectionManager.shutdown();
  }

  public static class Builder {

    static final long CONNECTION_TIME_TO_LIVE_SECONDS = 60L;
    static final int CONNECTION_VALIDATION_MILLIS = 5000;
    static final String DISABLE_CONNECTION_POOL_CHECKS = "disableHttpConnectionPoolChecks";

    private final HttpClientConnectionManager _cm;
    private final RequestConfig.Builder _rcb;
    private final HttpClientBuilder _cb;
    private final List<AuthScope> _autoAuthScopes;
    /**
     * Only compared by name in build(); null falls through to the default provider.
     */
    private String _cookieSpec;                                   //NOSONAR
    private CookieStore _cookieStore;

    Builder(final HttpClientConnectionManager connectionManager) {
      _cm = connectionManager;
      _rcb = RequestConfig.custom();
      _cb = HttpClients.custom();
      _autoAuthScopes = new ArrayList<AuthScope>();
    }

    public static Builder basic() {
      return new Builder(new BasicHttpClientConnectionManager());
    }

    /**
     * Unless the system property is "true" in any case, pooled connections live at most 60 seconds
     * and are checked again after 5000 ms of inactivity. Per-route and total limits are equal, so
     * pooling(10) lets a single host take all 10 connections.
     */
    public static Builder pooling(final int maxConnectionPoolSize) {
      final PoolingHttpClientConnectionManager cm;

      if ("true".equalsIgnoreCase(System.getProperty(DISABLE_CONNECTION_POOL_CHECKS))) {
        cm = new PoolingHttpClientConnectionManager();
      } else {
        cm = new PoolingHttpClientConnectionManager(CONNECTION_TIME_TO_LIVE_SECONDS, TimeUnit.SECONDS);
        cm.setValidateAfterInactivity(CONNECTION_VALIDATION_MILLIS);
      }

      cm.setDefaultMaxPerRoute(maxConnectionPoolSize);
      cm.setMaxTotal(maxConnectionPoolSize);
      return new Builder(cm);
    }

    // setting default HTTP configuration options ...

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

    public Builder setConnectTimeout(final int timeoutMillis) {
      _rcb.setConnectTimeout(timeoutMillis);
      return this;
    }

    public Builder setSocketTimeout(final int timeoutMillis) {
      _rcb.setSocketTimeout(timeoutMillis);
      return this;
    }

    public Builder setCookieSpec(final String cookieSpec) {
      _rcb.setCookieSpec(cookieSpec);
      _cookieSpec = cookieSpec;
      return this;
    }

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

    public Builder disableContentCompression() {
      _cb.disableContentCompression();
      return this;
    }

    public Builder addAutoAuth(final String url) {
      try {
        final URL u = new URL(url);
        int port = u.getPort();
        if (port < 0) {
          port = u.getDefaultPort();
        }
        return addAutoAuth(u.getHost(), port, null);
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(url);                //NOSONAR
      }
    }

    public Builder addAutoAuth(final String host, final int port, final String realm) {
      _autoAuthScopes.add(new AuthScope(host, port, realm));
      return this;
    }

    /**
     * With the ignore spec, the provider under the "default" name also ignores cookies. So a
     * request that names "default" still stores nothing.
     */
    public HttpRequester build() {
      final CookieSpecProvider defaultSpecProvider;
      if (IGNORE_COOKIE_SPEC.equals(_cookieSpec)) {
        defaultSpecProvider = new IgnoreSpecProvider();
      } else if (EASY_COOKIE_SPEC.equals(_cookieSpec)) {
        defaultSpecProvider = new EasyCookieSpecProvider();
      } else {
        defaultSpecProvider = new DefaultCookieSpecProvider(PublicSuffixMatcherLoader.getDefault());
      }

      final Registry<CookieSpecProvider> cookieSpecRegistry = RegistryBuilder.<CookieSpecProvider>create()
          .register(DEFAULT_COOKIE_SPEC, defaultSpecProvider)
          .register(IGNORE_COOKIE_SPEC, new IgnoreSpecProvider())
          .register(EASY_COOKIE_SPEC, new EasyCookieSpecProvider())
          .build();
      _cb.setDefaultCookieSpecRegistry(cookieSpecRegistry);

      // An explicitly supplied store always wins. If there is none, the ignore spec gets the
      // discarding store, and any other spec gets a fresh BasicCookieStore.
      final CookieStore cookieStore;
      if (_cookieStore != null) {
        cookieStore = _cookieStore;
      } else if (IGNORE_COOKIE_SPEC.equals(_cookieSpec)) {
        cookieStore = EMPTY_COOKIE_STORE;
      } else {
        cookieStore = new BasicCookieStore();
      }

      _cb.setConnectionManager(_cm);
      _cb.setDefaultRequestConfig(_rcb.build());

      // Must run before _cb.build(), because the auth scheme registry has to be on the builder
      // when the client is created.
      initAutoAuth();

      final HttpRequester requester = new HttpRequester(_cm, _cb.build(), cookieStore);

      // Each scope gets the current Windows logon on Windows, and the empty credentials elsewhere.
      // The Executor's credentials are only reachable after construction, so this loop comes last.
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
     * Does nothing when no auto-auth scope was added, so the client keeps its built-in scheme
     * registry. Otherwise the registry is replaced, which is why Basic and Digest are registered
     * here as well.
     */
    void initAutoAuth() {
      if (!_autoAuthScopes.isEmpty()) {
        final RegistryBuilder<AuthSchemeProvider> builder = RegistryBuilder.create();
        if (OsUtil.isWindows()) {
          // The SPN comes from the system property and is null when the property is unset.
          builder.register(AuthSchemes.SPNEGO, new WindowsNegotiateSchemeFactory(System.getProperty(KERBEROS_SPN_PROPERTY_NAME)));
          builder.register(AuthSchemes.NTLM, new WindowsNTLMSchemeFactory(System.getProperty(KERBEROS_SPN_PROPERTY_NAME)));
        } else {
          builder.register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory(true));
          builder.register(AuthSchemes.NTLM, new NTLMSchemeFactory());
          // Make sure that the SPNEGO scheme does not operate in "useSubjectCredsOnly" mode by
          // default, unless the property has been set explicitly...

          if (System.getProperty("javax.security.auth.useSubjectCredsOnly") == null) {
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
          }
        }

        builder.register(AuthSchemes.BASIC, new BasicSchemeFactory());
        builder.register(AuthSchemes.DIGEST, new DigestSchemeFactory());
        _cb.setDefaultAuthSchemeRegistry(builder.build());
      }
    }
  }

  // cookie spec that accepts every cookie without validation and matches it by host and domain only
  static class EasyCookieSpecProvider implements CookieSpecProvider {
    @Override
    public CookieSpec create(final HttpContext context) {
      return new EasyCookieSpec();
    }
  }
  /**
   * DefaultCookieSpec with validation switched off and its own domain match.
   */
  static class EasyCookieSpec extends DefaultCookieSpec {
    @Override
    public void validate(final Cookie cookie, final CookieOrigin origin) throws MalformedCookieException {
      // intentionally left empty
    }

    @Override
    public boolean match(final Cookie cookie, final CookieOrigin origin) {
      // Unlike "default", a domain restored without its attribute (HttpClientCookieJar) still
      // covers the hosts below it; a secure cookie goes only over https.
      final String domain = cookie.getDomain();
      final String host = origin.getHost();
      return domain != null && (!cookie.isSecure() || origin.isSecure())
          && (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : '.' + domain));
    }
  }
}

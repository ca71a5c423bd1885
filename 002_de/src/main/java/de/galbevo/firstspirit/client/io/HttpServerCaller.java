package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.Proxy;
import de.galbevo.firstspirit.client.nio.FSHttpClient;
import de.galbevo.firstspirit.client.nio.FSHttpClientFactory;
import de.galbevo.firstspirit.client.nio.FSMessageIO;
import de.galbevo.firstspirit.client.nio.impl.FSHttpClientFactoryImpl;
import de.galbevo.firstspirit.common.IOError;

import java.io.IOException;

/**
 * The HttpServerCaller sends the messages over http(s) to the io servlet of the server ({@code servlet/ClientIO} in the
 * servlet zone).
 */
public class HttpServerCaller extends ServerCaller {
  private static final Class<?> LOGGER = HttpServerCaller.class;

  /**
   * One factory shared by all http callers.
   */
  private static final FSHttpClientFactory CLIENT_FACTORY = new FSHttpClientFactoryImpl();

  private final String _protocol;
  private final String _servletZone;

  private FSHttpClient _client;

  public HttpServerCaller(final String protocol, final String host, final int port, final String servletZone, final byte encryption,
                          final byte compression, final Proxy proxy) {
    super(host, port, encryption, compression, proxy);
    _protocol = protocol;
    _servletZone = servletZone;
  }

  @Override
  public int getMode() {
    return ConnectionManager.HTTP_MODE;
  }

  public String getServletZone() {
    return _servletZone;
  }

  @Override
  boolean doConnect() {
    try {
      // a new client for each connect, a reconnect never reuses the closed one
      _client = CLIENT_FACTORY.create(getClassLoaderForDeserialization(), _protocol, getHost(), getPort(), _servletZone,
                                      getEncryption(), getCompressionType(), getProxy(), getIOProperties());
      _client.open();
      // authorize runs only if ping succeeded. The connect counts as successful only if both
      // succeed.
      return ping() && authorize();
    } catch (IOException e) {
      // Rethrown unchecked. ConnectionImpl.connect catches IOError and closes the caller.
      throw new IOError(e);
    }
  }

  @Override
  void doDisconnect(final Throwable cause) {
    // Close failures are only logged at debug level, so _client is always cleared below.
    if (_client != null) {
      try {
        _client.close(cause);
      } catch (Throwable t) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Exception occured closing http client - " + t, t, LOGGER);
        }
      }
    }
    _client = null;
  }

  @Override
  boolean reconnect(final Throwable cause) {
    // No reconnect while the caller is closing; the result is then false.
    if (!isClosing()) {
      try {
        doDisconnect(cause);
        // Success needs both doConnect and isConnected to be true.
        final boolean success = doConnect() && isConnected();
        // Whenever a new client exists, even after a failed attempt, it gets the class loader and
        // both handlers again, because the old client's handlers are gone.
        if (_client != null) {
          _client.setClassLoader(getClassLoaderForDeserialization());
          attachExceptionHandler();
          attachPushMessageHandlers();
        }
        return success;
      } catch (RuntimeException e) {
        // A runtime failure during reconnect is logged and reported as false instead of
        // propagating.
        Logging.logDebug("Http reconnect not successful - " + e, e, LOGGER);
      }
    }
    return false;
  }

  @Override
  protected FSMessageIO getFSMessageIO() {
    return _client;
  }

  @Override
  public String toString() {
    // Shows the base url while a client exists, else host:port.
    return getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this)) +
        '[' + (_client != null ? _client.getBaseUrl() : getHost() + ':' + getPort()) + ']';
  }

  @Override
  public boolean equals(final Object o) {
    // Identity equality, which matches hashCode: two callers to the same host are never equal.
    return this == o;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }
}

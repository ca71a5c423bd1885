/*
 * Connects a server caller directly to host:port through an FSSocket. doConnect opens a fresh
 * socket, then requires both a ping and an authorization to succeed. reconnect closes the current
 * socket first, connects again, and hooks the class loader and the exception and push-message
 * handlers onto the new socket. getFSMessageIO exposes whichever socket is current, which is null
 * after a disconnect.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.client.nio.FSMessageIO;
import de.galbevo.firstspirit.client.nio.FSSocket;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.IOUtil;

import java.io.IOException;

/**
 * The SocketServerCaller connects directly to a socket at host:port.
 */
public class SocketServerCaller extends ServerCaller {
  private final static Class<?> LOGGER = SocketServerCaller.class;

  private FSSocket _socket;

  static {
    // optional socket timeout in seconds
    if (System.getProperty("socketTimeout") != null) {
      // Runs once at class load; the value is in seconds, so "30" becomes 30000 ms, and a
      // non-numeric value makes class initialization fail.
      final long timeout = Long.parseLong(System.getProperty("socketTimeout"));
      IOUtil.setTimeout(timeout * 1000);
    }
  }

  public SocketServerCaller(String host, int port, byte encryption, byte compression) {
    super(host, port, encryption, compression, null);
  }

  @Override
  public int getMode() {
    return ConnectionManager.SOCKET_MODE;
  }

  @Override
  boolean doConnect() {
    try {
      _socket = new FSSocket(getClassLoaderForDeserialization(), getHost(), getPort(), getEncryption(), getCompressionType(), getIOProperties());
      _socket.open();
      // If ping returns false, authorize is never called, because && stops evaluating at the first
      // false.
      return ping() && authorize();
    } catch (IOException e) {
      // Wraps the checked IOException so that doConnect can throw it without declaring it.
      throw new IOError(e);
    }
  }

  @Override
  void doDisconnect(Throwable cause) {
    if (_socket != null) {
      // Any error while closing is only logged at debug level, so _socket is still cleared
      // afterwards.
      try {
        _socket.close(cause);
      } catch (Throwable t){
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Exception occured closing socket - " + t, t, LOGGER);
        }
      }
    }

    _socket = null;
  }

  @Override
  boolean reconnect(Throwable cause) {
    // Once closing has begun, no reconnect is tried and false is returned.
    if (!isClosing()) {
      try {
      doDisconnect(cause);
      final boolean success = doConnect() && isConnected();
      // Handlers are attached whenever a socket exists, even when success is false.
      if (_socket != null) {
          _socket.setClassLoader(getClassLoaderForDeserialization());
        attachExceptionHandler();
        attachPushMessageHandlers();
      }
        return success;
      }catch(RuntimeException e){
        // A failed reconnect ends here and is reported to the caller only as false.
        Logging.logDebug("Socket reconnect not successful - "+e,e,LOGGER);
      }
    }
    return false;
  }

  @Override
  protected FSMessageIO getFSMessageIO() {
    return _socket;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this)) +
            '[' + getHost() + ':' + getPort() + ']';
  }

  @Override
  public boolean equals(Object o) {
    // Equality is identity, so two callers for the same host and port are never equal.
    return this == o;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

}

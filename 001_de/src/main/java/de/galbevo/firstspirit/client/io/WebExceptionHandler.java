/*
 * Decides whether a runtime exception raised on a server call means the owning web connection is
 * dead; if so, it logs a warning, records a closed cause on the connection's caller and closes the
 * connection. It holds the connection only weakly, so it reports itself collected once the
 * connection is gone, and it can be switched off with setEnabled(false) without being
 * unregistered. Three cases close the connection: a closed-channel exception, an invalid-session
 * exception for this connection's session, or a not-authorized exception for its channel. The
 * first two also require the current thread's context channel id to equal the connection's channel
 * id.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.Collectable;
import de.galbevo.common.ReentrantBlock;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.server.io.NotAuthorizedException;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Used to handle channelId based exceptions on the server.
 */
public class WebExceptionHandler implements ServerCaller.ExceptionHandler, Collectable {
  private static final Class<?> LOGGER = WebExceptionHandler.class;

  /**
   * Weak so that this handler, once registered with the servlet context, does not keep a discarded
   * connection reachable; isCollected turns true once the reference is cleared.
   */
  private final WeakReference<WebConnection> _webConnection;
  private final ReentrantBlock _inException;
  private final AtomicBoolean _enabled;

  WebExceptionHandler(WebConnection webConnection) {
    _webConnection = new WeakReference<>(webConnection);
    _inException = ReentrantBlock.create();
    _enabled = new AtomicBoolean(true);
  }

  @Override
  public void handleException(final RuntimeException t) {
    final WebConnection connection = _webConnection.get();
    // Exceptions raised on the thread named "Connection.PING" are skipped, as are any after
    // setEnabled(false), which WebConnection calls when it cancels this handler.
    if (connection == null || t == null || isPingThread() || !_enabled.get()) {
      return;
    }
    // When lock() fails, the exception is ignored without any action; the finally block releases
    // the lock even if closing the connection throws.
    if (!_inException.lock()) {
      return;
    }
    try {
      getMessage(connection, t).ifPresent(message -> closeWebConnection(connection, t, message));
    } finally {
      _inException.unlock();
    }
  }

  @Override
  public boolean isCollected() {
    return _webConnection.get() == null;
  }

  public void setEnabled(boolean enabled) {
    _enabled.set(enabled);
  }

  private static Optional<String> getMessage(WebConnection connection, RuntimeException t) {
    // Checks run in order and the first match picks the logged reason, e.g. a ClosedIOException
    // gives the "caller was disconnected" message even if the session is also invalid.
    if (isConnectionClosed(connection, t)) {
      return Optional.of("WebConnection closed because caller was disconnected, channelId=" + connection.getChannelId() + ", connection=[" + connection.getConnectionInfo() +
              "], currentThread=" + Thread.currentThread() + " - " + t);
    } else if (isSessionInvalid(connection, t)) {
      return Optional.of("WebConnection closed because session is invalid, channelId=" + connection.getChannelId() + ", connection=[" + connection.getConnectionInfo() +
              "], currentThread=" + Thread.currentThread() + " - " + t);
    } else if (isChannelNotAuthorized(connection, t)) {
      return Optional.of("WebConnection closed because authorisation is missing, channelId=" + connection.getChannelId() + ", connection=[" + connection.getConnectionInfo() +
              "], currentThread=" + Thread.currentThread() + " - " + t);
    } else {
      return Optional.empty();
    }
  }

  private static void closeWebConnection(WebConnection connection, RuntimeException t, String message) {
    Logging.logWarning(message, t, LOGGER);
    connection.setClosedCause(new ClosedIOException(message, t));
    IoUtil.safeClose(connection);
  }

  private static boolean isConnectionClosed(WebConnection connection, RuntimeException t) {
    return t instanceof ClosedIOException && isContextChannelId(connection);
  }

  private static boolean isSessionInvalid(WebConnection connection, RuntimeException t) {
    final Long sessionId = connection._getSessionId();
    // A null session id means the connection has no session, so no InvalidSessionException can
    // match it.
    return sessionId != null && t instanceof InvalidSessionException && ((InvalidSessionException) t).getSessionId() == sessionId.longValue() && isContextChannelId(connection);
  }

  private static boolean isChannelNotAuthorized(WebConnection connection, RuntimeException t) {
    final long channelId = connection.getChannelId();
    // Unlike the other two checks, this one does not consult the thread's context channel id.
    return t instanceof NotAuthorizedException && ((NotAuthorizedException) t).getChannelId() == channelId;
  }

  private static boolean isPingThread() {
    return "Connection.PING".equals(Thread.currentThread().getName());
  }

  static boolean isContextChannelId(WebConnection connection) {
    // With the feature flag disabled, the channel id comes from the legacy thread-local provider
    // instead; both paths return false when the thread has no channel id set.
    if (TsFeatures.CORE_11740.isDisabled()) {
      return isContextChannelId_CORE_11740_Off(connection);
    }
    final ThreadLocalContextProvider.ChannelIdContext context = ThreadLocalContextProvider.getChannelIdContext();
    return context != null && context.channelId() == connection.getChannelId();
  }

  private static boolean isContextChannelId_CORE_11740_Off(WebConnection connection) {
    final Long contextChannelId = LegacyThreadLocalContextProvider.getThreadLocalChannelId();
    final long connectionChannelId = connection.getChannelId();
    return contextChannelId != null && contextChannelId.longValue() == connectionChannelId;
  }
}

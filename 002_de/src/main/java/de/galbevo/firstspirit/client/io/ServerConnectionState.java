/*
 * Holds the connection state of a server caller as flags and timestamps that many threads can read
 * and change at once. The connected flag is volatile. The reconnecting and closing flags are
 * claimed with compare-and-set, so only one caller wins until the flag is cleared again. A
 * thread-local marker remembers which thread won the reconnect claim. The times of the last
 * successful call and the last IO problem feed allowReconnect, which permits a reconnect only
 * within the IO timeout after a successful call.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.io.IOUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Encapsulates the state of the ServerCaller's internal connection.
 */
class ServerConnectionState {

  private static final long DEV_IO_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

  /**
   * Holds a value only in the thread that won setReconnecting; every other thread reads null here,
   * so isCurrentThreadReconnecting returns false for it.
   */
  private static final ThreadLocal<Boolean> THREAD_RECONNECTING = new ThreadLocal<Boolean>();

  private final AtomicBoolean _reconnecting = new AtomicBoolean();
  private final AtomicBoolean _closing = new AtomicBoolean();
  /**
   * -1 means no call has been recorded yet; allowReconnect checks for a value above 0.
   */
  private final AtomicLong _lastSuccessfulCall = new AtomicLong(-1);
  private final AtomicLong _lastIoProblem = new AtomicLong(-1);

  private volatile boolean _connected = false;

  public boolean isConnected() {
    return _connected;
  }

  public void setConnected(final boolean connected) {
    _connected = connected;
  }

  boolean isReconnecting() {
    return _reconnecting.get();
  }

  boolean isCurrentThreadReconnecting() {
    return Boolean.TRUE.equals(THREAD_RECONNECTING.get());
  }

  /**
   * Only the caller that turns false into true gets true and has its thread marked; a concurrent
   * second caller gets false and its thread stays unmarked.
   */
  boolean setReconnecting() {
    final boolean success = _reconnecting.compareAndSet(false, true);
    if (success) {
      THREAD_RECONNECTING.set(Boolean.TRUE);
    }
    return success;
  }

  /**
   * remove drops only the marker of the calling thread, while the shared flag is reset for all
   * threads.
   */
  void clearReconnecting() {
    THREAD_RECONNECTING.remove();
    _reconnecting.set(false);
  }

  public boolean isClosing() {
    return _closing.get();
  }

  boolean setClosing() {
    return _closing.compareAndSet(false, true);
  }

  void clearClosing() {
    _closing.set(false);
  }

  /**
   * The connection counts as established only when it is connected and neither a reconnect nor a
   * close is in progress.
   */
  boolean isConnectionEstablished() {
    return _connected && !_reconnecting.get() && !_closing.get();
  }

  void signalSuccessfulCall() {
    _lastSuccessfulCall.set(System.currentTimeMillis());
  }

  long getTimeOfLastSuccessfulCall() {
    return _lastSuccessfulCall.get();
  }

  void signalConnectionProblem() {
    _lastIoProblem.set(System.currentTimeMillis());
  }

  long getTimeOfLastConnectionProblem() {
    return _lastIoProblem.get();
  }

  boolean allowReconnect() {
    // no reconnect allowed without a previous successful call
    final long lastSuccessfulCall = _lastSuccessfulCall.get();
    // Example in dev mode (10-minute timeout): a last success 9 minutes ago allows a reconnect,
    // while one 11 minutes ago refuses it.
    return lastSuccessfulCall > 0 && !_closing.get() && _connected &&
            System.currentTimeMillis() - lastSuccessfulCall < getIoTimeout();
  }

  @Override
  public String toString() {
    return super.toString() + "{" +
            "connected=" + _connected +
            ", reconnecting=" + _reconnecting +
            ", threadReconnecting=" + isCurrentThreadReconnecting() +
            ", closing=" + _closing +
            ", lastSuccessfulCall=" + _lastSuccessfulCall +
            ", lastIoProblem=" + _lastIoProblem +
            '}';
  }

  private static long getIoTimeout() {
    if (SystemSettings.isDevMode()) {
      return DEV_IO_TIMEOUT;
    } else {
      return IOUtil.IO_TIMEOUT;
    }
  }

}

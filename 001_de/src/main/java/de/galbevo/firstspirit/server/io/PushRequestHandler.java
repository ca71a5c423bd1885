package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.push.PushAsync;
import de.galbevo.firstspirit.server.io.handler.CallResult;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeoutException;
import java.util.stream.LongStream;

/**
 * Request handler for end/server push message.
 */
class PushRequestHandler {

  private static final Class<?> LOGGER = PushRequestHandler.class;
  /**
   * Maximum time to keep a push call waiting for client response (3 minutes).
   */
  private static final long PUSH_RESULT_SECONDS = 180L;
  /**
   * Timeout to re-send async messages (30 seconds).
   */
  private static final Duration PUSH_ACK_TIMEOUT = Duration.ofSeconds(30L);
  /**
   * Maximum time async messages are kept in case the client does not acknowledge (5 minutes).
   */
  private static final Duration PUSH_ACK_DEADLINE = Duration.ofMinutes(5);

  private final ClientRequestHandler _requestHandler;
  /**
   * Sorted concurrent maps keyed by message ids, so lookups, removals and iteration can run from
   * several threads without locking.
   */
  private final SortedMap<FSMessageIds, ClientPushResult> _openSyncCalls;
  private final SortedMap<FSMessageIds, PushMethodCall> _openAsyncCalls;
  private volatile Instant _nextTimeoutCheck;

  PushRequestHandler(final ClientRequestHandler requestHandler) {
    _requestHandler = requestHandler;
    _openSyncCalls = new ConcurrentSkipListMap<>();
    _openAsyncCalls = new ConcurrentSkipListMap<>();
    _nextTimeoutCheck = Instant.now().plus(PUSH_ACK_TIMEOUT);
  }

  /**
   * Remove and return the client push result for a specified message.
   *
   * @param messageIds The message ids.
   * @return ClientPushResult for a sync message, <code>null</code> for an async message.
   */
  ClientPushResult closePushCall(final FSMessageIds messageIds) {

    // Async calls are checked first; a response to one only acknowledges it, so no result is
    // returned.
    if (_openAsyncCalls.remove(messageIds) != null) {
      return null;
    }

    final ClientPushResult result = _openSyncCalls.remove(messageIds);
    // A response to neither kind, for instance after the sync call timed out and removed its
    // entry, is logged and dropped.
    if (result == null) {
      Logging.logWarning("Unhandled client push response: " + _requestHandler.getSocketInfo(messageIds), LOGGER);
    }
    return result;
  }

  /**
   * Handle the server push result received from a client.
   *
   * @param call   the waiting server push call.
   * @param result the corresponding result from the client.
   */
  void handlePushResult(final ClientPushResult call, final CallResult result) {

    final FSMessageIds messageIds = call.getIds();
    final UserDTO user = _requestHandler.getUser(messageIds.channel());

    _requestHandler.getSocketServer().execute(user, () -> {
      try {
        // Delivered on a socket-server thread, so the thread reading the client response is not
        // held while the result is handed over.
        call.setResult(result.getResult()[0], PUSH_RESULT_SECONDS);
      } catch (InterruptedException e) {
        Logging.logWarning("Interrupted handling client push response: " + _requestHandler.getSocketInfo(messageIds), LOGGER);
      } catch (TimeoutException e) {
        Logging.logWarning("Timeout handling client push response: " + _requestHandler.getSocketInfo(messageIds), LOGGER);
      }
    }, "HandlePushResult", FSProtocol.EXEC_PRIORITIZED);
  }

  /**
   * Send a server push message to the client.
   *
   * @param channelId the channel.
   * @param method    the handled method (part of the manager interface).
   * @param args      the method args.
   * @return the push result - <code>null</code> for void methods.
   */
  Object writePushMessage(final long channelId, final Method method, final Object[] args) {

    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("Sending push message: channelId=" + channelId + ", method=" + method + ", args=" + Arrays.toString(args), LOGGER);
    }

    final boolean pushAsync = method.getAnnotation(PushAsync.class) != null;
    // The channel id and the next push message id together form the key matching the client
    // response to this call.
    final FSMessageIds ids = new FSMessageIds(channelId, _requestHandler.getConnectionChannels().getNextPushMessageId());
    final PushMethodCall call = new PushMethodCall(ids, method, args);

    if (pushAsync) {
      // An async push gets no reply, so a method with a return value cannot be sent this way.
      if (!method.getReturnType().equals(Void.TYPE)) {
        throw new IllegalStateException("Unable to send push message to client, void return type expected for method: " + method);
      }
      writeAsyncPushMessage(call);
      return null;

    } else {
      return writeSyncPushMessage(call);
    }
  }

  /**
   * @return the currently open async calls.
   */
  Collection<PushMethodCall> getOpenAsyncCalls() {
    return _openAsyncCalls.values();
  }

  /**
   * @return the number of open push messages.
   */
  int getOpenCount() {
    // Calls on channels without push handlers are removed first, so they are not counted.
    cleanUp();
    return _openSyncCalls.size() + _openAsyncCalls.size();
  }

  /**
   * @return the open channel ids.
   */
  LongStream getOpenChannelIds() {
    cleanUp();
    final LongStream syncChannelIds = _openSyncCalls.keySet().stream().mapToLong(FSMessageIds::channel).distinct();
    final LongStream asyncChannelIds = _openAsyncCalls.keySet().stream().mapToLong(FSMessageIds::channel).distinct();
    // Each stream is distinct on its own, but a channel with both sync and async calls appears
    // twice.
    return LongStream.concat(syncChannelIds, asyncChannelIds);
  }

  /**
   * Write the specified async calls.
   *
   * @param calls list of async calls to write from a maybe different thread (failover usage).
   */
  void writeAsyncCalls(final Collection<PushMethodCall> calls) {
    // Runs on a socket-server thread with no user, so the caller's thread is not held while the
    // calls are written.
    _requestHandler.getSocketServer().execute(null,
        () -> calls.forEach(this::writeAsyncPushMessage), "WriteAsyncCalls", FSProtocol.EXEC_PRIORITIZED);
  }

  /**
   * Resend messages that have not been acknowledged by the client after the timeout period.
   */
  void timeoutAsyncCalls() {

    final Instant now = Instant.now();
    // A cheap unsynchronized check lets most callers return without taking the lock.
    if (now.isBefore(_nextTimeoutCheck)) {
      return;
    }

    timeoutAsyncCalls(now);
  }

  /**
   * Resend messages that have not been acknowledged by the client after the timeout period.
   *
   * @param now the current time.
   */
  synchronized void timeoutAsyncCalls(final Instant now) {

    // check again within synchronized block
    if (now.isBefore(_nextTimeoutCheck)) {
      return;
    }

    // Moving the next check 30 seconds ahead before work starts makes concurrent callers that pass
    // the second check rare.
    _nextTimeoutCheck = now.plus(PUSH_ACK_TIMEOUT);
    final Instant deadline = now.minus(PUSH_ACK_DEADLINE);
    final Instant timeout = now.minus(PUSH_ACK_TIMEOUT);

    // The scan runs on a socket-server thread; this method returns once it is queued.
    _requestHandler.getSocketServer().execute(null, () -> _openAsyncCalls.forEach((ids, call) -> {

      final FSMessageIds messageIds = call.getIds();
      // After 5 minutes without acknowledgement a call is dropped rather than sent again.
      if (call.getCreationTime().isBefore(deadline)) {
        // messages older than the deadline are removed
        _openAsyncCalls.remove(messageIds);
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Timeout waiting for push response: " + messageIds + ' '
              + _requestHandler.getSocketInfo(messageIds), LOGGER);
        }

      } else if (call.getWriteTime().isBefore(timeout)) {
        // re-send messages that timed-out
        writeAsyncPushMessage(call.touch());
      }
    }), "TimeoutAsyncCalls", FSProtocol.EXEC_PRIORITIZED);
  }

  /**
   * Send a sync push message, wait at most 3 minutes for complete.
   *
   * @param call the message to send.
   * @return The result of the method call.
   */
  private Object writeSyncPushMessage(final PushMethodCall call) {

    final FSMessageIds ids = call.getIds();

    try {
      final ClientPushResult result = new ClientPushResult(_requestHandler, ids);
      // Registered before writing, so a response arriving at once still finds its entry.
      _openSyncCalls.put(ids, result);
      call.write(_requestHandler, false);
      // Waits at most 180 seconds; a timeout or interrupt becomes an IllegalStateException.
      return result.getResult(PUSH_RESULT_SECONDS);

    } catch (InterruptedException | TimeoutException e) { // NOSONAR if interrupted or timeout, no result can be returned.
      throw new IllegalStateException(e);

    } finally {
      // Always removed, so a late response after a timeout only gets the unhandled warning.
      _openSyncCalls.remove(ids);
    }
  }

  /**
   * Send a non-returning async push message.
   *
   * @param call the message to send
   */
  private void writeAsyncPushMessage(final PushMethodCall call) {
    // Stored before writing, so the acknowledgement can remove it; a resend replaces the entry
    // under the same ids.
    _openAsyncCalls.put(call.getIds(), call);
    call.write(_requestHandler, true);
  }

  /**
   * Remove obsolete push messages.
   */
  private void cleanUp() {

    final ConnectionChannels channels = _requestHandler.getConnectionChannels();
    _openAsyncCalls.keySet().removeIf(ids -> channels.hasNoPushHandler(ids.channel()));
    _openSyncCalls.keySet().removeIf(ids -> channels.hasNoPushHandler(ids.channel()));
  }

}

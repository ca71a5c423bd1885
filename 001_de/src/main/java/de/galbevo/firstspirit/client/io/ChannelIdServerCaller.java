/*
 * A ServerCaller that opens no connection of its own. It takes a new channel id from its parent
 * caller and forwards calls, reconnects, message IO, class loaders, host, port and mode to the
 * parent, stamping each call with its own channel id. Its closed state is kept locally:
 * doDisconnect records a ClosedIOException and detaches the listeners it added, after which call
 * fails with an IOError until doConnect clears the cause. The TsFeatures toggle picks the
 * thread-local context provider at construction, and getChannelId and call check the same toggle.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.client.nio.FSMessageIO;
import de.galbevo.firstspirit.client.nio.FSMessageListener;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ManagerCallSignature;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A server caller that provides a derived communication channel referencing the parent server caller.
 */
public class ChannelIdServerCaller extends ServerCaller implements ChannelIdProvider {
  private static final Class<?> LOGGER = ChannelIdServerCaller.class;

	private final ServerCaller _parentCaller;
	private final long _channelId;
  private final ManagerProvider _managerProvider;
  /**
   * A weak-keyed set, so listeners are not kept reachable by this tracking alone; it is used to
   * remove them from the parent's message IO on disconnect.
   */
  private final Set<FSMessageListener> _listeners;

  /**
   * Constructor that creates a derived server caller referencing the given parent caller
   * @param serverCaller the parent server caller
   */
  public ChannelIdServerCaller(final ServerCaller serverCaller) {
    // set connection specific data from parent caller
    super(serverCaller.getHost(), serverCaller.getPort(), serverCaller.getEncryption(), serverCaller.getCompressionType(), serverCaller.getProxy());
    _parentCaller = serverCaller;
    // Each derived caller takes a fresh id from its parent.
    _channelId = serverCaller.getNextChannelId();
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("Creating channel id " + _channelId + " server caller", LOGGER);
    }
    // Both provider kinds are installed as both the channel id provider and the manager caller
    // provider.
    if (TsFeatures.CORE_11740.isEnabled()) {
      final ThreadLocalContextProvider contextProvider = new ThreadLocalContextProvider(_channelId);
      setChannelIdProvider(contextProvider);
      setManagerCallerProvider(contextProvider);
    } else {
      final LegacyThreadLocalContextProvider contextProvider = new LegacyThreadLocalContextProvider(_channelId);
      setChannelIdProvider(contextProvider);
      setManagerCallerProvider(contextProvider);
    }
    // Managers from getManagerProvider are proxies bound to this caller and its channel id, built
    // over the parent's managers and deserialization class loader.
    _managerProvider = new ChannelIdManagerProvider(this, _parentCaller.getClassLoaderForDeserialization(), _parentCaller.getManagerProvider(), _channelId);
    _listeners = Collections.newSetFromMap(new WeakHashMap<FSMessageListener, Boolean>());
	}

  /**
   * Left empty: class loaders come from the parent through the getters below.
   */
  protected void initClassLoaders() {
    // ignore
  }

  @Override
  public long getChannelId() {
    if (TsFeatures.CORE_11740.isEnabled()) {
      return _channelId;
    }
    // With the toggle off, the id comes from the base implementation, not from the field.
    return super.getChannelId();
  }

  protected boolean doConnect() throws IOError {
    // Clearing the cause reopens this caller; whether it counts as connected depends only on the
    // parent.
    setClosedCause(null);
    return _parentCaller.isConnected();
  }

  protected void doDisconnect(final Throwable cause) {
    // Only the first cause is kept, so a later disconnect does not overwrite the original reason.
    if (getClosedCause() == null) {
      setClosedCause(new ClosedIOException("Disconnected channel id " + getChannelId() + " caller, currentThread=" + Thread.currentThread(), cause));
    }
    final FSMessageIO messageIO = getFSMessageIO();
    // If the parent has no message IO, there are no listeners to remove.
    if (messageIO != null) {
      _listeners.forEach(messageIO::removeListener);
    }
  }

  protected boolean reconnect(final Throwable cause) {
    return _parentCaller.reconnect(cause);
  }

  @Override
  protected void addMessageListener(final FSMessageIO messageIO, final FSMessageListener... listeners) {
    super.addMessageListener(messageIO, listeners);
    Collections.addAll(_listeners, listeners); // keep track of already installed listeners to remove them on disconnect
  }

  protected FSMessageIO getFSMessageIO() {
    return _parentCaller.getFSMessageIO();
  }

  protected Object[] call(final ManagerCallSignature signature, final byte access, final long callId, final Object[] callParams, final byte callPriority, final Byte plannedContentCompression, final ClassLoader classLoaderContext)
  {
    final ClosedIOException closedCause = getClosedCause();
    // Once closed, calls fail here and never reach the parent.
    if (closedCause != null) {
      final String message = "Channel id " + getChannelId() + " caller is closed - " + signatureToString(signature) + ", channelId=" + callId + ", priority=" + callPriority + ", currentThread=" + Thread.currentThread();
      throw new IOError(message, closedCause);
    }
    // A mismatch is only logged, with a stack trace; the call still goes ahead.
    if (TsFeatures.CORE_11740.isEnabled() && callId != getChannelId()) {
      Logging.logWarning("Channel id mismatch: " + callId + " != " + getChannelId() + " - " + signatureToString(signature) + ", priority=" + callPriority + ", currentThread=" + Thread.currentThread(), new Exception("Stack trace"), LOGGER);
    }
    // The callId argument is not forwarded; the parent always receives this caller's channel id.
    return _parentCaller.call(signature, access, getChannelId(), callParams, callPriority, plannedContentCompression, classLoaderContext);
  }

  @Override
  public int getMode() {
    return _parentCaller.getMode();
  }

  @Override
  public String getHost() {
    return _parentCaller.getHost();
  }

  @Override
  public int getPort() {
    return _parentCaller.getPort();
  }

  @Override
  public ClassLoader getClassLoader() {
    return _parentCaller.getClassLoader();
  }

  protected ClassLoader getClassLoaderForDeserialization() {
    return _parentCaller.getClassLoaderForDeserialization();
  }

  @Override
  public ManagerProvider getManagerProvider() {
    return _managerProvider;
  }

  @Override
	public String toString() {
  	return getClass().getSimpleName() + "[channel=" + getChannelId() + ", parent=" + _parentCaller + ']';
	}

  private static String signatureToString(final ManagerCallSignature signature) {
    // Tolerates null so the error and warning messages above can always be built.
    if (signature == null) {
      return "signature=<null>";
    }
    return "signature={manager=" + signature.getManagerName() + ", method=" + signature.getMethodName() + ", params=" + Arrays.toString(signature.getParameterTypes()) + '}';
  }
}

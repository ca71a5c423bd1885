package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.io.ServerFileSystemManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Server side counterpart of DefaultClientHandler: unpacks arguments, invokes the manager and
 * packs the result.
 */
public class DefaultServerHandler extends AbstractManagerCallHandler {

  public static final Class<? extends ManagerCallHandler> CLIENT_HANDLER_CLASS = DefaultClientHandler.class;

  private final Object _targetInstance;

  protected final StreamManager _streamManager;
  protected final ServerFileSystemManager _fileSystemManager;

  public DefaultServerHandler(final ManagerProvider host, final Object manager) {
    _targetInstance = manager;
    _streamManager = host.getManager(StreamManager.class);
    _fileSystemManager = host.getManager(ServerFileSystemManager.class);
  }

  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    // A server handler is built with its manager in the constructor; the client initialization
    // path is refused.
    throw new IllegalStateException("No supported on a server ManagerCallHandler!");
  }

  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args,
                            final ClassLoader classLoader, final CallContext context) throws Throwable {
    // Unpacking happens outside the try, so its IOException propagates instead of being packed as
    // a result.
    final Object[] unpackedArgs = unpackParameters(method, args, context);
    try {
      // Reflection failures are returned as packed values rather than thrown, so the client
      // receives them as the call result.
      final Object result = method.invoke(getTargetInstance(), unpackedArgs);
      return packReturnValue(method, result);
    } catch (IllegalAccessException e) {
      return packReturnValue(method, e);
    } catch (IllegalArgumentException e) {
      return packReturnValue(method, e);
    } catch (InvocationTargetException e) {
      // Unwraps to the manager's own throwable so the client sees the original exception, not the
      // reflection wrapper.
      return packReturnValue(method, e.getCause());
    }
  }

  protected Object getTargetInstance() {
    return _targetInstance;
  }

  /**
   * Converts the given parameters according to the magic methods in the manager API.
   */
  @SuppressWarnings({"ForLoopReplaceableByForEach"})
  protected Object[] unpackParameters(Method method, final Object[] args, final CallContext context) throws IOException {
    final Class<?>[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; ++i) {
      args[i] = unpackParameter(types[i], args[i], context);
    }
    return args;
  }

  /**
   * Unpacks a single method argument after receiving it from the client
   * @param type The parameter's type
   * @param arg The argument provided by the client
   * @param context The context of the current call
   * @return The unpacked argument to use in the manager's method invocation
   */
  protected Object unpackParameter(Class<?> type, final Object arg, CallContext context) throws IOException {
    return unpack(type, arg);
  }

  /**
   * Packs a return value before sending it back to the client.
   * @param method The invoked method (to decode the magic parameters).
   * @param returnValue The manager method's return value or throwable
   * @return The packed object to send to the client
   * @throws IOException If packing failed for any reason
   */
  protected Object packReturnValue(final Method method, Object returnValue) throws IOException {
    // Null needs no packing and is returned unchanged.
    if (returnValue == null) {
      return null;
    }
    // Checks the runtime class, not the declared return type, so any FileSystem is replaced by its
    // registered id.
    if (FileSystem.class.isAssignableFrom(returnValue.getClass())) {
      return _fileSystemManager.register((FileSystem)returnValue);
    }
    return pack(method, method.getReturnType(), returnValue);
  }

  @Override
  protected StreamManager getStreamManager() {
    return _streamManager;
  }

}

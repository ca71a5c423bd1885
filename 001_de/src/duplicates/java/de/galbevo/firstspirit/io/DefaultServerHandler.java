/*
 * Runs one manager call on the server side: callManager turns each incoming argument into its
 * server form through unpackParameters, invokes the reflected method on the wrapped manager, and
 * converts the result through packReturnValue. Exceptions from the reflective call are not
 * rethrown; they go through packReturnValue as the result. Subclasses change the conversions by
 * overriding unpackParameter and packReturnValue.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.io.ServerFileSystemManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefaultServerHandler extends AbstractManagerCallHandler {

  public static final Class<? extends ManagerCallHandler> CLIENT_HANDLER_CLASS = DefaultClientHandler.class;
  
  /**
   * Object every reflected call is invoked on, reached through getTargetInstance so subclasses can
   * substitute another.
   */
  private final Object _targetInstance;
  protected final StreamManager _streamManager;
  protected final ServerFileSystemManager _fileSystemManager;

  public DefaultServerHandler(final ManagerProvider host, final Object manager) {
    _targetInstance = manager;
    // Both managers are looked up once from the host and reused for every call.
    _streamManager = host.getManager(StreamManager.class);
    _fileSystemManager = host.getManager(ServerFileSystemManager.class);
  }

  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    // Always throws: a server handler is built through its constructor and is never initialised
    // this way.
    throw new IllegalStateException("No supported on a server ManagerCallHandler!");
  }

  @Override
  public Object callManager(final String managerName,
                            final Method method,
                            final Object[] args,
                            final ClassLoader clientClassLoader,
                            final CallContext callContext) throws Throwable {
    // Unpacking runs outside the try block, so an IOException from a conversion reaches the caller
    // instead of being packed as a result.
    final Object[] unpackedArgs = unpackParameters(method, args, callContext);
    try {
      final Object result = method.invoke(getTargetInstance(), unpackedArgs);
      return packReturnValue(method, result);
    } catch (IllegalAccessException e) {
      return packReturnValue(method, e);
    } catch (IllegalArgumentException e) {
      return packReturnValue(method, e);
    } catch (InvocationTargetException e) {
      // Packs the exception the manager method itself threw, not the reflection wrapper around it.
      return packReturnValue(method, e.getCause());
    }
  }

  protected Object getTargetInstance() {
    return _targetInstance;
  }

  /*
   * Server methods
   */

  protected Object[] unpackParameters(final Method method, final Object[] args, final CallContext callContext)
      throws IOException {
    // Converts in place: each args[i] is replaced by its unpacked form and the same array is
    // returned, so args needs an entry for every parameter.
    final Class<?>[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; i++) {
      final Class<?> type = types[i];
      args[i] = unpackParameter(type, args[i], callContext);
    }
    return args;
  }

  protected Object unpackParameter(final Class<?> type, final Object arg, final CallContext callContext)
      throws IOException {
    return convertParameter(type, arg);
  }

  protected Object packReturnValue(final Method method, final Object returnValue)
      throws IOException {
    if (returnValue == null) {
      return null;
    }
    // A FileSystem result is not converted; the value returned by registering it with the file
    // system manager takes its place.
    if (FileSystem.class.isAssignableFrom(returnValue.getClass())) {
      return _fileSystemManager.register((FileSystem) returnValue);
    }
    return convertReturnValue(method, method.getReturnType(), returnValue);
  }

  protected StreamManager getStreamManager() {
    return _streamManager;
  }

}

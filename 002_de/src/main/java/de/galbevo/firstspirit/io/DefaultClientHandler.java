/*
 * Client side of a manager call: it converts arguments into a form that can be sent, passes them
 * through a ManagerCaller, and turns the reply back into the declared return type. init must run
 * before any call, because callManager, register and the manager getters all use the provider and
 * caller it stores. Streams are registered with the client stream manager. A FileSystem result
 * arrives as an Integer, which the file system manager turns back into the object; the server
 * handler produces it when it registers the FileSystem it returned.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.manager.FileSystemManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.PushMessageManager;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.action.ServerActionManager;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.io.ClientStreamManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Default client side handler that packs manager call arguments and unpacks the return values.
 */
public class DefaultClientHandler extends AbstractManagerCallHandler {

  private ManagerProvider _managerProvider;
  private ManagerCaller _managerCaller;

  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    assert managerProvider != null;
    assert managerCaller != null;
    _managerProvider = managerProvider;
    _managerCaller = managerCaller;
    return null;
  }

  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args,
                            final ClassLoader classLoader, final CallContext context) throws Throwable {
    // The parameter types travel with the packed arguments, along with the class loader, so the
    // receiving side can match the method.
    final Object result = _managerCaller.callManager(
      managerName,
      method,
      method.getParameterTypes(),
      packParameters(method, args),
      classLoader
    );
    return unpackReturnValue(method, result);
  }

  /**
   * Converts the given parameters according to the magic methods in the manager API.
   */
  @SuppressWarnings({"ForLoopReplaceableByForEach"})
  protected Object[] packParameters(final Method method, final Object[] args) throws IOException {
    // The args array is overwritten in place, so the caller's array holds packed values
    // afterwards; with no parameters the loop does nothing and args, even null, is returned
    // unchanged.
    final Class<?>[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; ++i) {
      args[i] = packParameter(method, types[i], args[i]);
    }
    return args;
  }

  protected Object packParameter(Method method, Class<?> type, Object arg) throws IOException {
    return pack(method, type, arg);
  }

  @Override
  protected int register(InputStream in, int bufferSize) throws IOException {
    // The returned int stands for the stream in the packed arguments.
    return getStreamManager().register(in, bufferSize);
  }

  protected FileSystemManager getFileSystemManager() {
    return _managerProvider.getManager(FileSystemManager.class);
  }

  @Override
  protected ClientStreamManager getStreamManager() {
    // The cast assumes the provider hands out a ClientStreamManager for StreamManager; any other
    // implementation would throw ClassCastException here.
    return (ClientStreamManager)_managerProvider.getManager(StreamManager.class);
  }

  protected ServerActionManager getActionManager() {
    return _managerProvider.getManager(ServerActionManager.class);
  }

  protected RepositoryManager getRepositoryManager() {
    return _managerProvider.getManager(RepositoryManager.class);
  }

  protected RegistryManager getRegistryManager() {
    return _managerProvider.getManager(RegistryManager.class);
  }

  protected PushMessageManager getPushMessageManager() {
    return _managerProvider.getManager(PushMessageManager.class);
  }

  protected final ModuleManager getModuleManager() {
    return _managerProvider.getManager(ModuleManager.class);
  }

  protected Object unpackReturnValue(Method method, final Object o) throws IOException {
    final Class<?> type = method.getReturnType();
    // The FileSystem case is handled only when an Integer id arrives; any other value falls
    // through to the generic unpack.
    if (type == FileSystem.class && o instanceof Integer) {
      return getFileSystemManager().get((Integer)o);
    }
    return unpack(method, type, o);
  }

}

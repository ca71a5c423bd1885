package de.galbevo.firstspirit.client.io;

import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ManagerCaller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

/**
 * InvocationHandler class to wrap Manager calls, adjust the channel id and the ManagerCaller
 * in the thread local context.
 */
public class ChannelIdInvoker implements InvocationHandler {
  private final Object _target;
  private final ManagerCaller _managerCaller;
  private final long _channelId;

  /**
   * Constructor.
   * @param target the target object to call
   * @param managerCaller the ManagerCaller to store in the ThreadLocal context (can be null)
   * @param channelId the channelId to store in the ThreadLocal context
   */
  /* package */ ChannelIdInvoker(Object target, ManagerCaller managerCaller, long channelId) {
    _managerCaller = managerCaller;
    _target = target;
    _channelId = channelId;
  }

  @Override
  public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
    // With the feature off, the legacy provider keeps the channel id and the caller in separate
    // thread locals, so each one is reset on its own.
    if (TsFeatures.CORE_11740.isDisabled()) {
      return invoke_CORE_11740_Off(method, args);
    }

    boolean reset = false;
    try {
      // The returned flag is true only when this call installed the context; nested calls on the
      // same thread leave the outer context in place, and only the outermost call removes it.
      reset = ThreadLocalContextProvider.setChannelIdContext(_channelId, _managerCaller);
      return method.invoke(_target, args);
    } catch (final UndeclaredThrowableException e) {
      // Reflection wraps exceptions; unwrapping them lets proxy callers see the exception the
      // manager itself threw.
      throw e.getCause();
    } catch (final InvocationTargetException e) {
      throw e.getTargetException();
    } finally {
      if (reset) {
        ThreadLocalContextProvider.removeChannelIdContext();
      }
    }
  }

  private Object invoke_CORE_11740_Off(final Method method, final Object[] args) throws Throwable {
    boolean resetId = false;
    boolean resetCaller = false;
    try {
      resetId = LegacyThreadLocalContextProvider.setChannelId(_channelId);
      resetCaller = LegacyThreadLocalContextProvider.setManagerCaller(_managerCaller);
      return method.invoke(_target, args);
    } catch (final UndeclaredThrowableException e) {
      throw e.getCause();
    } catch (final InvocationTargetException e) {
      throw e.getTargetException();
    } finally {
      if (resetId) {
        LegacyThreadLocalContextProvider.removeChannelId();
      }
      if (resetCaller) {
        LegacyThreadLocalContextProvider.removeManagerCaller();
      }
    }
  }

  /* package */
  Object getTarget() {
    return _target;
  }

  /**
   * @return the ManagerCaller which is used slightly before method invoke
   */
  /* package */ ManagerCaller getManagerCaller() {
    return _managerCaller;
  }

  /**
   * @return the channelId which is used slightly before method invoke
   */
  /* package */ long getChannelId() {
    return _channelId;
  }

  /**
   * Determine all interfaces of the object's runtime class together with the given additional interfaces.
   * Only interfaces which have public modifiers are regarded.
   * @param instance the instance of object
   * @param interfaces additional interfaces
   */
  public static Class<?>[] getAllInterfaces (Object instance, Class<?>... interfaces) {
    @SuppressWarnings("unchecked")
    final Set<Class<?>> result = new HashSet<>(Arrays.asList(interfaces));
    // place cast here for javac
    for (final Class<?> intf : (List<Class<?>>) ClassUtils.getAllInterfaces(instance.getClass())) {
      // Non-public interfaces are skipped because a proxy over them would be bound to their
      // package and class loader.
      if (Modifier.isPublic(intf.getModifiers())) {
        result.add(intf);
      }
    }
    return result.toArray(new Class[0]);
  }
}

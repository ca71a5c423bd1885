package de.galbevo.common.gui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Makes proxies that run the {@link RunsInEDT} methods of the target in the event dispatch thread.
 */
public final class RunsInEDTProxyFactory {

  private RunsInEDTProxyFactory() {
  }

  /**
   * A proxy for {@code target} implementing {@code type}: calls of methods annotated with {@link RunsInEDT}
   * (on the target's class) are moved to the event dispatch thread, all others run in the calling thread.
   */
  public static <T> T createRunsInEDTProxy(final Class<T> type, final T target) {
    // The proxy implements only the given interface, so other interfaces of the target cannot be
    // reached through it.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new EDTInvocationHandler(target)));
  }


  private static final class EDTInvocationHandler implements InvocationHandler {

    private final Object _target;

    EDTInvocationHandler(final Object target) {
      _target = target;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      final RunsInEDT annotation = findAnnotation(method);
      // Calls on the event dispatch thread run directly, since invokeAndWait throws when called
      // from that thread.
      if (annotation == null || SwingUtilities.isEventDispatchThread()) {
        return call(method, args);
      }
      // A non-void FIRE method falls through to waiting, because a queued call has no result to
      // return.
      if (annotation.value() == RunsInEDT.ExecutionMode.FIRE && method.getReturnType() == void.class) {
        SwingUtilities.invokeLater(() -> {
          try {
            call(method, args);
          } catch (Throwable t) {
            // The caller has already returned, so failures of a queued call go to the event
            // dispatch thread's uncaught exception handler.
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
          }
        });
        return null;
      }
      final AtomicReference<Object> result = new AtomicReference<>();
      final AtomicReference<Throwable> failure = new AtomicReference<>();
      // Failures are carried out of the lambda so the caller gets the target's own exception, not
      // the InvocationTargetException of invokeAndWait.
      SwingUtilities.invokeAndWait(() -> {
        try {
          result.set(call(method, args));
        } catch (Throwable t) {
          failure.set(t);
        }
      });
      if (failure.get() != null) {
        throw failure.get();
      }
      return result.get();
    }

    private Object call(final Method method, final Object[] args) throws Throwable {
      try {
        // Methods declared by Object, such as equals, hashCode and toString, go to the target
        // without setAccessible.
        if (method.getDeclaringClass() == Object.class) {
          return method.invoke(_target, args);
        }
        method.setAccessible(true);
        return method.invoke(_target, args);
      } catch (InvocationTargetException e) {
        // Unwraps so the proxy throws exactly what the target threw.
        throw e.getTargetException();
      }
    }

    private RunsInEDT findAnnotation(final Method method) {
      RunsInEDT annotation = method.getAnnotation(RunsInEDT.class);
      if (annotation == null) {
        try {
          // Falls back to the public method with the same signature on the target's class, so
          // annotating the implementation is enough.
          annotation = _target.getClass().getMethod(method.getName(), method.getParameterTypes()).getAnnotation(RunsInEDT.class);
        } catch (NoSuchMethodException ignored) {
          // not public on the target's class
        }
      }
      return annotation;
    }
  }
}

package de.galbevo.firstspirit.client.common;

import de.galbevo.common.base.Logging;

import java.awt.event.FocusListener;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EventListener;

import javax.swing.event.ChangeListener;

/**
 * Listeners that hold the actual listener only weakly, so that registering with a long living source does not keep the
 * listener alive. Once the listener is collected, the weak listener removes itself from the source on the next event
 * (by the source's {@code remove<ListenerType>} method).
 */
public final class WeakListeners {

  private static final Class<?> LOGGER = WeakListeners.class;

  private WeakListeners() {
  }

  /**
   * The proxy implements only listenerType. The caller must keep a strong reference to the
   * listener, or it is collected and stops receiving events. The source is held weakly too.
   */
  public static <T extends EventListener> T create(final Class<T> listenerType, final T listener, final Object source) {
    return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                                                    new WeakHandler<T>(listenerType, listener, source)));
  }

  public static PropertyChangeListener propertyChange(final PropertyChangeListener listener, final Object source) {
    return create(PropertyChangeListener.class, listener, source);
  }

  public static ChangeListener change(final ChangeListener listener, final Object source) {
    return create(ChangeListener.class, listener, source);
  }

  public static FocusListener focus(final FocusListener listener, final Object source) {
    return create(FocusListener.class, listener, source);
  }

  private static final class WeakHandler<T> implements InvocationHandler {
    private final Class<T> _listenerType;
    private final WeakReference<T> _listener;
    private final WeakReference<Object> _source;

    WeakHandler(final Class<T> listenerType, final T listener, final Object source) {
      _listenerType = listenerType;
      _listener = new WeakReference<T>(listener);
      // Holding the source weakly keeps the proxy from keeping the source alive.
      _source = new WeakReference<Object>(source);
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      // Object methods are answered by the proxy itself. Identity equality and hash let the
      // source's remove method find this proxy; toString shows the listener or null.
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals":
            return proxy == args[0];
          case "hashCode":
            return System.identityHashCode(proxy);
          default:
            return "WeakListener[" + _listener.get() + ']';
        }
      }
      final T listener = _listener.get();
      // Once the listener is collected, the event is dropped and the proxy detaches. Returning
      // null fits only listener methods that return void.
      if (listener == null) {
        removeFromSource(proxy);
        return null;
      }
      try {
        return method.invoke(listener, args);
      } catch (final InvocationTargetException e) {
        // The listener's own exception is rethrown, not the reflective wrapper.
        throw e.getTargetException();
      }
    }

    private void removeFromSource(final Object proxy) {
      final Object source = _source.get();
      if (source == null) {
        return;
      }
      try {
        // The name is built from the interface's simple name, e.g.
        // removePropertyChangeListener(PropertyChangeListener); getMethod finds public methods
        // only.
        final Method remove = source.getClass().getMethod("remove" + _listenerType.getSimpleName(), _listenerType);
        remove.invoke(source, proxy);
      } catch (final NoSuchMethodException e) {
        // If detaching fails, the proxy stays registered and keeps dropping events.
        Logging.logDebug("source " + source.getClass().getName() + " has no remove" + _listenerType.getSimpleName(), LOGGER);
      } catch (final ReflectiveOperationException | RuntimeException e) {
        Logging.logDebug("could not remove weak listener from " + source, e, LOGGER);
      }
    }
  }
}

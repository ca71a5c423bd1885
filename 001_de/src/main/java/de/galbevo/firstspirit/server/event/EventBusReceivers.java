/*
 * Holds the receivers registered for one bus, each wrapped in a WeakConsumerWrapper, and delivers
 * posted data to them in insertion order. A receiver must match the bus's event type when added,
 * and posted data must be an instance of that type. Delivery also prunes: collected or closed
 * receivers are removed, offline remote ones are skipped with a debug message, and one receiver's
 * failure is logged without stopping the rest. isCollected reuses the same pruning and reports
 * whether the group is empty.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.Collectable;
import de.galbevo.common.WeakConsumerWrapper;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.push.RemoteConnectionProxy;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.event.BusEventReceiver;
import de.galbevo.firstspirit.event.BusIdentifier;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * Maintains all receivers for a bus.
 */
public class EventBusReceivers implements Collectable
{
  private static final Class<?> LOGGER = EventBusReceivers.class;

  private final BusIdentifier<? extends Serializable> _bus;
  /**
   * Concurrent queue so post can iterate while other threads add receivers; its weakly consistent
   * iterator supports remove.
   */
  private final Queue<WeakConsumerWrapper<Serializable>> _receivers;


  public EventBusReceivers(final BusIdentifier<? extends Serializable> bus)
  {
    Objects.requireNonNull(bus, "Bus is null!");

    _bus = bus;
    _receivers = new ConcurrentLinkedQueue<>();
  }

  public void add(final BusEventReceiver<? extends Serializable> receiver, final Class<?> eventType)
  {
    Objects.requireNonNull(receiver, "Receiver is null!");
    Objects.requireNonNull(eventType, "Event type is null!");

    // Rejects a receiver whose event type differs from the bus's, e.g. Integer.class on a String
    // bus; this check is what makes the unchecked cast below hold.
    if (!_bus.eventType().equals(eventType))
    {
      throw new IllegalArgumentException("Event type mismatch: " + eventType.getName() +
                                              ", bus '" + _bus.identifier() + "' is already registered for type " + _bus.eventType().getName());
    }

    // Add typeless wrapper; the event type was checked above
    _receivers.add(new WeakConsumerWrapper<>((Consumer<Serializable>) receiver));
  }

  public <T extends Serializable> boolean accept(final BusIdentifier<T> bus)
  {
    Objects.requireNonNull(bus, "Bus is null!");

    // Matches by equality, so a different but equal BusIdentifier instance still reaches this
    // group.
    return _bus.equals(bus);
  }

  public <T extends Serializable> void post(final T data)
  {
    Objects.requireNonNull(data, "Event data is null!");
    // Runtime guard, because T is not tied to the bus type here; null data was already rejected
    // above.
    if (!_bus.eventType().isInstance(data))
    {
      throw new IllegalArgumentException("Event type mismatch: " + _bus.eventType().getName() +
                                             " is not assignable from " + data.getClass().getName());
    }

    Iterator<WeakConsumerWrapper<Serializable>> iterator = _receivers.iterator();
    while (iterator.hasNext())
    {
      final WeakConsumerWrapper<Serializable> receiver = iterator.next();
      // Check if collected or closed
      RemoteConnectionProxy proxy = getRemoteConnectionProxy(receiver);
      // A receiver that is not a RemoteConnectionProxy yields a null proxy and is never treated as
      // closed or offline.
      if (receiver.isCollected() || isClosed(proxy))
      {
        iterator.remove();
      }
      // Check offline
      else if (isOffline(proxy))
      {
        // An offline but not closed receiver stays in the queue and simply misses this event;
        // nothing is buffered for it.
        if (Logging.isDebugEnabled(LOGGER))
        {
          Logging.logDebug("Event receiver '" + receiver + "' on bus '" + _bus.identifier() +
                               "' is offline, ignoring event: " + data, LOGGER);
        }
      }
      else
      {
        // Offer data
        try
        {
          // Receivers are called one after another on the posting thread, so a slow receiver
          // delays the rest.
          receiver.accept(data);
        }
        catch (final IOError e)
        {
          // IO errors are logged as warnings without the stack trace, and the receiver stays
          // registered.
          Logging.logWarning("Event receiver '" + receiver + "' on bus '" + _bus.identifier() + "', IO problem detected - " + e, LOGGER);
        }
        catch (final RuntimeException e)
        {
          // Other runtime failures are logged with the stack trace; the loop continues with the
          // next receiver.
          Logging.logError("Event receiver '" + receiver + "' on bus '" + _bus.identifier() + "', error detected - " + e, e, LOGGER);
        }
      }
    }//while
  }

  public int count()
  {
    // May still count collected or closed receivers that post or isCollected has not yet pruned.
    return _receivers.size();
  }

  @Override
  public boolean isCollected()
  {
    // This pruning lets EventBusManagerImpl drop the whole group once the queue is empty.
    _receivers.removeIf(receiver -> receiver.isCollected() || isClosed(getRemoteConnectionProxy(receiver)));
    return _receivers.isEmpty();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "(bus=" + _bus +
               ", receivers=" + _receivers + ')';
  }

  private static boolean isOffline(final RemoteConnectionProxy proxy)
  {
    return proxy != null && !proxy.isConnected();
  }

  private static boolean isClosed(final RemoteConnectionProxy proxy)
  {
    return proxy != null && proxy.isClosed();
  }

  private static RemoteConnectionProxy getRemoteConnectionProxy(final WeakConsumerWrapper<Serializable> receiver)
  {
    // instanceof is false for null, so a wrapper that returns no consumer yields no proxy.
    final Consumer<Serializable> consumer = receiver.get();
    if (consumer instanceof RemoteConnectionProxy) return (RemoteConnectionProxy) consumer;
    return null;
  }
}

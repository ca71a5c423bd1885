/*
 * Keeps one EventBusReceivers group per bus identifier in a concurrent map and fans posted data
 * out to every group whose bus equals the given one. Registering creates the group on first use,
 * adds the receiver, then sweeps the map to drop groups that report themselves collected. Stopping
 * the manager clears all groups, and remote calls go through the extended client and server
 * handlers.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.event.BusEventReceiver;
import de.galbevo.firstspirit.event.BusIdentifier;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.EventBusManager;
import de.galbevo.firstspirit.server.AbstractManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of the <code>EventBusManager</code>.
 */
public class EventBusManagerImpl extends AbstractManager implements EventBusManager
{
  private static final Class<?> LOGGER = EventBusManagerImpl.class;

  /**
   * Keyed by bus; each value holds every receiver registered for that key, so registration and
   * lookup rely on BusIdentifier equality.
   */
  private final Map<BusIdentifier<? extends Serializable>, EventBusReceivers> _receivers;


  public EventBusManagerImpl()
  {
    super();
    _receivers = new ConcurrentHashMap<>();
  }

  @Override
  public void startManager()
  {
    super.startManager();
    Logging.logInfo("EventBusManager started", LOGGER);
  }

  @Override
  public void stopManager()
  {
    Logging.logInfo("Shutting down EventBusManager", LOGGER);
    _receivers.clear();
    super.stopManager();
  }

  @Override
  public String getName()
  {
    return "EventBusManager";
  }

  @Override
  public Class<?> getManagerInterface()
  {
    return EventBusManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler()
  {
    return ExtendedClientHandler.class;
  }

  @Override
  protected ManagerCallHandler _getServerHandler()
  {
    return new ExtendedServerHandler(getHost(), this);
  }

  public <T extends Serializable> void post(final BusIdentifier<T> bus, final T data)
  {
    // Groups are matched by accept, an equals test like the map key's; if no group matches, the
    // data is dropped silently.
    _receivers.values().stream()
              .filter(receivers -> receivers.accept(bus))
              .forEach(receivers -> receivers.post(data));
  }

  public <T extends Serializable> void register(final BusIdentifier<T> bus, final BusEventReceiver<T> receiver)
  {
    // compute runs atomically per key, so concurrent registrations for a new bus share one group;
    // if add throws on a type mismatch, compute leaves the existing mapping unchanged.
    _receivers.compute(bus, (key, receivers) -> {
      final EventBusReceivers group = receivers != null ? receivers : new EventBusReceivers(key);
      group.add(receiver, bus.eventType());
      return group;
    });
    // The sweep runs only after a registration, so empty groups linger until something new
    // registers or the manager stops.
    cleanUp();
  }

  private void cleanUp()
  {
    // Returning null from computeIfPresent removes the entry; isCollected also prunes dead
    // receivers inside each group as a side effect.
    _receivers.keySet().forEach(key -> _receivers.computeIfPresent(key, (k, group) -> group.isCollected() ? null : group));
  }

  Collection<EventBusReceivers> getAllReceivers()
  {
    // Returns the map's live values view, not a copy.
    return _receivers.values();
  }
}

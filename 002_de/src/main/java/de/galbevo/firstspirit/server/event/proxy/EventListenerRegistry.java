/*
 * Keeps listener entries indexed twice, by queue handle and by listener. Each add and remove
 * updates both maps, so a lookup either way finds the same entry. size, isEmpty, poll-request
 * creation, handle listing and the collected-entry scan all read the handle map.
 */
package de.galbevo.firstspirit.server.event.proxy;

import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.WeakRefEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This registry stores {@link EventListener} in two {@link ConcurrentHashMap} instances to provide access by listener
 * instance, as well as by queue handle.
 */
public class EventListenerRegistry {
  private final ConcurrentHashMap<Integer, EventListenerEntry> _queueHandle2entry = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<EventListener<?>, EventListenerEntry> _listener2entry = new ConcurrentHashMap<>();

  public boolean contains(int queueHandle) {
    return _queueHandle2entry.containsKey(queueHandle);
  }

  public EventListenerEntry get(int queueHandle) {
    return _queueHandle2entry.get(queueHandle);
  }

  public boolean contains(EventListener<?> listener) {
    return _listener2entry.containsKey(listener);
  }

  public EventListenerEntry get(EventListener<?> listener) {
    return _listener2entry.get(listener);
  }

  /**
   * A later entry with the same handle, or with an equal listener, replaces the earlier one in
   * that map.
   */
  public void add(EventListenerEntry entry) {
    _queueHandle2entry.put(entry.getQueueHandle(), entry);
    _listener2entry.put(entry.getListener(), entry);
  }

  public int size() {
    return _queueHandle2entry.size();
  }

  public boolean isEmpty() {
    return _queueHandle2entry.isEmpty();
  }

  public EventListenerEntry remove(EventListener<?> listener) {
    EventListenerEntry entry = _listener2entry.remove(listener);
    // This retry works because WeakRefEventListener takes equals and hashCode from its delegate. A
    // wrapper with a null referent therefore matches a stored wrapper around the same listener, so
    // a caller can remove an entry by the bare listener that was wrapped when it was registered.
    if(entry == null) {
      // remove again with "weak ref version" as key
      entry = _listener2entry.remove(new WeakRefEventListener<>(listener, null));
    }
    if (entry != null) {
      _queueHandle2entry.remove(entry.getQueueHandle());
      return entry;
    } else {
      return null;
    }
  }

  public EventListenerEntry remove(int queueHandle) {
    EventListenerEntry entry = _queueHandle2entry.remove(queueHandle);
    if (entry != null) {
      _listener2entry.remove(entry.getListener());
      return entry;
    } else {
      return null;
    }
  }

  public void remove(EventListenerEntry entry) {
    _listener2entry.remove(entry.getListener());
    _queueHandle2entry.remove(entry.getQueueHandle());
  }

  public List<EventTupleRequest> createPollRequests() {
    return _queueHandle2entry.values().stream().map(EventListenerEntry::createPollRequest).collect(Collectors.toList());
  }

  public int[] getQueueHandles() {
    // The values are copied first so the array length matches the entries being read, even if the
    // map changes concurrently.
    List<EventListenerEntry> entries = new ArrayList<>(_queueHandle2entry.values());
    int[] handles = new int[entries.size()];
    for(int i = 0; i < entries.size(); i++) {
      handles[i] = entries.get(i).getQueueHandle();
    }
    return handles;
  }

  /**
   * The stream is lazy and reads the map as it is when consumed. Callers can pass its entries to
   * remove(EventListenerEntry).
   */
  public Stream<EventListenerEntry> getCollectedEntries() {
    return _queueHandle2entry.values().stream().filter(EventListenerEntry::isCollected);
  }

}

package de.galbevo.firstspirit.server.statistic;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.ServerInfoResponse;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ServerInfoResponseImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves MBean information from server's MBean context and serves this
 * information efficiently.
 *
 * Uses caching for known values and requests values in bulk.
 */
class ServerInfoRequestor
{
  /**
   * A queue of pairs (name, operation) to fill.
   */
  private final List<Pair<String, String>> _pending = new ArrayList<>();

  /**
   * The server manager the values are requested from.
   */
  private final ServerManager _manager;

  /**
   * The storage for all the values.
   */
  private final ServerInfoResponseImpl _values;

  /**
   * Create a new ServerInfoRequestor that requests values from the given server manager
   */
  ServerInfoRequestor(ServerManager manager)
  {
    _manager = manager;
    _values = new ServerInfoResponseImpl();
  }

  /**
   * Requests a value from the server's MBean storage.
   *
   * @param mBean the name of the MBean.
   * @param property the name of the property.
   */
  public void requestBulkValue(String mBean, String property)
  {
    // Duplicates are dropped so a name shared by several registered beans is requested only once
    // per bulk call. The contains check is linear in the size of the queue.
    final Pair<String, String> request = Pair.create(mBean, property);
    if (!_pending.contains(request))
    {
      _pending.add(request);
    }
  }

  /**
   * Fetches a value from the server's MBean storage.
   *
   * @param name the name of the entry.
   * @param operation the index of the entry if it's an attribute.
   *
   * @return the value that has been asked for.
   * @throws IllegalArgumentException in case of a failure.
   */
  public Object getValue(String name, String operation) throws IllegalArgumentException
  {
    final Pair<String, String> request = Pair.create(name, operation);
    // Values already cached are not asked for again. A value not yet requested is added to the
    // queue, so even an unprepared lookup still works.
    if (!_values.contains(name, operation) && !_pending.contains(request))
    {
      _pending.add(request);
    }
    // The first getValue flushes the whole queue in a single server call, and later calls find the
    // queue empty and are served from cache.
    requestValues();
    return _values.getValue(name, operation);
  }

  /**
   * Clears this Requestor.
   */
  public void clear()
  {
    _values.clear();
  }

  /**
   * Requests the entries in the pending queue from the ServerManager.
   */
  private void requestValues()
  {
    if (!_pending.isEmpty())
    {
      // Passes a copy so the server side never sees the list being cleared afterwards.
      final ServerInfoResponse response = _manager.getServerInfo(new ArrayList<>(_pending));
      for (final Pair<String, String> key : _pending)
      {
        final String name = key.getKey();
        final String operation = key.getValue();
        try
        {
          final Object value = response.getValue(name, operation);
          _values.setValue(name, operation, value);
        }
        catch (IllegalArgumentException e)
        {
          // A failure is stored instead of thrown, so one bad entry does not abort the rest of the
          // batch. The stored failure is then presumably reported again by _values.getValue.
          _values.setFailure(name, operation, e.getCause());
        }
      }
      // Cleared after the whole response is handled; an exception from getServerInfo leaves the
      // queue in place for the next lookup.
      _pending.clear();
    }
  }

}

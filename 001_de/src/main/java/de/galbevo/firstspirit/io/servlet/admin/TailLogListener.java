package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.logging.LogInfo;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.LogEvent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Buffers the log events of the last interval for the TailLog mode.
 */
class TailLogListener implements EventListener<LogEvent>
{
  /**
   * Two minutes in milliseconds.
   */
  private static final long DEF_INTERVAL = 120000l;

  private final LinkedList<LogInfo> _buffer = new LinkedList<LogInfo>();
  private final long _interval;

  TailLogListener()
  {
    this(DEF_INTERVAL);
  }

  TailLogListener(final long interval)
  {
    _interval = interval;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onEvent(final LogEvent event)
  {
    final long now = System.currentTimeMillis();
    final LogInfo info = new LogInfo(event.getMessage());
    // locking of complete code block is necessary, because we are required
    // to also remove out-dated entries at the first time (use iterator.remove())
    synchronized (_buffer)
    {
      // New entries are appended, so the buffer stays ordered from oldest to newest by arrival.
      _buffer.addLast(info);
      final Iterator<LogInfo> iInfo = _buffer.iterator();
      // Pruning stops at the first entry inside the interval; this relies on the time order above,
      // so entries are only removed from the head.
      while (iInfo.hasNext())
      {
        final LogInfo entry = iInfo.next();
        if (now - entry.getTime() <= _interval) break;
        iInfo.remove();
      }
    }
  }

  /**
   * Returns all log infos that have been received since the given timestamp.
   *
   * @param from the timestamp from which on all log infos should be collected
   * @return the list of log infos
   */
  public List<LogInfo> getAll(final long from)
  {
    return getFiltered(from, null);
  }

  /**
   * Returns all log infos that have been received since the given timestamp,
   * filtered by the given filter.
   *
   * @param from the timestamp from which on all log infos should be collected
   * @param filter the filter (may be <code>null</code>)
   * @return the list of filtered log infos
   */
  public List<LogInfo> getFiltered(final long from, Filter<LogInfo> filter)
  {
    if (filter == null) filter = Filter.Util.acceptAll();
    final LinkedList<LogInfo> result = new LinkedList<LogInfo>();
    synchronized (_buffer)
    {
      // Once one entry is newer than "from", all later ones are taken too, as the buffer is
      // ordered oldest first; ties at exactly "from" are excluded.
      boolean younger = false;
      for (final LogInfo info : _buffer)
      {
        if (!younger) younger = info.getTime() > from;
        // addFirst reverses the order, so the result lists the newest entry first.
        if (younger && filter.accept(info)) result.addFirst(info);
      }
    }
    return result;
  }
}

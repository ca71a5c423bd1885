package de.galbevo.firstspirit.server.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains the history of scheduler runs as a thread-safe container.
 */
public class ScheduleHistory
{
  /** Used to compare schedule entry controls. */
  public static final Comparator<ScheduleEntryControlDTO> COMPARATOR = new ScheduleEntryControlDTOComparator();

  /**
   * Ordered by start time through COMPARATOR, so poll() always removes the oldest run; iteration
   * order is not sorted.
   */
  private final PriorityBlockingQueue<ScheduleEntryControlDTO> _entries;
  /**
   * Tracked separately because the bound check in shrink() reads this counter, not the queue's own
   * size.
   */
  private final AtomicInteger _size;
  private final int _maxSize;

  /**
   * Constructs a new {@code ScheduleHistory}.
   *
   * @param maxSize the maximum of elements to contain
   */
  public ScheduleHistory(int maxSize)
  {
    _maxSize = maxSize;
    // maxSize is only the initial capacity here; the queue is unbounded and shrink() enforces the
    // limit. A maxSize below 1 makes this constructor throw IllegalArgumentException.
    _entries = new PriorityBlockingQueue<ScheduleEntryControlDTO>(_maxSize, COMPARATOR);
    _size = new AtomicInteger(0);
  }

  /**
   * Returns the most recent execution of the given schedule entry or null if this entry was not run
   * yet.
   * 
   * @param scheduleEntryId the id of the schedule entry to get the last execution for
   */
  public ScheduleEntryControlDTO getLast(long scheduleEntryId)
  {
    ScheduleEntryControlDTO temp, result = null;
    for (Iterator<ScheduleEntryControlDTO> i = _entries.iterator(); i.hasNext();)
    {
      temp = i.next();
      if (temp.getScheduleEntry().getId() == scheduleEntryId)
      {
        // Start times that are equal keep the first match found in the queue's unordered
        // iteration.
        if (result == null || temp.getStartTime() > result.getStartTime())
        {
          result = temp;
        }
      }
    }
    return result;
  }

  /**
   * Returns all entries, sorted by ascending start time.
   *
   * @return a copy of all entries
   */
  public List<ScheduleEntryControlDTO> getAll()
  {
    // A copy taken from a thread-safe queue, then sorted, because the queue iterator gives no
    // order.
    final List<ScheduleEntryControlDTO> result = new ArrayList<ScheduleEntryControlDTO>(_entries);
    Collections.sort(result, COMPARATOR);
    return result;
  }

  /**
   * Returns all ScheduleEntryControlDTO items that match the given arguments.
   * 
   * @param startTime the minimum start time of the resulting entries
   * @param endTime the maximum start time of the resulting entries
   * @param count the maximum number of entries to return.
   *        <ul>
   *        <li><u>positive values</u> to get the <u>latest</u> entries, e.g. 10 the latest 10 entries
   *        <li><u>negative values</u> to get the <u>oldest</u> entries, e.g. -10 the oldest 10 entries
   *        <li><u>zero</u> to get <u>no</u> entries
   *        <li><u>any value whose magnitude is not smaller than</u> the number of entries will simply <u>return ALL entries</u>
   *        </ul>
   * @param projectId id for project schedules
   * @param includeProjectEntries if set to true all project entries will also be returned when
   *        projectId is -1
   */
  public List<ScheduleEntryControlDTO> getAll(final long startTime, final long endTime, int count, long projectId, boolean includeProjectEntries)
  {
    if (count == 0)
    {
      return Collections.emptyList();
    }

    final List<ScheduleEntryControlDTO> result = new ArrayList<ScheduleEntryControlDTO>();

    for (final ScheduleEntryControlDTO entry : _entries)
    {
      // Both bounds are inclusive and compare start times only.
      if (entry.getStartTime() >= startTime && entry.getStartTime() <= endTime)
      {
        // only return entries for a requested project context
        if (projectId == entry.getScheduleEntry().getProjectId() || (projectId == -1 && includeProjectEntries))
        {
          result.add(entry);
        }
      }
    }

    // sort in last-executed-order
    Collections.sort(result, COMPARATOR);
    // swap order to latest-first
    Collections.reverse(result);

    // positive values to get the latest entries
    if (count > 0)
    {
      if (count < result.size())
      {
        // After the reverse the list is newest first, so keeping the head keeps the latest count
        // runs; e.g. count 3 of 5 keeps the 3 newest.
        result.subList(count, result.size()).clear(); // remove surplus entries
      }
    }

    // negative values to get the oldest entries
    if (count < 0)
    {
      // Integer.MIN_VALUE stays negative when negated, so the count > 0 check below then skips
      // trimming and all entries are returned.
      count = -1 * count;
      if (count > 0 && count < result.size())
      {
        // Removes the head of the newest-first list, so the oldest count runs remain, still newest
        // first; e.g. -2 of 5 keeps the 2 oldest.
        result.subList(0, result.size() - count).clear(); // remove surplus entries
      }
    }
    return result;
  }

  /**
   * Returns the execution with the given executionId or null.
   * 
   * @param executionId the execution id to find in history
   * @return the execution
   */
  public ScheduleEntryControlDTO get(long executionId)
  {
    for (final ScheduleEntryControlDTO entry : _entries)
    {
      if (entry.getExecutionId() == executionId)
      {
        return entry;
      }
    }

    return null;
  }

  /**
   * Resets the underlying collection.
   * 
   * @param list a new list of histories to set
   */
  void setList(final List<ScheduleEntryControlDTO> list)
  {
    _entries.clear();
    _size.set(0);

    final int size = list.size();
    if (size > _maxSize)
    {
      // Sorts and trims the caller's list in place. Newest first, so the first _maxSize items are
      // the latest runs.
      Collections.sort(list, COMPARATOR);
      Collections.reverse(list);
      _entries.addAll(list.subList(0, _maxSize));
      _size.set(_maxSize);
    }
    else
    {
      _entries.addAll(list);
      _size.set(size);
    }

    // Removes extra entries if add() ran concurrently between the clear and the refill.
    shrink();
  }

  /**
   * Adds a new entry to the collection.
   * 
   * @param control the entry to add
   */
  public void add(final ScheduleEntryControlDTO control)
  {
    _entries.offer(control);
    // Offer comes before the count so shrink() sees the new entry; a concurrent caller may poll
    // past the limit briefly, and the loop ends once the count is back at or below the limit.
    _size.incrementAndGet();
    shrink();
  }

  /**
   * Removes the oldest elements from this instance while it holds more than the maximum size.
   */
  private void shrink()
  {
    while (_size.get() > _maxSize)
    {
      final ScheduleEntryControlDTO removed = _entries.poll();
      // A null poll means another thread emptied the queue; the count is then left unchanged, so
      // the loop continues until the other thread's decrements catch up.
      if (removed != null)
      {
        _size.decrementAndGet();
      }
    }
  }

  private static final class ScheduleEntryControlDTOComparator implements Comparator<ScheduleEntryControlDTO>, Serializable
  {
    private static final long serialVersionUID = 0L;

    @Override
    public int compare(ScheduleEntryControlDTO c1, ScheduleEntryControlDTO c2)
    {
      if (c1.getStartTime() < c2.getStartTime())
        return -1;
      // Equal start times compare as equal, so sorting keeps such runs in their incoming order and
      // the queue may poll either of them first.
      if (c1.getStartTime() == c2.getStartTime())
        return 0;
      return 1;
    }
  }
}

/*
 * Presents a list of arbitrary objects as BoundRecords by converting each entry to an identifier
 * on first access and caching the result per index. Entries that already are Index.Record use
 * their own identifier; others go through the Identifying instance. A failed conversion is cached
 * as a sentinel so it is not retried, and get then returns null. notNullIterator walks the list
 * skipping such entries.
 */
package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.access.editor.lists.IndexImpl.BoundRecord;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Identifying;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IdentifyingLazyList extends AbstractList<BoundRecord> {

  /**
   * Cached for entries whose conversion failed; get returns null in its place.
   */
  private static final BoundRecord NULL = new BoundRecord("");

  private final Identifying _identifying;
  /**
   * Its size is used for bounds checks and size(), while _records is sized once in the
   * constructor.
   */
  private final List<?> _objects;
  private final BoundRecord[] _records;

  public IdentifyingLazyList(final Identifying identifying, final List<?> objects) {
    _identifying = identifying;
    _objects = objects;
    _records = new BoundRecord[_objects.size()];
  }

  @Override
  public BoundRecord get(final int index) {
    if (index >= 0 && index < _objects.size()) {
      BoundRecord record = _records[index];
      if (record == null) {
        final Object object = _objects.get(index);
        if (object instanceof Index.Record) {
          record = new BoundRecord(((Index.Record) object).getIdentifier());
        } else {
          try {
            // Only NoSuchElementException is caught; any other exception propagates and leaves the
            // slot uncached, so a later get tries again.
            final String identifier = _identifying.getIdentifier(object);
            record = new BoundRecord(identifier);
          } catch (NoSuchElementException e) {
            Logging.logDebug("Cannot convert '" + object + "'.", IdentifyingLazyList.class);
          }
        }
        if (record == null) {
          record = NULL;
        }
        _records[index] = record;
      }
      if (NULL.equals(record)) {
        return null;
      }
      return record;
    }
    throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + _objects.size());
  }

  @Override
  public int size() {
    return _objects.size();
  }

  /**
   * For entries [r0, null, r2] yields r0 and r2; removal is not supported.
   */
  public Iterator<BoundRecord> notNullIterator() {
    return new NullSkippingLazyIterator(iterator());
  }

  /**
   * Skips over {@code null} entries of the IdentifyingLazyList.
   */
  private static class NullSkippingLazyIterator implements Iterator<BoundRecord> {

    private final Iterator<BoundRecord> _iterator;
    private BoundRecord _next;

    NullSkippingLazyIterator(final Iterator<BoundRecord> iterator) {
      _iterator = iterator;
    }

    /**
     * Pulls entries until a non-null one is buffered in _next or the list ends, so repeated
     * hasNext calls do not skip entries.
     */
    private BoundRecord ensureNext() {
      while (_next == null && _iterator.hasNext()) {
        _next = _iterator.next();
      }
      return _next;
    }

    @Override
    public boolean hasNext() {
      return ensureNext() != null;
    }

    @Override
    public BoundRecord next() {
      final BoundRecord next = ensureNext();
      if (next != null) {
        // Clears the buffer so the following call advances.
        _next = null;
        return next;
      }
      throw new NoSuchElementException();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

}

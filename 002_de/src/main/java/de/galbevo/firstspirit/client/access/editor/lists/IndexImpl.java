/*
 * Holds an ordered set of records with at most one record per identifier. The records can be
 * filled lazily from an IdentifyingLazyList instead of up front. Pending records stay in the lazy
 * iterator until needed. The LazyRecordIterator pulls them into _records one at a time, while
 * size, contains, remove, add, equals and copyFrom drain the whole source first. Add, remove and
 * clear bump a shared modification counter that open iterators compare against. The language,
 * release and two other flags take part in equals only while the TS_205823 feature is off, and
 * createSession needs the data source to be set.
 */
package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndexSource;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessions;
import de.galbevo.firstspirit.common.TsFeatures;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The index that holds the actual data is managed in this class.
 */
public class IndexImpl extends AbstractCollection<Index.Record> implements Index {

  /** The data source of the records, or null if not known. */
  private final GomIndexSource _source;
  /**
   * These are set once at construction. _release is also passed on by createSession, and all four
   * are compared in equals while TS_205823 is off.
   */
  private final Language _language;
  private final boolean _release;
  private final boolean _default;
  private final boolean _meta;

  /**
   * Holds records already fetched or added, in insertion order; _add keeps at most one record per
   * identifier.
   */
  private final ArrayList<BoundRecord> _records;
  /**
   * Holds the source of records not yet fetched. It is kept so copyFrom can hand the same list to
   * another index, and it is cleared together with _lazyIterator once the source is drained.
   */
  private IdentifyingLazyList _lazyList;
  /**
   * Non-null while the lazy source may still hold records; null means _records is complete.
   */
  private Iterator<BoundRecord> _lazyIterator;

  // incremented on modifications, checked by iterators to detect concurrent changes
  private volatile int _modificationCount;

  /**
   * Creates an index without a data source, so createSession on it throws IllegalStateException.
   */
  public IndexImpl(final Language language, final boolean release, final boolean def, final boolean meta) {
    this(null, language, release, def, meta);
  }

  public IndexImpl(final GomIndexSource source, final Language language, final boolean release) {
    this(source, language, release, false, false);
  }

  public IndexImpl(final GomIndexSource source, final Language language, final boolean release, final boolean def, final boolean meta) {
    _source = source;
    _release = release;
    _default = def;
    _meta = meta;

    _language = language;
    _records = new ArrayList<BoundRecord>();
  }

  /**
   * Requires that no records are held yet, otherwise it throws IllegalStateException. Pending
   * records are then taken from the list's notNullIterator.
   */
  void initLazy(final IdentifyingLazyList list) {
    if (!_records.isEmpty()) {
      throw new IllegalStateException("Index must not contain records for lazy initialization");
    }

    _lazyList = list;
    _lazyIterator = list.notNullIterator();
  }

  /**
   * Drains every remaining lazy record through _add, so duplicate identifiers in the source
   * collapse to the last occurrence. It then drops the lazy references so later calls return at
   * once.
   */
  private void ensureRecordsAreFetched() {
    if (_lazyIterator != null) {
      while (_lazyIterator.hasNext()) {
        _add(_lazyIterator.next());
      }

      _lazyList = null;
      _lazyIterator = null;
    }
  }

  /**
   * Pulls one lazy record into _records and reports whether it did. It returns true even when the
   * pulled record replaced one with the same identifier, so callers must recheck the size, as
   * ensureNext does. On exhaustion it drops the lazy references.
   */
  private boolean hasAnotherRecord() {
    if (_lazyIterator != null) {
      if (_lazyIterator.hasNext()) {
        _add(_lazyIterator.next());
        return true;
      } else {
        _lazyList = null;
        _lazyIterator = null;
      }
    }
    return false;
  }

  public Language getLanguage() {
    return _language;
  }

  /**
   * Creates a session of the data source the records of this index come from.
   *
   * @throws IllegalStateException if the data source is not known
   */
  @Override
  public <T> DataAccessSession<T> createSession(final BaseContext context) {
    if (_source == null) {
      throw new IllegalStateException("The data source of the index is not known");
    }
    return DataAccessSessions.createSession(_source.name(), _source.configuration(), _release, context);
  }

  public Iterator<Record> iterator() {
    return new LazyRecordIterator();
  }

  /**
   * The counter is bumped before draining, so any open iterator fails on its next call even if the
   * add only replaces an existing record.
   */
  public boolean add(final Record record) {
    _modificationCount++;
    // Draining first places the new record behind all pending lazy ones and lets _add find an
    // existing record with the same identifier.
    ensureRecordsAreFetched();
    if (record instanceof BoundRecord) {
      return _add((BoundRecord) record);
    } else {
      // no BoundRecord -> clone the record and add the clone to the list
      final BoundRecord clone = clone(record);
      return _add(clone);
    }
  }

  /**
   * Replacing moves the record to the end: with [a, b], adding a record with identifier a yields
   * [b, a] and still returns true.
   */
  private boolean _add(final BoundRecord record) {
    // ensures that each item exists exactly once in the index by replacing the current record
    // by the given one if already present.
    _records.remove(record);

    return _records.add(record);
  }

  public boolean contains(final Object o) {
    if (o instanceof Record) {
      ensureRecordsAreFetched();
      final Record that = (Record) o;
      for (Record record : _records) {
        // Matches by identifier only, so a Record of any implementation counts as contained if a
        // held record has the same identifier.
        if (record.getIdentifier().equals(that.getIdentifier())) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean remove(final Object o) {
    if (o instanceof Record) {
      ensureRecordsAreFetched();
      final Record that = (Record) o;
      final Iterator<BoundRecord> iterator = _records.iterator();
      while (iterator.hasNext()) {
        BoundRecord record = iterator.next();
        if (record.getIdentifier().equals(that.getIdentifier())) {
          iterator.remove();
          _modificationCount++;
          return true;
        }
      }
    }
    return false;
  }

  private BoundRecord clone(final Record r) {
    return create(r.getIdentifier());
  }

  /**
   * Forces the whole lazy source to be fetched before counting.
   */
  public int size() {
    ensureRecordsAreFetched();

    return _records.size();
  }

  /**
   * Avoids fetching: when nothing is held yet, it only asks the lazy iterator whether one more
   * record exists.
   */
  public boolean isEmpty() {
    if (_records.isEmpty() && _lazyIterator != null) {
      return !_lazyIterator.hasNext();
    }

    return _records.isEmpty();
  }

  /**
   * Discards pending lazy records without fetching them and invalidates open iterators.
   */
  public void clear() {
    _modificationCount++;
    _lazyList = null;
    _lazyIterator = null;
    _records.clear();
  }

  @Override
  public BoundRecord create(String record) {
    return new BoundRecord(record);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof IndexImpl)) {
      return false;
    } else {
      IndexImpl that = (IndexImpl) other;
      ensureRecordsAreFetched();
      that.ensureRecordsAreFetched();
      // While TS_205823 is disabled, the flags and language must match as well; with it enabled,
      // only the records count. Records are compared as lists, so the same identifiers in a
      // different order make two indexes unequal.
      if (!TsFeatures.TS_205823.isEnabled()) {
        if (this._default != that._default) {
          return false;
        }
        if (this._meta != that._meta) {
          return false;
        }
        if (this._release != that._release) {
          return false;
        }
        if (!_language.equals(that._language)) {
          return false;
        }
      }
      if (!_records.equals(that._records)) {
        return false;
      }
      return true;
    }
  }

  @Override
  public int hashCode() {
    // With the feature disabled only the language is hashed, which matches equals because equal
    // indexes then share the language. Otherwise the fetched record list is hashed.
    if (!TsFeatures.TS_205823.isEnabled()) {
      return _language.hashCode();
    }
    ensureRecordsAreFetched();
    return _records.hashCode();
  }

  /**
   * Removes all content of this index and add then all items in the given index.
   *
   * @param from the index this one should contain
   */
  public void copyFrom(Index from) {
    clear();

    if (from instanceof IndexImpl) {
      final IndexImpl source = (IndexImpl) from;
      // An IndexImpl whose lazy source is still untouched is copied by sharing that list, and
      // initLazy takes a fresh iterator from it, so nothing is fetched. The clear above empties
      // _records, as initLazy requires.
      if (source._records.isEmpty() && source._lazyList != null) {
        initLazy(source._lazyList);
        return;
      }
    }

    // Otherwise every record is read, which drains a lazy source, and each is added as a new
    // BoundRecord with the same identifier.
    for (Record r : from) {
      add(clone(r));
    }
  }

  /**
   * Equality and hash depend on the identifier alone, which lets _add replace an entry with the
   * same identifier.
   */
  public static class BoundRecord implements Record {

    private final String _identifier;

    BoundRecord(final String identifier) {
      _identifier = identifier;
    }

    public String getIdentifier() {
      return _identifier;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append(this.getClass().getSimpleName());
      sb.append('{');
      sb.append("_id=").append(_identifier);
      sb.append('}');
      return sb.toString();
    }

    public int hashCode() {
      return _identifier.hashCode();
    }

    public boolean equals(final Object o) {
      return o == this || (o instanceof BoundRecord && _identifier.equals(((Record) o).getIdentifier()));
    }

  }

  private class LazyRecordIterator implements Iterator<Record> {
    /**
     * _cursor is the index of the last record handed out. _returned is the index remove may
     * delete, or -1 when remove is not allowed.
     */
    private int _cursor = -1;
    private int _returned = -1;
    private int _expectedModCount;

    LazyRecordIterator() {
      _expectedModCount = _modificationCount;
    }

    @Override
    public boolean hasNext() {
      checkForModification();
      ensureNext();
      // ensureNext has already pulled lazy records until one lies past the cursor or the source
      // ran out. Example: with nothing held and a source of x and y, one record is fetched, giving
      // -1 + 1 < 1, which is true.
      return _cursor + 1 < _records.size();
    }

    @Override
    public BoundRecord next() {
      checkForModification();
      ensureNext();
      _cursor++;
      if (_cursor < _records.size()) {
        _returned = _cursor;
        return _records.get(_cursor);
      } else {
        _returned = -1;
        throw new NoSuchElementException();
      }
    }

    @Override
    public void remove() {
      // Only one remove is allowed per next; a failed next also resets _returned.
      if (_returned < 0) {
        throw new IllegalStateException("#remove must only be called once per #next");
      }

      checkForModification();

      _records.remove(_returned);
      // Stepping back makes next return the record that shifted into the freed slot.
      _cursor--;
      _returned = -1;
      _expectedModCount = _modificationCount;
    }

    /**
     * Fetches one lazy record at a time until an element exists past the cursor. It loops because
     * a fetched duplicate may not grow the list.
     */
    private void ensureNext() {
      while (_cursor + 1 >= _records.size() && hasAnotherRecord());
    }

    private void checkForModification() {
      if (_expectedModCount != _modificationCount) {
        throw new ConcurrentModificationException();
      }
    }

  }

}

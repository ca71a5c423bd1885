/*
 * Wraps a Set and reports membership changes to ValueChangeListeners. Single add, remove and
 * iterator removal each fire one event per element, with the element as feature and the old and
 * new membership as booleans. addAll and removeAll instead raise a per-thread bulk flag that
 * silences those events and fire one event with the set as feature and the old and new sizes.
 */
package de.galbevo.common.event;

import de.galbevo.common.function.Generator;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class NotifyingSet<E> extends AbstractSet<E> implements ValueChangeNotifier {
	private final Set<E> _members;
	private SimpleValueChangeNotifier _notifier;
  /**
   * Kept per thread so a bulk operation on one thread does not silence single changes made at the
   * same time on another.
   */
  private final ThreadLocal<Boolean> _bulk = new ThreadLocal<Boolean>() {
    @Override
    protected synchronized Boolean initialValue() {
      return Boolean.FALSE;
    }
  };

	/**
	 * A null set is replaced by a LinkedHashSet, which keeps insertion order.
	 */
	public NotifyingSet(Set<E> set) {
		if (set == null) {
			set = new LinkedHashSet<E>();
		}

		_members = set;
	}

	/**
	 * With no comparator this falls back to the LinkedHashSet default.
	 */
	public NotifyingSet(Comparator<? super E> comparator) {
		this(comparator != null ? new TreeSet<E>(comparator) : null);
	}

	public SimpleValueChangeNotifier getNotifier() {
		if (_notifier == null) {
			_notifier = new SimpleValueChangeNotifier(this);
		}

		return _notifier;
	}

	@Override
	public void addChangeListener(ValueChangeListener listener) {
		getNotifier().addChangeListener(listener);
	}

	/**
	 * Removes the given listener from the notifier.
	 * 
	 * @param listener
	 *          the listener to remove
	 */
	@Override
	public void removeChangeListener(ValueChangeListener listener) {
		getNotifier().removeChangeListener(listener);
	}

	protected void notifyListeners(E member, boolean isMember) {
		getNotifier().notifyListeners(member, !isMember, isMember);
	}

	@Override
	public Iterator<E> iterator() {
		return new NotifyingSetIterator();
	}

	@Override
	public int size() {
		return _members.size();
	}

	@Override
	public boolean add(E o) {
		if (_members.add(o)) {
      if (!_bulk.get()) {
        notifyListeners(o, true);
      }
			return true;
		}

		return false;
	}

  @Override
  public boolean addAll(final Collection<? extends E> c) {
    // An empty collection returns false at once, with no bulk pass.
    if (c.isEmpty()) {
      return false;
    } else {
      return bulkModify(new Generator<Boolean>() {
        @Override
        public Boolean invoke() {
          // AbstractCollection.addAll calls add for each element, which sees the bulk flag and
          // stays silent.
          return NotifyingSet.super.addAll(c);
        }
      });
    }
  }

  @Override
	public boolean remove(Object o) {
		if (_members.remove(o)) {
      if (!_bulk.get()) {
        notifyListeners((E) o, false);
      }
			return true;
		}

		return false;
	}

  @Override
  public boolean removeAll(final Collection<?> c) {
    return bulkModify(new Generator<Boolean>() {
      @Override
      public Boolean invoke() {
        return NotifyingSet.super.removeAll(c);
      }
    });
  }

	private boolean bulkModify(Generator<Boolean> operation) {
	  try {
	    _bulk.set(Boolean.TRUE);

      // The size is taken after the flag is set; e.g. adding two new elements to a set of three
      // fires one event from 3 to 5. The finally block clears the flag even if the operation
      // throws.
      final int oldSize = size();
      final boolean modified = operation.invoke();

      if (modified) {
        getNotifier().notifyListeners(this, oldSize, size());
      }

      return modified;
    } finally {
      _bulk.set(Boolean.FALSE);
    }
  }

	protected class NotifyingSetIterator implements Iterator<E> {
		Iterator<E> _iterator;

		E _current;

		public NotifyingSetIterator() {
			_iterator = _members.iterator();
		}

		@Override
		public boolean hasNext() {
			return _iterator.hasNext();
		}

		@Override
		public E next() {
			_current = _iterator.next();
			return _current;
		}

		@Override
		public void remove() {
			if (_current == null) {
				throw new IllegalStateException();
			}

			_iterator.remove();
			if (!_bulk.get()) {
				notifyListeners(_current, false);
			}
			_current = null;
		}
	}
}

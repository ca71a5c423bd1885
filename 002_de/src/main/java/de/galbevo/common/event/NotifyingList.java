package de.galbevo.common.event;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the {@link List} interface that notifies change listeners.
 * Note that this is only a lightweight wrapper around usual {@link List} implementations,
 * the dirty-checking is done on this level.
 *
 * <p>
 *   When in doubt about whether you should modify this class, look at a profiler!
 * </p>
 *
 */
public class NotifyingList<E> extends AbstractList<E> implements ValueChangeNotifier {
  private transient SimpleValueChangeNotifier _notifier;
  
  /**
   * Used directly rather than copied. Changes made through the passed list bypass callbacks and
   * notifications.
   */
  private final List<E> _members;

  /**
   * @param list the backing implementation; a new {@link ArrayList} is used if null is specified
   */
  public NotifyingList(List<E> list) {
    if (list == null) {
      _members = new ArrayList<E>();
    }
    else {
      _members = list;
    }
  }

  public NotifyingList() {
    this((List<E>) null);
  }

  /**
   * Always fills a fresh ArrayList, so the given collection is copied, not wrapped.
   */
  public NotifyingList(Collection<E> members) {
    this();
    _members.addAll(members);
  }

  /**
   * Hook for subclasses, called once per element that enters the list.
   */
  protected void addedCallback(E element) {
    // Should always be called if _members is modified.
  }

  protected void removedCallback(E element) {
    // Should always be called if _members is modified.
  }

  @Override
  public E get(int index) {
    return _members.get(index);
  }

  @Override
  public int size() {
    return _members.size();
  }

  @Override
  public final void add(int index, E element) {
    _members.add(index, element);
    addedCallback(element);
    // Single changes carry the index as feature and null for the missing old or new value. They
    // are sent only if a notifier already exists.
    notifyListeners(index, null, element);
  }

  @Override
  public final boolean addAll(Collection<? extends E> c) {
    return addAll(size(), c);
  }

  @Override
  public final boolean addAll(int index, Collection<? extends E> c) {
    int oldSize = size();

    final boolean modified = _members.addAll(index, c);

    // Runs for every element of c. The single event then carries the list as feature and the sizes
    // as values: 3 then 5 after adding two.
    for (E e : c) {
      addedCallback(e);
    }

    if (modified) {
      getNotifier().notifyListeners(this, oldSize, size());
    }

    return modified;
  }

  @Override
  public final E remove(int index) {
    final E oldValue = _members.remove(index);
    // Listeners are notified before removedCallback runs.
    notifyListeners(index, oldValue, null);
    removedCallback(oldValue);
    return oldValue;
  }

  @Override
  public final boolean removeAll(Collection<?> c) {
    final int oldSize = size();
    boolean modified = false;

    for (Object e : c) {
      // Removes every occurrence, not only the first, and calls removedCallback once per removed
      // occurrence.
      while (_members.remove(e)) {
        removedCallback((E) e);
        modified = true;
      }
    }

    if (modified) {
      getNotifier().notifyListeners(this, oldSize, size());
    }

    return modified;
  }

  @Override
  public final E set(int index, E element) {
    final E oldValue = _members.set(index, element);

    // Identity check: an equal but distinct element still runs both callbacks, and the notifier
    // then drops the event as equal.
    if (oldValue != element) {
      addedCallback(element);
      removedCallback(oldValue);
      notifyListeners(index, oldValue, element);
    }

    return oldValue;
  }

  @Override
  public final boolean retainAll(Collection<?> c) {
    final int oldSize = size();
    boolean modified = false;

    Iterator<E> e = _members.iterator();
    while (e.hasNext()) {
      Object o = e.next();
      if (!c.contains(o)) {
        // Removing through the iterator keeps the iteration valid.
        e.remove();
        removedCallback((E) o);
        modified = true;
      }
    }

    if (modified) {
      getNotifier().notifyListeners(this, oldSize, size());
    }

    return modified;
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
    // Reads the field once and creates no notifier, because without one there are no listeners to
    // remove.
    final SimpleValueChangeNotifier notifier = _notifier;
    if (notifier != null) {
      notifier.removeChangeListener(listener);
    }
  }

  protected void notifyListeners(int index, E oldValue, E newValue) {
    // Reads the field once so a concurrent change cannot null it between the check and the call.
    final SimpleValueChangeNotifier notifier = _notifier;
    if (notifier != null) {
      notifier.notifyListeners(index, oldValue, newValue);
    }
  }
}

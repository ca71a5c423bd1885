/*
 * Holds an owner's children in a copy-on-write list whose entries are either loaded
 * AbstractStoreElement objects or Long ids. add, contains, indexOf and remove store and match
 * IDProvider elements by their long id, while other elements are kept as objects. get and the
 * default iterator turn ids back into elements through the owner's store on access.
 * setSimpleChildren replaces only the object entries and setChildIds replaces only the id entries,
 * so each keeps the other kind.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.common.IOError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides a lazy store element list that uses internally ids (Long) until
 * a stored StoreElement is requested.
 *
 */
final class LazyChildList implements Iterable<AbstractStoreElement> {

  private static final Class<?> LOGGER = LazyChildList.class;

  private final AbstractStoreElement _owner;
  /**
   * Each entry is an AbstractStoreElement or a Long. The field is volatile because
   * setSimpleChildren swaps in a whole new list, and iterators keep working on the snapshot they
   * were created from.
   */
  private volatile CopyOnWriteArrayList<Object> _children = new CopyOnWriteArrayList<Object>();

  LazyChildList(AbstractStoreElement owner) {
    _owner = owner;
  }

  private DefaultStoreRoot getStore() {
    return _owner.getStore();
  }

  /**
   * Builds the new list from the new objects first, then the old ids in their old order, and drops
   * the old objects. For example, [a, 5, b, 7] with [c] becomes [c, 5, 7].
   */
  void setSimpleChildren(List<AbstractStoreElement> simpleChildren) {
    CopyOnWriteArrayList<Object> newList = new CopyOnWriteArrayList<Object>();

    // set simple list
    newList.addAll(simpleChildren);

    // add old lazy children
    for (Object obj : _children) {
      if (obj instanceof Long) {
        newList.add(obj);
      }
    }

    _children = newList;

    // set this to its children
    for (AbstractStoreElement child : simpleChildren) {
      // The owner is set as parent only after the new list has been published.
      child.setParent(_owner, false);
    }
  }

  /**
   * Removes every existing id, so equal ids are all removed, and keeps the object entries in
   * place. The new ids are appended at the end in the given order.
   */
  void setChildIds(List<Long> childIds) {
    Iterator<?> it = _children.iterator();

    List<Long> idsToRemove = new LinkedList<Long>();

    while (it.hasNext()) {
      Object obj = it.next();
      if (obj instanceof Long) {
        idsToRemove.add((Long) obj);
      }
    }

    // remove all old ids in one run
    _children.removeAll(idsToRemove);

    // set new ids
    _children.addAll(childIds);
  }

  /**
   * Replaces only the first occurrence of oldId. If oldId is absent, nothing changes.
   */
  void updateChildId(Long oldId, Long newId) {
    int index = _children.indexOf(oldId);
    if (index != -1) {
      _children.set(index, newId);
    }
  }

  void clear() {
    _children.clear();
  }


  List<AbstractStoreElement> getSimpleChilds() {
    List<AbstractStoreElement> childs = new ArrayList<AbstractStoreElement>();
    for (Object obj : _children) {
      if (obj instanceof AbstractStoreElement) {
        childs.add((AbstractStoreElement) obj);
      }
    }

    return childs;
  }

  boolean hasIdChildren() {
    for (Object obj : _children) {
      if (obj instanceof Long) {
        return true;
      }
    }
    return false;
  }

  List<Long> getIdChilds() {
    List<Long> ids = new ArrayList<Long>();
    for (Object obj : _children) {
      if (obj instanceof Long) {
        ids.add((Long) obj);
      }
    }

    return ids;
  }

  int size() {
    return _children.size();
  }

  /**
   * An id entry is resolved on every call and never written back, so repeated gets go through the
   * store again. The store's result is returned as is.
   */
  AbstractStoreElement get(int index) {
    Object e = _children.get(index);
    if (e instanceof Long) {
      return getStore().getStoreElement((DefaultStoreElement) _owner, (Long) e);
    }
    return (AbstractStoreElement) e;
  }

  boolean contains(Object o) {
    if (o instanceof IDProvider) {
      // An IDProvider argument is compared by its long id, so it only matches an id entry and
      // never a stored object.
      return _children.contains(((IDProvider) o).getLongID());
    }

    return _children.contains(o);
  }

  int indexOf(Object o) {
    if (o instanceof IDProvider) {
      return _children.indexOf(((IDProvider) o).getLongID());
    }

    return _children.indexOf(o);
  }

  /**
   * IDProvider elements are kept only as their id and are loaded again through the store when
   * read.
   */
  void add(AbstractStoreElement o) {
    if (o instanceof IDProvider) {
      _children.add(((IDProvider) o).getLongID());
    } else {
      _children.add(o);
    }
  }

  void add(int index, AbstractStoreElement o) {
    if (o instanceof IDProvider) {
      _children.add(index, ((IDProvider) o).getLongID());
    } else {
      _children.add(index, o);
    }
  }

  boolean remove(Object o) {
    if (o instanceof IDProvider) {
      return _children.remove(((IDProvider) o).getLongID());
    } else {
      return _children.remove(o);
    }
  }

  /**
   * Returns a new list with all elements.
   * Lazy child elements are loaded.
   *
   * @return list of all elements
   */
  List<AbstractStoreElement> toList() {
    List<AbstractStoreElement> l = new ArrayList<AbstractStoreElement>(_children.size());
    for (AbstractStoreElement e : this) {
      l.add(e);
    }
    return l;
  }

  /**
   * {@inheritDoc}
   * Lazy child elements are loaded.
   */
  @Override
  public Iterator<AbstractStoreElement> iterator() {
    return iterator(false);
  }

  /**
   * With simpleChildsOnly set, only stored objects are returned and ids are skipped without being
   * loaded. Otherwise ids are loaded as the iteration reaches them.
   */
  Iterator<AbstractStoreElement> iterator(boolean simpleChildsOnly) {
    if (_children.isEmpty()) {
      return Collections.<AbstractStoreElement>emptyList().iterator();
    }

    if (simpleChildsOnly) {
      return new SimpleChildIterator(_children.iterator());
    } else {
      return new LazyChildIterator(_children.iterator());
    }
  }


  // iterator for the fast access to the simple childs
  private static class SimpleChildIterator implements Iterator<AbstractStoreElement> {

    private Iterator<?> _it;
    private AbstractStoreElement _next;

    SimpleChildIterator(Iterator<?> iterator) {
      _it = iterator;
      // Fetches the first element ahead of time, so hasNext is just a null check and next returns
      // the entry found earlier.
      _next = getNext();
    }

    public boolean hasNext() {
      return _next != null;
    }

    public AbstractStoreElement next() {
      if (_next == null) {
        throw new NoSuchElementException();
      }

      AbstractStoreElement tmp = _next;

      _next = getNext();

      return tmp;
    }

    private AbstractStoreElement getNext() {
      while (_it.hasNext()) {
        Object obj = _it.next();
        // Only BasicStoreElement entries are returned here. Long ids fall through and are skipped.
        if (obj instanceof BasicStoreElement) {
          return (AbstractStoreElement) obj;
        }
      }
      _it = null; // gc
      return null;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }


  // iterator with automatic lazy-loading support
  private class LazyChildIterator implements Iterator<AbstractStoreElement> {

    private Iterator<?> _it;
    private AbstractStoreElement _next;

    LazyChildIterator(Iterator<?> iterator) {
      _it = iterator;
      // Fetching ahead means a child may be loaded from the store as soon as the iterator is
      // created, before next is called.
      _next = getNext();
    }

    public boolean hasNext() {
      return _next != null;
    }

    public AbstractStoreElement next() {
      if (_next == null) {
        throw new NoSuchElementException();
      }

      AbstractStoreElement tmp = _next;

      _next = getNext();

      return tmp;
    }

    private AbstractStoreElement getNext() {
      while (_it.hasNext()) {
        Object obj = _it.next();
        if (obj instanceof AbstractStoreElement) {
          return (AbstractStoreElement) obj;
        }

        // Any entry that is not an element is an id and must be loaded.
        Long childId = (Long) obj;

        try {
          DefaultStoreRoot storeRoot = getStore();
          AbstractStoreElement child = storeRoot.getStoreElement((DefaultStoreElement) _owner, childId);
          if (child != null) {
            return child;
          } else {
            // A child that cannot be found is skipped and the loop moves on to the next entry. It
            // is logged at trace level for a release store and as a warning otherwise.
            if (storeRoot.isRelease()) {
              if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("Element with id " + obj + " (parent=" + ((IDProvider) _owner).getId() + ") not found!", LOGGER);
              }
            } else {
              if (Logging.isWarnEnabled(LOGGER)) {
                Logging.logWarning("Element with id " + obj + " (parent=" + ((IDProvider) _owner).getId() + ") not found!", LOGGER);
              }
            }
          }
        } catch (IOError ioe) {
          // IOError is passed on without logging. Any other runtime exception is logged with the
          // child id and the owner id when the owner is an IDProvider, then rethrown, which ends
          // the iteration.
          throw ioe;
        } catch (RuntimeException rte) {
          if (_owner instanceof IDProvider) {
            if (Logging.isWarnEnabled(LOGGER)) {
              Logging.logWarning(rte + " - node id = " + childId + ", parent = " + ((IDProvider) _owner).getId(), LOGGER);
            }
          }

          throw rte;
        }

      }
      _it = null; // gc
      return null;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

}

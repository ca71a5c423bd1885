/*
 * Keeps items in order, each paired with a Boolean modified flag in an OrderDecoratingMap, so
 * positional lookup, insertion and per-item change tracking share one structure.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.common.util.OrderDecoratingMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Manages a list of items.
 *
 * @param <T> type of the items
 * 
 */
public class Items<T> implements Iterable<T> {
  private final OrderDecoratingMap<T, Boolean> _items = new OrderDecoratingMap<>();

  Items() {}

  public int size() {
    return _items.size();
  }

  public T get(int index) {
    T item = _items.getKey(index);
    if (item == null) {
      throw new IndexOutOfBoundsException(index + ">=" + size());
    }
    return item;
  }

  public int indexOf(T item) {
    return _items.indexOf(item);
  }

  public void clear() {
    _items.clear();
  }

  public void add(T item) {
    _items.addLast(item, false);
  }

  public void add(int index, T item) {
    _items.add(index, item, false);
  }

  public void set(int index, T item) {
    _items.put(index, item, false);
  }

  /**
   * Re-adds the item at the new index with its current flag, so a move keeps the modified state
   * while add and set start at false.
   */
  public void move(int index, T item) {
    _items.add(index, item, isChanged(item));
  }

  public void remove(T item) {
    _items.remove(item);
  }

  public boolean isChanged(T item) {
    // containsKey is checked first so an item not in the list reports false.
    return _items.containsKey(item) && _items.get(item);
  }

  public void setChanged(T item, boolean isChanged) {
    _items.put(item, isChanged);
  }

  public void resetChanged() {
    for (Map.Entry<T, Boolean> entry : _items.entrySet()) {
      entry.setValue(false);
    }
  }

  public boolean hasChanges() {
    return _items.containsValue(true);
  }

  @Override
  public Iterator<T> iterator() {
    return _items.keySet().iterator();
  }
}

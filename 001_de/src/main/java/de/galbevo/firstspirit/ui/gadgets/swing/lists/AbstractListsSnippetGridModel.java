package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.ui.common.swing.snippet.AbstractSnippetGridModel;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * A snippet grid model backed by a list of items.
 *
 * @param <C> type of the container
 * @param <T> type of the items
 *
 */
public abstract class AbstractListsSnippetGridModel<C, T> extends AbstractSnippetGridModel<T> {
  /**
   * Shared with any model passed to synchronize, so item edits made through either model are seen
   * by both.
   */
  private Items<T> _items;
  /**
   * Weak keys let value states disappear once an item is no longer referenced; every write to the
   * map is guarded by a lock on the map itself.
   */
  private final WeakHashMap<T, ValueState> _valueStates = new WeakHashMap<>();
  /**
   * Identifiers in load order, used by hasChanges to detect reordering, insertion or removal even
   * when no single item is flagged as changed.
   */
  private final List<Serializable> _storedStructure = new ArrayList<>();
  private boolean _changed;

  protected AbstractListsSnippetGridModel() {
    _items = new Items<>();
  }

  /**
   * Takes over the source's items by reference and copies its value states, stored structure and
   * changed flag, then reloads the view.
   */
  public void synchronize(AbstractListsSnippetGridModel<C, T> source){
    _items = source._items;
    synchronized (_valueStates) {
      _valueStates.clear();
      _valueStates.putAll(source._valueStates);
    }
    _storedStructure.clear();
    _storedStructure.addAll(source._storedStructure);
    _changed = source._changed;
    notifyLoad();
  }

  @Override
  public int size() {
    return _items.size();
  }

  @Override
  public T get(int index) {
    T item = _items.get(index);
    if (item == null) {
      throw new IndexOutOfBoundsException(index + ">=" + size());
    }
    return item;
  }

  @Override
  public int indexOf(T item) {
    return _items.indexOf(item);
  }

  /**
   * Loads items of container {@code container} into this model. Items which are currently in this model but not
   * in {@code container} are removed, items which are in {@code container} but not in this model are added. This
   * method will reset all modifications.
   *
   * @param container container to load items from
   */
  public final void load(C container) {
    load(container, true);
  }

  /**
   * Indicates if items in this model have been changed.
   *
   * @return true, if items have been modified, otherwise false
   */
  public boolean hasChanges() {
    // A set changed flag means changed regardless of the items; otherwise flagged items, a size
    // difference or a different identifier at any position each count as a change.
    if (!_changed) {
      if (_items.hasChanges()) {
        return true;
      }
      if (_storedStructure.size() != size()) {
        return true;
      }
      for (int i = 0; i < size(); i++) {
        T item = _items.get(i);
        Serializable identifier = getIdentifier(item);
        Serializable initialIdentifier = _storedStructure.get(i);
        // Compared null-safely, since getIdentifier may return null for an item.
        if (!Objects.equals(initialIdentifier, identifier)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Indicates if the given item has been changed.
   *
   * @return true, if the item has been modified, otherwise false
   */
  public boolean isModified(T item) {
    return _items.isChanged(item);
  }

  /**
   * Callback when an item changed.
   *
   * @param item      changed item
   * @param isChanged true, if the item has been changed, otherwise false
   */
  public void onModification(T item, boolean isChanged) {
    int indexOf = _items.indexOf(item);
    // Only fires a notification when the flag actually flips, and ignores items that are not in
    // the list.
    if (indexOf != -1 && _items.isChanged(item) != isChanged) {
      _items.setChanged(item, isChanged);
      notifyItemModified(indexOf);
    }
  }

  /**
   * Returns the value state of an item.
   */
  public ValueState getValueState(T item) {
    return _valueStates.get(item);
  }

  /**
   * Sets the value state of an item, if no value was previously set.
   */
  public ValueState setValueStateIfAbsent(T item, ValueState valueState) {
    synchronized (_valueStates) {
      ValueState currentValueState = getValueState(item);
      if (currentValueState != null) {
        return currentValueState;
      }
      onValidation(item, valueState);
      return valueState;
    }
  }

  /**
   * Callback when an invalid value state has been added.
   *
   * @param item       item
   * @param valueState the value state of the {@code item}
   */
  public void onValidation(T item, ValueState valueState) {
    int indexOf = indexOf(item);
    if (indexOf != -1) {
      synchronized (_valueStates) {
        _valueStates.put(item, valueState);
      }
      notifyItemStateChanged(indexOf);
    }
  }

  /**
   * Removes all {@link #getValueState value states}.
   */
  public void invalidate() {
    synchronized (_valueStates) {
      _valueStates.clear();
    }
  }

  /**
   * Forces hasChanges to report true until resetChanged or a load that resets modifications.
   */
  void beChanged() {
    _changed = true;
  }

  /**
   * Resets all items, as unmodified
   */
  public void resetChanged() {
    resetChanged(true);
  }

  /**
   * With updateStructure false, the stored structure is kept as it is, for example the one just
   * rebuilt by load.
   */
  private void resetChanged(boolean updateStructure) {
    _items.resetChanged();
    _changed = false;
    if (updateStructure) {
      _storedStructure.clear();
      for (T item : _items) {
        Serializable identifier = getIdentifier(item);
        _storedStructure.add(identifier);
      }
    }
  }

  @Override
  public Color getCornerColor(T item) {
    ValueState valueState = getValueState(item);
    if (valueState == null) {
      return null;
    }
    // Value states other than INFO, ERROR and WARN get no corner color.
    switch (valueState) {
      case INFO:
        return Color.GRAY;
      case ERROR:
        return Mark.INVALID_VALUE.getBorderColor();
      case WARN:
        return Mark.INVALID_VALUE_WARNING.getBorderColor();
      default:
        return null;
    }
  }

  /**
   * Adds an item at the end of the list.
   *
   * @param item The new item
   */
  public void add(T item) {
    add(size(), item);
  }

  /**
   * Adds all items of given collection at the end of the list
   *
   * @param items The new items
   */
  public void addAll(Collection<T> items) {
    addAll(size(), items);
  }

  /**
   * Adds all items of given collection at given position.
   *
   * @param index position to add items
   * @param items The new items
   */
  public void addAll(int index, Collection<T> items) {
    // Incrementing the index keeps the collection's order, so {a, b} added at 2 ends up at
    // positions 2 and 3.
    for (T item : items) {
      add(index++, item);
    }
  }

  /**
   * Adds an item at a given position.
   *
   * @param index position to add an item
   * @param item  the new item
   */
  public void add(int index, T item) {
    _items.add(index, item);
    notifyItemAdded(index);
  }

  /**
   * Adds an item before a given item.
   *
   * @param item   the new item
   * @param before position add the new item (if {@code null}, item will be added to the end of the list)
   */
  public void add(T item, T before) {
    // An index of -1 for a before item that is not in the list is passed on unchanged to add.
    int index = before != null ? _items.indexOf(before) : size();
    add(index, item);
  }

  /**
   * Removes an item.
   *
   * @param item item to remove
   * @throws java.util.NoSuchElementException if item was not previously added to the list
   */
  public void remove(T item) throws NoSuchElementException {
    int index = _items.indexOf(item);
    if (index != -1) {
      // Listeners are told before removal, while the index still refers to the item.
      notifyBeforeItemRemoved(index);
      _items.remove(item);
      synchronized (_valueStates) {
        _valueStates.remove(item);
      }
      notifyItemRemoved(index);
    } else {
      throw new NoSuchElementException();
    }
  }

  /**
   * Moves a previously added item.
   *
   * @param item   item to move
   * @param before target position add item (if {@code null}, item will be moved to the end of the list)
   * @throws java.util.NoSuchElementException if item was not previously added to the list
   */
  public void move(T item, T before) {
    int oldIndex = _items.indexOf(item);
    if (oldIndex != -1) {
      // The target index is computed while the item is still at its old position; the new position
      // is read back after the move for the notification.
      int index = before != null ? indexOf(before) : _items.size();
      _items.move(index, item);
      notifyItemMoved(oldIndex, indexOf(item));
    } else {
      throw new NoSuchElementException();
    }
  }

  /**
   * Replaces a previously added item with a new one.
   *
   * @param oldItem item to to replace
   * @param newItem new item
   * @throws java.util.NoSuchElementException if item was not previously added to the list
   */
  public void replace(T oldItem, T newItem) {
    int index = _items.indexOf(oldItem);
    if (index != -1) {
      // The new item starts unflagged; the old item's value state is dropped because states are
      // keyed by item.
      _items.set(index, newItem);
      synchronized (_valueStates) {
        _valueStates.remove(oldItem);
      }
      notifyItemModified(index);
    } else {
      throw new NoSuchElementException();
    }
  }

  /**
   * Loads items of container {@code container} into this model. Items which are currently in this model but not
   * in {@code container} are removed, items which are in {@code container} but not in this model are added.
   *
   * @param container     container to load items from
   * @param resetModified reset modification
   */
  public void load(C container, boolean resetModified) {
    // Value states, items and stored structure are all cleared first, so a null container leaves
    // an empty model.
    synchronized (_valueStates) {
      _valueStates.clear();
    }
    _items.clear();
    _storedStructure.clear();
    if (container != null) {
      Collection<T> items = getItems(container);
      for (T item : items) {
        _items.add(item);
        // The stored structure is rebuilt here in both cases, so resetChanged(false) does not need
        // to rebuild it again.
        _storedStructure.add(getIdentifier(item));
      }
    }
    if (resetModified) {
      // Without a reset, the changed flag and per-item flags survive a reload, which is how
      // ListsChangeManaging keeps the model marked as changed.
      resetChanged(false);
    }
    notifyLoad();
  }

  /**
   * Updates this model.
   */
  public void update() {
    notifyLoad();
  }

  /**
   * Stores items of this model into container {@code container}.
   *
   * @param container container to store items into
   */
  public void store(C container) {
    store(_items, container);
  }

  /**
   * Returns an item of this model with identifier {@code id} or null, if no such item exists.
   *
   * @param identifier identifier of the item to find
   * @return an item with identifier {@code id} or <code>null</code>
   */
  public T find(Serializable identifier) {
    return find(_items, identifier);
  }

  /**
   * Returns all items from container {@code container}. If you do not want to support load operations, this method
   * may just return an empty collection.
   *
   * @param container container to read items from
   * @return collection of items in {@code container}
   */
  protected abstract Collection<T> getItems(C container);

  /**
   * Stores items of {@code items} into container {@code container}. If you do not want to support store operations,
   * this method may just do nothing.
   *
   * @param items     items to store to container
   * @param container container to store items into
   */
  protected abstract void store(Iterable<T> items, C container);

  /**
   * Determines the identifier (type {@link Serializable}) to associate with the given
   * {@literal item} (of type {@link T}). Identifiers need to uniquely identify
   * items.
   * <p>
   * Identifiers are used to identify and describe items. For example,
   * identifiers are used within {@link de.galbevo.firstspirit.ui.gadgets.aspects.Context}{@literal s}
   * to identify the currently selected items.
   *
   * @param item the item to determine the identifier for
   * @return the resulting identifier, or {@literal null}
   */
  protected abstract Serializable getIdentifier(T item);

  /**
   * Returns an item from the given {@code items} iterable with identifier {@code id} or null, if no such item exists.
   *
   * @param identifier identifier of the item to find
   * @return an item with identifier {@code id} or <code>null</code>
   */
  protected abstract T find(Iterable<T> items, Serializable identifier);
}

package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.common.util.WeakKeyCache;

import java.util.Iterator;

/**
 * Base class for implementing a grid model.
 * @param <T> the item type
 */
public abstract class AbstractSnippetGridModel<T> implements SnippetGridModel<T> {
  /**
   * This is a shared placeholder value, because the cache is used only for its keys.
   */
  private static final Object STUB = new Object();

  /**
   * Listeners are stored as weak keys, so a listener that is not referenced anywhere else can stop
   * receiving events. Callers must keep their own reference.
   */
  private final WeakKeyCache<Listener, Object> _listeners;

  /**
   * Default constructor
   */
  protected AbstractSnippetGridModel() {
    _listeners = new WeakKeyCache<Listener, Object>();
  }

  @Override
  public void addListener(Listener listener) {
    // Adding the same listener again replaces the entry, so each listener is notified once per
    // event.
    _listeners.set(listener, STUB);
  }

  /**
   * Notify the listeners that the model has loaded
   */
  protected void notifyLoad() {
    // The order in which listeners are notified follows the cache's key iteration and is not the
    // order in which they were added.
    Iterator<Listener> iterator = _listeners.keys();
    while (iterator.hasNext()) {
      Listener listener = iterator.next();
      listener.onLoad();
    }
  }

  /**
   * Notify the listeners that an item was added to the model
   * @param index
   */
  protected void notifyItemAdded(int index) {
    Iterator<Listener> iterator = _listeners.keys();
    while (iterator.hasNext()) {
      Listener listener = iterator.next();
      listener.onItemAdded(index);
    }
  }

  /**
   * Notify the listeners that an item will be removed from the model
   * @param index
   */
  protected void notifyBeforeItemRemoved(int index) {
    Iterator<Listener> iterator = _listeners.keys();
    while (iterator.hasNext()) {
      Listener listener = iterator.next();
      // This is called while the item is still in the model, so listeners can still read it at
      // this index.
      listener.onBeforeItemRemoved(index);
    }
  }

  /**
   * Notify the listeners that an item was removed from the model
   * @param index
   */
  protected void notifyItemRemoved(int index) {
    Iterator<Listener> iterator = _listeners.keys();
    while (iterator.hasNext()) {
      Listener listener = iterator.next();
      listener.onItemRemoved(index);
    }
  }

  /**
   * Notify the listeners that an item was moved from one place to another
   * @param oldIndex
   * @param newIndex
   */
  protected void notifyItemMoved(int oldIndex, int newIndex) {
    Iterator<Listener> iterator = _listeners.keys();
    while (iterator.hasNext()) {
      Listener listener = iterator.next();
      listener.onItemMoved(oldIndex, newIndex);
    }
  }

  /**
   * Notify the listeners that an item was modified
   * @param index
   */
  protected void notifyItemModified(int index) {
    Iterator<Listener> iterator = _listeners.keys();
    while (iterator.hasNext()) {
      Listener listener = iterator.next();
      listener.onItemModified(index);
    }
  }

  /**
   * Notify the listeners that the state of an item was changed, e.g. the selection
   * @param index
   */
  protected void notifyItemStateChanged(int index) {
    Iterator<Listener> iterator = _listeners.keys();
    while (iterator.hasNext()) {
      Listener listener = iterator.next();
      listener.onItemStateChanged(index);
    }
  }

}

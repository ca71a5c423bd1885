package de.galbevo.firstspirit.common.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TooManyListenersException;

/**
 * Default implementation of a ComponentSelectionModel. This implementation supports multiple selections via
 * {@link #select(Object)} and the assignment of visual representation managers due to the required implementation
 * details. Selections remain until a call on {@link #clearSelections()} was done.
 *
 * @param <T> type of the components for this selection model
 */
public class DefaultComponentSelectionModel<T> implements ComponentSelectionModel<T> {
  /** constant for {@link java.awt.event.InputEvent#getModifiers()} to indicate multi-selection status */
  public static final int ONMASK_MULTI_SELECT = 18;
  /** constant for {@link java.awt.event.InputEvent#getModifiers()} to indicate interval-selection status */
  public static final int ONMASK_INTERVAL_SELECT = 17;

  /**
   * Backed by a HashSet, so iteration order, and with it indexOf and getComponentAt, has no
   * defined order and can change as elements are added.
   */
  protected Set<T> _components;
  protected VisualRepresentationManager<T> _manager;

  /**
   * Creates a new {@link DefaultComponentSelectionModel component selection model}
   *
   * @param manager the manager responsible for the visual representation of the selections
   */
  public DefaultComponentSelectionModel(VisualRepresentationManager<T> manager) {
    this._manager = manager;
    _components = Collections.synchronizedSet(new HashSet<T>());
  }

  public Collection<T> getSelectedComponents() {
    return Collections.unmodifiableSet(_components);
  }

  /**
   * With several selections, this returns whichever element the set iterates first.
   */
  public T getSelectedComponent() {
    if (_components.isEmpty()) {
      return null;
    } else {
      return _components.iterator().next();
    }
  }


  /**
   * Returns -1 when the component is not selected. The index is the position in the current
   * iteration order.
   */
  public int indexOf(T component) {
    if (!_components.isEmpty() && _components.contains(component)) {
      int i = 0;
      for (T t : this) {
        if (component.equals(t)) {
          return i;
        } else {
          i++;
        }
      }
    }

    return -1;
  }


  public boolean contains(T component) {
    return _components.contains(component);
  }


  /**
   * Walks the set in iteration order, which is O(n). It throws for a negative or too large index.
   */
  public T getComponentAt(int index) {
    int i = 0;
    for (T comp : _components) {
      if (i == index) {
        return comp;
      }
      i++;
    }
    throw new IndexOutOfBoundsException("index: " + index + " size: " + _components.size());
  }

  /**
   * Iterating the synchronized set is not locked here, so concurrent changes may throw.
   */
  public void clearSelections() {
    if (!_components.isEmpty()) {
      for (T comp : _components) {
        _manager.deselect(comp);
      }
      _components.clear();
    }

  }


  /**
   * Toggles the component. The manager is told before the set changes, and the method fails if no
   * manager is registered.
   */
  public boolean select(T component) {
    if (_manager == null) {
      throw new NullPointerException("No VisualPresentationManager set. use #addRepresentationManager to provide a valid call for managing the visula representation.");
    }

    if (_components.contains(component)) {
      _manager.deselect(component);
      return _components.remove(component);
    } else {
      _manager.select(component);
      return _components.add(component);
    }
  }


  @Override
  public void addRepresentationManager(VisualRepresentationManager<T> manager) throws TooManyListenersException {
    // Only one manager is allowed, so the existing one must be removed first.
    if (_manager != null) {
      throw new TooManyListenersException("one one VisualRepresentationManager allowed. current: " + _manager);
    }
    _manager = manager;
  }

  public void removeRepresentationManager(VisualRepresentationManager<T> manager) {
    // Throws NullPointerException when no manager is set.
    if (_manager.equals(manager)) {
      _manager = null;
    }
  }


  public boolean isEmpty() {
    return _components.size() == 0;
  }

  public int size() {
    return _components.size();
  }


  public Iterator<T> iterator() {
    return _components.iterator();
  }

}

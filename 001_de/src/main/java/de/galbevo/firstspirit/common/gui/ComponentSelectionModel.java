package de.galbevo.firstspirit.common.gui;

import java.util.Collection;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 * A class implementing this interface supports a collection of selected components
 * and visualizes them as updated in the GUI.
 *
 */
public interface ComponentSelectionModel<T> extends Iterable<T> {
  /**
   * Returns the currently selected components as a collection.
   */
  public Collection<T> getSelectedComponents();

  public T getSelectedComponent();

  public int indexOf(T component);

  public T getComponentAt(int index);

  public boolean contains(T component);


  /**
   * Removes every selection, and implementations may tell the visual manager about each deselected
   * component.
   */
  public void clearSelections();

  /**
   * <p>Manage the selection state of given component.</p>
   *
   * <ol>
   * <li>If <code>component</code> is not yet registered/selected -> select</li>
   * <li>If <code>component</code> is selected -> unselect</li>
   * </ol>
   *
   *
   *
   * @param component The component to select.
   * @return true if the data was modified, false otherwise
   */
  boolean select(T component);

  public int size();

  public boolean isEmpty();


  /**
   * Iterates over the <b>selected Components</b>
   *
   * @see #select(Object)
   * @see #getSelectedComponents()
   */
  @Override
  public Iterator<T> iterator();

  /**
   * Registers the manager that draws the selection state. Implementations may allow only one and
   * throw TooManyListenersException for a second.
   */
  public void addRepresentationManager(VisualRepresentationManager<T> manager) throws TooManyListenersException;

  public void removeRepresentationManager(VisualRepresentationManager<T>  component);

  /**
   * Called by the model so that the display follows each change of selection state.
   */
  public interface VisualRepresentationManager<T> {
    public void select(T component);
    public void deselect(T component);

  }
}

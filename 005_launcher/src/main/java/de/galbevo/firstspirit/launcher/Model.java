package de.galbevo.firstspirit.launcher;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.model.ModelDataAddedEvent;
import de.galbevo.firstspirit.launcher.event.model.ModelDataRemovedEvent;
import de.galbevo.firstspirit.launcher.logging.Logging;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * A generic list model which fires events when elements are added or removed.
 *
 * @param <T> The type of the elements in this model.
 *
 */
public class Model<T> {
	/* -----------------------------------------------------------------------
		gson variables
	 */
	@Expose
	@SerializedName(value = "elements")
	private final List<T> _elements;

	/* -----------------------------------------------------------------------
		class internal variables
	 */
	private EventManager _eventManager;
	/**
	 * When false, every add first removes all equal elements, so each value appears at most once.
	 */
	private boolean _allowDuplicates;

	/**
	 * Creates a new {@code Model} with the given {@link EventManager} and an empty list as initial value. Duplicates will be allowed.
	 *
	 * @param eventManager The {@code EventManager} used to fire the model events.
	 */
	public Model(@NotNull final EventManager eventManager) {
		this(eventManager, true);
	}

	/**
	 * Creates a new {@code Model} with the given {@link EventManager} and an empty list as initial value.
	 *
	 * @param eventManager    The {@code EventManager} used to fire the model events.
	 * @param allowDuplicates If duplicates are allowed.
	 */
	public Model(@NotNull final EventManager eventManager, final boolean allowDuplicates) {
		_eventManager = eventManager;
		// Copy-on-write lets iterators and getAll views be read safely while other threads modify
		// the model; iterators see a snapshot.
		_elements = new CopyOnWriteArrayList<>();
		_allowDuplicates = allowDuplicates;
	}

	private void fireIntervalAdded(int index, @NotNull T element) {
		_eventManager.fireEvent(new ModelDataAddedEvent(this, index, element));
	}

	private void fireIntervalRemoved(int index, @NotNull T element) {
		_eventManager.fireEvent(new ModelDataRemovedEvent(this, index, element));
	}

	/**
	 * Returns whether the specified element is in this model.
	 *
	 * @param element The element to search for.
	 * @return {@code true} if the element is in this model, {@code false} otherwise.
	 *
	 * @see List#contains(Object)
	 */
	public boolean contains(@NotNull final T element) {
		return _elements.contains(element);
	}

	/**
	 * Searches for the first occurrence of the given element.
	 *
	 * @param element The element to search for.
	 * @return The index of the first occurrence of the element in this model; returns {@code -1} if the model contains no such element.
	 *
	 * @see List#indexOf(Object)
	 */
	public int indexOf(@NotNull final T element) {
		return _elements.indexOf(element);
	}

	/**
	 * Returns an iterator for this model.
	 *
	 * @return An {@code Iterator} over the elements in this model.
	 *
	 * @see List#iterator()
	 */
	@NotNull
	public Iterator<T> iterator() {
		return _elements.iterator();
	}

	/**
	 * Check if this model is empty.
	 *
	 * @return {@code true} if this model is empty, {@code false} otherwise.
	 *
	 * @see List#isEmpty()
	 */
	public boolean isEmpty() {
		return _elements.isEmpty();
	}

	/**
	 * Returns the number of elements in this model.
	 *
	 * @return The number of elements in this model.
	 *
	 * @see List#size()
	 */
	public int size() {
		return _elements.size();
	}

	/**
	 * Returns all elements in the model.
	 *
	 * @return An immutable {@code List} with all elements in this {@code Model}.
	 *
	 */
	@NotNull
	public List<T> getAll() {
		return Collections.unmodifiableList(_elements);
	}

	/**
	 * Returns the element at the given position in this model.
	 *
	 * @param index The index of the element.
	 * @return The element at the given index.
	 */
	@NotNull
	public T getElement(final int index) {
		return _elements.get(index);
	}

	/**
	 * Sorts this model according to the order induced by the specified comparator.
	 *
	 * @param comparator The {@code Comparator} used to compare elements in this model.
	 *
	 * @see List#sort(Comparator)
	 */
	public void sort(@NotNull final Comparator<T> comparator) {
		_elements.sort(comparator);
	}

	/**
	 * Removes the element at the specified position in this {@code Model}. Does nothing if the index is out of the bounds of this model.
	 *
	 * @param index The index of the element to be removed.
	 */
	public void remove(final int index) {
		// Out-of-range indexes are logged and ignored instead of throwing, and no event fires.
		if (index < 0 || index >= _elements.size()) {
			Logging.warn("Index '" + index + "' is out of bounds. Could not remove element.", Model.class);
			return;
		}

		final T remove = _elements.remove(index);
		fireIntervalRemoved(index, remove);
	}

	/**
	 * Removes the given element from this model.
	 *
	 * @param element The element to be removed.
	 */
	public void remove(@NotNull final T element) {
		int index = indexOf(element);
		if (index == -1) { // early return
			return;
		}

		// remove all occurrences
		while (index != -1) {
			final T remove = _elements.remove(index);
			// This stops the loop on a null element; the remaining occurrences stay in the list.
			if (remove == null) {
				Logging.warn("Element at index '" + index + "' was null.", Model.class);
				return;
			}
			fireIntervalRemoved(index, remove);
			index = indexOf(element);
		}
	}

	/**
	 * Inserts the given element in the model at the given position.
	 *
	 * @param index   The index at which the element should be inserted.
	 * @param element The element to be inserted.
	 */
	public void add(final int index, @NotNull final T element) {
		// Removing earlier occurrences shifts the elements that follow, so the index is moved down
		// by the number of occurrences removed before it.
		int insertAt = index;
		if (!_allowDuplicates) {
			for (int i = 0; i < index && i < _elements.size(); i++) {
				if (element.equals(_elements.get(i))) {
					insertAt--;
				}
			}
			// remove all occurrences of this element
			remove(element);
		}

		_elements.add(insertAt, element);
		fireIntervalAdded(insertAt, element);
	}

	/**
	 * Adds a list of elements to the model.
	 *
	 * @param elements The collection of elements.
	 */
	public void add(@NotNull final Collection<T> elements) {
		// duplicates check is done in single add.
		for (final T element : elements) {
			add(element);
		}
	}

	/**
	 * Adds an element to the model.
	 *
	 * @param element The element to add.
	 */
	public void add(@NotNull final T element) {
		if (!_allowDuplicates) {
			// remove all occurrences of this element
			remove(element);
		}

		// The index is taken before the add, so it equals the new element's position.
		int index = _elements.size();
		_elements.add(element);
		fireIntervalAdded(index, element);
	}
}

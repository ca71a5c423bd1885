package de.galbevo.firstspirit.ui.common;

import java.util.ArrayList;

/**
 * Bounded undo/redo stack; the pointer indexes the most recent element that undo would return.
 */
public class History<E> {

	private static final int NO_HISTORY = -1;
	
	private final ArrayList<E> _history;
	private final int _maxCapacity;
	private int _historyPointer;
	
	/**
	 * @param maxCapacity max number of elements that can be stored in the history
	 */
	public History(final int maxCapacity){
		_maxCapacity = maxCapacity;
		_history = new ArrayList<E>();
		_historyPointer = NO_HISTORY;
	}
	
	/**
	 * Add a new history element.
	 *    
	 * @param element element to be added
	 */
	public void add(final E element){
		// At full capacity the oldest entry is dropped and the pointer stays on the last slot,
		// e.g. capacity 3 keeps indexes 0 to 2.
		if(_historyPointer == _maxCapacity - 1){
			_history.remove(0);			
		} else {
			_historyPointer++;
		}
		// drop all elements that were undone before adding the new one
		_history.subList(_historyPointer, _history.size()).clear();
		_history.add(element);
	}

	/**
	 * Returns the previous history element.
	 *
	 * @return previous element. 
	 */
	public E undo(){
		if(hasUndo()){
			// Returns the element at the pointer before moving back, so undo yields the current
			// entry rather than the one before it.
			E element = _history.get(_historyPointer);
			_historyPointer--;
			return element;
		}
		return null;
	}
	
	/**
	 * Returns the next history element. 
	 *
	 * @return next element.
	 */
	public E redo() {
		if (this.hasRedo()) {
			_historyPointer++;
			return _history.get(_historyPointer);
		}
		return null;
	}
	
	public boolean hasUndo() {
		// NO_HISTORY is -1, so an empty or fully undone history has no undo.
		return _historyPointer > NO_HISTORY;
	}
	
	public boolean hasRedo() {
		return _historyPointer < _history.size() - 1;
	}

	public void reset() {
		_history.clear();
		_historyPointer = NO_HISTORY;		
	}
}

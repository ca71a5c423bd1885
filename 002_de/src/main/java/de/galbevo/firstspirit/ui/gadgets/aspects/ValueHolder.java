package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Dieser Aspekt gibt an, dass das {@link Gadget} einen Wert hält und liefert.
 *
 * @see ValueComparable
 * @see DifferenceVisualizing
 */
public interface ValueHolder<T> {
	/**
	 * Key for gadgets that hold a value; setValue is annotated to run in the EDT.
	 */
	public static final AspectType<ValueHolder<?>> TYPE = new AspectType<ValueHolder<?>>() {
	};

	T getValue();

	@RunsInEDT
	void setValue(T value);

	/**
	 * Lets callers test for emptiness without interpreting the value themselves.
	 */
	boolean isEmpty();
}

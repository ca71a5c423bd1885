package de.galbevo.firstspirit.ui.gadgets;

import com.google.common.annotations.GwtCompatible;

import java.util.Collection;

/**
 * Represents the state of the gadget value, the default is UNKNOWN which means nothing to report.
 */
@GwtCompatible
public enum ValueState {

	/*
	 * *** DO NOT CHANGE THE ORDER IT'S TAHT ORDER BY WHICH THE STATES ARE COMPARED. ***
	 */

	/**
	 * The state is indetifiable or does not carry a value which could be valided. The default.
	 */
	UNKNOWN,

	/**
	 * The state is identifiable but there is no global state to report, e.g. a valid input can still be empty but that is
	 * actually unknown. To avoid bad design regarding mandatory fields the input information has to be done in a component.
	 */
	OK,

	/**
	 * Still everything is fine but something which may be or has to be displayed. Values for a Calendar component could
	 * be outside a boundary, so it's just a info to make sure there's something to check when it from a library.
	 */
	INFO,

	/**
	 * The value is still valid but this does not make any sense, e.g. the current user on entering a allocated name.
	 */
	WARN,

	/**
	 * The value is invalid, e.g. it does not fulfil mandatory rules etc.
	 */
	ERROR;

	/**
	 * CSS class built from the constant name, e.g. WARN becomes "fs-StateWarn".
	 */
	private final String _style;

	@findbugs.SuppressWarnings("DM_CONVERT_CASE")
	private ValueState() {
		_style = "fs-State" + name().charAt(0) + name().substring(1).toLowerCase();
	}

	/**
	 * Returns the most important of the given states, at least OK.
	 *
	 * @param states the states to compare
	 * @return the most important state
	 */
	public static ValueState getMostImportant(final Collection<ValueState> states) {
		// Starting at OK means an empty collection, or one holding only UNKNOWN, yields OK.
		ValueState maxState = OK;
		for (final ValueState valueState : states) {
			// Relies on declaration order: a later constant is more important, so reordering the
			// constants changes the result.
			if (valueState.compareTo(maxState) > 0) {
				maxState = valueState;
			}
		}
		return maxState;
	}

	/**
	 * Returns a CSS class that represents the state.
	 *
	 * @return CSS class
	 */
	public String style() {
		return _style;
	}
}

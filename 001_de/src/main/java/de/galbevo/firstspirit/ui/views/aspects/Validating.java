package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Set;

/**
 * Provides validation information about the data of a view.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface Validating {
	/**
	 * {@link AspectType} for this {@link Validating}.
	 */
	AspectType<Validating> TYPE = new AspectType<Validating>() {
	};

	/**
	 * Provides the signal source(s) that should be visualized
	 * in case of invalid data.
	 */
	Set<?> getSources();

	/**
	 * Returns the overall {@link ValueState} of all entered data.
	 */
	ValueState getValidationState();

	/**
	 * Returns the {@link ValueState} for a single component
	 * returned from {@link #getSources()} method.
	 */
	ValueState getValidationState(Object source);

	/**
	 * Creates a processed message that describes the reasons
	 * leading to the indicated {@link ValueState}.
	 */
	String getValidationMessage(Object source);

	/**
	 * Forwards a request to show the user the problem for the
	 * given signal source.
	 */
	void visualize(Object source);

	// Marks the validation as stale; revalidate is the counterpart that computes it again.
	void invalidate();
	void revalidate();

	// Registers a listener that is signalled on changes of the validation state; remove it again
	// with removeValidationListener.
	void addValidationListener(SignalListener listener);
	void removeValidationListener(SignalListener listener);

	/**
	 * Returns a message for the given {@link ValueState}.
	 */
	String getMessageForState(ValueState state);
}

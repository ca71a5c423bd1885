/*
 * Negates a single nested condition kept in the composed condition's list. The static factory
 * builds it with exactly that one condition, and verify throws on any other count.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * This condition holds true if the nested condition does not.
 */
@GwtCompatible
public class NotCondition extends AbstractComposedCondition {

	private static final long serialVersionUID = 1L;

	public static NotCondition on(final Condition condition) {
		final NotCondition notCondition = new NotCondition();
		notCondition.add(condition);
		return notCondition;
	}

	/** Adds the condition to evaluate. */
	@Override
	public void add(final Condition condition) {
		super.add(condition);
	}

	@Override
	public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler) {
		// Only the first nested condition is evaluated and its result inverted; further added
		// conditions are ignored here, and verify reports them.
		return !getConditions().getFirst().holdsOn(factBase, failureHandler);
	}

	@Override
	public void verify(final FailureHandler failureHandler) throws IllegalStateException {
		if (getConditions().size() != 1) {
			throw new IllegalStateException("Not condition must have exactly one argument: " + toString());
		}
	}

	@Override
	public String toString() {
		return "NotCondition{" + super.toString() + '}';
	}

}

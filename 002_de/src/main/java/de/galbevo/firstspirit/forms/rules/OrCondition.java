package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * This condition holds true if at least one of its sub-conditions holds.
 */
@GwtCompatible
public class OrCondition extends AbstractComposedCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler) {
		// Stops at the first condition that holds, so later ones are not evaluated; with no
		// conditions the result is false.
		for (final Condition condition : getConditions()) {
			if (condition.holdsOn(factBase, failureHandler)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "OrCondition{" + super.toString() + '}';
	}

}

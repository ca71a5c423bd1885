/*
 * Holds only when every fact provider yields a non-null fact, and stops at the first null. The
 * factory adds providers in argument order, and verify warns instead of throwing when none are
 * set.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * This condition evaluates providers until the first provider returns <i>null</i> as fact.
 */
@GwtCompatible
public class NotNullCondition extends AbstractFactBasedCondition {

	private static final long serialVersionUID = 1L;

	public static NotNullCondition on(final FactProvider... factProviders) {
		final NotNullCondition notNullCondition = new NotNullCondition();
		for (final FactProvider factProvider : factProviders) {
			notNullCondition.add(factProvider);
		}
		return notNullCondition;
	}

	@Override
	public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler) {
		// Providers are asked in order, so those after the first null are never called; with no
		// providers the loop is skipped and the condition holds.
		for (final FactProvider factProvider : getFactProviders()) {
			final Object fact = factProvider.provide(factBase, failureHandler);
			if (fact == null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void verify(final FailureHandler failureHandler) throws IllegalStateException {
		if (getFactProviders().isEmpty()) {
			failureHandler.warn("NotNull condition must have at least one argument!", getClass());
		}
	}

	@Override
	public String toString() {
		return "NotNullCondition{" + super.toString() + '}';
	}

}

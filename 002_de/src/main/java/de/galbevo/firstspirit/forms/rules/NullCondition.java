/*
 * Holds only when every fact provider yields null, and stops at the first non-null fact. The
 * factory adds providers in argument order, and verify warns when none are set.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * This condition evaluates providers until the first provider does not return <i>null</i> as fact.
 */
@GwtCompatible
public class NullCondition extends AbstractFactBasedCondition {

	private static final long serialVersionUID = 1L;

	public static NullCondition on(final FactProvider... factProviders) {
		final NullCondition nullCondition = new NullCondition();
		for (final FactProvider factProvider : factProviders) {
			nullCondition.add(factProvider);
		}
		return nullCondition;
	}

	@Override
	public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler) {
		// With no providers the condition holds; for example, facts null, 5, null return false at
		// the second provider without asking the third.
		for (final FactProvider factProvider : getFactProviders()) {
			final Object fact = factProvider.provide(factBase, failureHandler);
			if (fact != null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void verify(final FailureHandler failureHandler) throws IllegalStateException {
		if (getFactProviders().isEmpty()) {
			failureHandler.warn("Null condition must have at least one argument!", getClass());
		}
	}

	@Override
	public String toString() {
		return "NullCondition{" + super.toString() + '}';
	}

}

package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.firstspirit.common.util.Numbers;

import java.util.Iterator;

/**
 * This is the condition equivalent of the operator "{@code >}".
 *
 * <ul>
 * <li>If there are no fact providers, the condition holds true.</li>
 * <li>If the next fact to compare is value 1, and the previous is <i>null</i>, then iterating aborts and returns false.
 * This is the case on the first iteration over the fact providers.</li>
 * <li>If the next fact to compare is <i>null</i>, and the previous is value 1, then iterating aborts and returns false.</li>
 * <li>If the next fact to compare is <i>null</i>, and the previous is <i>null</i>, then iterating aborts and returns false.</li>
 * </ul>
 */
@GwtCompatible
public class GreaterThanCondition extends AbstractFactBasedCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler) {
		if (getFactProviders().isEmpty()) {
			return true;
		}
		final Iterator<FactProvider> iFactProvider = getFactProviders().iterator();
		// Facts must be Comparable; any other type fails here with a ClassCastException.
		Comparable previousFact = (Comparable) iFactProvider.next().provide(factBase, failureHandler);
		// A null first fact makes the whole chain false, even with a single provider.
		if (previousFact == null) {
			return false;
		}
		while (iFactProvider.hasNext()) {
			final Comparable nextFact = (Comparable) iFactProvider.next().provide(factBase, failureHandler);
			if (nextFact == null) {
				return false;
			}
			final int result = compare(previousFact, nextFact);
			// Equal neighbours also fail, so the chain must be strictly descending, for example 5
			// > 3 > 1 holds but 5 > 5 does not.
			if (result <= 0) {
				return false;
			}
			// Each fact is compared with its direct predecessor, not with the first fact.
			previousFact = nextFact;
		}
		return true;
	}

	private <T extends Comparable<T>> int compare(final T previousFact, final T nextFact) {
		// Numbers go through the numeric helper so mixed types such as Integer and Double can be
		// compared.
		if (previousFact instanceof Number) {
			return Numbers.compareTo((Number) previousFact, (Number) nextFact);
		} else {
			return previousFact.compareTo(nextFact);
		}
	}

	@Override
	public String toString() {
		return "GreaterThanCondition{" + super.toString() + '}';
	}

}

package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.common.util.Numbers;

import java.util.Iterator;

/**
 * This condition holds true if an arbitrary {@link #getFactProviders() fact provider} provides a fact to which every
 * other fact provider also is equal.
 *
 * <ul>
 * <li>If there are no fact providers, the condition holds true.</li>
 * <li>If the next fact to compare is value 1, and the previous is <i>null</i>, then they are not equal.</li>
 * <li>If the next fact to compare is <i>null</i>, and the previous is value 1, then they are not equal.</li>
 * <li>If the next fact to compare is <i>null</i>, and the previous is <i>null</i>, they are equal.</li>
 * </ul>
 */
@GwtCompatible
public class EqualCondition extends AbstractFactBasedCondition {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds a condition from the providers in the given order; an empty argument list yields a
	 * condition that always holds.
	 */
	public static EqualCondition on(final FactProvider... factProviders) {
		final EqualCondition condition = new EqualCondition();
		for (final FactProvider factProvider : factProviders) {
			condition.add(factProvider);
		}
		return condition;
	}

	@Override
	public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler) {
		if (getFactProviders().isEmpty()) {
			return true;
		}
		final Iterator<FactProvider> iFactProvider = getFactProviders().iterator();
		// Every later fact is compared against this first fact only, never against its neighbour,
		// so all must equal the first.
		Object firstFact = iFactProvider.next().provide(factBase, failureHandler);
		while (iFactProvider.hasNext()) {
			Object secondFact = iFactProvider.next().provide(factBase, failureHandler);
			if (!equal(firstFact, secondFact)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This function compares two objects.
	 * The default operator is "{@link Object#equals(Object) equals}". If the object type is {@link Number}
	 * the operator is replaced with a corresponding {@link Numbers#compareTo(Number, Number) compare operator}.
	 *
	 * @param previousFact The previous provided fact.
	 * @param nextFact     The next provided fact.
	 * @return <code>true</code> if the values are equal otherwise <code>false</code>.
	 */
	private boolean equal(final Object previousFact, final Object nextFact) {
		// The numeric comparison applies only when both facts are numbers; any other pairing
		// falls through to the equality check below.
		if (previousFact instanceof Number && nextFact instanceof Number) {
			return Numbers.compareTo((Number) previousFact, (Number) nextFact) == 0;

		}
		// Two nulls count as equal here, while a null paired with a value does not.
		return NullSafe.equal(previousFact, nextFact);
	}

	@Override
	public String toString() {
		return "EqualCondition{" + super.toString() + '}';
	}

}

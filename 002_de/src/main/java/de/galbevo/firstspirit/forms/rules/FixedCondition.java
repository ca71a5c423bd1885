package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.HashSet;
import java.util.Set;

/**
 * A fixed condition does only provide a fixed result without evaluation of some data.
 * <p/>
 * There are two fixed conditions, {@link #FALSE} and {@link #TRUE}, for convenience.
 */
@GwtCompatible
public class FixedCondition implements Condition {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared instances; the flag has no setter, so these two never change after creation.
	 */
	public static final FixedCondition TRUE = on(true);
	public static final FixedCondition FALSE = on(false);

	public static FixedCondition on(final boolean holds) {
		final FixedCondition fixedCondition = new FixedCondition();
		fixedCondition._holds = holds;
		return fixedCondition;
	}

	private boolean _holds;

	@Override
	public void verify(final FailureHandler failureHandler) throws IllegalStateException {
		// fixed condition are are easy to verify, don't have to do anything
	}

	@Override
	public Set<String> getSources() {
		// A new mutable set each time, so callers may modify it without affecting other calls.
		return new HashSet<String>();
	}

	@Override
	public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler) {
		return _holds;
	}

}

/*
 * Provides a constant number as a fact, set only by the factory. It depends on no source, so
 * provide ignores the fact base and returns the same value every time, possibly null.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.Collections;
import java.util.Set;

@GwtCompatible
public class NumberFact implements FactProvider {

	private static final long serialVersionUID = 1L;

	private Number _value;

	public static NumberFact on(final Number value) {
		final NumberFact numberFact = new NumberFact();
		numberFact._value = value;
		return numberFact;
	}

	public Number getValue() {
		return _value;
	}

	@Override
	public Set<String> getSources() {
		return Collections.emptySet();
	}

	@Override
	public Object provide(final FactBase factBase, final FailureHandler failureHandler) {
		return _value;
	}

}

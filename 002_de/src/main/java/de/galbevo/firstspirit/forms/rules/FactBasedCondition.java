package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * A fact based condition allows fact providers to be added.
 */
@GwtCompatible
public interface FactBasedCondition extends Condition {

/** Fact Providers. */

	/**
	 * Adds a new fact provider to this condition.
	 *
	 * @param factProvider The fact provider to add.
	 */
	void add(FactProvider factProvider);

}

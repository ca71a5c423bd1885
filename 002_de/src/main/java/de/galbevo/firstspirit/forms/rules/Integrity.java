package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.Collections;
import java.util.Set;

/**
 * This processor simply triggers the integrity validation of the fact base.
 */
@GwtCompatible
public class Integrity implements FactProcessor {

	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getTargets() {
		// Produces no fact for other rules, so no conditions depend on this processor.
		return Collections.emptySet();
	}

	@Override
	public void process(final Object value, final FactBase factBase, final FailureHandler failureHandler) {
		// The incoming value is ignored; any invocation just triggers the check.
		factBase.validateIntegrity();
	}

}

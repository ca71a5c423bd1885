package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Host collecting registered validators.
 */
class ValidatorHostImpl implements ValidatorHost {

	private final List<Validator> _validators = new ArrayList<Validator>();

	/**
	 * Registers a new <code>Validator</code>.
	 * {@inheritDoc}
	 */
	@Override
	public void register(final Validator validator) {
		// A null validator is rejected at registration, so getValidators never contains null.
		if (validator == null) {
			throw new IllegalArgumentException("Not null Validator expected.");
		}
		_validators.add(validator);
	}

	/**
	 * Returns the unmodifiable list of all registered <code>Validator</code>s.
	 *
	 * @return list of registered validators
	 */
	public List<Validator> getValidators() {
		// A read-only view: later registrations show up in it, but callers cannot change it.
		return Collections.unmodifiableList(_validators);
	}

	@Override
	public String toString() {
		return "ValidatorHostImpl{" +
				"_validators=" + Arrays.toString(_validators.toArray()) +
				'}';
	}
}

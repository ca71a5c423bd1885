package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.Set;

/**
 * Trait which allows a mediator to provide validations.
 * <p>
 * The <code>visualizing</code> trait will eventually be invoked, prior to the postponed announcement of validation.
 * <p>
 * All {@link Validation} objects provided by this trait will be delegated to a special validation specialist, which will
 * manage their registration at the corresponding gadget care group.
 *
 * @see Validation
 */
public interface ValidationProviding {
	/**
	 * The aspect type under which mediators that supply validations are found.
	 */
	AspectType<ValidationProviding> TYPE = new AspectType<ValidationProviding>() {};

	/**
	 * Provides the validations the implementing gadget has specified.
	 *
	 * @return the validations declared by the gadget
	 */
	Set<Validation> getValidations();
}

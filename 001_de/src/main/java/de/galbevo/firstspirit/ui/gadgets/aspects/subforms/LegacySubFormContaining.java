package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

import de.galbevo.firstspirit.aspects.AspectType;

import java.io.Serializable;

/**
 * Aspect for containers whose sub forms are looked up in two steps, by key and then by an element
 * identifier.
 */
public interface LegacySubFormContaining {

	/**
	 * Anonymous subclass makes this the unique key for the aspect.
	 */
	AspectType<LegacySubFormContaining> TYPE = new AspectType<LegacySubFormContaining>() {
	};

	/**
	 * Returns the identifier to pass along with the same key to getSubForm.
	 */
	Object getSubElementIdentifier(Serializable key);

	/**
	 * Returns the {@link SubForm} associated with the specified {@link Serializable key}.
	 *
	 * @param key Some {@link Serializable} to identify a {@link SubForm}
	 * @return The respective {@link SubForm}
	 */
	SubForm getSubForm(Serializable key, Object id) throws NoSuchSubFormException;

}

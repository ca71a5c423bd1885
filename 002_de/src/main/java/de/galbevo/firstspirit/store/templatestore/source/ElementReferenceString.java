/*
 * Pairs an index and length, passed on to ReferenceString, with the IDProvider they refer to, and
 * bases equality and hashing on all three values.
 */
package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * A variation of {@link ReferenceString} that is specialized to
 * AccessProvider-/StoreElement-references.
 */
public class ElementReferenceString extends ReferenceString {
	/**
	 * The target reference.
	 */
	public final IDProvider element;

	public ElementReferenceString(final int index, final int length, final IDProvider element) {
		super(index, length);
		this.element = element;
	}

	@Override
	public int hashCode() {
		// Hashes the same three values that equals compares, so two equal instances get equal hash
		// codes.
		return new HashCodeBuilder(3).append(index).append(length).append(element).toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		// The instanceof check also accepts subclasses, and the element is compared through
		// NullSafe.equal.
		return obj instanceof ElementReferenceString && index == ((ElementReferenceString) obj).index && length == ((ElementReferenceString) obj).length && NullSafe.equal(element, ((ElementReferenceString) obj).element);
	}
}

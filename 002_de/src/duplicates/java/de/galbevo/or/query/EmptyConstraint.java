/*
 * A shared constraint of type UNKNOWN that always reports itself empty and ignores any visitor.
 */
package de.galbevo.or.query;

import java.io.ObjectStreamException;

/**
 * Singleton Unknown-type class for certain internal use
 */
public class EmptyConstraint implements Constraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;

	public static final Constraint INSTANCE = new EmptyConstraint();

	@Override
	public void accept(final ConstraintVisitor visitor) {
	}

	@Override
	public Type getType() {
		return Type.UNKNOWN;
	}

	@Override
	@findbugs.SuppressWarnings("CN_IDIOM_NO_SUPER_CALL")
	public EmptyConstraint clone() throws CloneNotSupportedException {
		return (EmptyConstraint) super.clone();
	}

	/**
	 * Deserialization yields the shared INSTANCE rather than a new object; clone, by contrast,
	 * still makes a separate copy.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	public boolean isEmpty() {
		return true;
	}


}

package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Constraint that checks if an attribute value is in a list of given values
 * or the list of values specified by a query parameter, respectively.
 */
public class In extends Compare {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;



	/**
	 * @param	attributeName attribute to compare with given parameter
	 * @param	parameter comparison parameter.
	 */
	public In(final String attributeName, final Parameter parameter) {
		super(attributeName, parameter);
	}

	/**
	 * @param	attributeName	attribute to compare with given values
	 * @param	values database values to compare with attribute value
	 */
	public In(final String attributeName, final Iterable<Object> values) {
		super(attributeName, values);
		// The value is copied into a fresh list, so later changes to the caller's iterable are not
		// seen.
		setValueWithSpecificValueType(values);
	}

	/**
	 * @param	attributeName	attribute to compare with given values
	 * @param	value database values to compare with attribute value
	 */
	@HideJavaDoc
	public In(final String attributeName, final Object value) {
		super(attributeName, value);
		// A null value fails here with a NullPointerException from value.getClass(), and a
		// non-Iterable value is rejected.
		if (value instanceof Iterable) {
			setValueWithSpecificValueType((Iterable<Object>) value);
		}
		else
			throw new IllegalArgumentException("invalid value type '" + value.getClass() + "' should be '" + Iterable.class + '\'');
	}


	private void setValueWithSpecificValueType(final Iterable<Object> values) {
		// Materialises any Iterable into an ArrayList, so isEmpty and consumers can rely on a
		// Collection.
		final List<Object> vals = new ArrayList<Object>();
		for(final Object val : values) {
			vals.add(val);
		}
		this.setValue(vals);
	}



	@Override
	public boolean isEmpty() {
		final Object value = getValue();
		// For parameterised In the value is a Parameter, which reaches the cast below and throws
		// ClassCastException.
		if(value instanceof Collection<?>){
			return ((Collection<? extends Object>) value).isEmpty();
		}
		return value == null || !((Iterable<?>) value).iterator().hasNext();
	}


	@Override
	public Type getType() {
		return Type.IN;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		visitor.visit(this);
	}

	@HideJavaDoc
	@Override
	public In clone() throws CloneNotSupportedException {
		// Only Compare's cloning applies here; the value list is shared with the original, not
		// copied.
		return (In)super.clone();
	}

}

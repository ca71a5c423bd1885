package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;

/**
 * Super class for constraints which compares an attribute with a given value or a query parameter.
 */
public abstract class Compare extends AbstractConstraint implements AttributeConstraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;

	private Parameter _parameter;

	private Object _value;



	@HideJavaDoc
	@Override
	public Compare clone() throws CloneNotSupportedException {
		// After super.clone the clone still shares _parameter and _value with the original query,
		// so the following steps replace the shared parameter.
		final Compare clone = (Compare)super.clone();

		// clone value references to other clones
		if (_parameter != null) {

			// clone the parameter
			clone._parameter = _parameter.clone();

			// assign new cloned parameter to _value
			// to remove external references to origin query!
			if (clone._value instanceof Parameter) {
				// The value is pointed at the cloned parameter only when it held a Parameter, so
				// the clone never refers back into the original query.
				clone._value = clone._parameter;
			}
		}

		return clone;
	}



	/**
	 * @post _parameter := parameter;
	 * @post _value := parameter;
	 */
	@HideJavaDoc
	protected Compare(final String attributeName, final Parameter parameter) {

		super(attributeName);

		_parameter = parameter;

		// assign parameter as value. we assure that a query doesn't
		// hold any references to other queries in it's _value object!
		_value = parameter;
	}



	/**
	 * @post _parameter := null;
	 * @post _value := value;
	 */
	@HideJavaDoc
	protected Compare(final String attributeName, final Object value) {

		super(attributeName);

		_value = value;
	}



	public Parameter getParameter() {
		return _parameter;
	}

	public void setParameter(final Parameter param) {
		// This does not update _value, so the two fields can diverge after this call.
		_parameter = param;
	}



	public Object getValue() {
		return _value;
	}

	public void setValue(final Object value) {
		_value = value;
	}



	@HideJavaDoc
	@Override
	public String toString() {
		// When a parameter is set, its identifier is printed instead of the value.
		return super.toString() + ": " + (_parameter == null ? _value : _parameter.toString());
	}

}

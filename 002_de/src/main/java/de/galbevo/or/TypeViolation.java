/*
 * ValueViolationException that records the expected and the delivered class. Each constructor
 * chains to the five-argument form, passing a null table or cause when it is not given. That form
 * builds the message from both classes and hands the table as the entity type name, so with
 * attribute "age", table "Person", Integer and String the message is "Person.age: wrong type,
 * expected class java.lang.Integer, provided class java.lang.String".
 */
package de.galbevo.or;

/**
 * Exception to signal that the elivered type doesnt match the expected type
 *
 */
public class TypeViolation extends ValueViolationException
{
	private static final long serialVersionUID = 0L;
	
	final private Class _excpectedType;
	final private Class _deliveredType;

	public TypeViolation(final String attribute, final Class expectedType, final Class<?> deliveredType) {
        this(attribute, expectedType, deliveredType, null);
    }

    public TypeViolation(final String attribute, final Class<?> expectedType, final Class<?> deliveredType, final Throwable e) {
        // The table is null here, so the message carries no entity or attribute prefix.
        this(attribute, null, expectedType, deliveredType, e);
    }

	public TypeViolation(final String attribute, final String table,
                         final Class expectedType, final Class<?> deliveredType) {
        this(attribute, table, expectedType, deliveredType, null);
    }

	public TypeViolation(final String attribute, final String table,
                         final Class expectedType, final Class<?> deliveredType,
                         final Throwable cause) {
		super(getMsgText(expectedType, deliveredType), attribute, table);
		_excpectedType = expectedType;
		_deliveredType = deliveredType;
        // A cause is set only when one is given; it passes through ORException's translating
        // initCause.
        if (cause != null) {
            initCause(cause);
        }
    }

    public Class getExpectedType() { return _excpectedType;}

    public Class getDeliveredType() { return _deliveredType;}
	
	private static String getMsgText(final Class expectedType, final Class deliveredType) {
		// The message falls back step by step: both classes, then the expected class only, then
		// the bare text "wrong type" when the expected class is null.
		if (expectedType != null) {
			if (deliveredType != null) {
				return "wrong type, expected " + expectedType + ", provided " + deliveredType;
			} else {
				return "wrong type, expected " + expectedType;
			}
		} else {
			return "wrong type"; 
		}
	}
}

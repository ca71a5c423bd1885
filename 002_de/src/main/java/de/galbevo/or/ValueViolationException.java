/*
 * ORException that carries an attribute name and an entity type name and prefixes them to its
 * message.
 */
package de.galbevo.or;

/**
 * Exception zu Signalisierung von nicht korrekten Werten (z. B. nicht vom Typ, zu lang, ...)
 *
 */
public class ValueViolationException extends ORException
{
	private static final long serialVersionUID = 0L;

	private final String _attributeName;
	private final String _entityTypeName;

	public ValueViolationException(final String msg, final String attributeName, final String entityTypeName) {
		super(getMsgText(msg, attributeName, entityTypeName));
		_attributeName = attributeName;
		_entityTypeName = entityTypeName;
	}

	public String getAttributeName() { return _attributeName; }

	public String getEntityTypeName() { return _entityTypeName; }
	
	
	/**
	 * A null msg becomes "wrong type". For example ("too long","name","Person") gives
	 * "Person.name: too long", a null attribute gives "Person: too long", and without an entity
	 * the attribute is left out entirely.
	 */
	private static String getMsgText(String msg, final String attributeName, final String entityName) {
		if (msg == null) { msg = "wrong type"; }
		if (entityName != null) {
			if (attributeName != null) {
				return entityName + "." + attributeName + ": " + msg;				
			} else {
				return entityName + ": " + msg;
			}
		} else  {
			return msg;
		}
	}
}

package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Wird dieser Aspekt von einem Gadget unterstützt, können einzelne Eigenschaften eines Gadgets gesetzt und abgefragt werden.
 * Dabei wird der Eigenschaftenbezeichner als Schlüssel ({@link String}) in einer {@link Map Map&lt;String, Object&gt;} übergeben.
 * Als Wert ({@link Object}) wird der Wert der jeweiligen Eigenschaft übergeben/erwartet. Hierbei werden nur Werte unterstützt,
 * welche sich "einfach" übertragen lassen. Beispielsweise {@link String}, {@link Integer}, {@link List} usw.<br>
 * Das Setzen einer Eigenschaft ist nur möglich, wenn diese zuvor über {@link GadgetInfo#PROPERTY_REGEX} bzw.
 * {@link GadgetInfo#PROPERTY_SET} definiert wurde.
 *
 * @see PropertyProcessing#getProperty(String)
 * @see PropertyProcessing#setProperty(String, Object)
 * @see PropertyProcessing.NoSuchPropertyException
 * @see PropertyProcessing.InvalidValueException
 */
public interface PropertyProcessing
{
	/**
	 * Key for reading and writing named properties; a name must be defined beforehand or the calls
	 * throw NoSuchPropertyException.
	 */
	public static final AspectType<PropertyProcessing> TYPE = new AspectType<PropertyProcessing>()
	{};

	/**
	 * Thrown when the property name is not defined; it carries no message, so callers should
	 * report the name themselves.
	 */
	class NoSuchPropertyException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Thrown when a value cannot be used for an existing property; a false return from setProperty
	 * is a separate outcome meaning the value was not stored.
	 */
	class InvalidValueException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Liefert den Wert der Eigenschaft.
	 *
	 * @param name
	 * 		Bezeichner der Eigenschaft.
	 * @return Wert der gesuchten Eigenschaft.
	 * @throws PropertyProcessing.NoSuchPropertyException
	 * 		Falls die Eigenschaft nicht existiert.
	 */
	Object getProperty(String name) throws PropertyProcessing.NoSuchPropertyException;

	/**
	 * Setzt den Wert der Eigenschaft.
	 *
	 * @param name
	 * 		Bezeichner der Eigenschaft, welche gesetzt werden soll.
	 * @param value
	 * 		Wert, welcher gesetzt werden soll.
	 *
	 * @return {@code true}, wenn der neue Wert gespeichert werden konnte.
	 *
	 * @throws NoSuchPropertyException
	 * 		Falls die Eigenschaft nicht existiert.
	 * @throws InvalidValueException
	 * 		Falls für den angegebenen Schlüssel kein Wert verwendet werden kann.
	 */
	boolean setProperty(String name, Object value) throws PropertyProcessing.NoSuchPropertyException, PropertyProcessing.InvalidValueException;
}

package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Wird dieser Aspekt implementiert, muss eine menschenlesbare Zeichenkette des Typs des Wertes
 * geliefert werden. Diese menschenlesbare Zeichenkette des Wertes wird für den Jobtitel von
 * {@link FormCallback FormCallbacks} verwendet und muss diese berücksichtigen.
 */
public interface StringRepresentableValueType
{
	/**
	 * Like StringRepresentableValue, but describes the type of the value rather than the value
	 * itself.
	 */
	public static final AspectType<StringRepresentableValueType> TYPE = new AspectType<StringRepresentableValueType>()
	{};

	/**
	 * Muss eine menschenlesbare Zeichenkette des Typs des Wertes liefern.
	 *
	 * @param value
	 * 		Wert, für den die menschenlesbare Zeichenkette des Typs benötigt wird.
	 * @throws IllegalArgumentException
	 * 		Falls {@link StringRepresentableValueType} nicht die richtige Schnittstelle implementiert.
	 * @return Typbezeichner des Wertes.
	 */
	String toStringTypeRepresentation(Object value);
}

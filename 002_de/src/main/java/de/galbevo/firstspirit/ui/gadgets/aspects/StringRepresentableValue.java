package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Wird dieser Aspekt implementiert, muss eine menschenlesbare Zeichenkette des Wertes geliefert
 * werden. Diese menschenlesbare Zeichenkette des Wertes wird für den Jobtitel von {@link FormCallback FormCallbacks} verwendet und muss
 * diese berücksichtigen.
 */
public interface StringRepresentableValue
{
	/**
	 * The returned text is used in job titles of form callbacks, so it must be readable without
	 * the GUI.
	 */
	public static final AspectType<StringRepresentableValue> TYPE = new AspectType<StringRepresentableValue>()
	{};

	/**
	 * Muss eine menschenlesbare Zeichenkette des Wertes liefern.
	 *
	 * @param value
	 * 		Wert, für den die menschenlesbare Zeichenkette benötigt wird.
	 * @throws IllegalArgumentException
	 * 		Falls {@link StringRepresentableValue} nicht die richtige Schnittstelle implementiert.
	 * @return Menschenlesbare Zeichenketten des Formulardatums.
	 */
	String toStringRepresentation(Object value);
}

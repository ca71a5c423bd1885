package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Wird dieser Aspekt von einem Gadget unterstützt, interpretiert der jeweilige Gadget-Beschichter die Eigenschaft
 * {@link GadgetInfo#ATTR_TITLE}. Diese wird dann an den jeweiligen Beschichter per {@link Labelable#getLabel()} abgefragt,
 * wenn diese über {@link FormData#getProperties()} ermittelt wurde.
 *
 * @see GadgetInfo#ATTR_TITLE
 */
public interface Labelable
{
	/**
	 * Key for gadgets that supply a label or title; Editable builds on this aspect.
	 */
	public static final AspectType<Labelable> TYPE = new AspectType<Labelable>()
	{};

	/**
	 * Liefert den Bezeichner des Labels bzw. Titels des Gadgets.
	 */
	String getLabel();
}

package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Wird dieser Aspekt von einem Gadget unterstützt, interpretiert der jeweilige Gadget-Beschichter die Eigenschaft
 * {@link GadgetInfo#ATTR_EDITABLE}. Diese Eigenschaft ist ein {@link Boolean} und wird dann vom jeweiligen Gadget-Beschichter an die Methode
 * {@link Editable#setEditable(boolean)} übergeben, wenn die Eigenschaft {@link GadgetInfo#ATTR_EDITABLE} über
 * {@link Gadget#addGadgetInfoListener(GadgetInfoListener)} geändert wurde.
 *
 * @see GadgetInfo#ATTR_EDITABLE
 */
public interface Editable extends Labelable
{
	/**
	 * Extends Labelable, so every editable gadget must also supply a label.
	 */
	public static final AspectType<Editable> TYPE = new AspectType<Editable>()
	{};

	/**
	 * Setzt die Editierbarkeit des Gadgets.
	 */
	void setEditable(boolean editable);
}

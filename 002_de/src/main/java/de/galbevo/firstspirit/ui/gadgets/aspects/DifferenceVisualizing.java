package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.access.editor.Difference;

import java.util.List;

/**
 * Dieser Aspekt ist für Gadgets, deren Wert geändert, bzw. verglichen werden kann, um die
 * Unterschiede anzuzeigen. Ein Wertvergleich greift auf den Aspekt
 * {@link ValueComparable} zurück.
 *
 * @see ValueHolder
 */
public interface DifferenceVisualizing
{
	/**
	 * Type key for looking this aspect up on a gadget; implementors receive differences to show,
	 * which the gadget may find by comparing values through ValueComparable.
	 */
	public static final AspectType<DifferenceVisualizing> TYPE = new AspectType<DifferenceVisualizing>()
	{};

	/**
	 * Nimmt eine Liste von Änderungen zur Visualisierung entgegen.
	 */
	void visualizeDifferences(List<Difference> differences);
}

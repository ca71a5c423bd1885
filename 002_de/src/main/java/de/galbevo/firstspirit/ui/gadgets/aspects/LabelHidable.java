package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Dieser Aspekt gibt an, ob das Label für die Integration in einen {@link TwoColumnLayoutedPanel}
 * verborgen werden soll.
 *
 * @see ValueHolder
 */
public interface LabelHidable
{
	/**
	 * Key for gadgets that suppress their label in the two-column layout.
	 */
	public static final AspectType<LabelHidable> TYPE = new AspectType<LabelHidable>()
	{};

	/**
	 * Teilt mit das Label bzw. den Titel nicht anzuzeigen.
	 */
	boolean isLabelHiding();
}

package de.galbevo.firstspirit.ui.gadgets.aspects.highlight;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Über diesen Aspekt kann ein Gadget Elemente Hervorheben lassen, wenn diesen konkrete Zeichenketten enthalten
 *
 */
public interface SequencesHighlightable {

	/**
	 * Key for highlighting parts that contain a given text, for example for search matches.
	 */
	public static final AspectType<SequencesHighlightable> TYPE = new AspectType<SequencesHighlightable>()
	{};

	/**
	 * Versucht die nach den übergebenen Suchkriterien vorhandenen Teilelemente hervorzuheben.
	 * @param sequence Zu suchende Zeichenfolge
	 * @return {@code true} wenn es Teilelemente gibt, die durch das Hervorheben angezeigt wurden.
	 */
	boolean highlightSequences(String sequence);
}

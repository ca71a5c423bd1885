package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Dieser Aspekt gibt an, ob sich mehrere Gadgets eine Zeile teilen dürfen. Dies ist der Fall, wenn
 * {@link SingleLineable#isSingleLine()} {@code false} liefert.<br>
 * Gadgets, die diesen Aspekt nicht implementieren erhalten in jedem Fall eine Zeile exklusiv.
 */
public interface SingleLineable
{
	/**
	 * Key for layout; gadgets without this aspect always get a line of their own, and true here
	 * also means an exclusive line.
	 */
	public static final AspectType<SingleLineable> TYPE = new AspectType<SingleLineable>()
	{};

	/**
	 * Gibt {@code true} zurück, wenn das Gadget eine Zeile exklusiv besetzt.
	 */
	public boolean isSingleLine();
}

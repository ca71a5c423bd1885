package de.galbevo.firstspirit.ui.gadgets.aspects.focus;

import de.galbevo.firstspirit.aspects.AspectType;

import javax.swing.JComponent;

/**
 * Aspect for gadgets that can pass focus to one of their Swing subcomponents.
 */
public interface SwingFocusable
{
	public static final AspectType<SwingFocusable> TYPE = new AspectType<SwingFocusable>()
	{};

	public interface Handler
	{
		/**
		 * Called in the EDT with the component that should receive focus.
		 */
		void focusOn(JComponent component);
	}

	/**
	 * Dem Gadget wird Gelegenheit gegeben, den Fokus entgegenzunehmen. Normalerweise wird das Gadget dann selbst einen geeigneten
	 * Unter-Bestandteil identifizieren, um den Fokus dann der Swing-Komponente dieses Unter-Bestandteils im Submit-Handler zu geben.
	 * Der Submit-Handler wird im EDT aufgerufen.
	 */
	void acceptFocus(Handler submitHandler);
}

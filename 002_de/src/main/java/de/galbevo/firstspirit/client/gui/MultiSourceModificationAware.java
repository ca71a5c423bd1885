package de.galbevo.firstspirit.client.gui;

/**
 * Ermöglicht das Ansprechen verschiedener Editoren direkt über die Source.
 * 
 */
public interface MultiSourceModificationAware {
	/**
	 * Liefert zurück, ob irgendeines der Formularelemente verändert wurde.
	 */
	boolean isModified();

	/**
	 * Liefert zurück, ob das Formularelement, identifiziert durch <code>source</code>, verändert wurde.
	 * 
	 * @param source
	 *            Übergabe eines von {@link GuiElement.EditorElement#getSource()} hinterlegten Objektes
	 */
	boolean isModified(Object source);
}

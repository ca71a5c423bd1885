package de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox;

import de.galbevo.firstspirit.access.editor.EditorValue;

public interface ComboboxEditorValue extends EditorValue<Object> {
	/**
	 * Tag name for stored content; parseValue and formatValue both use this exact string.
	 */
	final String EXAMPLE_GOMCOMBOBOX = "EXAMPLE_GOMCOMOBOX";

	/**
	 * Get the current AbstractGomCombobox.
	 * 
	 * @return the current AbstractGomCombobox.
	 */
	GomCombobox getForm();
}

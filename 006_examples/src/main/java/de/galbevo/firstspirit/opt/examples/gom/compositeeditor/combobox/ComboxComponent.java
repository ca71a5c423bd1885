/*
 * Registers the combobox editor with the module system by naming its value class
 * ComboboxEditorValueImpl, its Swing editor ComboboxGuiEditor and its form element GomCombobox,
 * and returns every GomModule kind as restrictions. The lifecycle callbacks have empty bodies.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditor;
import de.galbevo.firstspirit.module.LegacyUiEditor;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.descriptor.EditorDescriptor;

import java.util.EnumSet;

public class ComboxComponent implements LegacyUiEditor<ServerEnvironment> {

	public Class<? extends EditorValue<?>> getEditorValueClass() {
		return ComboboxEditorValueImpl.class;
	}

	public <T> Class<? extends T> getGuiEditorClass(Class<T> waClass) {
		// asSubclass throws ClassCastException when ComboboxGuiEditor is not a subtype of the
		// requested type.
		return ComboboxGuiEditor.class.asSubclass(waClass);
	}

	public Class<? extends GomElement> getGomElementClass() {
		return GomCombobox.class;
	}

	public EnumSet<GomModule.Kind> getGomElementRestrictions() {
		return EnumSet.allOf(GomModule.Kind.class);
	}

	public void init(final EditorDescriptor editorDescriptor, final ServerEnvironment serverEnvironment) {
	}

	public void installed() {
	}

	public void uninstalling() {
	}

	public void updated(final String oldVersion) {
	}
}

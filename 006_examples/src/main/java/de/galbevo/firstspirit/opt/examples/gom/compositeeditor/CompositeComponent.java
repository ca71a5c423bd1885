/*
 * Registers the composite editor with the module system by handing out three classes:
 * CompositeEditorValueImpl holds the stored value, CompositeGuiEditor draws the Swing input, and
 * GomCompositeEditor describes the form element in the template. The four lifecycle callbacks only
 * write debug log lines and keep no state.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor;

import de.galbevo.common.Logging;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditor;
import de.galbevo.firstspirit.module.LegacyUiEditor;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.descriptor.EditorDescriptor;

import java.util.EnumSet;

public class CompositeComponent implements LegacyUiEditor<ServerEnvironment> {

	/**
	 * Not a logger but the class object that Logging takes as the source of each message written
	 * here.
	 */
	private static final Class<CompositeComponent> LOGGER = CompositeComponent.class;

	public Class<? extends EditorValue<?>> getEditorValueClass() {
		return CompositeEditorValueImpl.class;
	}

	/**
	 * asSubclass throws ClassCastException when CompositeGuiEditor is not a subtype of the
	 * requested type, so callers only get the GUI class typed as something it really is.
	 */
	public <T> Class<? extends T> getGuiEditorClass(Class<T> waClass) {
		return CompositeGuiEditor.class.asSubclass(waClass);
	}

	public Class<? extends GomElement> getGomElementClass() {
		return GomCompositeEditor.class;
	}

	/**
	 * Returns the full set of GomModule kinds as a new EnumSet on each call.
	 */
	public EnumSet<GomModule.Kind> getGomElementRestrictions() {
		return EnumSet.allOf(GomModule.Kind.class);
	}

	public void init(EditorDescriptor descriptor, ServerEnvironment env) {
		Logging.logDebug("init()", LOGGER);
	}

	public void installed() {
		Logging.logDebug("installed()", LOGGER);
	}

	public void uninstalling() {
		Logging.logDebug("uninstalling()", LOGGER);
	}

	public void updated(String oldVersionString) {
		Logging.logDebug("updated(" + oldVersionString + ")", LOGGER);
	}

}

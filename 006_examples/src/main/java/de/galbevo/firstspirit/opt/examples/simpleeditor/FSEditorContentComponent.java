/*
 * Registers the simple text editor with the platform by naming its three parts:
 * FSEditorContentValueImpl holds the value, FSEditorContentGuiEditor shows and edits it, and
 * GomFSEditorContent describes the form element and its settings. The lifecycle callbacks only
 * write debug log lines.
 */
package de.galbevo.firstspirit.opt.examples.simpleeditor;

import de.galbevo.common.Logging;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditor;
import de.galbevo.firstspirit.module.LegacyUiEditor;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.descriptor.EditorDescriptor;

import java.util.EnumSet;

public class FSEditorContentComponent implements LegacyUiEditor<ServerEnvironment> {

	/**
	 * The class object itself is passed to Logging as the source of each message.
	 */
	private static final Class<FSEditorContentComponent> LOGGER = FSEditorContentComponent.class;

	public FSEditorContentComponent() {
	}

	public void init(EditorDescriptor editorDescriptor, ServerEnvironment serverEnvironment) {
		Logging.logDebug("init()", LOGGER);
	}

	public Class<? extends EditorValue<?>> getEditorValueClass() {
		return FSEditorContentValueImpl.class;
	}

	/**
	 * asSubclass throws ClassCastException if the requested class is not a supertype of
	 * FSEditorContentGuiEditor.
	 */
	public <T> Class<? extends T> getGuiEditorClass(Class<T> waClass) {
		return FSEditorContentGuiEditor.class.asSubclass(waClass);
	}

	public Class<? extends GomElement> getGomElementClass() {
		return GomFSEditorContent.class;
	}

	/**
	 * Returning every GomModule kind places no limit on where the element may be used.
	 */
	public EnumSet<GomModule.Kind> getGomElementRestrictions() {
		return EnumSet.allOf(GomModule.Kind.class);
	}

	public void installed() {
		Logging.logDebug("installed()", LOGGER);
	}

	public void updated(String s) {
		Logging.logDebug("updated(" + s + ")", LOGGER);
	}

	public void uninstalling() {
		Logging.logDebug("uninstalling()", LOGGER);
	}

}
